/*
 * LitePal model for one configurable search engine. siteUrl is the engine's home page and
 * searchUrl is its query template.
 */
package com.vallanex.clouddownload.model;

import org.litepal.crud.LitePalSupport;

/**
 * 搜索引擎：searchUrl 是含 %s 的搜索模板，sortOrder 小的排在前面。
 */
public class SearchEngineBean extends LitePalSupport {

    /**
     * There is no setter, so LitePal fills the id when the row is saved or loaded.
     */
    private long id;
    private String name;
    private String siteUrl;
    /**
     * The template must contain the %s placeholder for the search words, or the words have nowhere
     * to go.
     */
    private String searchUrl;
    private int sortOrder;
    private long createdAt;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * createdAt has a setter but no getter, so it is written here and never read back.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
