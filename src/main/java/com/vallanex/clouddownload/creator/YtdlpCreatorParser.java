/*
 * Base for parsers that list profile works with yt-dlp on a new background thread, turning each
 * element of the "entries" array into a MediaItem. Success is reported from that thread. If no
 * items result, including after any exception, the WebViewSniffer fallback is posted to the UI
 * thread with the same callback.
 */
package com.vallanex.clouddownload.creator;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import yt_dlp.YoutubeDL;

/**
 * 交给 yt-dlp 列出主页作品 (子类只负责识别站点和站点名).
 * yt-dlp 出错或一无所获时, 由 WebViewSniffer 加载页面兜底.
 */
public abstract class YtdlpCreatorParser implements CreatorParser {

    private static final String TAG = "CreatorBatch";

    @Override
    public void parse(Activity host, String url, ParseCallback cb) {
        new Thread(() -> {
            List<MediaItem> items = new ArrayList<>();
            try {
                JSONArray entries = new YoutubeDL().extractInfo(url).optJSONArray("entries");
                // Stops at the end of entries or at 200 items. A missing entries array gives no
                // items and leads to the fallback.
                for (int i = 0; entries != null && i < entries.length() && items.size() < 200; i++) {
                    JSONObject e = entries.getJSONObject(i);
                    MediaItem item = new MediaItem();
                    // getString throws when an entry has no url, which ends the loop in the catch.
                    // Items gathered before that are kept and still reported.
                    item.sourceUrl = e.getString("url");
                    // Extensions jpg, jpeg, png, webp, heic and gif mark an image; anything else,
                    // including a missing ext, is a video.
                    item.type = e.optString("ext").matches("jpe?g|png|webp|heic|gif")
                            ? MediaItem.TYPE_IMAGE : MediaItem.TYPE_VIDEO;
                    // A missing title becomes the site name plus a 1-based number, so the third
                    // entry gets name() + "作品 3".
                    item.title = e.optString("title", name() + "作品 " + (i + 1));
                    item.thumbnailUrl = item.type == MediaItem.TYPE_IMAGE
                            ? item.sourceUrl : e.optString("thumbnail", null);
                    // Duration in seconds becomes milliseconds, so 12.5 gives 12500; a missing
                    // duration gives 0.
                    item.durationMs = (long) (e.optDouble("duration", 0) * 1000);
                    items.add(item);
                }
            } catch (Exception ex) {
                Log.w(TAG, "[" + name() + "] yt-dlp failed: " + ex.getMessage());
            }
            Log.i(TAG, "[" + name() + "] yt-dlp items=" + items.size());
            if (!items.isEmpty()) {
                cb.onSuccess(items);
                return;
            }
            // Runs only when yt-dlp produced nothing. The page-loading fallback is posted to the
            // main thread and reports to the same callback.
            host.runOnUiThread(() -> WebViewSniffer.sniff(host, url, cb));
        }).start();
    }
}
