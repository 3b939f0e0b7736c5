package com.vallanex.download.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.vallanex.download.db.DBYoutubeHelper;
import com.vallanex.download.parser.app.VideoSniffer;
import com.vallanex.download.parser.app.entity.DetectedVideoInfo;
import com.vallanex.download.parser.app.entity.VideoFormat;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.parser.app.event.WebViewProgressUpdateEvent;
import com.vallanex.download.parser.app.util.M3U8Util;
import com.vallanex.download.parser.app.util.VideoFormatUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.xutils.common.util.LogUtil;

/**
 * Singleton that resolves a playable video URL from a share or page URL. Douyin links go through
 * plain HTTP fetches and JSON/HTML parsing; other sites load in a hidden WebView whose intercepted
 * requests feed a VideoSniffer. The Context and WebView are static and set by init, so init must
 * run before initWv or getVideoUrl.
 */
public class DouyinVideoHelper {
    /**
     * Handler message codes. getVideoUrl sends IMGAGE_WHAT with an image URL as obj, and sends
     * NULL_WHAT when the sniffer callback throws.
     */
    public static final int NULL_WHAT = 2152;
    public static final int IMGAGE_WHAT = 2168;
    public static final int VIDEO_WHAT = 2184;
    private static Context mContext;
    private static WebView mWv;
    private static DouyinVideoHelper helper = new DouyinVideoHelper();

    public static String[] PC_UA = {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/109.0.0.0 Safari/537.36 Edg/109.0.1518.78",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/106.0.0.0 Safari/537.36" +
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6)" +
                    "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.0.3" +
                    "Safari/605.1.15" +
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36" +
                    "(KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36" +
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (" +
                    "KHTML, like Gecko) Chrome/64.0.3282.140 Safari/537.36 Edge/18.17763" +
                    "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko" +
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" +
                    "73.0.3683.75 Safari/537.36"

    };

    public static String[] PHONE_UA = {
            "Mozilla/5.0 (Linux; U; Android 9; zh-cn; Redmi Note 5 Build/PKQ1.180904.001) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.141 Mobile Safari/537.36 XiaoMi/MiuiBrowser/11.10.8",
            "Mozilla/5.0 (Linux; Android 10; EVR-AL00 Build/HUAWEIEVR-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/74.0.3729.186 Mobile Safari/537.36 baiduboxapp/11.0.5.12 (Baidu; P1 10)",
            "Mozilla/5.0 (Linux; Android 9; COR-TL10 Build/HUAWEICOR-TL10; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/76.0.3809.89 Mobile Safari/537.36 T7/11.20 SP-engine/2.16.0 baiduboxapp/11.20.0.14 (Baidu; P1 9)",
            "Mozilla/5.0 (Linux; Android 10; HMA-AL00 Build/HUAWEIHMA-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/66.0.3359.126 MQQBrowser/6.2 TBS/045130 Mobile Safari/537.36 MMWEBID/2679 MicroMessenger/7.0.10.1580(0x27000A59) Process/tools NetType/4G Language/zh_CN ABI/arm64",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 13_0 like Mac OS X) AppleWebKit/604.3.5 (KHTML, like Gecko) Version/13.0 MQQBrowser/10.1.1 Mobile/15B87 Safari/604.1 QBWebViewUA/2 QBWebViewType/1 WKType/1",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 12_4_5 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 MicroMessenger/7.0.11(0x17000b21) NetType/4G Language/zh_CN",
            "Mozilla/5.0 (Linux; Android 10; YAL-AL00 Build/HUAWEIYAL-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/76.0.3809.89 Mobile Safari/537.36 T7/11.20 SP-engine/2.16.0 baiduboxapp/11.20.0.14 (Baidu; P1 10) NABar/2.0"
    };

    private DouyinVideoHelper() {

    }

    public static DouyinVideoHelper getInstance() {
        return helper;
    }

    /**
     * A later init replaces the static Context and WebView. The pool keeps 10 core threads. With a
     * SynchronousQueue it queues nothing, so each task beyond the idle threads starts a new
     * thread. Extra threads exit after 30 s idle.
     */
    public void init(Context context) {
        mContext = context;
        mWv = new WebView(context);
        superThreadPool = new ThreadPoolExecutor(10, Integer.MAX_VALUE,
                30, TimeUnit.SECONDS, new SynchronousQueue<>());
        initWv(mWv);
        if (context instanceof Activity) {
            DyWvCapturer.getInstance().bindActivity((Activity) context);
        }
    }

    String tmpUrl;

    public String getTmpUrl() {
        return tmpUrl;
    }

    public void setTmpUrl(String tmpUrl) {
        this.tmpUrl = tmpUrl;
    }

    /**
     * Reads mContext for the cache and database directories, so init must have set it. Later
     * settings win: zoom controls end up disabled despite the earlier true. Mixed content mode 0
     * is MIXED_CONTENT_ALWAYS_ALLOW.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWv(WebView webView) {
        webView.clearCache(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.requestFocus();
        CookieManager.getInstance().setAcceptCookie(true);

        WebSettings settings = webView.getSettings();

        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);

        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setAllowUniversalAccessFromFileURLs(false);

        settings.setAppCachePath(mContext.getDir("appcache", Context.MODE_PRIVATE).getPath());
        settings.setDatabasePath(mContext.getDir("databases", Context.MODE_PRIVATE).getPath());
        settings.setGeolocationDatabasePath(mContext.getDir("geolocation", Context.MODE_PRIVATE)
                .getPath());

        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(0);
        }

        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    public void setCurrentTitle(String currentTitle) {
        this.currentTitle = currentTitle;
    }

    /**
     * Douyin URLs try the structured parser first and fall back to the legacy scraper only if it
     * yields no usable URL. Any exception ends in null.
     */
    public VideoInfo getUrlByHtml(String url) {
        try {
            if (StringUtils.isBlank(url)) {
                return null;
            }

            if (isDouyinUrl(url)) {
                VideoInfo videoInfo = getDouyinVideoInfo(url);
                if (isUsableVideoInfo(videoInfo, url)) {
                    return videoInfo;
                }
            }

            return getUrlByHtmlLegacy(url);
        } catch (Exception e) {
            e.printStackTrace();
            LogcatHelper.getInstance().log(e);
        }
        return null;
    }

    /**
     * The captured URL gets the same normalisation and usability check as the HTTP path. The title
     * is left empty, so fillVideoDefaults falls back to currentTitle.
     */
    public VideoInfo getDyByWv(String url) {
        try {
            if (StringUtils.isBlank(url) || !isDouyinUrl(url)) {
                return null;
            }
            String playUrl = DyWvCapturer.getInstance().capture(url, 5000L);
            if (StringUtils.isBlank(playUrl)) {
                return null;
            }
            playUrl = normalizePlayUrl(playUrl);
            if (!isUsableVideoUrl(playUrl, url)) {
                return null;
            }
            return createVideoInfo(playUrl, url, "");
        } catch (Exception e) {
            e.printStackTrace();
            LogcatHelper.getInstance().log(e);
        }
        return null;
    }

    /**
     * At most three tries (attempts 0 to 2), each followed by a 1 s sleep. The attempt > 2 check
     * sits at the loop top, so the third failure still sleeps before null is returned. An
     * interrupt is swallowed and the loop continues.
     */
    private VideoInfo getUrlByHtmlLegacy(String url) {
        if (!url.contains("douyin.com") && !url.contains("ixigua.com")) {
            return null;
        }

        for (int attempt = 0; ; attempt++) {
            Log.e("getPreviewVideo", "" + attempt);
            if (attempt > 2) {
                return null;
            }

            // Takes the first run of 10 to 50 digits anywhere in the URL, so any long numeric
            // parameter would be taken as the id. Otherwise the page is fetched and the id is read
            // from its first /video/<digits> path.
            String id = DataParseTools.getStringByRagular("(\\d){10,50}", url);
            if (StringUtils.isBlank(id)) {
                String html = NetWorkHelper.getInstance().requestByOkhttpGet(url);
                if (StringUtils.isBlank(html)) {
                    return null;
                }
                String videoPath = DataParseTools.getStringByRagular("\\/video\\/[0-9]+", html);
                if (StringUtils.isBlank(videoPath)) {
                    return null;
                }
                id = videoPath.replace("/video/", "");
            }

            String videoJson = getVideoUrlByNew("https://www.iesdouyin.com/share/video/" + id + "/");
            if (StringUtils.isNotBlank(videoJson)) {
                VideoInfo videoInfo = DataParseTools.gson.fromJson(videoJson, VideoInfo.class);
                fillVideoDefaults(videoInfo, url, "");
                if (isUsableVideoInfo(videoInfo, url)) {
                    return videoInfo;
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a Gson-serialised VideoInfo, or "" when nothing usable is found, so callers parse
     * the string back. Only url_list fragments containing video_id or snssdk.com are considered.
     * The first that passes isUsableVideoUrl wins.
     */
    public String getVideoUrlByNew(String url) {
        try {
            String html = NetWorkHelper.getInstance().requestByOkhttpGet(url);
            if (StringUtils.isBlank(html)) {
                return "";
            }

            List<String> urls = DataParseTools.getListByRagular("url_list.*?\"]", html);

            if (urls == null) {
                return "";
            }

            for (String u : urls) {

                if (u.contains("video_id") || u.contains("snssdk.com")) {
                    String finalUrl = normalizePlayUrl(u.replaceAll("url_list\":\\[\"", "").replaceAll("\"]", "").split("\",\"")[0]);
                    if (!isUsableVideoUrl(finalUrl, url)) {
                        continue;
                    }
                    VideoInfo videoInfo = new VideoInfo();
                    videoInfo.setUrl(finalUrl);
                    fillVideoDefaults(videoInfo, url, "");

                    Log.e("getVideoUrlByNew", finalUrl);
                    return DataParseTools.gson.toJson(videoInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The aweme id comes from the input URL, else the URL after redirects, else the fetched page
     * body. A failed page fetch does not stop the API loop when the input URL alone held the id.
     */
    private VideoInfo getDouyinVideoInfo(String url) {
        String awemeId = extractAwemeId(url);
        String finalUrl = "";
        String body = "";

        try {
            FetchResult pageResult = requestByOkHttp(url, getDouyinHeaders("https://www.douyin.com/"));
            finalUrl = pageResult.finalUrl;
            body = pageResult.body;

            if (StringUtils.isBlank(awemeId)) {
                awemeId = extractAwemeId(finalUrl);
            }
            if (StringUtils.isBlank(awemeId)) {
                awemeId = extractAwemeId(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogcatHelper.getInstance().log(e);
        }

        if (StringUtils.isNotBlank(awemeId)) {
            // Tried in order, and the first response that parses to a non-blank URL wins.
            // parseDouyinResult only returns URLs that passed isUsableVideoUrl.
            String[] apis = {
                    "https://www.iesdouyin.com/web/api/v2/aweme/iteminfo/?item_ids=" + awemeId,
                    "https://www.douyin.com/web/api/v2/aweme/iteminfo/?item_ids=" + awemeId,
                    "https://www.douyin.com/aweme/v1/web/aweme/detail/?aweme_id=" + awemeId + "&aid=1128&device_platform=webapp&version_name=23.5.0",
                    "https://api3-normal-c-lf.amemv.com/aweme/v1/aweme/detail/?aweme_id=" + awemeId + "&aid=1128&app_name=aweme&version_code=270400&device_platform=android&os_version=10",
                    "https://aweme.snssdk.com/aweme/v1/aweme/detail/?aweme_id=" + awemeId + "&aid=1128&app_name=aweme&version_code=270400&device_platform=android&os_version=10",
                    "https://www.iesdouyin.com/share/video/" + awemeId + "/"
            };
            for (String apiUrl : apis) {
                try {
                    FetchResult apiResult = requestByOkHttp(apiUrl, getDouyinHeaders(url));
                    VideoInfo videoInfo = parseDouyinResult(apiResult.body, url);
                    if (videoInfo != null && StringUtils.isNotBlank(videoInfo.getUrl())) {
                        return videoInfo;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogcatHelper.getInstance().log(e);
                }
            }
        }

        // Last resort: parse the page fetched before the API loop.
        if (StringUtils.isNotBlank(body)) {
            return parseDouyinResult(body, url);
        }
        return null;
    }

    /**
     * JSON first. An HTML body makes the JSONObject constructor throw, which parseDouyinJson turns
     * into null, so the HTML parser then runs.
     */
    private VideoInfo parseDouyinResult(String body, String pageUrl) {
        if (StringUtils.isBlank(body)) {
            return null;
        }

        VideoInfo videoInfo = parseDouyinJson(body, pageUrl);
        if (videoInfo != null) {
            return videoInfo;
        }
        return parseDouyinHtml(body, pageUrl);
    }

    /**
     * Candidate order sets preference: play_addr_h264, play_addr, each bit_rate play_addr, then
     * download_addr. Each candidate may cost a HEAD request in isUsableVideoUrl. The title falls
     * back from desc to share_info.share_title.
     */
    private VideoInfo parseDouyinJson(String body, String pageUrl) {
        try {
            JSONObject root = new JSONObject(body);
            JSONObject item = findAwemeItem(root, 0);
            if (item == null) {
                return null;
            }

            String desc = item.optString("desc");
            JSONObject shareInfo = item.optJSONObject("share_info");
            if (StringUtils.isBlank(desc) && shareInfo != null) {
                desc = shareInfo.optString("share_title");
            }

            JSONObject video = item.optJSONObject("video");
            if (video == null) {
                return null;
            }

            List<String> candidates = new ArrayList<>();
            collectUrlList(video.optJSONObject("play_addr_h264"), candidates);
            collectUrlList(video.optJSONObject("play_addr"), candidates);

            JSONArray bitRateArray = video.optJSONArray("bit_rate");
            if (bitRateArray != null) {
                for (int i = 0; i < bitRateArray.length(); i++) {
                    JSONObject bitRate = bitRateArray.optJSONObject(i);
                    if (bitRate != null) {
                        collectUrlList(bitRate.optJSONObject("play_addr"), candidates);
                    }
                }
            }

            collectUrlList(video.optJSONObject("download_addr"), candidates);

            for (String candidate : candidates) {
                String playUrl = normalizePlayUrl(candidate);
                if (isUsableVideoUrl(playUrl, pageUrl)) {
                    return createVideoInfo(playUrl, pageUrl, desc);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Three tiers: the URL-encoded RENDER_DATA script parsed as JSON, then each url_list array,
     * then any video-like URL anywhere in the body.
     */
    private VideoInfo parseDouyinHtml(String body, String pageUrl) {
        try {
            Matcher scriptMatcher = Pattern.compile("<script[^>]+id=[\"']RENDER_DATA[\"'][^>]*>(.*?)</script>", Pattern.DOTALL).matcher(body);
            if (scriptMatcher.find()) {
                String renderData = URLDecoder.decode(scriptMatcher.group(1), "UTF-8");
                VideoInfo videoInfo = parseDouyinJson(renderData, pageUrl);
                if (videoInfo != null) {
                    return videoInfo;
                }
            }

            List<String> urlLists = DataParseTools.getListByRagular("\"url_list\"\\s*:\\s*\\[[^\\]]+\\]", body);
            if (urlLists != null) {
                for (String urlList : urlLists) {
                    String candidate = firstVideoUrl(urlList);
                    if (StringUtils.isNotBlank(candidate)) {
                        VideoInfo videoInfo = createVideoInfoIfVideo(candidate, pageUrl, "");
                        if (videoInfo != null) {
                            return videoInfo;
                        }
                    }
                }
            }

            String videoUrl = firstVideoUrl(body);
            if (StringUtils.isNotBlank(videoUrl)) {
                return createVideoInfoIfVideo(videoUrl, pageUrl, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogcatHelper.getInstance().log(e);
        }
        return null;
    }

    /**
     * Depth-first search bounded at 12 levels. At each object the priority is aweme_detail, then
     * the first item_list element, then the object itself if it has video plus aweme_id, desc or
     * share_info, then children in key order. The first match wins, so earlier keys beat deeper
     * but better matches.
     */
    private JSONObject findAwemeItem(Object node, int depth) {
        if (node == null || depth > 12) {
            return null;
        }

        try {
            if (node instanceof JSONObject) {
                JSONObject object = (JSONObject) node;
                JSONObject awemeDetail = object.optJSONObject("aweme_detail");
                if (awemeDetail != null) {
                    return awemeDetail;
                }

                JSONArray itemList = object.optJSONArray("item_list");
                // An empty item_list, or a non-object first element, falls through to the later
                // checks.
                if (itemList != null && itemList.length() > 0) {
                    JSONObject item = itemList.optJSONObject(0);
                    if (item != null) {
                        return item;
                    }
                }

                if (object.has("video") && (object.has("aweme_id") || object.has("desc") || object.has("share_info"))) {
                    return object;
                }

                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    JSONObject item = findAwemeItem(object.opt(keys.next()), depth + 1);
                    if (item != null) {
                        return item;
                    }
                }
            } else if (node instanceof JSONArray) {
                JSONArray array = (JSONArray) node;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = findAwemeItem(array.opt(i), depth + 1);
                    if (item != null) {
                        return item;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends every non-blank url_list entry. uri is added only when it is already an absolute
     * http(s) URL.
     */
    private void collectUrlList(JSONObject addr, List<String> urls) {
        if (addr == null) {
            return;
        }

        JSONArray urlList = addr.optJSONArray("url_list");
        if (urlList != null) {
            for (int i = 0; i < urlList.length(); i++) {
                String url = urlList.optString(i);
                if (StringUtils.isNotBlank(url)) {
                    urls.add(url);
                }
            }
        }

        String uri = addr.optString("uri");
        if (StringUtils.isNotBlank(uri) && uri.startsWith("http")) {
            urls.add(uri);
        }
    }

    private String firstVideoUrl(String text) {
        if (StringUtils.isBlank(text)) {
            return "";
        }

        Pattern pattern = Pattern.compile("https?:\\\\?/\\\\?/(?:\\\\/|\\\\u[0-9a-fA-F]{4}|[^\"'\\\\\\s])+");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String url = normalizePlayUrl(matcher.group());
            String lower = url.toLowerCase(Locale.ROOT);
            // Uses only the string signals, never the HEAD check, so scanning a large body stays
            // offline.
            if (!isLikelyImageUrl(url) && hasVideoUrlSignal(lower)) {
                return url;
            }
        }
        return "";
    }

    private String normalizePlayUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return "";
        }

        try {
            url = unicode2String(url);
        } catch (Exception ignored) {
        }

        String finalUrl = url.replace("\\/", "/")
                .replace("\\u0026", "&")
                .replace("&amp;", "&")
                .replace("playwm", "play")
                .replace("watermark=1", "watermark=0");
        if (finalUrl.startsWith("//")) {
            finalUrl = "https:" + finalUrl;
        }
        return finalUrl;
    }

    private VideoInfo createVideoInfo(String url, String pageUrl, String title) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setUrl(url);
        fillVideoDefaults(videoInfo, pageUrl, title);
        return videoInfo;
    }

    /**
     * Returns null instead of a VideoInfo when the URL fails the usability check.
     */
    private VideoInfo createVideoInfoIfVideo(String url, String pageUrl, String title) {
        String playUrl = normalizePlayUrl(url);
        if (!isUsableVideoUrl(playUrl, pageUrl)) {
            return null;
        }
        return createVideoInfo(playUrl, pageUrl, title);
    }

    private boolean isUsableVideoInfo(VideoInfo videoInfo, String pageUrl) {
        return videoInfo != null && isUsableVideoUrl(videoInfo.getUrl(), pageUrl);
    }

    /**
     * Cheap string checks run first. Only a URL with no video signal costs a blocking HEAD request
     * with 4 s timeouts, so callers must be off the main thread.
     */
    private boolean isUsableVideoUrl(String url, String pageUrl) {
        if (StringUtils.isBlank(url) || !url.startsWith("http")) {
            return false;
        }
        if (isLikelyImageUrl(url)) {
            return false;
        }

        String lower = url.toLowerCase(Locale.ROOT);
        if (hasVideoUrlSignal(lower)) {
            return true;
        }

        return hasVideoContentType(url, pageUrl);
    }

    private boolean hasVideoUrlSignal(String lower) {
        return lower.contains("video_id")
                || lower.contains("mime_type=video")
                || lower.contains(".mp4")
                || lower.contains(".m3u8")
                || lower.contains("/play/")
                || lower.contains("/playwm/")
                || lower.contains("/aweme/v1/play")
                || lower.contains("/video/tos/")
                || lower.contains("douyinvod.com")
                || lower.contains("365yg.com");
    }

    private boolean isLikelyImageUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }

        String lower = url.toLowerCase(Locale.ROOT);
        // Known image hosts count as images before any extension check.
        if (lower.contains("douyinpic.com")
                || lower.contains("toutiaoimg.com")
                || lower.contains("byteimg.com")
                || lower.contains("pstatp.com")) {
            return true;
        }

        try {
            String path = new URI(url).getPath();
            if (StringUtils.isNotBlank(path)) {
                lower = path.toLowerCase(Locale.ROOT);
            }
        } catch (Exception ignored) {
        }

        return lower.endsWith(".jpg")
                || lower.endsWith(".jpeg")
                || lower.endsWith(".png")
                || lower.endsWith(".webp")
                || lower.endsWith(".gif")
                || lower.endsWith(".bmp")
                || lower.endsWith(".heic")
                || lower.endsWith(".heif");
    }

    /**
     * HEAD request with Douyin headers and redirects followed. Any failure, including a timeout,
     * counts as not video. The response is closed on every path.
     */
    private boolean hasVideoContentType(String url, String pageUrl) {
        Response response = null;
        try {
            OkHttpClient client = NetWorkHelper.getInstance().getOkHttpClient()
                    .newBuilder()
                    .connectTimeout(4, TimeUnit.SECONDS)
                    .readTimeout(4, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .method("HEAD", null);
            Map<String, String> headers = getDouyinHeaders(pageUrl);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (StringUtils.isNotBlank(entry.getValue())) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }

            response = client.newCall(builder.build()).execute();
            return isVideoMime(response.header("Content-Type", ""));
        } catch (Exception ignored) {
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * "mpegurl" matches both application/x-mpegurl and application/vnd.apple.mpegurl.
     */
    private boolean isVideoMime(String mimeType) {
        if (StringUtils.isBlank(mimeType)) {
            return false;
        }
        String lower = mimeType.toLowerCase(Locale.ROOT);
        return lower.startsWith("video/")
                || lower.contains("mpegurl")
                || lower.contains("application/vnd.apple.mpegurl");
    }

    /**
     * Fills only blank fields. The title falls back from the argument to currentTitle, then to
     * "douyin_video". File names use the millisecond clock, so two infos created in the same
     * millisecond share a name.
     */
    private void fillVideoDefaults(VideoInfo videoInfo, String pageUrl, String title) {
        if (videoInfo == null) {
            return;
        }
        if (StringUtils.isBlank(videoInfo.getSourcePageUrl())) {
            videoInfo.setSourcePageUrl(pageUrl);
        }
        if (StringUtils.isBlank(videoInfo.getSourcePageTitle())) {
            if (!StringUtils.isNotBlank(title)) {
                title = currentTitle;
            }
            if (!StringUtils.isNotBlank(title)) {
                title = "douyin_video";
            }
            videoInfo.setSourcePageTitle(title);
        }
        if (StringUtils.isBlank(videoInfo.getFileName())) {
            videoInfo.setFileName("douyin_" + System.currentTimeMillis());
        }
        // Defaults to mp4 when there is no URL or detection returns null.
        if (videoInfo.getVideoFormat() == null) {
            VideoFormat videoFormat = StringUtils.isNotBlank(videoInfo.getUrl())
                    ? VideoFormatUtil.detectVideoFormat(videoInfo.getUrl(), "")
                    : null;
            videoInfo.setVideoFormat(videoFormat != null ? videoFormat : new VideoFormat("mp4"));
        }
    }

    /**
     * Patterns are tried in list order. The first pattern with any match wins, even if a later
     * pattern matches earlier in the text.
     */
    private String extractAwemeId(String text) {
        if (StringUtils.isBlank(text)) {
            return "";
        }

        String[] patterns = {
                "/video/(\\d{10,30})",
                "aweme_id=(\\d{10,30})",
                "modal_id=(\\d{10,30})",
                "item_ids=(\\d{10,30})",
                "\"aweme_id\"\\s*:\\s*\"?(\\d{10,30})",
                "\"group_id\"\\s*:\\s*\"?(\\d{10,30})",
                "\"itemId\"\\s*:\\s*\"?(\\d{10,30})"
        };

        for (String pattern : patterns) {
            Matcher matcher = Pattern.compile(pattern).matcher(text);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "";
    }

    /**
     * Plain substring test. url must be non-null; public callers check for blank first.
     */
    private boolean isDouyinUrl(String url) {
        return url.contains("douyin.com")
                || url.contains("iesdouyin.com")
                || url.contains("amemv.com");
    }

    /**
     * A fresh map per call. A blank referer falls back to the Douyin home page.
     */
    private Map<String, String> getDouyinHeaders(String referer) {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.0 Mobile/15E148 Safari/604.1");
        headers.put("Accept", "application/json,text/plain,*/*");
        headers.put("Accept-Language", "zh-CN,zh;q=0.9");
        headers.put("Referer", StringUtils.isNotBlank(referer) ? referer : "https://www.douyin.com/");
        headers.put("Connection", "keep-alive");
        return headers;
    }

    /**
     * The client is derived from the shared one with its own timeouts. finalUrl is the URL after
     * redirects, which is how short share links reveal the aweme id. Non-2xx responses are
     * returned, not thrown, and the whole body is read into memory.
     */
    private FetchResult requestByOkHttp(String url, Map<String, String> headers) throws IOException {
        OkHttpClient client = NetWorkHelper.getInstance().getOkHttpClient()
                .newBuilder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();

        Request.Builder builder = new Request.Builder()
                .url(url)
                .get();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (StringUtils.isNotBlank(entry.getValue())) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }

        Response response = client.newCall(builder.build()).execute();
        try {
            ResponseBody body = response.body();
            return new FetchResult(response.request().url().toString(), body == null ? "" : body.string());
        } finally {
            response.close();
        }
    }

    private String unicode2String(String unicode) {
        if (StringUtils.isBlank(unicode)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = -1;
        int pos = 0;

        while ((i = unicode.indexOf("\\u", pos)) != -1) {
            sb.append(unicode.substring(pos, i));
            // An escape needs index i+5 in range: backslash, u, then four hex digits at i+2 to
            // i+5.
            if (i + 5 < unicode.length()) {
                pos = i + 6;
                sb.append((char) Integer.parseInt(unicode.substring(i + 2, i + 6), 16));
            } else {
                // Too short for a full escape: keep the rest unchanged
                pos = i;
                break;
            }
        }

        return sb.append(unicode.substring(pos)).toString();
    }

    private static class FetchResult {
        final String finalUrl;
        final String body;

        FetchResult(String finalUrl, String body) {
            this.finalUrl = finalUrl;
            this.body = body;
        }
    }

    VideoSniffer videoSniffer;
    boolean isReload = true;
    volatile Timer timer = null;
    public String currentTitle = "";

    private ThreadPoolExecutor superThreadPool;
    private Bitmap currentLogo;
    private String currentUrl = "";

    /**
     * Only non-Douyin, non-ixigua, non-kuaishou URLs are sniffed; for those three hosts it returns
     * null at once. Blocks the caller, polling once a second, until the first video is detected or
     * the 10 s timer fires. On the UI thread the posted load and the sniffer callback could not
     * run until the loop ended. A timeout with nothing found returns null.
     */
    @SuppressLint("ObsoleteSdkInt")
    public List<VideoInfo> getVideoUrl(String url, Activity activity, Handler handler) {
        // A one-element array so the lambda can assign the result.
        List<VideoInfo>[] list = new List[]{null};

        if (!url.contains("douyin.com") && !url.contains("ixigua.com") && !url.contains("kuaishou.com")) {
            mWv.getSettings().setUserAgentString(getUa(url));
            DBYoutubeHelper.getInstance().delete();
            currentTitle = "";
            isReload = true;
            LinkedBlockingQueue<DetectedVideoInfo> taskUrlQueue = new LinkedBlockingQueue<>();
            Map<String, VideoInfo> videoInfoMap = new ConcurrentHashMap<>();
            currentUrl = url;
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    mWv.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onReceivedTitle(WebView view, String title) {
                            super.onReceivedTitle(view, title);
                            currentTitle = title;
                        }

                        @Override
                        public void onReceivedIcon(WebView view, Bitmap icon) {
                            super.onReceivedIcon(view, icon);
                            currentLogo = icon;
                        }

                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            String pageUrl = view.getUrl();
                            // When the loaded URL differs from the value stored under getPageUrl,
                            // candidates queued for the previous page are dropped.
                            if (!SPUtils.getData("getPageUrl", currentUrl).equals(pageUrl)) {
                                currentUrl = pageUrl;
                                taskUrlQueue.clear();
                                SPUtils.putData("getPageUrl", currentUrl);
                            }
                            EventBus.getDefault().post(new WebViewProgressUpdateEvent(newProgress));
                        }
                    });
                    mWv.setWebViewClient(new WebViewClient() {
                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                            // Images go to the handler. Checked URLs are queued with the page URL
                            // and title current at that moment. Returning super lets every request
                            // load normally.
                            if (VideoFormatUtil.isImg(url)) {
                                Message message = handler.obtainMessage(IMGAGE_WHAT, url);
                                handler.sendMessage(message);
                            } else if (VideoFormatUtil.isCheckUrl(url)) {
                                M3U8Util.saveKeyByteFuc(url, NetWorkHelper.getInstance().getReferer(currentUrl));
                                taskUrlQueue.add(new DetectedVideoInfo(url, currentUrl, currentTitle));
                                Log.e("test12", url);
                            }
                            return super.shouldInterceptRequest(view, url);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            LogUtil.e(url);
                            view.loadUrl("javascript:window.java_obj.showSource(document.getElementsByTagName('audio')[0].remove());");
                            // Passes the page markup to showSource through the java_obj bridge
                            // registered below.
                            view.loadUrl("javascript:window.java_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                        }
                    });

                    // The name must match window.java_obj in the onPageFinished scripts.
                    mWv.addJavascriptInterface(new InJavaScriptLocalObjHist(), "java_obj");

                    mWv.loadUrl(url);
                }
            });
            boolean[] isGetData = {false};
            // Runs on the UI thread. Results are de-duplicated by URL. The map accumulates, so the
            // list holds every distinct video seen so far.
            videoSniffer = new VideoSniffer(taskUrlQueue, video -> activity.runOnUiThread(() -> {
                try {
                    List<VideoInfo> infoList = new ArrayList<>();
                    if (videoInfoMap.get(video.getUrl()) != null) {
                        return;
                    }
                    Log.e("LHHHH", "******成功检测到视频******" + video.getUrl());
                    videoInfoMap.put(video.getUrl(), video);

                    if (videoInfoMap.size() != 0) {
                        Set<Map.Entry<String, VideoInfo>> entrySet = videoInfoMap.entrySet();
                        Iterator<Map.Entry<String, VideoInfo>> it = entrySet.iterator();
                        Message message = Message.obtain();
                        while (it.hasNext()) {
                            VideoInfo videoInfo = it.next().getValue();
                            if (videoInfo != null) {
                                LogUtil.d(videoInfo + "");
                                infoList.add(videoInfo);
                            }
                        }
                        list[0] = infoList;
                        isGetData[0] = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = Message.obtain();
                    message.what = NULL_WHAT;
                    handler.sendMessage(message);
                }
            }));
            videoSniffer.startSniffer();
            // Drops anything queued before this point, so only requests intercepted afterwards
            // reach the sniffer.
            taskUrlQueue.clear();
            // This call's own sniffer and timer, so a later call's timer cannot stop them early.
            VideoSniffer callSniffer = videoSniffer;
            Timer callTimer = new Timer();
            timer = callTimer;
            // Fires 10 s after start whatever happens. It is not cancelled on success, so the
            // sniffer always stops at that point, and the timer's thread ends with it.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    callSniffer.stopSniffer();
                    isGetData[0] = true;
                    callTimer.cancel();
                }
            }, 10_000);
            // Block until a video is detected or the timer gives up, or until Destroy or a later
            // call takes this call's timer away (a cancelled timer never fires)
            while (!isGetData[0] && timer == callTimer) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return list[0];
    }

    /**
     * Acts only when tmpUrl contains xhslink.com, so setTmpUrl must have been called before a page
     * loads. It appends the meta keywords and description to the title once per getVideoUrl call;
     * isReload is reset there.
     */
    public final class InJavaScriptLocalObjHist {
        @JavascriptInterface
        public void showSource(String html) {
            LogUtil.d(html);
            if (tmpUrl.contains("xhslink.com")) {
                if (isReload) {
                    try {
                        Document doc = Jsoup.parse(html);
                        String keywordsContent = doc.select("meta[name=keywords]").attr("content");
                        String descriptionContent = doc.select("meta[name=description]").attr("content");
                        currentTitle = currentTitle + "\n\n" + keywordsContent + "\n\n" + descriptionContent;
                        isReload = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * After this the WebView is unusable until init runs again.
     */
    public void Destroy() {
        if (videoSniffer != null) {
            videoSniffer.stopSniffer();
        }
        if (mWv != null) {
            mWv.destroy();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * bilibili gets a mobile Safari UA; every other site gets desktop Chrome.
     */
    public String getUa(String url) {
        String ua = "";
        if (url.contains("bilibili")) {
            ua = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1";
        } else {
            ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.9999.999 Safari/537.36";
        }
        return ua;
    }

    /**
     * If the URL cannot be parsed as a URI, the map is returned empty.
     */
    public Map<String, String> getHeadMap(String url) {
        Map<String, String> headers = new HashMap<>();
        try {
            URI uri = new URI(url);
            String referer = NetWorkHelper.getInstance().getReferer(url);
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/97.0.4692.99 Safari/537.36");
            headers.put("Connection", "keep-alive");
            headers.put("Host", uri.getHost());
            headers.put("Referer", referer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return headers;
    }
}
