/*
 * Sets up the whole process before any activity exists. It stores the application context and
 * initialises the utility, LitePal and engine layers. It then gives PermissionsUtils the dialog to
 * show for permission prompts and attaches a lifecycle listener, so the clipboard prompt is
 * checked each time any activity comes to the foreground. Every step runs inside onCreate in the
 * order written.
 */
package com.vallanex.clouddownload;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.blankj.utilcode.util.Utils;
import com.vallanex.clouddownload.engine.EngineRepository;
import com.vallanex.clouddownload.ui.dialog.NotifyPermissionDialog;
import com.vallanex.clouddownload.utils.ClipboardOpenPrompt;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.download.tool.PermissionsUtils;

import org.litepal.LitePal;

/**
 * The Application. globalContext is set first, because SPUtils reads it when it loads. The
 * start-up work of CommonUtils.priComplete runs here on every launch once consent is stored; on the
 * first launch the privacy dialog runs it when the user agrees.
 */
public class ApplicationData extends Application {

    /**
     * Static handle to the Application instance. It stays null until onCreate assigns it, so
     * nothing may read it earlier.
     */
    public static Context globalContext;

    @Override
    public void onCreate() {
        super.onCreate();
        globalContext = this;
        Utils.init(this);
        LitePal.initialize(this);
        if (CommonUtils.isPri()) {
            CommonUtils.priComplete(this);
        }
        // Both engine calls run on every launch whatever the stored consent checked above, with
        // bootstrap first and migrate second.
        EngineRepository.bootstrapIfNeeded();
        EngineRepository.migrateIfNeeded();
        // PermissionsUtils calls this hook with a context and three handlers, which are passed
        // unchanged to a new NotifyPermissionDialog that is shown at once.
        PermissionsUtils.notifyDialogDelegate = (context, ok, cancel, never) -> new NotifyPermissionDialog(context, ok, cancel, never).show();
        // Runs once per process start, before the lifecycle listener is registered, so the launch
        // is recorded before the first activity resumes.
        ClipboardOpenPrompt.onAppLaunched();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Only the resume callback does any work. Every resume of every activity gives the
                // clipboard prompt a chance to appear, and the other callbacks are left empty.
                ClipboardOpenPrompt.maybeShowOn(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
