/*
 * Offers to open copied text in the in-app browser. A capped launch counter and the last handled
 * clipboard timestamp persist through SPUtils: onAppLaunched raises the counter, and maybeShowOn,
 * once its gates pass, checks the current clip on the decor view's queue and shows
 * ClipboardOpenDialog at most once per clip timestamp. Confirming re-reads the clipboard, records
 * it with CommonUtils.addHistory and starts BrowAct.
 */
package com.vallanex.clouddownload.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.vallanex.clouddownload.ui.act.BrowAct;
import com.vallanex.clouddownload.ui.dialog.ClipboardOpenDialog;

public class ClipboardOpenPrompt {

    public static final String TAG = "ClipPrompt";

    private static final String KEY_LAUNCH_COUNT = "clipboard_launch_count";
    private static final String KEY_HANDLED_TS = "clipboard_handled_ts";

    private static final int LAUNCH_COUNT_MAX = 100;

    /**
     * The count stops at 100 and the write is skipped once there; any storage error is swallowed
     * so a launch never fails here.
     */
    public static void onAppLaunched() {
        try {
            int cur = SPUtils.sp.getInt(KEY_LAUNCH_COUNT, 0);
            int next = Math.min(cur + 1, LAUNCH_COUNT_MAX);
            if (next != cur) {
                SPUtils.putData(KEY_LAUNCH_COUNT, next);
            }
        } catch (Throwable ignored) {}
    }

    public static void maybeShowOn(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        int launch = SPUtils.sp.getInt(KEY_LAUNCH_COUNT, 0);
        // With onAppLaunched counting each launch, this keeps the prompt off the first recorded
        // launch.
        if (launch < 2) return;
        if (!CommonUtils.isPri()) return;
        // ClipDescription.getTimestamp, used below to skip handled clips, exists only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (!(activity instanceof AppCompatActivity)) return;

        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (decor != null) {
            // Runs the check later on the decor view's queue; without a window it runs at once.
            decor.post(new Runnable() {
                @Override public void run() {
                    doCheck((AppCompatActivity) activity);
                }
            });
        } else {
            doCheck((AppCompatActivity) activity);
        }
    }

    private static void doCheck(final AppCompatActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()) return;

            ClipDescription pd = cm.getPrimaryClipDescription();
            if (pd == null) return;
            if (!(pd.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                    || pd.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST))) {
                return;
            }

            long ts = pd.getTimestamp();
            if (ts <= 0) return;

            long handled = SPUtils.sp.getLong(KEY_HANDLED_TS, 0L);
            // Each clip prompts once: with 5000 stored, a clip stamped 5000 is skipped, while a
            // new copy stamped 7000 shows the dialog and stores 7000.
            if (ts <= handled) return;

            // Stored before showing, so an error in the dialog still does not prompt again for the
            // same clip.
            SPUtils.putData(KEY_HANDLED_TS, ts);
            Log.i(TAG, "show dialog, mark handled ts=" + ts);

            showDialog(activity);
        } catch (Throwable t) {
            Log.e(TAG, "doCheck failed", t);
        }
    }

    private static void showDialog(final AppCompatActivity activity) {
        ClipboardOpenDialog dialog = new ClipboardOpenDialog(activity, new Runnable() {
            @Override public void run() {
                openCurrentClipboard(activity);
            }
        });
        dialog.show();
    }

    private static void openCurrentClipboard(Activity activity) {
        try {
            // The clipboard is read again on confirm, so the text opened is whatever is copied
            // then, not necessarily the clip that was checked.
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()) return;

            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return;

            // coerceToText turns URI or intent items into text; only the first item is used.
            CharSequence cs = clip.getItemAt(0).coerceToText(activity);
            if (cs == null) return;

            String url = cs.toString().trim();
            if (TextUtils.isEmpty(url)) return;

            CommonUtils.addHistory(url);
            BrowAct.startBrow(activity, url);
        } catch (Throwable t) {
            Log.e(TAG, "openCurrentClipboard failed", t);
        }
    }
}
