/*
 * Formats a count of seconds as a clock string.
 */
package com.vallanex.download.parser.app.util;

import java.util.Locale;

public class TimeUtil {

    /**
     * 秒数格式化为 mm:ss，超过一小时为 HH:mm:ss
     */
    public static String formatTime(int seconds) {
        // E.g. 3725 gives h=1, m=2, s=5 and prints 01:02:05; 125 prints 02:05.
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        if (h > 0) return String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, s);
        return String.format(Locale.ROOT, "%02d:%02d", m, s);
    }
}
