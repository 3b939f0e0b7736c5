/*
 * Plain holder for one queued subtitle job. id numbers the local row, videoPath names the video
 * file, and taskId is the id the server returned.
 */
package com.vallanex.clouddownload.model;

/**
 * 字幕任务队列的一行（表 bt_zm_tb）：视频路径和服务端任务 id。
 */
public class ZmTaskId {

    private int id;
    private String videoPath;
    private String taskId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
