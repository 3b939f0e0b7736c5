/*
 * Lays out, in code, a message TextView above a row of two equal-width TextView buttons, with
 * sizes converted from dp by screen density. The left button colour is chosen by the caller and
 * the right one is fixed.
 */
package com.vallanex.download.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 两个按钮的提示弹窗（界面由代码构建），点击按钮后关闭并执行对应回调
 */
public class CommonDialog extends Dialog {

    public CommonDialog(Context context, String leftColor, boolean mesCenter, boolean mesTop, String message,
                        String leftStr, String rightStr, ICommonListen leftListen, ICommonListen rightListen) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 20dp in pixels: at a density of 3 this is 60px. The bottom gets half of it, 30px,
        // because the button row adds its own top padding.
        int pad = (int) (20 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad / 2);
        TextView messageTv = new TextView(context);
        messageTv.setText(message);
        messageTv.setTextSize(16);
        // mesCenter takes priority over mesTop; with neither set, the text is start-aligned.
        messageTv.setGravity(mesCenter ? Gravity.CENTER : (mesTop ? Gravity.TOP | Gravity.START : Gravity.START));
        layout.addView(messageTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setPadding(0, pad, 0, 0);
        // Width 0 with weight 1 splits the row evenly between the two buttons, each 44dp tall.
        buttons.addView(button(context, leftStr, leftColor, leftListen), new LinearLayout.LayoutParams(0, (int) (44 * density), 1));
        buttons.addView(button(context, rightStr, "#1DB1F5", rightListen), new LinearLayout.LayoutParams(0, (int) (44 * density), 1));
        layout.addView(buttons);
        setContentView(layout);
    }

    private TextView button(Context context, String text, String color, ICommonListen listen) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(16);
        // A null colour falls back to dark grey.
        tv.setTextColor(Color.parseColor(color == null ? "#333333" : color));
        tv.setOnClickListener(v -> {
            // The dialog is dismissed before the listener runs, so the listener can open another
            // dialog or finish the screen without this one still showing. A null listener just
            // closes the dialog.
            dismiss();
            if (listen != null) listen.onClick();
        });
        return tv;
    }

    public interface ICommonListen {
        void onClick();
    }
}
