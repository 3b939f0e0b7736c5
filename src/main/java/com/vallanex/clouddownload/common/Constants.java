package com.vallanex.clouddownload.common;

public class Constants {

    /** 微信开放平台 AppID（与 LoginAct 中的占位一致） */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
}
