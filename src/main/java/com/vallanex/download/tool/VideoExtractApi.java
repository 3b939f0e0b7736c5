/*
 * Turns a shared short-video page link into a VideoInfo by calling a remote JSON extraction
 * endpoint. resolve() filters links by host substrings and consults a per-link cache, then
 * request() builds sorted query parameters, signs them with buildSign() and makes a blocking
 * OkHttp call, and parseVideoInfo() searches the reply for the first HTTP link that is not an
 * image or audio file. Failures and unusable replies give null; a null is cached but never served,
 * so such links are retried on every call. The static ConcurrentHashMap cache is shared by all
 * callers, and entries are only overwritten, never removed.
 */
package com.vallanex.download.tool;

import android.util.Log;

import com.vallanex.download.parser.app.entity.VideoFormat;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.parser.app.util.VideoFormatUtil;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lightweight client for the short-video parsing API.
 */
public final class VideoExtractApi {
    private static final String TAG = "VideoExtractApi";

    private static final String API_URL = "https://dsc.yueddj.cn/material/videoExtract.json";
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String PACKAGE_NAME = "com.yddj.dousc";
    private static final String VERSION = "3.9.3";
    private static final String ASK_SRC = "android";
    private static final String MARKET = "official";

    /**
     * 2 * 60 * 1000 = 120000 ms, so a cached result is served for two minutes after the request
     * started.
     */
    private static final long CACHE_TTL_MS = 2 * 60 * 1000;
    private static final Map<String, CacheEntry> CACHE = new ConcurrentHashMap<>();

    private VideoExtractApi() {
    }

    public static boolean isSupportedUrl(String url) {
        // Blank links and links containing the excluded search host are rejected before the host
        // check.
        if (StringUtils.isBlank(url) || url.contains("so.douyin.com")) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        // Case-insensitive substring tests, so a host name appearing anywhere in the text, even in
        // a query string, is accepted.
        return lower.contains("douyin.com")
                || lower.contains("iesdouyin.com")
                || lower.contains("douyinvod.com")
                || lower.contains("kuaishou.com")
                || lower.contains("kuaishouapp.com")
                || lower.contains("gifshow.com")
                || lower.contains("kwai.com")
                || lower.contains("kw.ai");
    }

    public static VideoInfo resolve(String sourceUrl) {
        if (StringUtils.isBlank(sourceUrl) || !isSupportedUrl(sourceUrl)) {
            return null;
        }
        CacheEntry cached = CACHE.get(sourceUrl);
        long now = System.currentTimeMillis();
        // Served only while younger than the TTL and non-null; an expired or null entry triggers a
        // fresh request.
        if (cached != null && now - cached.timestamp < CACHE_TTL_MS && cached.videoInfo != null) {
            return cached.videoInfo;
        }
        VideoInfo videoInfo = null;
        try {
            // execute() inside request() blocks, so resolve() must run off the main thread; any
            // exception here, including HTTP and JSON errors, leaves videoInfo null.
            JSONObject response = request(sourceUrl);
            videoInfo = parseVideoInfo(sourceUrl, response);
        } catch (Exception e) {
            Log.d(TAG, "resolve fail sourceUrl=" + sourceUrl, e);
            LogcatHelper.getInstance().log(e);
        }
        // Keyed by the exact link text, so two spellings of the same link get separate entries.
        CACHE.put(sourceUrl, new CacheEntry(now, videoInfo));
        return videoInfo;
    }

    private static JSONObject request(String sourceUrl) throws Exception {
        TreeMap<String, String> params = new TreeMap<>();
        // nextInt(300000) gives 0 to 299999 on each call, so the signature differs between
        // requests for the same link.
        int userId = new Random().nextInt(300000);
        params.put("user_id", userId + "");
        params.put("content", sourceUrl);
        params.put("market", MARKET);
        params.put("packageName", PACKAGE_NAME);
        params.put("version", VERSION);
        params.put("askSrc", ASK_SRC);
        params.put("app_key", APP_KEY);
        // TreeMap keeps keys in natural order, so both the signed string and the query list run
        // app_key, askSrc, content, market, packageName, sign, user_id, version.
        params.put("sign", buildSign(params));

        // addQueryParameter percent-encodes the values, while the signature is computed over the
        // raw values.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(API_URL).newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("User-Agent", IOSUATool.getRandomUserAgent())
                .build();
        Response response = NetWorkHelper.getInstance().getOkHttpClient().newCall(request).execute();
        ResponseBody body = response.body();
        String text = body == null ? "" : body.string();
        // A non-2xx status or a blank body throws, which resolve() catches and turns into null.
        if (!response.isSuccessful() || StringUtils.isBlank(text)) {
            throw new IllegalStateException("videoExtract http " + response.code());
        }
        // Throws JSONException when the reply is not a JSON object.
        return new JSONObject(text);
    }

    private static String buildSign(TreeMap<String, String> params) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            if ("sign".equals(entry.getKey())) {
                continue;
            }
            // Blank values are left out of the signed string, while "0" is kept.
            if ("0".equals(value) || StringUtils.isNotBlank(value)) {
                builder.append(entry.getKey()).append("=").append(value).append("&");
            }
        }
        // The string takes the form "k1=v1&k2=v2&appSecret=" + secret, and its MD5 digest gives a
        // 32-character lowercase hex signature.
        builder.append("appSecret=").append(APP_SECRET);
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytes = digest.digest(builder.toString().getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) {
            // Masking with 0xFF turns a signed byte into 0 to 255, so byte -1 becomes "ff" and 10
            // becomes "a", padded below to "0a".
            String h = Integer.toHexString(value & 0xFF);
            if (h.length() == 1) {
                hex.append('0');
            }
            hex.append(h);
        }
        return hex.toString();
    }

    private static VideoInfo parseVideoInfo(String sourceUrl, JSONObject response) throws Exception {
        if (response == null) {
            return null;
        }
        Object dataObj = response.opt("data");
        // Anything other than an object under "data", including a missing key, means no result.
        if (!(dataObj instanceof JSONObject)) {
            return null;
        }
        JSONObject data = (JSONObject) dataObj;
        // "video" may arrive as JSON text inside a string, so it is parsed before searching.
        Object video = parseJsonValue(data.opt("video"));
        String videoUrl = findVideoUrl(video);
        if (StringUtils.isBlank(videoUrl)) {
            // Falls back to searching the whole data object when the video field yields nothing.
            videoUrl = findVideoUrl(data);
        }
        // Rechecked because findVideoUrl may have returned null from both searches.
        if (!isPlayableVideoUrl(videoUrl)) {
            return null;
        }

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setUrl(videoUrl);
        videoInfo.setFileName(buildFileName(data, video));
        videoInfo.setSourcePageUrl(sourceUrl);
        videoInfo.setSourcePageTitle(buildSourceTitle(data, video));
        VideoFormat format = VideoFormatUtil.detectVideoFormat(videoUrl, "video/mp4");
        // Falls back to an mp4 format when detection yields nothing.
        videoInfo.setVideoFormat(format == null ? new VideoFormat("mp4") : format);
        return videoInfo;
    }

    private static Object parseJsonValue(Object value) {
        // Only strings are inspected; objects, arrays, numbers and null pass through unchanged.
        if (!(value instanceof String)) {
            return value;
        }
        String text = ((String) value).trim();
        try {
            if (text.startsWith("{")) {
                return new JSONObject(text);
            }
            if (text.startsWith("[")) {
                return new JSONArray(text);
            }
        } catch (Exception ignored) {
        }
        // Text that does not start with a brace or bracket, or fails to parse, is returned as the
        // original string.
        return value;
    }

    private static String findVideoUrl(Object value) {
        Object parsed = parseJsonValue(value);
        if (parsed instanceof JSONObject) {
            JSONObject obj = (JSONObject) parsed;
            String[] preferredKeys = new String[] {
                    "url", "video_url", "videoUrl", "play_url", "playUrl",
                    "download_url", "downloadUrl", "path"
            };
            // Preferred keys are tried in order at this level before any nested search, so a
            // top-level "url" wins over a deeper link.
            for (String key : preferredKeys) {
                // optString turns a non-string value into its text, so a nested object under a
                // preferred key is checked as text here and searched again in the loop below.
                String candidate = obj.optString(key, "");
                if (isPlayableVideoUrl(candidate)) {
                    return candidate;
                }
            }
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String lowerKey = key.toLowerCase(Locale.ROOT);
                // Keys naming images or audio are skipped so their links can't be picked as the
                // video.
                if (lowerKey.contains("image") || lowerKey.contains("audio")) {
                    continue;
                }
                // Depth-first: the first nested value that yields a link wins, and the remaining
                // keys are not searched.
                String candidate = findVideoUrl(obj.opt(key));
                if (StringUtils.isNotBlank(candidate)) {
                    return candidate;
                }
            }
        } else if (parsed instanceof JSONArray) {
            JSONArray array = (JSONArray) parsed;
            // Array items are searched in index order, and the first match wins.
            for (int i = 0; i < array.length(); i++) {
                String candidate = findVideoUrl(array.opt(i));
                if (StringUtils.isNotBlank(candidate)) {
                    return candidate;
                }
            }
        } else if (parsed instanceof String) {
            String text = (String) parsed;
            if (isPlayableVideoUrl(text)) {
                return text;
            }
        }
        return null;
    }

    private static String buildFileName(JSONObject data, Object video) {
        String title = buildSourceTitle(data, video);
        // When no usable title exists, buildSourceTitle already returns a millisecond timestamp,
        // so the file name is that number.
        if (isHttpUrl(title) || StringUtils.isBlank(title)) {
            return "video_extract_" + System.currentTimeMillis();
        }
        return title;
    }

    private static String buildSourceTitle(JSONObject data, Object video) {
        if (video instanceof JSONObject) {
            // A title is used only when it is non-blank and not itself a link; otherwise "desc" is
            // tried, then the current time in milliseconds.
            String videoTitle = ((JSONObject) video).optString("title", "");
            if (StringUtils.isNotBlank(videoTitle) && !isHttpUrl(videoTitle)) {
                return videoTitle;
            }
        }
        String desc = data.optString("desc", "");
        if (StringUtils.isNotBlank(desc) && !isHttpUrl(desc)) {
            return desc;
        }
        return String.valueOf(System.currentTimeMillis());
    }

    private static boolean isPlayableVideoUrl(String url) {
        // Accepts only http or https links that are not known images, then rejects audio
        // extensions.
        if (StringUtils.isBlank(url) || !isHttpUrl(url) || isKnownImageUrl(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        // The query is stripped before the extension test, so ".../a.mp3?t=1" is still seen as
        // ending in ".mp3" and rejected.
        int query = lower.indexOf('?');
        if (query >= 0) {
            lower = lower.substring(0, query);
        }
        return !(lower.endsWith(".mp3") || lower.endsWith(".m4a")
                || lower.endsWith(".aac") || lower.endsWith(".wav"));
    }

    private static boolean isHttpUrl(String value) {
        String lower = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static boolean isKnownImageUrl(String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        // Any of the four image-host substrings marks the link as an image, whatever its
        // extension.
        if (lower.contains("douyinpic.com")
                || lower.contains("toutiaoimg.com")
                || lower.contains("byteimg.com")
                || lower.contains("pstatp.com")) {
            return true;
        }
        int query = lower.indexOf('?');
        if (query >= 0) {
            lower = lower.substring(0, query);
        }
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                || lower.endsWith(".png") || lower.endsWith(".webp")
                || lower.endsWith(".gif") || lower.endsWith(".bmp")
                || lower.endsWith(".heic") || lower.endsWith(".heif");
    }

    /**
     * timestamp holds the time resolve() started, before the network call, so the TTL also counts
     * the request's own duration.
     */
    private static class CacheEntry {
        final long timestamp;
        final VideoInfo videoInfo;

        CacheEntry(long timestamp, VideoInfo videoInfo) {
            this.timestamp = timestamp;
            this.videoInfo = videoInfo;
        }
    }
}
