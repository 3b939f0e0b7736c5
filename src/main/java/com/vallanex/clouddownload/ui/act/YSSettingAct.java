/*
 * A settings menu screen. It shows the ac_ys_setting layout under the title 设置, and in initListen
 * it turns each row into a link to another screen or into the policy-revoke action.
 */
package com.vallanex.clouddownload.ui.act;

import android.os.Bundle;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;

/**
 * 设置（从"我的"进入）：常规设置，查看协议、政策和清单，撤回隐私政策。
 */
public class YSSettingAct extends BaseActivity {

    @Override
    protected int getContentId() {
        return R.layout.ac_ys_setting;
    }

    /**
     * Nothing to load here. All of the work happens in initView and initListen.
     */
    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {
        setTitle("设置");
    }

    @Override
    public void initListen() {
        // General settings open through SettingAct's own starter. The next four rows start
        // StatementAct, PriAct, GRAct and PSDkAct by class through startActivity.
        findViewById(R.id.ac_ys_set_setting_tv).setOnClickListener(v -> SettingAct.startAct(this));
        findViewById(R.id.ac_ys_set_statement_tv).setOnClickListener(v -> startActivity(StatementAct.class));
        findViewById(R.id.ac_ys_set_pri_tv).setOnClickListener(v -> startActivity(PriAct.class));
        findViewById(R.id.ac_ys_set_gr_tv).setOnClickListener(v -> startActivity(GRAct.class));
        findViewById(R.id.ac_ys_set_sdk_tv).setOnClickListener(v -> startActivity(PSDkAct.class));
        // This row opens no screen. It passes this activity to YSUtils.revokePolicy.
        findViewById(R.id.ac_ys_set_revoke_tv).setOnClickListener(v -> YSUtils.revokePolicy(this));
    }

    @Override
    public void processLogic() {

    }
}
