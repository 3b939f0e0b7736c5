// Stand-in for com.kongzue.dialog.v3.MessageDialog (DialogV3, not served by Maven Central), over a plain AlertDialog:
// ok = positive, cancel = negative, other = neutral button. A click runs the listener and closes the dialog unless
// the listener returns true.
package com.kongzue.dialog.v3;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.util.DialogSettings;
import com.kongzue.dialog.util.TextInfo;

public class MessageDialog extends BaseDialog {

    private OnDialogButtonClickListener okListener;
    private OnDialogButtonClickListener cancelListener;
    private OnDialogButtonClickListener otherListener;

    public static MessageDialog show(AppCompatActivity activity, String title, String message) {
        return show(activity, title, message, "确定", null, null);
    }

    public static MessageDialog show(AppCompatActivity activity, String title, String message, String okText, String cancelText) {
        return show(activity, title, message, okText, cancelText, null);
    }

    public static MessageDialog show(AppCompatActivity activity, String title, String message, String okText,
                                     String cancelText, String otherText) {
        MessageDialog messageDialog = new MessageDialog();
        // Only the LIGHT or DARK choice is honoured here, mapped onto the device's alert themes;
        // DialogV3 draws its own styled layout for each dialog style.
        int theme = DialogSettings.theme == DialogSettings.THEME.DARK
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme).setTitle(title).setMessage(message);
        if (okText != null) builder.setPositiveButton(okText, null);
        if (cancelText != null) builder.setNegativeButton(cancelText, null);
        if (otherText != null) builder.setNeutralButton(otherText, null);
        AlertDialog dialog = builder.create();
        messageDialog.showDialog(dialog);
        if (DialogSettings.backgroundColor != -1 && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(DialogSettings.backgroundColor));
        }
        // DialogSettings.titleTextInfo is never applied here, so the title keeps the theme's look,
        // unlike DialogV3, which styles it.
        TextInfo.apply(DialogSettings.contentTextInfo, (TextView) dialog.findViewById(android.R.id.message));
        messageDialog.bind(dialog.getButton(AlertDialog.BUTTON_POSITIVE), 0, DialogSettings.buttonPositiveTextInfo);
        messageDialog.bind(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), 1, DialogSettings.buttonTextInfo);
        messageDialog.bind(dialog.getButton(AlertDialog.BUTTON_NEUTRAL), 2, DialogSettings.buttonTextInfo);
        return messageDialog;
    }

    private void bind(Button button, int which, TextInfo textInfo) {
        if (button == null) return;
        TextInfo.apply(textInfo, button);
        button.setOnClickListener(v -> {
            OnDialogButtonClickListener listener = which == 0 ? okListener : which == 1 ? cancelListener : otherListener;
            if (listener == null || !listener.onClick(this, v)) doDismiss();
        });
    }

    public MessageDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public MessageDialog setOnOkButtonClickListener(OnDialogButtonClickListener listener) {
        okListener = listener;
        return this;
    }

    public MessageDialog setOnCancelButtonClickListener(OnDialogButtonClickListener listener) {
        cancelListener = listener;
        return this;
    }

    public MessageDialog setOnOtherButtonClickListener(OnDialogButtonClickListener listener) {
        otherListener = listener;
        return this;
    }
}
