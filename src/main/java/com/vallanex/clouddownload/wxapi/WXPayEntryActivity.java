/*
 * Receives WeChat SDK callbacks for payments. Each intent, at creation or when the activity is
 * reused, goes to the SDK, which calls back onReq or onResp here; a pay response is turned into a
 * MessageEvent with key "code" on the default EventBus, and every callback closes the activity.
 */
package com.vallanex.clouddownload.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vallanex.clouddownload.common.Constants;
import com.vallanex.clouddownload.model.MessageEvent;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付回调：支付结果以 MessageEvent("code", "200" 或错误码) 交给 VipTopupAct.checkWeChatPay。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
        // An intent the SDK does not recognise brings no callback, so the activity finishes at
        // once.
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
        // Only pay responses are forwarded. Success becomes "200"; any other errCode is sent as
        // its own text, so an errCode of -1 becomes "-1".
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String code = resp.errCode == BaseResp.ErrCode.ERR_OK ? "200" : String.valueOf(resp.errCode);
            EventBus.getDefault().post(new MessageEvent("code", code));
        }
        finish();
    }
}
