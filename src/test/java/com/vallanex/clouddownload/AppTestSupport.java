package com.vallanex.clouddownload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.SPUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Shared by the app's tests: the backend stand-in is started before any app class reads the server setting, and
 * consent() puts the app where a user who agreed to the privacy policy stands (consent stored, start-up work done).
 */
public final class AppTestSupport {

    static {
        try {
            BackendServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The settings are static in SPUtils and would carry over from the previous test, so they start empty. */
    public static void consent() {
        SPUtils.sp.edit().clear().commit();
        if (com.vallanex.download.DownloadInit.globalContext != null) {
            com.vallanex.download.tool.SPUtils.sp.edit().clear().commit();
        }
        SPUtils.putData("one_opne_app", "1");
        CommonUtils.priComplete(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (background threads post to it), at most 20 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
