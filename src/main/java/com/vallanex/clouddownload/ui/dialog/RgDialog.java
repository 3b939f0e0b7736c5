/*
 * Shows the dialog_rg layout in the loadingDialogStyle theme. The text passed to the second
 * constructor is kept in a field, and onCreate only sets the content view.
 */
package com.vallanex.clouddownload.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.vallanex.clouddownload.R;
import com.vallanex.download.ui.LoadDialog;

public class RgDialog extends Dialog {

    private static TextView tv;
    private String text = "";
    private Handler handler = new LoadDialog.MyHandler();

    public RgDialog(Context context) {
        super(context, R.style.loadingDialogStyle);
    }

    public RgDialog(Context context, String text) {
        super(context, R.style.loadingDialogStyle);
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rg);
    }
}
