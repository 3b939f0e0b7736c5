/*
 * A LoadDialog that differs only in its fixed subtitle-generation message.
 */
package com.vallanex.download.ui;

import android.app.Activity;

/**
 * AI 字幕生成中的等待弹窗
 */
public class SrtLoadDialog extends LoadDialog {

    public SrtLoadDialog(Activity activity) {
        super(activity, "AI字幕生成中，请稍候...");
    }
}
