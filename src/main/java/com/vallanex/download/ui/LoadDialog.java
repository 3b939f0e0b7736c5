/*
 * Shows a centred spinner above a text label, built in code with 24dp padding; the one-argument
 * constructor supplies a default loading text. The dialog starts non-cancelable, so callers such
 * as NetWorkHelper.post must call setCancelable to allow dismissal with the back key.
 */
package com.vallanex.download.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中弹窗（界面由代码构建）
 */
public class LoadDialog extends Dialog {

    public LoadDialog(Context context) {
        this(context, "加载中...");
    }

    public LoadDialog(Context context, String text) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        layout.addView(tv);
        setContentView(layout);
        setCancelable(false);
    }

    /**
     * 主线程 Handler
     */
    public static class MyHandler extends Handler {
        /**
         * Binds to the main looper whatever thread constructs it, so posted work runs on the UI
         * thread.
         */
        public MyHandler() {
            super(Looper.getMainLooper());
        }
    }
}
