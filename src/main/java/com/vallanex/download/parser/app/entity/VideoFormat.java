/*
 * Holds a format name as a value object; VideoFormatUtil creates it and VideoInfo carries it.
 */
package com.vallanex.download.parser.app.entity;

/**
 * 视频格式，name 如 "m3u8"、"mp4"
 */
public class VideoFormat {
    private String name;

    public VideoFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
