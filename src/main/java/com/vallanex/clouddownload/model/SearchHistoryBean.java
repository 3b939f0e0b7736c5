/*
 * LitePal model for one past search. LitePal assigns the id, and timestamp has a setter but no
 * getter.
 */
package com.vallanex.clouddownload.model;

import org.litepal.crud.LitePalSupport;

/**
 * 搜索记录：name 是搜过的词或网址，timestamp 是最后一次搜索的时间。
 */
public class SearchHistoryBean extends LitePalSupport {

    private long id;
    private String name;
    private long timestamp;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
