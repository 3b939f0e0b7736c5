/*
 * Formats the current time with Locale.CHINA; a new SimpleDateFormat is built on every call, so no
 * formatter is shared between threads.
 */
package com.vallanex.download.tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String getTodayTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /**
     * 如 "2024年05月01日 13:20"，完成列表按 "日" 拆成日期和时间
     */
    public static String getFullTodayTime() {
        return new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).format(new Date());
    }
}
