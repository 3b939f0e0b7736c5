/*
 * Display row for the task detail list. Size and type are stored as ready-made strings, so no
 * formatting happens here.
 */
package com.vallanex.clouddownload.model;

/**
 * 任务详情页里的一个文件。
 */
public class FileListInfo {

    private String fileName;
    /**
     * This is text, not a byte count, so it must be parsed before it can be summed or sorted by
     * number.
     */
    private String fileSize;
    private String fileType;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
