/*
 * Shows the login tutorial screen: it inflates R.layout.ac_helper_acc and sets its title in
 * initData, while the other BaseActivity hooks stay empty.
 */
package com.vallanex.clouddownload.ui.act;

import android.os.Bundle;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;

/**
 * 登录教程
 */
public class AccHelperAct extends BaseActivity {

    @Override
    public void initData(Bundle savedInstanceState) {
        setTitle("登录教程");
    }

    @Override
    public void initView() {

    }

    @Override
    public void initListen() {

    }

    @Override
    protected int getContentId() {
        return R.layout.ac_helper_acc;
    }

    @Override
    public void processLogic() {

    }
}
