// Stand-in for com.kongzue.dialog.v3.TipDialog (DialogV3, not served by Maven Central): a small message dialog over a
// plain android Dialog, closed by itself after 1.5 s.
package com.kongzue.dialog.v3;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.util.DialogSettings;
import com.kongzue.dialog.util.TextInfo;

public class TipDialog extends BaseDialog {

    public enum TYPE {WARNING}

    public static TipDialog show(AppCompatActivity activity, String message, TYPE type) {
        TipDialog tipDialog = new TipDialog();
        tipDialog.showDialog(build(activity, "⚠ " + message, null));
        tipDialog.dialog.getWindow().getDecorView().postDelayed(tipDialog::doDismiss, 1500);
        return tipDialog;
    }

    /**
     * The dialog: an optional view (e.g. a progress bar) above the message, on the tip theme's colours.
     */
    static Dialog build(AppCompatActivity activity, String message, View top) {
        Dialog dialog = new Dialog(activity);
        boolean dark = DialogSettings.tipTheme == DialogSettings.THEME.DARK;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(dark ? Color.argb(220, 0, 0, 0) : Color.WHITE);
        if (top != null) layout.addView(top);
        TextView tv = new TextView(activity);
        tv.setText(message);
        tv.setTextColor(dark ? Color.WHITE : Color.BLACK);
        TextInfo.apply(DialogSettings.tipTextInfo, tv);
        layout.addView(tv);
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
