/*
 * Immutable pair set once in the constructor. The value tells a URL-opening hint apart from a
 * plain suggestion.
 */
package com.vallanex.clouddownload.model;

/**
 * 搜索提示的一行：key 是提示词，value 为 "打开网址" 时表示打开网址那一行。
 */
public class HintData {

    private String key;
    private String value;

    public HintData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
