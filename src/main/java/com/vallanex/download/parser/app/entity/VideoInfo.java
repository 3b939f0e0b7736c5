/*
 * Mutable bean for one found video, with a plain getter and setter per field and no checks, so any
 * field may be null or zero until set. When Gson serializes it, the field names become the JSON
 * keys.
 */
package com.vallanex.download.parser.app.entity;

/**
 * 嗅探或解析得到的视频，可由 Gson 序列化
 */
public class VideoInfo {
    private String url;
    private String fileName;
    private String sourcePageUrl;
    private String sourcePageTitle;
    private VideoFormat videoFormat;
    /**
     * Stays 0 until setSize is called; nothing rejects negative values.
     */
    private long size;
    /**
     * Held as a double so fractional durations are not truncated to whole seconds.
     */
    private double duration;
    private String tsFrag;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSourcePageUrl() {
        return sourcePageUrl;
    }

    public void setSourcePageUrl(String sourcePageUrl) {
        this.sourcePageUrl = sourcePageUrl;
    }

    public String getSourcePageTitle() {
        return sourcePageTitle;
    }

    public void setSourcePageTitle(String sourcePageTitle) {
        this.sourcePageTitle = sourcePageTitle;
    }

    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    public void setVideoFormat(VideoFormat videoFormat) {
        this.videoFormat = videoFormat;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * 时长，单位秒
     */
    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getTsFrag() {
        return tsFrag;
    }

    public void setTsFrag(String tsFrag) {
        this.tsFrag = tsFrag;
    }
}
