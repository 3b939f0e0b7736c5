/*
 * Immutable record of one captured address plus the URL and title of the page it came from;
 * VideoSniffer dedupes on the address and copies the page fields into its VideoInfo.
 */
package com.vallanex.download.parser.app.entity;

/**
 * 网页中拦截到的待检测地址
 */
public class DetectedVideoInfo {
    private String url;
    private String sourcePageUrl;
    private String sourcePageTitle;

    public DetectedVideoInfo(String url, String sourcePageUrl, String sourcePageTitle) {
        this.url = url;
        this.sourcePageUrl = sourcePageUrl;
        this.sourcePageTitle = sourcePageTitle;
    }

    public String getUrl() {
        return url;
    }

    public String getSourcePageUrl() {
        return sourcePageUrl;
    }

    public String getSourcePageTitle() {
        return sourcePageTitle;
    }
}
