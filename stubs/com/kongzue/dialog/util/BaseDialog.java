// Stand-in for com.kongzue.dialog.util.BaseDialog (DialogV3, not served by Maven Central): wraps a plain android Dialog.
package com.kongzue.dialog.util;

import android.app.Dialog;

public abstract class BaseDialog {

    public boolean isShow;
    protected Dialog dialog;

    protected void showDialog(Dialog dialog) {
        this.dialog = dialog;
        dialog.setOnDismissListener(d -> isShow = false);
        dialog.show();
        isShow = true;
    }

    public void doDismiss() {
        if (dialog != null) dialog.dismiss();
        isShow = false;
    }
}
