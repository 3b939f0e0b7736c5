/*
 * Converts dp values to whole pixels with the system screen density, rounding half up.
 */
package com.vallanex.clouddownload.utils;

import android.content.res.Resources;

public class DensityUtil {

    /** dp 转 px，按屏幕密度 */
    public static int dp2px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
