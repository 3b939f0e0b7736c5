/*
 * Converts between millisecond durations and HH:MM:SS text, and wraps null checks.
 */
package com.vallanex.clouddownload.dlan.util;

import java.util.Formatter;
import java.util.Locale;

public class Utils {

    public static String getStringTime(int duration) {
        StringBuilder mFormatBuilder;
        Formatter mFormatter;
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // The sub-second remainder is dropped and hours are not wrapped: 3725999 ms gives
        // 01:02:05, and 360000000 ms gives 100:00:00.
        int totalSeconds = duration / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        mFormatBuilder.setLength(0);
        return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }

    public static int getIntTime(String t) {
        if (Utils.isNull(t)) return 0;
        String[] split = t.split(":");
        // Inverse of getStringTime: 01:02:05 gives 3725000. Fewer than three fields gives 0, extra
        // fields are ignored, and a non-integer field throws NumberFormatException.
        if (split.length < 3) return 0;
        return (Integer.valueOf(split[0]) * 3600 + Integer.valueOf(split[1]) * 60 + Integer.valueOf(split[2])) * 1000;
    }

    public static boolean isNull(Object o) {
        return o == null;
    }

    public static boolean isNotNull(Object o) {
        return !isNull(o);
    }

}
