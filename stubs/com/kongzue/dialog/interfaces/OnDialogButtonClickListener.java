// Stand-in for com.kongzue.dialog.interfaces.OnDialogButtonClickListener (DialogV3, not served by Maven Central).
package com.kongzue.dialog.interfaces;

import android.view.View;

import com.kongzue.dialog.util.BaseDialog;

public interface OnDialogButtonClickListener {

    /**
     * return true to keep the dialog open
     */
    boolean onClick(BaseDialog baseDialog, View v);
}
