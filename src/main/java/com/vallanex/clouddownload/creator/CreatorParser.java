/*
 * Contract for creator-profile parsers. accept decides whether a URL belongs to the site, parse
 * reports the profile's works through ParseCallback, and name supplies the site label.
 */
package com.vallanex.clouddownload.creator;

import android.app.Activity;

import java.util.List;

/** 创作者主页解析器：识别站点并列出主页上的作品. */
public interface CreatorParser {

    boolean accept(String url);

    /** 结果可能在任意线程回调 */
    void parse(Activity host, String url, ParseCallback cb);

    /** 站点名, 如 "抖音" */
    String name();

    interface ParseCallback {
        void onSuccess(List<MediaItem> items);

        void onError(String msg, Throwable t);
    }
}
