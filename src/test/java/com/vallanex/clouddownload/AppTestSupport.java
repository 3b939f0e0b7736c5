package com.vallanex.clouddownload;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.model.Result;
import com.vallanex.download.tool.DataParseTools;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Paid;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shared by the app's tests: the backend stand-in is started before any app class reads the server setting, and
 * consent() puts the app where a user who agreed to the privacy policy stands (consent stored, start-up work done).
 * The rest drives screens as a user would and reads what they show.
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

    /** Another client's call to the backend (e.g. an account made and bound on another phone); returns the data. */
    public static String backend(String endpoint, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(APICommon.ROOT + endpoint).post(form.build()).build()).execute()) {
            return DataParseTools.gson.fromJson(r.body().string(), Result.class).getData();
        }
    }

    /** Signs in a user whom the backend stand-in has switched to paid (test code only). */
    public static void payingUser() {
        SPUtils.putData("username", "paying");
        Paid.user("paying");
    }

    /** Installs the app as a channel build: Walle's channel pair in the APK signing block. */
    public static void channel(String name) throws Exception {
        byte[] value = ("{\"channel\":\"" + name + "\"}").getBytes(UTF_8);
        long size = 12 + value.length + 24;
        ByteBuffer apk = ByteBuffer.allocate((int) size + 8 + 22).order(ByteOrder.LITTLE_ENDIAN);
        apk.putLong(size).putLong(4 + value.length).putInt(0x71777777).put(value).putLong(size).put("APK Sig Block 42".getBytes(UTF_8));
        int centralDir = apk.position();
        apk.putInt(0x06054b50).putInt(0).putInt(0).putInt(0).putInt(centralDir).putShort((short) 0);
        File file = File.createTempFile("channel", ".apk");
        Files.write(file.toPath(), apk.array());
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = file.getPath();
    }

    /** Starts an HTTP server on a free port of 127.0.0.1 that hands every request to handler. */
    public static HttpServer server(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T act = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return act;
    }

    public static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits until the screen last started is of type (background work starts it), and takes its intent. */
    public static Intent started(Activity from, Class<?> type) {
        waitUntil(type.getSimpleName(), () -> {
            Intent last = shadowOf(from).peekNextStartedActivity();
            return last != null && last.getComponent() != null && type.getName().equals(last.getComponent().getClassName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    public static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    public static void click(Activity act, int id) {
        assertTrue(act.findViewById(id).performClick());
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity act, int id) {
        return text(act.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing exactly this text in the latest dialog. */
    public static void clickInDialog(String label) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = find(dialog.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        idle();
    }

    /** The first view under root showing exactly this text, or null. */
    public static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the visible TextViews under v. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    public static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
