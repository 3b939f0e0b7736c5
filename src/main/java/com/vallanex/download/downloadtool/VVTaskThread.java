/*
 * Downloads a task whose video and audio arrive as separate streams and then joins them. Both
 * parts are fetched one after the other through ImgDownloadTaskThread.saveUrlToFile into the
 * task's byte count, DataParseTools.VVMerege builds the combined mp4, and the two source files are
 * deleted only once the combined file is non-empty.
 */
package com.vallanex.download.downloadtool;

import com.vallanex.download.DownloadInit;
import com.vallanex.download.parser.app.DownloadManager;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.parser.app.util.M3U8Util;
import com.vallanex.download.tool.DataParseTools;

import java.io.File;

/**
 * 音视频分离的任务：url 为 "视频地址%%%音频地址"。视频下载到 "<路径>1.mp4"，音频到 "<路径>.mp3"，
 * 合成为 "<路径>.mp4"；合成失败时保留 "<路径>1.mp4"
 */
public class VVTaskThread extends Thread {

    private DownloadInfo taskInfo;
    private DownloadManager.IDownloadCall downloadCall;

    public VVTaskThread(DownloadInfo taskInfo, DownloadManager.IDownloadCall downloadCall) {
        this.taskInfo = taskInfo;
        this.downloadCall = downloadCall;
    }

    @Override
    public void run() {
        if (DownloadInit.downloadManager.isEnd(taskInfo.getTaskId())) return;
        taskInfo.setStatus("running");
        String path = taskInfo.getFileSavePath();
        // With a single address, urls.length is 1: only the video is fetched and no merge runs.
        String[] urls = taskInfo.getUrl().split("%%%");
        // Example: a save path /x/clip gives /x/clip1.mp4, /x/clip.mp3 and the combined
        // /x/clip.mp4.
        String videoPath = path + "1.mp4";
        String audioPath = path + ".mp3";
        try {
            new File(path).getParentFile().mkdirs();
            // Reset here because both parts add into the same counter; bytes from an earlier run
            // would otherwise remain.
            taskInfo.setTotalDownloaded(0);
            ImgDownloadTaskThread.saveUrlToFile(urls[0], taskInfo.getSourcePageUrl(), new File(videoPath), taskInfo);
            if (urls.length > 1) {
                taskInfo.setStatus("download_voice");
                ImgDownloadTaskThread.saveUrlToFile(urls[1], taskInfo.getSourcePageUrl(), new File(audioPath), taskInfo);
            }
        } catch (Exception e) {
            // An interrupted thread returns silently; any other error fails the task.
            if (isInterrupted()) return;
            taskInfo.setStatus("error");
            taskInfo.setFailedReason("文件下载失败");
            downloadCall.taskFailed();
            return;
        }
        if (isInterrupted()) return;
        if (urls.length > 1) {
            taskInfo.setStatus("D_VOICE_M");
            DataParseTools.VVMerege(videoPath, audioPath, path + ".mp4");
            // A missing or empty combined file keeps both sources on disk.
            if (new File(path + ".mp4").length() > 0) {
                FileUtil.deleteFile(videoPath);
                FileUtil.deleteFile(audioPath);
            }
        }
        // The media refresh gets the combined file when it exists, otherwise the video-only file.
        M3U8Util.refMedia(new File(path + ".mp4").exists() ? path + ".mp4" : videoPath);
        downloadCall.taskFinished();
    }
}
