/*
 * Styles an activity's status and navigation bars. applyTo takes its settings from the activity
 * when it is a BaseActivity, otherwise from theme attributes, then sets both bar colors, the
 * icon-shade flag and whether the content root fits system windows. The other methods each set one
 * bar property, report the status bar height, or resolve a theme attribute through ThemeUtils.
 */
package com.vallanex.clouddownload.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;

/**
 * 状态栏与导航栏：颜色取自主题属性，图标深浅取自 isLightStatusBar；BaseActivity 可用
 * immersiveTransparentStatus / isLightStatusBarOverride / fitsSystemWindows /
 * getStatusBarColorAttr / getNavigationBarColorAttr 覆盖。
 */
public class StatusBarUtil {

    /**
     * Call after setContentView: the fitsSystemWindows step only acts when the content frame
     * already has a child view.
     */
    public static void applyTo(Activity activity) {
        if (activity == null) return;
        BaseActivity base = activity instanceof BaseActivity ? (BaseActivity) activity : null;
        boolean immersive = base != null && base.immersiveTransparentStatus();
        int statusAttr = base != null ? base.getStatusBarColorAttr() : R.attr.statusBarColor;
        int navAttr = base != null ? base.getNavigationBarColorAttr() : R.attr.navigationBarColor;
        Boolean light = base != null ? base.isLightStatusBarOverride() : null;
        // A null override falls back to the theme's isLightStatusBar attribute, which itself
        // defaults to true, giving dark icons.
        if (light == null) light = resolveBoolAttr(activity, R.attr.isLightStatusBar, true);

        Window window = activity.getWindow();
        // Clearing the translucent flag and adding the draw-backgrounds flag is needed for the
        // window to paint the color passed to setStatusBarColor.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        // Starts from the decor's current flags so bits set elsewhere survive; only the bits
        // handled below change.
        int flags = decor.getSystemUiVisibility();
        if (immersive) {
            window.setStatusBarColor(Color.TRANSPARENT);
            // Content is laid out behind the transparent bar; LAYOUT_STABLE keeps the insets
            // steady when bars show or hide.
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            window.setStatusBarColor(resolveColorAttr(activity, statusAttr, Color.TRANSPARENT));
            // Clearing LAYOUT_FULLSCREEN undoes an earlier immersive call on the same window.
            flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        window.setNavigationBarColor(resolveColorAttr(activity, navAttr, Color.BLACK));
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            // Immersive screens never fit system windows; otherwise plain activities always do and
            // a BaseActivity decides through fitsSystemWindows.
            content.getChildAt(0).setFitsSystemWindows(!immersive && (base == null || base.fitsSystemWindows()));
        }
    }

    /**
     * Only sets the color and the draw-backgrounds flag; unlike applyTo it leaves the translucent
     * flag and icon shade as they are.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }

    /**
     * dark 为 true 时状态栏图标为深色（浅色背景用），否则为浅色。
     */
    public static boolean setStatusBarDarkTheme(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return true;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks the platform dimension up by name; when the resource is absent the id is 0 and the
        // height reported is 0.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static int resolveColorAttr(Context context, int attr, int fallback) {
        return ThemeUtils.color(context, attr, fallback);
    }

    public static boolean resolveBoolAttr(Context context, int attr, boolean fallback) {
        return ThemeUtils.bool(context, attr, fallback);
    }
}
