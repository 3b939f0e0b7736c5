/*
 * Enqueues a list of media items as one download batch. enqueueAll copies the list, stamps a tagId
 * from the clock and submits one job per item to a two-thread pool. Each job resolves its item in
 * enqueueOne, tags the title via BatchTitleCodec, hands it to DownloadInit.downloadManager and
 * bumps shared atomic counters. The callback gets a progress report after every item and
 * completion after the last, on pool threads.
 */
package com.vallanex.clouddownload.creator;

import android.app.Activity;
import android.util.Log;

import com.vallanex.download.DownloadInit;
import com.vallanex.download.parser.app.entity.VideoFormat;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.tool.DouyinVideoHelper;
import com.vallanex.download.tool.VideoExtractApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 把选中的作品作为一批下载任务入队: 以并发 2、每条间隔 3-6s 的节奏逐条解析出媒体地址,
 * 标题带上同一批的标记 (BatchTitleCodec) 交给下载管理器.
 * 回调在工作线程.
 */
public final class CreatorBatchEnqueuer {

    private static final String TAG = "CreatorBatch";

    /** 直链: 地址以媒体扩展名结尾 (可带查询串) */
    private static final Pattern MEDIA_EXT = Pattern.compile(
            "\\.(mp4|m3u8|flv|mov|mkv|webm|jpe?g|png|webp|heic|gif)(\\?.*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * The one shared instance holds only the Random used for the delays.
     */
    private static final CreatorBatchEnqueuer INSTANCE = new CreatorBatchEnqueuer();

    /**
     * java.util.Random is thread-safe, so both pool threads can share it.
     */
    private final Random random = new Random();

    public interface Callback {
        void onProgress(int ok, int fail, int total, String lastFilename);

        void onComplete(int ok, int fail, int total);
    }

    private CreatorBatchEnqueuer() {}

    public static CreatorBatchEnqueuer get() {
        return INSTANCE;
    }

    public void enqueueAll(Activity activity, List<MediaItem> items, String parserName, String pageUrl,
                           Callback cb) {
        // A private copy means later edits to the caller's list cannot affect jobs already queued.
        List<MediaItem> batch = new ArrayList<>(items);
        // The tagId is "b" followed by epoch milliseconds. Batches started in the same millisecond
        // would share it and group together.
        String tagId = "b" + System.currentTimeMillis();
        int total = batch.size();
        AtomicInteger ok = new AtomicInteger();
        AtomicInteger fail = new AtomicInteger();
        // Counts finished jobs, successful or not. The job that brings it to total fires
        // onComplete once: with 3 items, only the third finisher sees 3. With 0 items no job runs
        // and neither callback fires.
        AtomicInteger done = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(2);
        for (int i = 0; i < total; i++) {
            final int index = i;
            pool.execute(() -> {
                MediaItem item = batch.get(index);
                // 前两条立即开始, 之后每条先等 3-6s
                if (index >= 2) {
                    // The pause happens inside the job, on whichever of the two threads took it.
                    // nextInt(3000) gives 0-2999, so the wait is 3000-5999 ms.
                    try {
                        Thread.sleep(3000 + random.nextInt(3000));
                    } catch (InterruptedException ignored) {
                    }
                }
                // Each item is attempted even if the sleep above was interrupted.
                if (enqueueOne(activity, item, tagId, parserName, pageUrl, total, index)) {
                    ok.incrementAndGet();
                } else {
                    fail.incrementAndGet();
                }
                // Reports after every item, success or failure, with that item's title.
                cb.onProgress(ok.get(), fail.get(), total, item.title);
                if (done.incrementAndGet() == total) cb.onComplete(ok.get(), fail.get(), total);
            });
        }
        // shutdown accepts no new jobs but lets the submitted ones finish. enqueueAll returns
        // immediately, and the threads end after the last job.
        pool.shutdown();
    }

    private boolean enqueueOne(Activity activity, MediaItem item, String tagId, String parserName,
                               String pageUrl, int total, int index) {
        try {
            VideoInfo info;
            Matcher m = MEDIA_EXT.matcher(item.sourceUrl);
            // Direct media link: the extension captured by MEDIA_EXT becomes the format, so
            // ".../a.MP4?x=1" gives "mp4".
            if (m.find()) {
                info = new VideoInfo();
                info.setUrl(item.sourceUrl);
                info.setVideoFormat(new VideoFormat(m.group(1).toLowerCase()));
            } else {
                // 作品页: 解析出无水印地址
                info = DouyinVideoHelper.getInstance().getUrlByHtml(item.sourceUrl);
                // VideoExtractApi is tried only when the page helper returns null; if both return
                // null the item counts as failed.
                if (info == null) info = VideoExtractApi.resolve(item.sourceUrl);
                if (info == null) return false;
            }
            // The batch's page URL is filled in only when the resolver left the source page blank.
            if (StringUtils.isBlank(info.getSourcePageUrl())) info.setSourcePageUrl(pageUrl);
            // File names are the tagId plus a 1-based position, so index 0 of batch b123 becomes
            // "b123_1".
            info.setFileName(tagId + "_" + (index + 1));
            info.setSourcePageTitle(BatchTitleCodec.encode(tagId, parserName, total, item.title));
            DownloadInit.downloadManager.addTaskNotHint(activity, info);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "[Enqueuer] " + item.sourceUrl + " failed: " + e.getMessage());
            return false;
        }
    }
}
