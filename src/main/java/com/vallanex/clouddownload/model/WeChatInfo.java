/*
 * Holds the profile returned by a login. The field names must stay exactly as written, because
 * they match the JSON keys named in the class note.
 */
package com.vallanex.clouddownload.model;

/**
 * 微信（或 QQ）登录拿到的用户信息，字段名与微信 sns/userinfo 的 JSON 一致。
 */
public class WeChatInfo {

    private String openid;
    /**
     * In WeChat, unionid identifies one user across all apps under the same developer account,
     * while openid is specific to each app.
     */
    private String unionid;
    private String nickname;
    private String headimgurl;
    private String sex;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    /**
     * sex has a setter but no getter, so it is written here and never read back.
     */
    public void setSex(String sex) {
        this.sex = sex;
    }
}
