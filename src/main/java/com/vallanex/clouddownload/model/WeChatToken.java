/*
 * Read-only token response. errcode starts at the int default of 0, so a response with no errcode
 * key reads as success.
 */
package com.vallanex.clouddownload.model;

/**
 * 微信 sns/oauth2/access_token 的返回，errcode 为 0 表示成功。
 */
public class WeChatToken {

    private int errcode;
    private String errmsg;
    private String access_token;
    private String openid;

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }
}
