/*
 * Receives callbacks from the WeChat SDK. Each incoming intent, at creation or when the running
 * activity is reused, is handed to the SDK, which calls back onReq or onResp on this activity. A
 * successful auth response is posted on the default EventBus as a WeiXin event carrying the auth
 * code, and every callback closes the activity.
 */
package com.vallanex.clouddownload.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vallanex.clouddownload.common.Constants;
import com.vallanex.clouddownload.model.WeiXin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信回调：授权登录成功时把授权码作为 WeiXin 事件交给 LoginAct。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
        // If the SDK does not recognise the intent no callback will follow, so the activity
        // finishes right away instead of staying open empty.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Cancelled or failed logins and any non-auth response post nothing, so listeners simply
        // get no event.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WeiXin weiXin = new WeiXin();
            weiXin.setCode(((SendAuth.Resp) resp).code);
            EventBus.getDefault().post(weiXin);
        }
        finish();
    }
}
