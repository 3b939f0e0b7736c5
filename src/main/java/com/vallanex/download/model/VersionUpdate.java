package com.vallanex.download.model;

/**
 * 版本更新信息，由 update_data 的 json 数组解析
 */
public class VersionUpdate {
    private String versionName;
    private String versionCode;
    private String url;
    private String content;

    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
