/*
 * Two-button dialog shown with the dialog_clipboard_open layout: confirming closes it and then
 * runs the supplied callback, while cancelling only closes it.
 */
package com.vallanex.clouddownload.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vallanex.clouddownload.R;

public class ClipboardOpenDialog extends Dialog {
    /**
     * May be null, in which case confirming only dismisses the dialog.
     */
    private final Runnable onOpen;

    public ClipboardOpenDialog(Context context, Runnable onOpen) {
        super(context, R.style.loadingDialogStyle);
        this.onOpen = onOpen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_clipboard_open);
        TextView ok = findViewById(R.id.clip_dialog_ok);
        TextView cancel = findViewById(R.id.clip_dialog_cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the callback runs with the dialog already closed.
                dismiss();
                if (onOpen != null) onOpen.run();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
