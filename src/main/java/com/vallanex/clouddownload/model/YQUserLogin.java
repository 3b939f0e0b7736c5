/*
 * Read-only login response. remark2 packs the account and the password into one string joined by
 * an underscore, for example "a_b".
 */
package com.vallanex.clouddownload.model;

/**
 * user/login 返回的账号：remark 头像地址，remark1 昵称，remark2 绑定的账号数据（"账号_密码"）。
 */
public class YQUserLogin {

    private String username;
    private String remark;
    private String remark1;
    private String remark2;

    public String getUsername() {
        return username;
    }

    public String getRemark() {
        return remark;
    }

    public String getRemark1() {
        return remark1;
    }

    public String getRemark2() {
        return remark2;
    }
}
