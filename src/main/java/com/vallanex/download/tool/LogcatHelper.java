/*
 * Sends exceptions and messages to logcat at error level through one shared instance;
 * String.valueOf lets a null message log as "null".
 */
package com.vallanex.download.tool;

import android.util.Log;

/**
 * 异常日志，只写 logcat，本身不抛异常
 */
public class LogcatHelper {

    private static LogcatHelper instance = new LogcatHelper();

    public static LogcatHelper getInstance() {
        return instance;
    }

    public void log(Throwable e) {
        Log.e("LogcatHelper", "exception", e);
    }

    public void log(String msg) {
        Log.e("LogcatHelper", String.valueOf(msg));
    }
}
