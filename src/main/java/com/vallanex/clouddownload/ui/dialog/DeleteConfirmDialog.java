/*
 * Shows a themed confirmation dialog with a title, a message and two text buttons, and runs a
 * caller-supplied action only when the confirm button is tapped. The labels and the action are
 * fixed at construction and applied to the dialog_delete_confirm views in onCreate. The static
 * show helper builds and displays one in a single call with the default labels.
 */
package com.vallanex.clouddownload.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vallanex.clouddownload.R;

public class DeleteConfirmDialog extends Dialog {

    private final String title;
    private final String message;
    private final String confirmText;
    private final String cancelText;
    private final Runnable onConfirm;

    /**
     * Delegates to the full constructor with the built-in confirm and cancel labels. onConfirm may
     * be null, and then confirming only closes the dialog.
     */
    public DeleteConfirmDialog(Context context, String title, String message, Runnable onConfirm) {
        this(context, title, message, "删除", "取消", onConfirm);
    }

    public DeleteConfirmDialog(Context context, String title, String message, String confirmText, String cancelText, Runnable onConfirm) {
        super(context, R.style.loadingDialogStyle);
        this.title = title;
        this.message = message;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.onConfirm = onConfirm;
    }

    public static void show(Context context, String title, String message, Runnable onConfirm) {
        new DeleteConfirmDialog(context, title, message, onConfirm).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete_confirm);
        TextView titleTv = findViewById(R.id.delete_dialog_title);
        TextView messageTv = findViewById(R.id.delete_dialog_message);
        TextView confirmTv = findViewById(R.id.delete_dialog_confirm);
        TextView cancelTv = findViewById(R.id.delete_dialog_cancel);
        titleTv.setText(title);
        messageTv.setText(message);
        confirmTv.setText(confirmText);
        cancelTv.setText(cancelText);
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss comes first, so the action runs with this dialog already closing, and an
                // action that throws cannot leave it on screen.
                dismiss();
                if (onConfirm != null) {
                    onConfirm.run();
                }
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel never runs onConfirm.
                dismiss();
            }
        });
    }
}
