/*
 * Checks the device maker reported in Build.MANUFACTURER, ignoring letter case, to spot vivo or
 * Xiaomi phones.
 */
package com.vallanex.download.tool;

import android.os.Build;

public class OSUtils {

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMiui() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
