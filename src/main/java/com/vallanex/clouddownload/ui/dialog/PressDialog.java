/*
 * Shows a progress bar with a caption using the loadingDialogStyle2 theme; callers push progress
 * and text into it while it is open.
 */
package com.vallanex.clouddownload.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallanex.clouddownload.R;

public class PressDialog extends Dialog {

    private Context mContext;
    private ProgressBar arcProgress;
    private TextView text;

    public PressDialog(Context context) {
        super(context, R.style.loadingDialogStyle2);
        mContext = context;
    }

    /**
     * The views exist only after onCreate, so calls made before the dialog is shown are dropped,
     * not kept; for example, setProgress(50) before show() has no effect.
     */
    public void setProgress(int mPro) {
        if (arcProgress != null) {
            arcProgress.setProgress(mPro);
        }
    }

    public void setText(String mText) {
        if (text != null) {
            text.setText(mText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_press);
        arcProgress = findViewById(R.id.dialog_p_p);
        text = findViewById(R.id.dialog_p_h_tv);
    }
}
