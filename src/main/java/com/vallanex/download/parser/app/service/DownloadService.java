/*
 * Runs a foreground service that keeps an ongoing notification up while downloads run.
 * startNofAndService starts it with the call the API level requires. onCreate then builds the
 * notification, creating its channel on Android O and later, and promotes the service to
 * foreground. The service does no work of its own, returns START_NOT_STICKY and refuses binding.
 */
package com.vallanex.download.parser.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.vallanex.clouddownload.MainAct;
import com.vallanex.download.DownloadInit;

/**
 * 前台下载服务，带一个常驻通知，保证后台下载不被系统回收
 */
public class DownloadService extends Service {

    /**
     * Channel id used both when creating the channel and when building the notification, so the
     * two must stay equal.
     */
    private static final String CHANNEL_ID = "download";

    /**
     * context 为 null 时使用 DownloadInit.globalContext
     */
    public static void startNofAndService(Context context) {
        Context ctx = context == null ? DownloadInit.globalContext : context;
        Intent intent = new Intent(ctx, DownloadService.class);
        try {
            // From Android O a start from the background must use startForegroundService, which
            // obliges the service to call startForeground soon afterward; onCreate does that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (Exception e) {
            // 应用在后台时系统可能不允许启动前台服务，下载线程不依赖服务，照常进行
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("下载服务运行中")
                .setContentText("正在后台下载")
                .setOngoing(true)
                // 点通知打开主页的下载页（MainAct.onNewIntent 读 open_download）
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainAct.class)
                        .putExtra("open_download", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // From Android Q the three-argument form declares the data-sync foreground type, which the
        // manifest must also declare for this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: if the system kills the process the service is not recreated; the next
        // startNofAndService call brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
