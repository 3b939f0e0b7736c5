/*
 * Runs an image download task on its own thread. The task's url field holds several image
 * addresses joined by "%%%"; each is fetched through saveUrlToFile into the task directory as
 * index.extension, progress is stored after every address, and the DownloadManager callback
 * reports failure only when no image was saved. VVTaskThread reuses saveUrlToFile to stream single
 * files into the same byte count.
 */
package com.vallanex.download.downloadtool;

import android.util.Log;

import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.DownloadManager;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.util.M3U8Util;
import com.vallanex.download.parser.app.util.VideoFormatUtil;
import com.vallanex.download.tool.IOSUATool;
import com.vallanex.download.tool.NetWorkHelper;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 图片任务：url 为 "a%%%b%%%..."，逐张下载到任务目录，全部失败才算任务失败
 */
public class ImgDownloadTaskThread extends Thread {

    private DownloadInfo taskInfo;
    private DownloadManager.IDownloadCall downloadCall;

    public ImgDownloadTaskThread(DownloadInfo taskInfo, DownloadManager.IDownloadCall downloadCall) {
        this.taskInfo = taskInfo;
        this.downloadCall = downloadCall;
    }

    @Override
    public void run() {
        // A task that the manager already reports as ended returns at once, before its status is
        // set to running.
        if (DownloadInit.downloadManager.isEnd(taskInfo.getTaskId())) return;
        taskInfo.setStatus("running");
        File dir = new File(taskInfo.getFileSavePath());
        dir.mkdirs();
        // Example: "a.jpg%%%%%%b.png" splits into three parts; the blank middle one is skipped but
        // still counts in the progress divisor.
        String[] urls = taskInfo.getUrl().split("%%%");
        int success = 0;
        for (int i = 0; i < urls.length; i++) {
            // An interrupt stops the task without calling either callback.
            if (isInterrupted()) return;
            if (StringUtils.isBlank(urls[i])) continue;
            String ext = VideoFormatUtil.extension(urls[i]);
            // Files are named by address index, so a skipped address leaves a gap; the extension
            // is kept only if it is 3 or 4 ASCII letters, such as "webp", and anything else
            // becomes "jpg".
            File file = new File(dir, i + "." + (ext.matches("[A-Za-z]{3,4}") ? ext : "jpg"));
            try {
                saveUrlToFile(urls[i], taskInfo.getSourcePageUrl(), file, taskInfo);
                success++;
            } catch (IOException e) {
                Log.e("ImgDownload", "图片下载失败 " + urls[i], e);
            }
            // Progress counts addresses handled, failed ones included: with 3 addresses it reads
            // 33, 66, then 100.
            taskInfo.setProgress((i + 1) * 100 / urls.length);
            DBDownloadHelper.getInstance().addOrUpdate(taskInfo);
        }
        if (isInterrupted()) return;
        // success stays 0 when every address failed or was blank.
        if (success == 0) {
            taskInfo.setStatus("error");
            taskInfo.setFailedReason("图片下载失败");
            downloadCall.taskFailed();
            return;
        }
        M3U8Util.refMedia();
        downloadCall.taskFinished();
    }

    /**
     * 整个文件下载到 file，计入任务的已下载字节；非 2xx 或中断时抛出 IOException
     */
    static void saveUrlToFile(String url, String pageUrl, File file, DownloadInfo info) throws IOException {
        // A random user agent is sent on each call; a Referer built from the page URL is added
        // only when a page URL is known.
        Request.Builder builder = new Request.Builder().url(url).header("User-Agent", IOSUATool.getRandomUserAgent());
        if (StringUtils.isNotBlank(pageUrl)) builder.header("Referer", NetWorkHelper.getInstance().getReferer(pageUrl));
        try (Response response = NetWorkHelper.getInstance().getOkHttpClient().newCall(builder.build()).execute()) {
            // A non-2xx status or a missing body throws before the output file is created.
            if (!response.isSuccessful() || response.body() == null) throw new IOException("http " + response.code());
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    // The interrupt flag is checked after each read of up to 8192 bytes.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("interrupted");
                    out.write(buf, 0, len);
                    // Bytes are added as they arrive, so the task's byte count grows during the
                    // transfer.
                    info.addTotalDownloaded(len);
                }
            }
        }
    }
}
