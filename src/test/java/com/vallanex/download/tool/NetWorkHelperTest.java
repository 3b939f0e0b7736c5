package com.vallanex.download.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallanex.download.DownloadInit;
import com.vallanex.download.model.Result;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.http.RequestParams;

import backend.BackendServer;

/**
 * The app's network layer against the backend stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NetWorkHelperTest {

    private static String api;

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
        api = System.getProperty("clouddownload.server") + "app-0.0.1-SNAPSHOT/";
    }

    private static Result post(String endpoint, String... fields) throws Exception {
        new DownloadInit().init(RuntimeEnvironment.getApplication());
        RequestParams params = NetWorkHelper.getInstance().getXParams(api + endpoint);
        for (int i = 0; i < fields.length; i += 2) params.addBodyParameter(fields[i], fields[i + 1]);
        Result[] got = new Result[1];
        NetWorkHelper.getInstance().requestByXutilsNotCheckResult(params, result -> got[0] = result);
        for (long end = System.currentTimeMillis() + 10000; got[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(endpoint, got[0]);
        return got[0];
    }

    @Test
    public void reportPostedAndReadBack() throws Exception {
        assertTrue(post("report/add", "message", "盗版", "url", "bad.example").isSuccess());
        Result reports = post("report/query", "index", "0");
        assertTrue(reports.getData(), reports.getData().contains("bad.example"));
    }

    @Test
    public void systemValueRead() throws Exception {
        assertEquals("1", post("syscof/getsysdata", "sys_key", "is_ww").getData());
    }

    @Test
    public void downloadGateAnswersUnpaid() throws Exception {
        Result gate = post("vip/isthrough", "username", "someone", "isadd", "1", "resource_url", "http://video.example/a.mp4", "word", "");
        assertFalse(gate.isSuccess());
        assertNotNull(gate.getData());
    }
}
