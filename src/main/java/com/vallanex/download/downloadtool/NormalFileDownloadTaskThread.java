/*
 * Downloads one task's URL into its save path as a single HTTP file, on a Thread that
 * DownloadManager creates, maps by task id and starts. run() resolves a referer and passes the
 * request to okHttpSaveFile, whose response callback writes the body into the file and reports
 * each chunk to setDownloadInfo, which updates counters and speed and saves the record. Success
 * ends in downloadCall.taskFinished() and a thrown error ends in taskFailed(), both routed back to
 * the manager, while an interrupt makes each stage return without either call. The DownloadInfo is
 * the same object the manager's callbacks later save.
 */
package com.vallanex.download.downloadtool;

import android.util.Log;

import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.DownloadManager;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.util.M3U8Util;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class NormalFileDownloadTaskThread extends Thread {

    private static final String TAG = "NormalFileDownload";
    private DownloadInfo taskInfo;
    private DownloadManager.IDownloadCall downloadCall;

    public NormalFileDownloadTaskThread(DownloadInfo taskInfo, DownloadManager.IDownloadCall downloadCall) {
        this.taskInfo = taskInfo;
        this.downloadCall = downloadCall;
    }

    @Override
    public void run() {
        super.run();

        // The manager maps the thread before starting it, so isEnd is true only once the manager
        // has already dropped the task (cancel, delete, failure or delete-all); interrupting
        // itself lets the check below return early.
        if (DownloadInit.downloadManager.isEnd(taskInfo.getTaskId())) {
            interrupt();
        }
        Log.e("thread_test",new Date().getTime()+"");
        // Neither status is saved here; the first chunk's setDownloadInfo call is what persists
        // "running".
        taskInfo.setStatus("loading");
        String fileSavePath = taskInfo.getFileSavePath();
        taskInfo.setStatus("running");

        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        String referer = taskInfo.getSourcePageUrl();
        // A blank source page, such as null or only spaces, falls back to the download URL before
        // NetWorkHelper derives the referer from it.
        if(StringUtils.isBlank(referer)) referer=taskInfo.getUrl();
        try {
            referer = NetWorkHelper.getInstance().getReferer(referer);
            okHttpSaveFile(taskInfo.getUrl(), referer, fileSavePath);
        } catch (Exception e) {
            e.printStackTrace();
            // A cancelled thread's request fails with the interrupt; the canceller keeps the record.
            if (Thread.currentThread().isInterrupted()) return;
            // Status and reason are only set on the shared object; the taskFailed callback saves
            // them before the manager frees the slot.
            taskInfo.setStatus("error");
            taskInfo.setFailedReason("文件下载失败");
            Log.e("lxy_downloadFile", "文件下载失败");
            downloadCall.taskFailed();
            return;
        }


        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        M3U8Util.refMedia(fileSavePath);

        Log.e("lxy_downloadFile", "文件下载完成");
        downloadCall.taskFinished();
    }

    /**
     * An IOException from creating the file reaches run() and becomes a task failure, while a
     * request failure reported to onFailure only prints its trace.
     */
    private void okHttpSaveFile(String url, String referer, String savePath) throws IOException {
        File file = new File(savePath);
        if (!file.exists()) {
            file.createNewFile(); // 确保文件存在，方便获取大小
        }

        OkHttpUtil.downloadFile(url, referer,file, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null || response.body() == null) return;

                InputStream is = null;
                RandomAccessFile savedFile = null;

                try {
                    is = response.body().byteStream();
                    savedFile = new RandomAccessFile(file, "rw");

                    int responseCode = response.code();
                    // An error status such as 404 fails the task and keeps the bytes already saved.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + responseCode);
                    // A 200 replaces everything saved so far, so the counters restart at zero
                    // along with the truncated file; a 206 keeps both and appends at the current
                    // end.
                    if (responseCode == 200) {
                        // 服务器返回完整内容，从头开始写
                        savedFile.setLength(0); // 清空文件
                        savedFile.seek(0);
                        taskInfo.setTotalDownloaded(0);
                        taskInfo.setLastDurationDownloadSize(0);
                        Log.w(TAG, "服务器返回完整内容(200)，从头开始写入");
                    } else if (responseCode == 206) {
                        // 服务器返回部分内容，从当前位置继续写
                        savedFile.seek(file.length());
                        Log.w(TAG, "服务器返回部分内容(206)，从 " + file.length() + " 继续写入");
                    } else {
                        // 其他成功状态码，清空文件从头写入
                        savedFile.setLength(0);
                        savedFile.seek(0);
                        taskInfo.setTotalDownloaded(0);
                        taskInfo.setLastDurationDownloadSize(0);
                    }

                    long fileSize = response.body().contentLength();
                    // contentLength is -1 when unknown, which leaves the size unset; for a 206 it
                    // counts only the remaining bytes, e.g. 3,000,000 already on disk plus
                    // 7,000,000 sent gives 10,000,000.
                    if (fileSize > 0) {
                        if (responseCode == 200) {
                            taskInfo.setFileSize(fileSize);
                        } else if (responseCode == 206) {
                            taskInfo.setFileSize(file.length() + fileSize);
                        }
                    }

                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        // Returning here skips the sync below, but the finally block still closes
                        // the file, stream and response.
                        if (Thread.currentThread().isInterrupted()) {
                            // 中断时不同步到磁盘，直接关闭
                            return;
                        }
                        savedFile.write(buffer, 0, len);
                        setDownloadInfo(len);
                    }

                    // Reached only when the stream ends without interruption, forcing the written
                    // bytes to the device.
                    savedFile.getFD().sync();
                } finally {
                    try {
                        if (savedFile != null) savedFile.close();
                    } catch (IOException ignored) {
                    }
                    try {
                        if (is != null) is.close();
                    } catch (IOException ignored) {
                    }
                    response.close();
                }
            }
        });
    }




    /**
     * The synchronized modifier locks this Thread object, and isInterrupted checks this thread's
     * own flag even when another thread makes the call.
     */
    public synchronized void setDownloadInfo(int len) {
        // Synchronized with DownloadManager.cancelTask: once it has interrupted this thread, no
        // save follows.
        if (isInterrupted()) return;
        try {
            taskInfo.addLastDurationDownloadSize(len);
            taskInfo.addTotalDownloaded(len);
            long elapsed = System.currentTimeMillis() - taskInfo.getLastClearSpeedTime();
            // Under one second since the last reset, the bytes stay in the window and the record
            // is saved without recomputing speed, so elapsed is at least 1000 at the division
            // below and never zero.
            if (elapsed < 1000) {
                DBDownloadHelper.getInstance().addOrUpdate(taskInfo);
                return;
            }
            taskInfo.setLastClearSpeedTime(System.currentTimeMillis());
            long lastDurationDownloadSize = taskInfo.getLastDurationDownloadSize();
            taskInfo.setLastDurationDownloadSize(0);
            // Bytes per second over the window, e.g. 2,500,000 bytes in 1250 ms gives 1000 *
            // 2,500,000 / 1250 = 2,000,000.
            taskInfo.setCurrentSpeed(1000 * lastDurationDownloadSize / elapsed);
            if (Thread.currentThread().isInterrupted())
                return;

            DBDownloadHelper.getInstance().addOrUpdate(taskInfo);
        } catch (Exception e) {
            // Any failure from the database save is logged under the task id and ends the update
            // without reaching the download loop.
            Log.d("DownloadManager", "thread (" + taskInfo.getTaskId() + ") :Interrupted");
        }

    }


}
