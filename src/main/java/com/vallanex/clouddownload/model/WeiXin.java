package com.vallanex.clouddownload.model;

/**
 * 微信授权回调经 EventBus 送给 LoginAct 的授权码。
 */
public class WeiXin {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
