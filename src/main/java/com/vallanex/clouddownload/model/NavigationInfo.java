/*
 * Read-only holder with no setters. siteType is the key shared by all sites shown in one group.
 */
package com.vallanex.clouddownload.model;

/**
 * 首页导航站点（服务端 navigation/query 返回的列表项），按 siteType 分组显示。
 */
public class NavigationInfo {

    private String siteType;
    private String siteName;
    private String siteUrl;

    public String getSiteType() {
        return siteType;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getSiteUrl() {
        return siteUrl;
    }
}
