/*
 * Shows the privacy and service agreement prompt. It has a checkbox row, links to the statement
 * and privacy pages, an agree button that reports to IPriDialogCallBack, and a close button that
 * opens the help and feedback screen. All wiring happens in onCreate from the dialog_check_pri
 * layout.
 */
package com.vallanex.clouddownload.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.act.HelpFeedBackAct;
import com.vallanex.clouddownload.ui.act.PriAct;
import com.vallanex.clouddownload.ui.act.StatementAct;

public class PriDialog extends Dialog {

    private CheckBox cb;
    private TextView btn;
    private TextView closeBtn;
    private TextView priTextView;
    private TextView serviceTextView;
    private LinearLayout lin;
    private PriDialog.IPriDialogCallBack iPriDialogCallBack;
    private Context mContext;

    public PriDialog(Context context, PriDialog.IPriDialogCallBack iPriDialogCallBack) {
        super(context, R.style.loadingDialogStyle2);
        this.iPriDialogCallBack = iPriDialogCallBack;
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_check_pri);
        cb = findViewById(R.id.dialog_pri_ck);
        btn = findViewById(R.id.dialog_pri_btn);
        closeBtn = findViewById(R.id.dialog_pri_close_btn);
        serviceTextView = findViewById(R.id.dialog_pri_service_text);
        priTextView = findViewById(R.id.dialog_pri_pri_text);
        lin = findViewById(R.id.dialog_pri_lin);
        // Tapping anywhere on the row flips the checkbox, not only tapping the box itself.
        lin.setOnClickListener(v -> {
            cb.setChecked(!cb.isChecked());
        });

        serviceTextView.setOnClickListener(v -> {
            // The Intent is built with the dialog's context but started from the context passed
            // in. The dialog stays open behind the page that opens.
            Intent intent = new Intent(getContext(), StatementAct.class);
            mContext.startActivity(intent);
        });
        priTextView.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), PriAct.class);
            mContext.startActivity(intent);
        });

        btn.setOnClickListener(v -> {
            // The callback runs before the dialog is dismissed.
            iPriDialogCallBack.callBack();
            dismiss();
        });

        closeBtn.setOnClickListener(v -> {
            // The close button leaves the dialog open and starts the help activity; a failure to
            // start it is only printed.
            try {
                mContext.startActivity(new Intent(mContext, HelpFeedBackAct.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    public interface IPriDialogCallBack {
        public void callBack();
    }

}
