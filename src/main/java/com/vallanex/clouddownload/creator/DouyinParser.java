/*
 * Collects a Douyin creator's posts by loading the profile page in a WebView whose XHR and fetch
 * calls are wrapped by injected script, so every finished response reaches XhrHook.onResponse
 * through the JavaScript bridge. parse moves to the UI thread, and sniffWithXhrHook builds the
 * WebView and posts a 90 s timeout. Each /aweme/post body is parsed by extractFromAwemePostJson
 * into a result list and id set shared with the hook, and the hook then schedules either one more
 * bottom scroll or a finish. finish runs once, guarded by the shared finished flag, destroys the
 * WebView and reports a copy of the list, or an error when it is empty.
 */
package com.vallanex.clouddownload.creator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 抖音账号主页 — WebView + XHR/fetch hook 拦截 + 连续下滑.
 *
 * <h3>流程</h3>
 * 1. 创建 WebView, 注册 JS Bridge `__douyin_hook`
 * 2. onPageStarted 注入 hook 脚本,包裹 XMLHttpRequest.prototype.send + window.fetch
 * 3. 启动全局超时任务 (90s), onPageFinished 后启动初始下滑任务
 * 4. 页面发出 `/aweme/post` API 时 hook 把完整响应 forward 到 JS Bridge
 * 5. 接口返回 `has_more=0` 时停止下滑
 * 6. 按 aweme_id 去重提取作品, 秒级时长乘 1000 转毫秒保存.
 */
public class DouyinParser implements CreatorParser {

    private static final String TAG = "CreatorBatch";

    /** JS Bridge 名称 */
    private static final String JS_BRIDGE = "__douyin_hook";

    /** 全局总超时 (毫秒) — 90s */
    private static final long DOUYIN_TIMEOUT_MS = 90_000L;

    /** 连续下滑的最大次数 */
    private static final int MAX_SCROLL_PASSES = 30;

    /** 收到一页 API 响应后再下滑的等待时间 (毫秒) */
    private static final long PAGINATION_SCROLL_DELAY_MS = 2_000L;

    @Override
    public boolean accept(String url) {
        // Matching is a case-insensitive substring test anywhere in the URL, so a path or query
        // that merely contains douyin.com is also accepted.
        if (url == null) return false;
        String lc = url.toLowerCase();
        return lc.contains("douyin.com")
                || lc.contains("iesdouyin.com")
                || lc.contains("v.douyin.com");
    }

    @Override
    public void parse(Activity host, String url, ParseCallback callback) {
        Log.i(TAG, "[抖音] parse start url=" + url);
        // On an invalid host the error goes to the callback at once, on the caller's thread.
        if (host == null || host.isFinishing()) {
            callback.onError("解析失败：宿主无效", null);
            return;
        }
        // The WebView has to be created and driven on the UI thread, so all setup is posted there.
        host.runOnUiThread(() -> sniffWithXhrHook(host, url, callback));
    }

    /**
     * All run state (finished flag, result list, seen ids, scroll counter) is created per call and
     * shared by the bridge, the posted tasks and finish, so two parses never share results.
     */
    private void sniffWithXhrHook(Activity host, String url, ParseCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        AtomicBoolean finished = new AtomicBoolean(false);
        List<MediaItem> result = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();

        WebView wv = new WebView(host);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setLoadsImagesAutomatically(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.0 Mobile/15E148 Safari/604.1");

        // ---- 下滑 + JS Bridge ----
        AtomicInteger scrollCount = new AtomicInteger();
        // Bridge methods are invoked on a WebView background thread, not the UI thread, which is
        // why the hook posts WebView work to main and appends to result under its lock.
        wv.addJavascriptInterface(new XhrHook(wv, main, finished, result, seenIds,
                callback, scrollCount), JS_BRIDGE);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String purl, Bitmap favicon) {
                super.onPageStarted(view, purl, favicon);
                Log.i(TAG, "[抖音] onPageStarted, inject xhr hook");
                // Injected at page start so the wrappers are in place before page scripts send
                // their list requests; the installed flag in the script keeps one window from
                // being wrapped twice.
                view.evaluateJavascript(buildHookJs(), null);
            }

            @Override
            public void onPageFinished(WebView view, String purl) {
                super.onPageFinished(view, purl);
                Log.i(TAG, "[抖音] onPageFinished, kick off initial scroll");
                // 首屏下滑
                main.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (finished.get()) return;
                        try {
                            wv.evaluateJavascript(
                                    "window.scrollTo(0, document.body.scrollHeight);", null);
                            Log.d(TAG, "[抖音] initial scroll");
                        } catch (Throwable ignored) {}
                    }
                }, 1_500L);
            }
        });

        // 全局超时
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (finished.get()) return;
                Log.w(TAG, "[抖音] global timeout, returning what we have ("
                        + result.size() + ")");
                finish(wv, finished, result, callback, "global-timeout");
            }
        }, DOUYIN_TIMEOUT_MS);

        // 加载
        try {
            wv.loadUrl(url);
        } catch (Throwable t) {
            Log.e(TAG, "[抖音] loadUrl threw " + t.getMessage(), t);
            // Marks the run finished so the posted timeout and any scroll tasks do nothing, so the
            // WebView is released here. The callback gets only this error.
            finished.set(true);
            cleanupWebView(wv);
            callback.onError("加载主页失败：" + t.getMessage(), t);
        }
    }

    /** 完成并触发回调 */
    private void finish(WebView wv, AtomicBoolean finished, List<MediaItem> result,
                        ParseCallback callback, String reason) {
        // The first of global-timeout, max-items, scroll-cap or no-more wins; every later call
        // returns here, so the callback fires at most once.
        if (!finished.compareAndSet(false, true)) return;
        Log.i(TAG, "[抖音] finish reason=" + reason + " items=" + result.size());
        // Every caller of finish runs on the main handler, so the WebView is destroyed on the UI
        // thread before the callback runs.
        cleanupWebView(wv);
        if (result.isEmpty()) {
            callback.onError("未抓到视频列表（抖音可能拦截了 web 端 API，账号也可能未公开）", null);
        } else {
            // The callback gets a copy, not the list the bridge thread appends to. The copy is
            // taken under the lock the bridge thread appends under.
            List<MediaItem> copy;
            synchronized (result) {
                copy = new ArrayList<MediaItem>(result);
            }
            callback.onSuccess(copy);
        }
    }

    // =====================================================================
    //  XHR / fetch Hook
    // =====================================================================

    private final class XhrHook {
        private final WebView wv;
        private final Handler main;
        private final AtomicBoolean finished;
        private final List<MediaItem> result;
        private final Set<String> seenIds;
        private final ParseCallback cb;
        private final AtomicInteger scrollCount;

        XhrHook(WebView wv, Handler main, AtomicBoolean finished,
                List<MediaItem> result, Set<String> seenIds,
                ParseCallback cb, AtomicInteger scrollCount) {
            this.wv = wv;
            this.main = main;
            this.finished = finished;
            this.result = result;
            this.seenIds = seenIds;
            this.cb = cb;
            this.scrollCount = scrollCount;
        }

        @JavascriptInterface
        public void onResponse(String url, String body) {
            if (url == null || body == null) return;
            if (!(url.contains("/aweme/post") || url.contains("/web/aweme/post"))) return;
            Log.i(TAG, "[抖音] XHR captured url=" + abbr(url, 120) + " bodyLen=" + body.length());
            ExtractedPage page = extractFromAwemePostJson(body, result, seenIds);
            Log.i(TAG, "[抖音] aweme_list parsed +" + page.added + " (total=" + result.size()
                    + ") hasMore=" + page.hasMore + " maxCursor=" + page.maxCursor);

            // 已经收集到足够数量, 立即结束
            if (result.size() >= 200) {
                main.post(new Runnable() { @Override public void run() {
                    finish(wv, finished, result, cb, "max-items");
                }});
                return;
            }

            // hasMore is true only when has_more equals 1; a body that failed to parse leaves it
            // false and so takes the no-more path below.
            if (page.hasMore) {
                // 下滑加载下一页
                main.postDelayed(new Runnable() { @Override public void run() {
                    if (finished.get()) return;
                    // The counter is shared by every page's scroll task, so it limits the run as a
                    // whole: scroll #30 still runs, task #31 finishes.
                    int n = scrollCount.incrementAndGet();
                    if (n > MAX_SCROLL_PASSES) {
                        Log.w(TAG, "[抖音] scroll cap reached (" + MAX_SCROLL_PASSES
                                + "), finishing with " + result.size());
                        finish(wv, finished, result, cb, "scroll-cap");
                        return;
                    }
                    try {
                        wv.evaluateJavascript(
                                "window.scrollTo(0, document.body.scrollHeight);", null);
                        Log.d(TAG, "[抖音] pagination scroll #" + n);
                    } catch (Throwable ignored) {}
                }}, PAGINATION_SCROLL_DELAY_MS);
            } else {
                // 没有下一页, 短暂等待后结束.
                main.postDelayed(new Runnable() { @Override public void run() {
                    // The 2 s wait leaves a short window before the run ends with whatever has
                    // been collected.
                    finish(wv, finished, result, cb, "no-more");
                }}, 2_000L);
            }
        }
    }

    /**
     * 解析 /aweme/post API 响应 JSON → MediaItem 列表.
     */
    static ExtractedPage extractFromAwemePostJson(String body,
                                                  List<MediaItem> result,
                                                  Set<String> seenIds) {
        ExtractedPage ep = new ExtractedPage();
        if (body == null || body.length() < 10) return ep;
        try {
            JSONObject root = new JSONObject(body);
            JSONArray aweme = root.optJSONArray("aweme_list");
            // When aweme_list sits under data, root is swapped so has_more and max_cursor are read
            // from that same object; with no data object root becomes null and both keep their
            // defaults.
            if (aweme == null) {
                // 列表在 data 下时, 分页字段也从 data 读取
                root = root.optJSONObject("data");
                if (root != null) aweme = root.optJSONArray("aweme_list");
            }
            if (root != null) {
                ep.hasMore = root.optInt("has_more", 0) == 1;
                ep.maxCursor = root.optLong("max_cursor", 0L);
            }
            if (aweme == null) return ep;

            // Debug: 打印第一条 aweme 的关键字段以便验证 duration 路径
            if (result.isEmpty() && aweme.length() > 0) {
                JSONObject sample = aweme.optJSONObject(0);
                if (sample != null) {
                    Log.i(TAG, "[抖音] first-aweme-keys=" + sample.names()
                            + " has duration=" + sample.opt("duration")
                            + " has video.duration=" + (sample.optJSONObject("video") == null
                                ? "(no video obj)"
                                : sample.optJSONObject("video").opt("duration")));
                }
            }

            for (int ai = 0; ai < aweme.length(); ai++) {
                JSONObject a = aweme.optJSONObject(ai);
                if (a == null) continue;
                // Falls back from aweme_id to awemeId; a post with neither, or one already seen,
                // is skipped.
                String awemeId = a.optString("aweme_id", a.optString("awemeId", ""));
                if (awemeId.isEmpty() || seenIds.contains(awemeId)) continue;

                MediaItem item = new MediaItem();
                item.type = MediaItem.TYPE_VIDEO;
                // The item keeps only a share-page URL rebuilt from the id, not a media URL from
                // the response.
                item.sourceUrl = "https://www.iesdouyin.com/share/video/" + awemeId + "/";
                item.title = a.optString("desc", "").trim();
                if (item.title.isEmpty()) item.title = "抖音作品 " + awemeId;

                // The first positive value among duration, video.duration and
                // statistics.video_duration is used; values under 1000 are taken as seconds and
                // multiplied, values of 1000 or more as milliseconds, so 15 becomes 15000 and
                // 15000 stays 15000.
                long dur = a.optLong("duration", 0L);
                if (dur > 0) item.durationMs = dur < 1000 ? dur * 1000 : dur;
                JSONObject video = a.optJSONObject("video");
                long videoDur = 0;
                if (item.durationMs <= 0 && video != null) {
                    videoDur = video.optLong("duration", 0L);
                    if (videoDur > 0) item.durationMs = videoDur < 1000 ? videoDur * 1000 : videoDur;
                }
                // duration 也可能在 statistics.video_duration
                if (item.durationMs <= 0) {
                    JSONObject stats = a.optJSONObject("statistics");
                    if (stats != null) {
                        long sd = stats.optLong("video_duration", 0L);
                        if (sd > 0) item.durationMs = sd < 1000 ? sd * 1000 : sd;
                    }
                }
                if (video != null) {
                    // Cover lookup order is cover, then origin_cover, then dynamic_cover; the
                    // thumbnail is the first entry of that object's url_list.
                    JSONObject cover = video.optJSONObject("cover");
                    if (cover == null) cover = video.optJSONObject("origin_cover");
                    if (cover == null) cover = video.optJSONObject("dynamic_cover");
                    if (cover != null) {
                        JSONArray urls = cover.optJSONArray("url_list");
                        if (urls != null && urls.length() > 0) item.thumbnailUrl = urls.optString(0);
                    }
                }
                // Uses the same lock as finish's copy. The break ends the whole page at 200, and
                // an id is marked seen only once its item is added, which also drops a repeat of
                // an id later in the same page.
                synchronized (result) {
                    if (result.size() >= 200) break;
                    result.add(item);
                    seenIds.add(awemeId);
                    ep.added++;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "[抖音] extractFromAwemePostJson error " + e.getMessage());
        }
        return ep;
    }

    /**
     * Per-page parse outcome; maxCursor is only logged by onResponse.
     */
    static final class ExtractedPage {
        int added;
        boolean hasMore;
        long maxCursor;
    }

    /**
     * Shortens long URLs for logs: a 150-character string with maxLen 120 gives its first 120
     * characters plus "...(+30)".
     */
    private static String abbr(String s, int maxLen) {
        if (s == null) return "null";
        if (s.length() <= maxLen) return s;
        return s.substring(0, maxLen) + "...(+" + (s.length() - maxLen) + ")";
    }

    /**
     * The bridge is removed before the blank load so the unloading page can no longer call
     * onResponse; any exception is swallowed so finish still reaches the callback.
     */
    private void cleanupWebView(WebView wv) {
        try {
            wv.stopLoading();
            wv.removeJavascriptInterface(JS_BRIDGE);
            wv.loadUrl("about:blank");
            wv.removeAllViews();
            wv.destroy();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Script source, rebuilt on every page start: open records the URL on the request, and send
     * wraps whatever onreadystatechange is set at that moment, forwarding URL and responseText at
     * readyState 4 before calling the page's handler. fetch forwards a clone's text asynchronously
     * so the page can still read the original body, taking the URL from a string or a Request's
     * url. All errors are swallowed so the page keeps working.
     */
    private static String buildHookJs() {
        return "(function(){"
                + "  try {"
                + "    if (window.__douyin_hook_installed) return;"
                + "    window.__douyin_hook_installed = true;"
                + "    var origOpen = XMLHttpRequest.prototype.open;"
                + "    var origSend = XMLHttpRequest.prototype.send;"
                + "    XMLHttpRequest.prototype.open = function(method, url) {"
                + "      this.__url = url;"
                + "      return origOpen.apply(this, arguments);"
                + "    };"
                + "    XMLHttpRequest.prototype.send = function(body) {"
                + "      var self = this;"
                + "      var oldRSC = self.onreadystatechange;"
                + "      self.onreadystatechange = function() {"
                + "        try {"
                + "          if (self.readyState === 4 && self.__url) {"
                + "            try { window." + JS_BRIDGE + ".onResponse(self.__url, self.responseText || ''); } catch(e){}"
                + "          }"
                + "        } catch(e){}"
                + "        if (oldRSC) oldRSC.apply(self, arguments);"
                + "      };"
                + "      return origSend.apply(this, arguments);"
                + "    };"
                + "    if (window.fetch) {"
                + "      var origFetch = window.fetch;"
                + "      window.fetch = function(input, init) {"
                + "        var url = (typeof input === 'string') ? input : (input && input.url);"
                + "        return origFetch.apply(this, arguments).then(function(resp){"
                + "          try {"
                + "            var clone = resp.clone();"
                + "            clone.text().then(function(t){"
                + "              try { window." + JS_BRIDGE + ".onResponse(url || '', t || ''); } catch(e){}"
                + "            }).catch(function(){});"
                + "          } catch(e){}"
                + "          return resp;"
                + "        });"
                + "      };"
                + "    }"
                + "  } catch(e) {}"
                + "})();";
    }

    @Override
    public String name() {
        return "抖音";
    }
}
