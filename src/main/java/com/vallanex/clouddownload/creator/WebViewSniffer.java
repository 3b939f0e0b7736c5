/*
 * Loads a page in a WebView on the caller's activity, scrolls it to the bottom eight times 1.5 s
 * apart, and collects each requested URL whose path ends in a video or image extension. The
 * WebViewClient's request hooks feed collect, which shares the seen set and items map with the
 * timeout task under the seen lock. After 25 s the timeout task, guarded by the finished flag,
 * destroys the WebView and returns whatever was gathered, an empty list included, as success; if
 * loadUrl throws, that task is cancelled and an error is reported instead. sniff must be called on
 * the UI thread because it creates and loads the WebView directly.
 */
package com.vallanex.clouddownload.creator;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * 通用 WebView 媒体嗅探: 加载页面并连续下滑, 按扩展名收集请求中的视频/图片 URL,
 * 超时后返回收集结果.
 */
final class WebViewSniffer {

    private static final String TAG = "CreatorBatch";

    /**
     * matches() must cover the whole URL, so the extension has to end the path or be followed only
     * by a query: a.mp4?x=1 matches, a.mp4#t and a.mp4/next do not.
     */
    private static final Pattern VIDEO_EXT =
            Pattern.compile(".*\\.(mp4|m3u8|flv|mov|mkv|webm)(\\?.*)?$",
                    Pattern.CASE_INSENSITIVE);
    private static final Pattern IMAGE_EXT =
            Pattern.compile(".*\\.(jpe?g|png|webp|heic|gif)(\\?.*)?$",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Used with find(), so the word anywhere in the URL, host or query included, drops it, for
     * example .../logo_large.png or ?from=avatar.
     */
    private static final Pattern EXCLUDE =
            Pattern.compile("avatar|emoji|favicon|sprite|logo|placeholder",
                    Pattern.CASE_INSENSITIVE);

    private WebViewSniffer() {}

    public static void sniff(Activity host, String url, CreatorParser.ParseCallback cb) {
        if (host == null || host.isFinishing()) {
            Log.w(TAG, "[Sniffer] host invalid, abort");
            cb.onError("WebView 兜底失败：宿主无效", null);
            return;
        }

        Log.i(TAG, "[Sniffer] start loadUrl=" + url
                + " scrollTimes=8"
                + " totalTimeoutMs=25000");

        // seen is also the lock guarding items, since collect runs on WebView network threads
        // while the timeout task runs on the main thread.
        final Set<String> seen = new LinkedHashSet<String>();
        final Map<String, MediaItem> items = new HashMap<String, MediaItem>();
        final AtomicBoolean finished = new AtomicBoolean(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        final WebView wv = new WebView(host);

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setLoadsImagesAutomatically(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.0 Mobile/15E148 Safari/604.1");

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // This hook is called off the UI thread, hence the locking in collect; returning
                // the default response leaves every request to load normally.
                if (request != null && request.getUrl() != null) {
                    collect(request.getUrl().toString());
                }
                return super.shouldInterceptRequest(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, String requestUrl) {
                // A URL that reaches collect through both overloads is dropped by the seen check,
                // so it is counted once.
                collect(requestUrl);
                return super.shouldInterceptRequest(view, requestUrl);
            }

            // Video is tested before image; only images get a thumbnail (the URL itself), and the
            // title carries the running count, so the third accepted URL, if an image, is titled
            // "(图片 #3)".
            private void collect(String sourceUrl) {
                if (sourceUrl == null) return;
                if (EXCLUDE.matcher(sourceUrl).find()) return;
                int type;
                if (VIDEO_EXT.matcher(sourceUrl).matches()) {
                    type = MediaItem.TYPE_VIDEO;
                } else if (IMAGE_EXT.matcher(sourceUrl).matches()) {
                    type = MediaItem.TYPE_IMAGE;
                } else {
                    return;
                }
                synchronized (seen) {
                    if (seen.contains(sourceUrl)) return;
                    // After 200 distinct URLs every further one is ignored.
                    if (seen.size() >= 200) return;
                    seen.add(sourceUrl);
                    MediaItem item = new MediaItem();
                    item.sourceUrl = sourceUrl;
                    item.type = type;
                    item.thumbnailUrl = type == MediaItem.TYPE_IMAGE ? sourceUrl : null;
                    item.title = "(" + (type == MediaItem.TYPE_VIDEO ? "视频" : "图片")
                            + " #" + seen.size() + ")";
                    items.put(sourceUrl, item);
                    Log.i(TAG, "[Sniffer] +" + (type == MediaItem.TYPE_VIDEO ? "VIDEO" : "IMAGE")
                            + " (#" + seen.size() + ") " + sourceUrl);
                }
            }
        });

        // 注册 8 次下滑, 间隔 1500ms
        for (int idx = 1; idx <= 8; idx++) {
            // All eight scrolls are posted up front at 1500, 3000 … 12000 ms after sniff is
            // called, not after page load, and each is skipped once finished is set.
            final long delay = idx * 1500L;
            final int scrollIdx = idx;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finished.get()) return;
                    try {
                        wv.evaluateJavascript(
                                "window.scrollTo(0, document.body.scrollHeight);",
                                null);
                        Log.d(TAG, "[Sniffer] scroll #" + scrollIdx
                                + " sentAt=" + delay + "ms");
                    } catch (Throwable ignored) {
                        // 评估失败不终止流程
                    }
                }
            }, delay);
        }

        // 全局超时、finish 一次性
        final long startTs = System.currentTimeMillis();
        // compareAndSet lets only one path deliver a result; the list is copied under the seen
        // lock because collect may still be adding on a network thread.
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (!finished.compareAndSet(false, true)) return;
                try {
                    wv.stopLoading();
                    wv.loadUrl("about:blank");
                    wv.removeAllViews();
                    wv.destroy();
                } catch (Throwable ignored) {
                }
                List<MediaItem> list;
                synchronized (seen) {
                    list = new ArrayList<MediaItem>(items.values());
                }
                Log.i(TAG, "[Sniffer] FINISH elapsed="
                        + (System.currentTimeMillis() - startTs) + "ms"
                        + " collected=" + list.size());
                cb.onSuccess(list);
            }
        };
        handler.postDelayed(timeoutTask, 25_000L);

        try {
            wv.loadUrl(url);
        } catch (Throwable t) {
            Log.e(TAG, "[Sniffer] loadUrl threw "
                    + t.getClass().getSimpleName() + ": " + t.getMessage(), t);
            // 取消超时任务并直接报错
            handler.removeCallbacks(timeoutTask);
            finished.set(true);
            cb.onError("WebView 加载失败：" + t.getMessage(), t);
        }
    }
}
