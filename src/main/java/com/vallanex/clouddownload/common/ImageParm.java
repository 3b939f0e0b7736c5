/*
 * Pairs a video address with the ImageView that should show its first frame. Both are set once in
 * the constructor and only read afterwards.
 */
package com.vallanex.clouddownload.common;

import android.widget.ImageView;

/**
 * 取视频首帧的参数：视频地址和显示首帧的 ImageView。
 */
public class ImageParm {

    private String url;
    private ImageView imageView;

    public ImageParm(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }

    public String getUrl() {
        return url;
    }

    public ImageView getImageView() {
        return imageView;
    }
}
