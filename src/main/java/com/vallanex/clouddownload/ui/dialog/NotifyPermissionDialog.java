/*
 * Asks the user about notification permission with three choices: OK, cancel, and never show
 * again. Each choice reports back through its own Runnable.
 */
package com.vallanex.clouddownload.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.vallanex.clouddownload.R;

/**
 * 通知权限引导对话框
 */
public class NotifyPermissionDialog extends Dialog {

    private final Runnable onOk;
    private final Runnable onCancel;
    private final Runnable onNeverShowAgain;

    public NotifyPermissionDialog(Context context, Runnable onOk, Runnable onCancel, Runnable onNeverShowAgain) {
        super(context, R.style.loadingDialogStyle);
        this.onOk = onOk;
        this.onCancel = onCancel;
        this.onNeverShowAgain = onNeverShowAgain;
        // Back presses and outside taps cannot close the dialog, so the user can close it only
        // through one of the three buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notify_permission);

        TextView tvOk = findViewById(R.id.notify_dialog_ok);
        TextView tvCancel = findViewById(R.id.notify_dialog_cancel);
        TextView tvNever = findViewById(R.id.notify_dialog_never);

        tvOk.setOnClickListener(v -> {
            // Every button dismisses the dialog first and then runs its Runnable, skipping it when
            // null. A callback that shows another dialog therefore does so after this one has
            // closed.
            dismiss();
            if (onOk != null) {
                onOk.run();
            }
        });

        tvCancel.setOnClickListener(v -> {
            dismiss();
            if (onCancel != null) {
                onCancel.run();
            }
        });

        tvNever.setOnClickListener(v -> {
            dismiss();
            if (onNeverShowAgain != null) {
                onNeverShowAgain.run();
            }
        });
    }
}
