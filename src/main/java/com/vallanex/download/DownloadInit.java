/*
 * Sets up the download module once at application start: it stores the application context,
 * initialises xUtils, creates the shared DownloadManager and starts the local file web server on
 * the configured port. The static context and manager stay null until init has run.
 */
package com.vallanex.download;

import android.app.Application;
import android.content.Context;

import com.vallanex.download.parser.app.DownloadManager;
import com.vallanex.download.tool.FileWebServer;

import org.xutils.x;

/**
 * 下载模块初始化，Application 启动时调用 init，之后才能使用 SPUtils、数据库和下载线程
 */
public class DownloadInit {

    public static Context globalContext;

    public static DownloadManager downloadManager;

    /**
     * Change values here before init; the web server port is read only when init starts the
     * server.
     */
    public static AppConfig appConfig = new AppConfig();

    public void init(Application application) {
        globalContext = application;
        x.Ext.init(application);
        downloadManager = new DownloadManager();
        FileWebServer.start(appConfig.webServerPort);
    }

    public static class AppConfig {
        // 同时下载的任务数
        public int maxConcurrentTask = 3;
        // 每个 m3u8 任务的分片下载线程数
        public int m3U8DownloadThreadNum = 4;
        // 网络请求重试次数
        public int networkCount = 3;
        // 本地文件服务端口（投屏、本地播放用）
        public int webServerPort = 8686;
    }
}
