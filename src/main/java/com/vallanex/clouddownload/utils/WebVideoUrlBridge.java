/*
 * Passes media URLs reported by page JavaScript to an IUrlSink; onMediaUrl is the
 * @JavascriptInterface entry, skips a null sink and swallows anything the sink throws.
 */
package com.vallanex.clouddownload.utils;

import android.webkit.JavascriptInterface;

/**
 * 注入到 WebView 的 JS 桥，收到候选视频 URL 后回调给宿主。
 */
public class WebVideoUrlBridge {
    private final IUrlSink sink;

    public interface IUrlSink {
        void onUrl(String url, String referer);
    }

    public WebVideoUrlBridge(IUrlSink sink) {
        this.sink = sink;
    }

    @JavascriptInterface
    public void onMediaUrl(String url, String referer) {
        if (sink != null) {
            try {
                sink.onUrl(url, referer);
            } catch (Throwable ignore) {
            }
        }
    }
}
