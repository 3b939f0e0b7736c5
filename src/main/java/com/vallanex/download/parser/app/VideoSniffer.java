/*
 * Checks addresses captured from a web page to find media. One worker thread takes
 * DetectedVideoInfo items from the shared queue, skips any URL that DBYoutubeHelper has already
 * recorded, and probes the rest with a GET request. Image responses go into the image list, and
 * formats that VideoFormatUtil recognises become VideoInfo objects handed to the callback on the
 * worker thread. clearPageState resets the seen-URL record and clearImg the images.
 */
package com.vallanex.download.parser.app;

import android.util.Log;

import com.vallanex.download.db.DBYoutubeHelper;
import com.vallanex.download.parser.app.entity.DetectedVideoInfo;
import com.vallanex.download.parser.app.entity.VideoFormat;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.parser.app.util.VideoFormatUtil;
import com.vallanex.download.tool.IOSUATool;
import com.vallanex.download.tool.NetWorkHelper;

import org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 从队列取出网页中拦截到的地址，逐个请求确认是不是音视频，是则回调 VideoInfo；图片地址收集到图片列表
 */
public class VideoSniffer {

    private final LinkedBlockingQueue<DetectedVideoInfo> queue;
    private final IDetectedDataCallBack callBack;
    /**
     * CopyOnWriteArrayList lets callers read the live list from getmImageList while the worker
     * appends to it.
     */
    private final List<String> mImageList = new CopyOnWriteArrayList<>();
    private Thread thread;

    public VideoSniffer(LinkedBlockingQueue<DetectedVideoInfo> queue, IDetectedDataCallBack callBack) {
        this.queue = queue;
        this.callBack = callBack;
    }

    /**
     * A second call while a worker exists does nothing; stopSniffer must run before a new worker
     * can start.
     */
    public synchronized void startSniffer() {
        if (thread != null) return;
        thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                DetectedVideoInfo detected;
                try {
                    detected = queue.take();
                } catch (InterruptedException e) {
                    return;
                }
                // 同一页面里检测过的地址不再检测
                if (!DBYoutubeHelper.getInstance().add(detected.getUrl())) continue;
                VideoInfo videoInfo = probe(detected);
                // The callback runs on the sniffer thread, so UI work in it must be posted to the
                // main thread.
                if (videoInfo != null) callBack.detectedResult(videoInfo);
            }
        }, "VideoSniffer");
        thread.start();
    }

    public synchronized void stopSniffer() {
        // Interrupting unblocks take; clearing the field lets startSniffer start a new worker even
        // while the old one finishes a probe.
        if (thread != null) thread.interrupt();
        thread = null;
    }

    public List<String> getmImageList() {
        return mImageList;
    }

    public void clearImg() {
        mImageList.clear();
    }

    /**
     * 换页时清掉已检测地址的记录
     */
    public void clearPageState() {
        DBYoutubeHelper.getInstance().delete();
    }

    private VideoInfo probe(DetectedVideoInfo detected) {
        String url = detected.getUrl();
        // Range bytes=0- still asks for the whole resource, but lets a server answer 206 with a
        // Content-Range that carries the total size.
        Request request = new Request.Builder().url(url)
                .header("User-Agent", IOSUATool.getRandomUserAgent())
                .header("Referer", NetWorkHelper.getInstance().getReferer(detected.getSourcePageUrl()))
                .header("Range", "bytes=0-")
                .build();
        try (Response response = NetWorkHelper.getInstance().getOkHttpClient().newCall(request).execute()) {
            // Error statuses and empty bodies yield no result.
            if (!response.isSuccessful() || response.body() == null) return null;
            String mime = response.header("Content-Type", "");
            // Images are never reported as media; the contains check keeps each address once in
            // the list.
            if (mime.startsWith("image/")) {
                if (!mImageList.contains(url)) mImageList.add(url);
                return null;
            }
            VideoFormat format = VideoFormatUtil.detectVideoFormat(url, mime);
            // Types the format utility does not recognise are dropped.
            if (format == null) return null;
            VideoInfo info = new VideoInfo();
            info.setUrl(url);
            info.setVideoFormat(format);
            info.setSourcePageUrl(detected.getSourcePageUrl());
            info.setSourcePageTitle(detected.getSourcePageTitle());
            // A blank page title gives a name such as video_ followed by the current milliseconds.
            info.setFileName(StringUtils.isBlank(detected.getSourcePageTitle()) ? "video_" + System.currentTimeMillis() : detected.getSourcePageTitle());
            if ("m3u8".equals(format.getName())) {
                // 时长为各分片 #EXTINF 之和
                double duration = 0;
                // For m3u8 the body is the playlist text; for example #EXTINF:4.0, and
                // #EXTINF:6.5,title add up to 10.5 seconds.
                for (String line : response.body().string().split("\n")) {
                    if (line.startsWith("#EXTINF:")) duration += Double.parseDouble(line.substring(8).split(",")[0].trim());
                }
                info.setDuration(duration);
            } else {
                String range = response.header("Content-Range", "");
                // Size is the total after the last slash in Content-Range, so "bytes 0-99/5000"
                // gives 5000; no header or an unknown "*" total falls back to Content-Length,
                // which OkHttp reports as -1 when unknown.
                info.setSize(range.contains("/") && !range.endsWith("*") ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim()) : response.body().contentLength());
            }
            return info;
        } catch (Exception e) {
            Log.d("VideoSniffer", "probe failed " + url + " " + e.getMessage());
            return null;
        }
    }

    public interface IDetectedDataCallBack {
        void detectedResult(VideoInfo videoInfo);
    }
}
