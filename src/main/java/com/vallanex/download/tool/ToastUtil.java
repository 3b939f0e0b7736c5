/*
 * Both toast lengths go through show, which posts Toast.makeText to a Handler on the main looper.
 */
package com.vallanex.download.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.vallanex.download.DownloadInit;

/**
 * 可在任意线程调用，统一切到主线程显示
 */
public class ToastUtil {

    public static void showToast(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void longToast(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String msg, int duration) {
        // A null context falls back to DownloadInit.globalContext, so callers without an Activity
        // can still show a toast.
        Context ctx = context == null ? DownloadInit.globalContext : context;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, msg, duration).show());
    }
}
