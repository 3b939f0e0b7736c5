/*
 * Blocks the calling thread while a hidden WebView loads a page, and returns the first intercepted
 * request URL that looks like a video. The WebView is created and destroyed on the UI thread of
 * the bound Activity, so bindActivity must be called first, or capture returns null. A latch links
 * the two threads: the WebView client counts it down on the first match, and capture waits for
 * that or for the timeout.
 */
package com.vallanex.download.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallanex.download.parser.app.util.VideoFormatUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 用一个隐藏的 WebView 打开抖音页面，取页面请求到的第一个视频地址（阻塞，不能在主线程调用）
 */
public class DyWvCapturer {

    private static DyWvCapturer instance = new DyWvCapturer();
    private Activity activity;

    public static DyWvCapturer getInstance() {
        return instance;
    }

    public void bindActivity(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public String capture(String url, long timeoutMs) throws InterruptedException {
        if (activity == null) return null;
        // One-element arrays let the lambdas running on other threads hand values back; result is
        // set only once, because later matches see it is no longer null.
        String[] result = {null};
        WebView[] webView = {null};
        CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(() -> {
            webView[0] = new WebView(activity);
            webView[0].getSettings().setJavaScriptEnabled(true);
            webView[0].getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView[0].setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    String u = request.getUrl().toString();
                    if (result[0] == null && !VideoFormatUtil.isImg(u) && (u.contains("douyinvod.com") || VideoFormatUtil.isCheckUrl(u))) {
                        result[0] = u;
                        latch.countDown();
                    }
                    return super.shouldInterceptRequest(view, request);
                }
            });
            webView[0].loadUrl(url);
        });
        // After a timeout result stays null; the WebView is destroyed on the UI thread in either
        // case.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        activity.runOnUiThread(() -> {
            if (webView[0] != null) webView[0].destroy();
        });
        return result[0];
    }
}
