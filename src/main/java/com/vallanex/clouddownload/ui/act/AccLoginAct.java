/*
 * Sends the user name and password typed on this screen to the account login endpoint and reports
 * the outcome as an event. Input is checked locally first. The result is posted whether the login
 * succeeded or failed, and the screen closes only on success.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.MessageEvent;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.ToastUtil;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.xutils.http.RequestParams;

/**
 * 账号登录：用 BDAccAct 绑定的账号密码登录，结果以 MessageEvent("acc_login", Result) 交给 LoginAct.loginOK。
 */
public class AccLoginAct extends BaseActivity {
    /**
     * Assigned in initView and read when the button is clicked, so they must be bound before any
     * click.
     */
    EditText etUserName, etPsw;

    public static void startAct(Context context) {
        context.startActivity(new Intent(context, AccLoginAct.class));
    }

    @Override
    protected int getContentId() {
        return R.layout.ac_acc_login;
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {
        etUserName = findViewById(R.id.et_user_name);
        etPsw = findViewById(R.id.et_psw);
    }

    @Override
    public void initListen() {
        findViewById(R.id.btn_login).setOnClickListener(v -> {
            // Trimmed, so surrounding spaces are not sent and an entry of only spaces counts as
            // blank.
            String userName = etUserName.getText().toString().trim();
            String psw = etPsw.getText().toString().trim();
            if (StringUtils.isBlank(userName) || StringUtils.isBlank(psw)) {
                ToastUtil.showToast(this, "用户名和密码不能为空");
                return;
            }
            RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.LOGIN_ACC);
            params.addBodyParameter("username", userName);
            params.addBodyParameter("password", psw);
            NetWorkHelper.getInstance().requestByXutilsNotCheckResult(this, params, true, result -> {
                // Posted before the success check, so the listener also receives failed results.
                EventBus.getDefault().post(new MessageEvent("acc_login", result));
                if (result.isSuccess()) {
                    // On failure the screen stays open so the user can try again.
                    finish();
                }
            });
        });
    }

    @Override
    public void processLogic() {

    }
}
