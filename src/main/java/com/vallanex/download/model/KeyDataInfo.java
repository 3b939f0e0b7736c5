package com.vallanex.download.model;

/**
 * yq_key 表的一行：m3u8 密钥地址、本地密钥文件和密钥字节(json)
 */
public class KeyDataInfo {
    private int id;
    private String keyUrl;
    private String keyPath;
    private String keyByteJson;

    public KeyDataInfo(int id, String keyUrl, String keyPath, String keyByteJson) {
        this.id = id;
        this.keyUrl = keyUrl;
        this.keyPath = keyPath;
        this.keyByteJson = keyByteJson;
    }

    public String getKeyUrl() {
        return keyUrl;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public String getKeyByteJson() {
        return keyByteJson;
    }
}
