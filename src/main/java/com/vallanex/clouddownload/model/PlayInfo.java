/*
 * xUtils row that holds the last playback position for one URL.
 */
package com.vallanex.clouddownload.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 每个播放地址的播放进度（毫秒）。
 */
@Table(name = "PlayInfo")
public class PlayInfo {

    /**
     * autoGen is left at its default, so the database assigns this id on insert.
     */
    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "url")
    private String url;

    /**
     * Held as a long because an int would overflow after 2,147,483,647 ms, about 24.8 days.
     */
    @Column(name = "progress")
    private long progress;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The URL has a setter but no getter, so the URL is only written here.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
}
