// Stand-in for com.kongzue.dialog.v3.WaitDialog (DialogV3, not served by Maven Central): a progress bar and message,
// shown until doDismiss() or the static dismiss() closes it.
package com.kongzue.dialog.v3;

import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class WaitDialog extends TipDialog {

    private static WaitDialog current;

    public static WaitDialog show(AppCompatActivity activity, String message) {
        dismiss();
        WaitDialog waitDialog = new WaitDialog();
        waitDialog.showDialog(build(activity, message, new ProgressBar(activity)));
        waitDialog.dialog.setCancelable(false);
        current = waitDialog;
        return waitDialog;
    }

    public static void dismiss() {
        if (current != null) current.doDismiss();
        current = null;
    }
}
