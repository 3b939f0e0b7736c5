// Stand-in for ImmersionBar 2.x's com.gyf.barlibrary.ImmersionBar: only the check the app makes.
package com.gyf.barlibrary;

import android.os.Build;

public class ImmersionBar {

    /** Dark status-bar icons can be asked for from Android 6.0 (API 23) on. */
    public static boolean isSupportStatusBarDarkFont() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
