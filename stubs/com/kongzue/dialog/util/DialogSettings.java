// Stand-in for com.kongzue.dialog.util.DialogSettings (DialogV3, not served by Maven Central): global look of the dialogs.
package com.kongzue.dialog.util;

public class DialogSettings {

    public enum THEME {LIGHT, DARK}

    public static THEME theme = THEME.LIGHT;
    public static THEME tipTheme = THEME.DARK;
    public static int backgroundColor = -1;
    public static TextInfo titleTextInfo;
    public static TextInfo contentTextInfo;
    public static TextInfo tipTextInfo;
    public static TextInfo menuTitleInfo;
    public static TextInfo menuTextInfo;
    public static TextInfo buttonTextInfo;
    public static TextInfo buttonPositiveTextInfo;
}
