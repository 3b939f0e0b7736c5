/*
 * Wraps XXPermissions requests for storage, notification with foreground data-sync service,
 * all-files access and media reading, most of them putting a MessageDialog in front of the system
 * request and reporting through the caller's OnPermissionCallback. When the permissions are
 * already held, the callback's onGranted runs at once with a null list and all=true, so callers
 * must accept a null list. The notification flow keeps an int under "reqNotify" in SPUtils: 0
 * silences the prompt for good, and 1 is written after a grant. A dialog cast needs the Context to
 * be an AppCompatActivity.
 */
package com.vallanex.download.tool;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.v3.MessageDialog;

import java.util.List;

/**
 * 权限申请工具
 */
public class PermissionsUtils {

    /**
     * Read once into a local before use, so the null check and the call see the same instance even
     * if another thread reassigns it; when it is null the built-in MessageDialog is shown instead.
     */
    public static volatile INotifyDialogDelegate notifyDialogDelegate;

    /**
     * 获取存储读写权限
     */
    public static void reqReadAndWritePermissions(Context context, OnPermissionCallback callback) {
        // No dialog here: the request starts at once and the result goes to the callback
        // unchanged.
        XXPermissions.with(context)
                .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .request(callback);
    }

    /**
     * 检索通知栏权限
     */
    public static void reqNotifyPermissions(Context context, OnPermissionCallback callback) {
        // Both permissions must be held to skip the prompt; holding only one still shows it.
        if (!XXPermissions.isGranted(context, "android.permission.NOTIFICATION_SERVICE",
                "android.permission.FOREGROUND_SERVICE_DATA_SYNC")) {
            // The default 1 means a missing key still prompts; only the 0 stored by the opt-out
            // button returns early, and then the callback is never invoked.
            if (SPUtils.getData("reqNotify", 1) == 0)
                return;
            // Starts the system request; the callback hears of success only when every permission
            // is granted, so a denial leaves it uncalled.
            Runnable okRef = new Runnable() {//点击去开启
                @Override
                public void run() {
                    PermissionsUtils.reqNotify(context,  new Runnable() {
                        @Override
                        public void run() {
                            callback.onGranted(null, true);
                            SPUtils.putData("reqNotify", 1);
                        }
                    });
                }
            };
            // Stores 0, which makes the check above return early on every later call.
            Runnable neverRef = new Runnable() {//不再提示
                @Override
                public void run() {
                    SPUtils.putData("reqNotify", 0);
                }
            };
            INotifyDialogDelegate delegate = notifyDialogDelegate;
            if (delegate != null) {
                // The cancel slot is passed null, so a delegate must tolerate a null runnable.
                delegate.show(context, okRef, null, neverRef);
            } else {
                // Not cancelable, so the dialog can't be dismissed by the back key or an outside
                // tap, only by one of its three buttons.
                MessageDialog.show(((AppCompatActivity) context), "申请下载通知权限", "建议您打开该通知权限\n" +
                                "仅用于后台下载时保持稳定性，云雀不会向您发送任何骚扰通知",
                        "去开启", "取消", "不再提示")
                        .setCancelable(false)
                        .setCancelable(false)
                        .setOnOkButtonClickListener(new OnDialogButtonClickListener() {//点击去开启
                            @Override
                            public boolean onClick(BaseDialog baseDialog, View v) {
                                okRef.run();
                                return false;
                            }
                        })
                        .setOnOtherButtonClickListener(new OnDialogButtonClickListener() {//不再提示
                            @Override
                            public boolean onClick(BaseDialog dialog, View v) {
                                neverRef.run();
                                return false;
                            }
                        })
                        .setOnCancelButtonClickListener(new OnDialogButtonClickListener() {

                            @Override
                            public boolean onClick(BaseDialog baseDialog, View v) {

                                // Cancel takes no action: "reqNotify" is left as is, so the prompt
                                // shows again on the next call, and the callback is not invoked.
                                return false;
                            }
                        });
            }
        } else {
            // Already granted, so no dialog is shown and success is reported straight away.
            callback.onGranted(null, true);
        }
    }

    /**
     * Does nothing, including not running the runnable, when both permissions are already held.
     */
    public static void reqNotify(Context context, Runnable runnable) {
        if (!XXPermissions.isGranted(context, "android.permission.NOTIFICATION_SERVICE",
                "android.permission.FOREGROUND_SERVICE_DATA_SYNC")) {
            XXPermissions.with(context)
                    .permission("android.permission.NOTIFICATION_SERVICE",
                            "android.permission.FOREGROUND_SERVICE_DATA_SYNC")
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            // The runnable reports success, so it runs only when every permission
                            // was granted.
                            if (runnable != null && all)
                                runnable.run();
                            // Written on every onGranted call, including a partial grant where the
                            // runnable was skipped.
                            SPUtils.putData("reqNotify", 1);
                        }
                    });
        }
    }



    /**
     * 请求管理权限
     */
    public static void reqManagePermissions(Context context, OnPermissionCallback callbacks) {
        // Only the OK button has a listener, so choosing cancel leaves the callbacks uncalled.
        if (!XXPermissions.isGranted(context, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            MessageDialog.show(((AppCompatActivity) context), "提示", "申请开启“所有文件读取权限”，用于保存视频到相册", "去开启", "取消").setCancelable(false).setCancelable(false).setOnOkButtonClickListener(new OnDialogButtonClickListener() {//点击去开启
                @Override
                public boolean onClick(BaseDialog baseDialog, View v) {

                    // The system request starts only after the user confirms the explanatory
                    // dialog.
                    XXPermissions.with(context)
                            .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                            .request(callbacks);

                    return false;
                }
            });
        } else {
            callbacks.onGranted(null, true);
        }
    }

    /**
     * 请求管理权限
     */
    public static void reqManagePermissions(Context context, String msg, OnPermissionCallback callbacks) {
        // Same flow as the overload above, with the dialog text supplied by the caller.
        if (!XXPermissions.isGranted(context, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            MessageDialog.show(((AppCompatActivity) context), "提示", msg, "去开启", "取消").setCancelable(false).setCancelable(false).setOnOkButtonClickListener(new OnDialogButtonClickListener() {//点击去开启
                @Override
                public boolean onClick(BaseDialog baseDialog, View v) {

                    XXPermissions.with(context)
                            .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                            .request(callbacks);

                    return false;
                }
            });
        } else {
            callbacks.onGranted(null, true);
        }
    }

    /**
     * 请求文件列表的权限
     */
    public static void reqFilePermissions(Context context, String msg, OnPermissionCallback callbacks) {
        // Both media permissions must be held to skip the dialog; the request then asks for both
        // together.
        if (!XXPermissions.isGranted(context, "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO")) {
            MessageDialog.show(((AppCompatActivity) context), "提示", msg, "去开启", "取消").setCancelable(false).setCancelable(false).setOnOkButtonClickListener(new OnDialogButtonClickListener() {//点击去开启
                @Override
                public boolean onClick(BaseDialog baseDialog, View v) {

                    XXPermissions.with(context)
                            .permission("android.permission.READ_MEDIA_IMAGES",
                                    "android.permission.READ_MEDIA_VIDEO")
                            .request(callbacks);

                    return false;
                }
            });
        } else {
            callbacks.onGranted(null, true);
        }
    }

    /**
     * Lets the app supply its own notification prompt: an implementation should run ok to start
     * the request and never to store the opt-out, while cancel may be null.
     */
    public interface INotifyDialogDelegate {

        void show(Context context, Runnable ok, Runnable cancel, Runnable never);

    }

}
