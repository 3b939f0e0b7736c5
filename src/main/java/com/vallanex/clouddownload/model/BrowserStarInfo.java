/*
 * Plain holder for one bookmark or history row. BookmarkSyncManager serializes it with Gson, so
 * the field names become JSON keys.
 */
package com.vallanex.clouddownload.model;

/**
 * 书签或浏览历史的一行（表 bt_browser_star / bt_history_tb）。
 */
public class BrowserStarInfo {

    private int id;
    private String websiteName;
    /**
     * The URL is the value sync compares when it matches local bookmarks against server bookmarks.
     */
    private String websiteUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getWebsiteName() {
        return websiteName;
    }

    public void setWebsiteName(String websiteName) {
        this.websiteName = websiteName;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }
}
