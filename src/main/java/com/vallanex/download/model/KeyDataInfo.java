/*
 * Immutable pair built by DBKeyHelper.getData from one table row: the key file path and the key
 * bytes as JSON text.
 */
package com.vallanex.download.model;

/**
 * yq_key 表的一行：本地密钥文件路径和密钥字节(json)
 */
public class KeyDataInfo {
    private String keyPath;
    private String keyByteJson;

    public KeyDataInfo(String keyPath, String keyByteJson) {
        this.keyPath = keyPath;
        this.keyByteJson = keyByteJson;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public String getKeyByteJson() {
        return keyByteJson;
    }
}
