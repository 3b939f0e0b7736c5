/*
 * Reads colors and booleans from the current theme's attributes, falling back to given values, and
 * detects night mode from the configuration. applyDialogTheme puts the resolved colors into the
 * static DialogSettings of the kongzue dialog library, so that later dialogs match the app theme.
 */
package com.vallanex.clouddownload.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.kongzue.dialog.util.DialogSettings;
import com.kongzue.dialog.util.TextInfo;
import com.vallanex.clouddownload.R;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int color(Context context, int attr) {
        // A fallback of 0 gives a transparent color when the attribute cannot be resolved.
        return color(context, attr, 0);
    }

    public static int color(Context context, int attr, int fallback) {
        if (context == null) return fallback;
        try {
            TypedValue typedValue = new TypedValue();
            // resolveRefs is true, so an attribute that points to another attribute is followed to
            // its final value.
            if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
                // A non-zero resourceId means the attribute names a color resource, which getColor
                // loads; otherwise data holds an inline color value.
                if (typedValue.resourceId != 0) {
                    return ContextCompat.getColor(context, typedValue.resourceId);
                }
                return typedValue.data;
            }
        } catch (Exception ignore) {
        }
        return fallback;
    }

    public static boolean bool(Context context, int attr, boolean fallback) {
        if (context == null) return fallback;
        try {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            if (theme.resolveAttribute(attr, typedValue, true)) {
                // A boolean attribute resolves to non-zero data for true.
                return typedValue.data != 0;
            }
        } catch (Exception ignore) {
        }
        return fallback;
    }

    public static boolean isNight(Context context) {
        if (context == null) return false;
        // Reads the current resources' configuration, so it reflects the night mode actually
        // applied rather than any saved preference.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void applyDialogTheme(Context context) {
        int textPrimary = color(context, R.attr.textPrimary, Color.BLACK);
        int textSecondary = color(context, R.attr.textSecondary, Color.DKGRAY);
        int accent = color(context, R.attr.colorBrand, Color.rgb(29, 177, 245));
        int cardColor = color(context, R.attr.bgCard, Color.WHITE);

        // DialogSettings fields are static, so these values apply to dialogs created afterwards;
        // after a theme change this must be called again.
        DialogSettings.theme = isNight(context) ? DialogSettings.THEME.DARK : DialogSettings.THEME.LIGHT;
        DialogSettings.tipTheme = DialogSettings.theme;
        DialogSettings.backgroundColor = cardColor;
        DialogSettings.titleTextInfo = new TextInfo().setFontColor(textPrimary).setBold(true);
        DialogSettings.contentTextInfo = new TextInfo().setFontColor(textSecondary);
        DialogSettings.tipTextInfo = new TextInfo().setFontColor(textPrimary);
        DialogSettings.menuTitleInfo = new TextInfo().setFontColor(textPrimary).setBold(true);
        DialogSettings.menuTextInfo = new TextInfo().setFontColor(textPrimary);
        DialogSettings.buttonTextInfo = new TextInfo().setFontColor(accent);
        DialogSettings.buttonPositiveTextInfo = new TextInfo().setFontColor(accent).setBold(true);
    }
}
