/*
 * LitePal model for per-page download totals. Extending LitePalSupport gives each instance save,
 * update and delete, and each field maps to a column.
 */
package com.vallanex.clouddownload.model;

import org.litepal.crud.LitePalSupport;

/**
 * 下载记录：每个网页一行，累计下载过的视频数和图片数。
 */
public class DownloadHistoryBean extends LitePalSupport {

    /**
     * There is no setter, so LitePal fills the id when a row is saved or read.
     */
    private long id;
    private String pageUrl;
    private String pageTitle;
    /**
     * These hold running totals, so an update should add to the stored value rather than overwrite
     * it with one download's count.
     */
    private int videoCount;
    private int imageCount;
    /**
     * Stored as a long, and no unit is fixed here, so the code that writes it decides the unit.
     */
    private long timestamp;

    public long getId() {
        return id;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
