/*
 * Keeps one LitePal row per page URL that counts the videos and images downloaded from it. Each
 * new batch adds to the counts and stamps the row with the current time, and readers get rows
 * newest first.
 */
package com.vallanex.clouddownload.engine;

import android.content.ContentValues;
import android.text.TextUtils;

import com.vallanex.clouddownload.model.DownloadHistoryBean;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public final class DownloadHistoryRepo {

    private DownloadHistoryRepo() {
    }

    /**
     * Synchronized so that the look-up-then-insert sequence cannot run twice at once in this class
     * and create two rows for the same URL.
     */
    public static synchronized void record(String pageUrl, String pageTitle,
                                           int newVideos, int newImages) {
        if (TextUtils.isEmpty(pageUrl)) {
            return;
        }
        if (newVideos < 0) {
            newVideos = 0;
        }
        if (newImages < 0) {
            newImages = 0;
        }
        // Negative counts are clamped to 0, and a call that adds nothing leaves the history
        // untouched, including its timestamp.
        if (newVideos == 0 && newImages == 0) {
            return;
        }
        DownloadHistoryBean existing = LitePal.where("pageUrl = ?", pageUrl)
                .findFirst(DownloadHistoryBean.class);
        long now = System.currentTimeMillis();
        if (existing == null) {
            DownloadHistoryBean bean = new DownloadHistoryBean();
            bean.setPageUrl(pageUrl);
            // An empty title falls back to the URL, so a new row has a label to show.
            bean.setPageTitle(TextUtils.isEmpty(pageTitle) ? pageUrl : pageTitle);
            bean.setVideoCount(newVideos);
            bean.setImageCount(newImages);
            bean.setTimestamp(now);
            bean.save();
        } else {
            ContentValues values = new ContentValues();
            // Counts accumulate: a row with 3 videos plus a call with 2 new videos stores 5. An
            // empty title keeps the stored one.
            values.put("videocount", existing.getVideoCount() + newVideos);
            values.put("imagecount", existing.getImageCount() + newImages);
            values.put("timestamp", now);
            if (!TextUtils.isEmpty(pageTitle)) {
                values.put("pagetitle", pageTitle);
            }
            LitePal.update(DownloadHistoryBean.class, values, existing.getId());
        }
    }

    public static List<DownloadHistoryBean> getRecent(int max) {
        List<DownloadHistoryBean> list = LitePal.order("timestamp desc")
                .limit(max).find(DownloadHistoryBean.class);
        // A null result becomes a new empty list, so callers can iterate without a check.
        return list == null ? new ArrayList<>() : list;
    }

    public static List<DownloadHistoryBean> getAll() {
        List<DownloadHistoryBean> list = LitePal.order("timestamp desc")
                .find(DownloadHistoryBean.class);
        return list == null ? new ArrayList<>() : list;
    }

    public static void deleteAll() {
        LitePal.deleteAll(DownloadHistoryBean.class);
    }

    public static void deleteById(long id) {
        LitePal.delete(DownloadHistoryBean.class, id);
    }
}
