/*
 * Describes one download task and is stored as a row of the download_info table through xUtils
 * column annotations. The full constructor fixes the save path from the task type, the file name
 * and SPUtils.getSavePath; download threads then update status, progress and byte counts on the
 * same object, and getInfoStr folds these into one string for change checks. The two
 * speed-tracking fields without a column live only in memory.
 */
package com.vallanex.download.parser.app.entity;

import com.vallanex.download.tool.SPUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.File;

/**
 * 下载任务记录（xUtils 表）。保存路径由任务自己算出：m3u8 和图片任务是一个目录，
 * vv 任务是不带后缀的文件名前缀，其他任务是文件本身。
 */
@Table(name = "download_info")
public class DownloadInfo {

    /**
     * taskId is the primary key and must be supplied by the caller, since autoGen is off.
     */
    @Column(name = "taskId", isId = true, autoGen = false)
    private String taskId;
    @Column(name = "fileName")
    private String fileName;
    @Column(name = "videoType")
    private String videoType;
    @Column(name = "fileExtension")
    private String fileExtension;
    @Column(name = "url")
    private String url;
    @Column(name = "sourcePageUrl")
    private String sourcePageUrl;
    @Column(name = "sourcePageTitle")
    private String sourcePageTitle;
    @Column(name = "fileSavePath")
    private String fileSavePath;
    /**
     * New tasks start as "ready"; ImgDownloadTaskThread and VVTaskThread move them to "running",
     * "download_voice", "D_VOICE_M" or "error".
     */
    @Column(name = "status")
    private String status = "ready";
    @Column(name = "tsFrag")
    private String tsFrag;
    @Column(name = "updateTime")
    private String updateTime;
    @Column(name = "failedReason")
    private String failedReason;
    @Column(name = "progress")
    private int progress;
    @Column(name = "fileSize")
    private long fileSize;
    @Column(name = "totalDownloaded")
    private long totalDownloaded;
    @Column(name = "currentSpeed")
    private long currentSpeed;

    /**
     * These have no column annotation, so they are not written to the table and start at 0 on a
     * loaded task.
     */
    private long lastDurationDownloadSize;
    private long lastClearSpeedTime;

    /**
     * Leaves every field except status at its default, including a null fileSavePath.
     */
    public DownloadInfo() {
    }

    public DownloadInfo(String taskId, String fileName, String videoType, String fileExtension, String url,
                        String sourcePageUrl, String sourcePageTitle, long size) {
        this.taskId = taskId;
        this.fileName = fileName;
        this.videoType = videoType;
        this.fileExtension = fileExtension;
        this.url = url;
        this.sourcePageUrl = sourcePageUrl;
        this.sourcePageTitle = sourcePageTitle;
        this.fileSize = size;
        // A blank name falls back to the task id; slashes and backslashes become underscores so
        // the name cannot add folders, e.g. "a/b" becomes "a_b".
        String name = fileName == null || fileName.trim().isEmpty() ? taskId : fileName.replace('/', '_').replace('\\', '_');
        String suffix = isM3U8() || isImg() || isVV() ? "" : "." + fileExtension;
        // 同名文件已存在时加上任务号，避免两个任务写同一个文件
        File file = new File(SPUtils.getSavePath(), name + suffix);
        // The extra ".mp4" check covers vv tasks, whose finished file is the save path plus .mp4.
        if (file.exists() || new File(file.getPath() + ".mp4").exists()) {
            // Example: name "clip", extension mp4 and task id "abcdef123456" give
            // clip_abcdef12.mp4 when clip.mp4 exists; the new name is not checked again.
            file = new File(SPUtils.getSavePath(), name + "_" + taskId.substring(0, Math.min(8, taskId.length())) + suffix);
        }
        this.fileSavePath = file.getAbsolutePath();
    }

    public boolean isM3U8() {
        return "m3u8".equals(videoType);
    }

    public boolean isImg() {
        return "img".equals(videoType);
    }

    public boolean isVV() {
        return "vv".equals(videoType);
    }

    public boolean isZm() {
        return "zm".equals(videoType);
    }

    /**
     * 进度 0-100；m3u8 由下载线程写入，其他任务按已下载字节算
     */
    public Integer getProgress() {
        // Example: 2500 of 10000 bytes gives 25, and the cap holds counts past fileSize at 100;
        // m3u8 tasks and tasks whose size is 0 or negative return the stored progress instead.
        if (!isM3U8() && fileSize > 0) {
            return (int) Math.min(100, totalDownloaded * 100 / fileSize);
        }
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * 列表刷新时用来比较任务是否有变化
     */
    public String getInfoStr() {
        // Example: "running_25_2500_0"; any change in status, progress, bytes or speed changes the
        // string.
        return status + "_" + getProgress() + "_" + totalDownloaded + "_" + currentSpeed;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getFileExtension() {
        return fileExtension == null ? "" : fileExtension;
    }

    public String getUrl() {
        return url;
    }

    public String getSourcePageUrl() {
        return sourcePageUrl;
    }

    public String getSourcePageTitle() {
        return sourcePageTitle;
    }

    public void setSourcePageTitle(String sourcePageTitle) {
        this.sourcePageTitle = sourcePageTitle;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTsFrag() {
        return tsFrag;
    }

    public void setTsFrag(String tsFrag) {
        this.tsFrag = tsFrag;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getTotalDownloaded() {
        return totalDownloaded;
    }

    public void setTotalDownloaded(long totalDownloaded) {
        this.totalDownloaded = totalDownloaded;
    }

    /**
     * Synchronized so additions from concurrent threads on one task are not lost;
     * setTotalDownloaded takes no lock.
     */
    public synchronized void addTotalDownloaded(int len) {
        totalDownloaded += len;
    }

    public long getLastDurationDownloadSize() {
        return lastDurationDownloadSize;
    }

    public void setLastDurationDownloadSize(long lastDurationDownloadSize) {
        this.lastDurationDownloadSize = lastDurationDownloadSize;
    }

    /**
     * Bytes since the last speed reset, locked the same way as addTotalDownloaded.
     */
    public synchronized void addLastDurationDownloadSize(int len) {
        lastDurationDownloadSize += len;
    }

    public long getLastClearSpeedTime() {
        return lastClearSpeedTime;
    }

    public void setLastClearSpeedTime(long lastClearSpeedTime) {
        this.lastClearSpeedTime = lastClearSpeedTime;
    }

    public long getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(long currentSpeed) {
        this.currentSpeed = currentSpeed;
    }
}
