/*
 * Read-only update record with no setters. Matching a version against remark means splitting it on
 * commas, for example "1.0,1.2" gives 1.0 and 1.2.
 */
package com.vallanex.clouddownload.model;

/**
 * update/query 返回的版本记录。remark 是必须强制更新的版本号列表（逗号分隔）。
 */
public class UpdateInfo {

    private String coerceVersion;
    private String updateUrl;
    private String message;
    private String remark;

    public String getCoerceVersion() {
        return coerceVersion;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getRemark() {
        return remark;
    }
}
