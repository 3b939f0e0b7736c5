// Stand-in for com.kongzue.dialog.util.TextInfo (DialogV3, not served by Maven Central).
package com.kongzue.dialog.util;

import android.graphics.Typeface;
import android.widget.TextView;

public class TextInfo {

    private int fontColor = -1;
    private boolean bold;

    public TextInfo setFontColor(int fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public TextInfo setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    /**
     * Applies the colour (when set) and weight to a view; a null TextInfo leaves it unchanged.
     */
    public static void apply(TextInfo info, TextView view) {
        if (info == null || view == null) return;
        if (info.fontColor != -1) view.setTextColor(info.fontColor);
        view.setTypeface(view.getTypeface(), info.bold ? Typeface.BOLD : Typeface.NORMAL);
    }
}
