package com.vallanex.clouddownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vallanex.clouddownload.creator.BatchTitleCodec;
import com.vallanex.clouddownload.ui.act.BatchTaskDetailAct;
import com.vallanex.clouddownload.ui.act.DownloadAct;
import com.vallanex.clouddownload.ui.fg.CompleteFg;
import com.vallanex.clouddownload.ui.fg.DownloadingFG;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.entity.VideoFormat;
import com.vallanex.download.parser.app.entity.VideoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Issue 8: the download centre (both pages, menus, details) and a task completing on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCentreTest {

    private HttpServer server;
    private String base;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            DownloadInit.appConfig.webServerPort = s.getLocalPort();
        }
        AppTestSupport.consent();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The task database outlives the test: drop its rows (this also stops their threads' late writes).
        for (DownloadInfo info : DBDownloadHelper.getInstance().getAllData()) {
            DownloadInit.downloadManager.deleteTask(info.getTaskId());
        }
        release.countDown();
        server.stop(0);
    }

    /** Serves files; /slow/* sends half, then waits for release. */
    private void serve(HttpExchange ex) throws java.io.IOException {
        byte[] body = files.get(ex.getRequestURI().getPath());
        hits.merge(ex.getRequestURI().getPath(), 1, Integer::sum);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (ex.getRequestURI().getPath().startsWith("/slow/")) {
                out.write(body, 0, body.length / 2);
                out.flush();
                release.await(60, TimeUnit.SECONDS);
            }
            out.write(body, ex.getRequestURI().getPath().startsWith("/slow/") ? body.length / 2 : 0,
                    ex.getRequestURI().getPath().startsWith("/slow/") ? body.length - body.length / 2 : body.length);
        } catch (InterruptedException | java.io.IOException ignored) {
        }
    }

    private VideoInfo video(String path, String title) {
        files.put(path, new byte[100_000]);
        VideoInfo info = new VideoInfo();
        info.setUrl(base + path);
        info.setFileName(title);
        info.setSourcePageTitle(title);
        info.setSourcePageUrl(base + "/page.html");
        info.setVideoFormat(new VideoFormat("mp4"));
        return info;
    }

    /** Runs the main looper one (fake) second at a time until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(30);
        }
    }

    private static RecyclerView list(Fragment host, Class<?> page) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) return f.getView().findViewById(R.id.listView);
        }
        throw new AssertionError("no page " + page);
    }

    private static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.downloadingItemTitle);
            if (tv != null && rv.getVisibility() == View.VISIBLE) out.add(tv.getText().toString());
        }
        return out;
    }

    private static View byText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = byText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void choose(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView rv, String title) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.downloadingItemTitle);
            if (tv != null && title.contentEquals(tv.getText())) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + titles(rv));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static DownloadInfo task(String url) {
        return DBDownloadHelper.getInstance().getDownloadInfoByUrl(url);
    }

    private static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void downloadingPageShowsTasksAndRowAndMenuActionsWork() throws Exception {
        DownloadAct act = Robolectric.buildActivity(DownloadAct.class).setup().get();
        Fragment fg = act.getSupportFragmentManager().getFragments().get(0);
        VideoInfo a = video("/slow/a.mp4", "甲");
        DownloadInit.downloadManager.addTask(act, a);
        DownloadInit.downloadManager.addTask(act, video("/slow/b1.mp4", BatchTitleCodec.encode("b1", "抖音", 2, "作品1")));
        DownloadInit.downloadManager.addTask(act, video("/slow/b2.mp4", BatchTitleCodec.encode("b1", "抖音", 2, "作品2")));
        RecyclerView rv = list(fg, DownloadingFG.class);
        waitFor("half downloaded", () -> titles(rv).contains("甲.mp4")
                && text(row(rv, "甲.mp4"), R.id.downloadingItemDownloadedSize).equals("48.83KB/97.66KB"));
        View rowA = row(rv, "甲.mp4");
        assertTrue(text(rowA, R.id.downloadingItemDownloadInfo).endsWith("/s"));
        assertEquals(50, ((NumberProgressBar) rowA.findViewById(R.id.item_download_detail_pb)).getProgress());

        // Batch tasks fold under one header, which opens the batch detail screen.
        View header = (View) byText(rv, "📦抖音批量·2 条").getParent();
        assertTrue(text(header, R.id.tv_group_sub).startsWith("已完成 0 / 2"));
        header.performClick();
        Intent batch = shadowOf(act).getNextStartedActivity();
        BatchTaskDetailAct detail = Robolectric.buildActivity(BatchTaskDetailAct.class, batch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("共 2 个子任务  ·  已完成 0  ·  平均进度 50%", ((TextView) detail.findViewById(R.id.tv_batch_detail_sub)).getText().toString());
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.rv_children)).getAdapter().getItemCount());

        // Pause and resume; copy link; details; re-download (of the paused task, so a slot is free).
        rowA.findViewById(R.id.item_pause_btn).performClick();
        assertEquals("pause", task(a.getUrl()).getStatus());
        waitFor("paused row", () -> "已暂停".equals(text(row(rv, "甲.mp4"), R.id.downloadingItemDownloadInfo)));
        row(rv, "甲.mp4").findViewById(R.id.item_pause_btn).performClick();
        waitFor("resumed", () -> hits.get("/slow/a.mp4") == 2);
        row(rv, "甲.mp4").findViewById(R.id.item_download_copy_lin).performClick();
        assertEquals(a.getUrl(), clip());
        row(rv, "甲.mp4").findViewById(R.id.item_downloading_rl).performClick();
        assertEquals(task(a.getUrl()).getTaskId(), shadowOf(act).getNextStartedActivity().getStringExtra("taskId"));
        row(rv, "甲.mp4").findViewById(R.id.item_pause_btn).performClick();
        row(rv, "甲.mp4").findViewById(R.id.item_download_redownload_lin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        waitFor("downloading again", () -> hits.get("/slow/a.mp4") == 3);

        // Long press deletes the task and its file.
        String pathA = task(a.getUrl()).getFileSavePath();
        row(rv, "甲.mp4").findViewById(R.id.item_downloading_rl).performLongClick();
        confirm();
        assertNull(task(a.getUrl()));
        assertFalse(new File(pathA).exists());
        waitFor("row gone", () -> !titles(rv).contains("甲.mp4"));

        // The menu pauses, starts and deletes everything.
        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        choose("全部暂停");
        assertEquals("pause", task(base + "/slow/b1.mp4").getStatus());
        assertEquals("pause", task(base + "/slow/b2.mp4").getStatus());
        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        choose("全部开始");
        assertEquals("loading", task(base + "/slow/b1.mp4").getStatus());
        String pathB = task(base + "/slow/b1.mp4").getFileSavePath();
        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        choose("全部删除");
        confirm();
        assertTrue(DBDownloadHelper.getInstance().getAllData().isEmpty());
        assertFalse(new File(pathB).exists());
        waitFor("empty hint", () -> list(fg, DownloadingFG.class).getVisibility() == View.GONE);
    }

    @Test
    public void completedPageListsFinishedTasksWithTheirActions() throws Exception {
        DownloadAct act = Robolectric.buildActivity(DownloadAct.class).setup().get();
        Fragment fg = act.getSupportFragmentManager().getFragments().get(0);
        VideoInfo b = video("/b.mp4", "乙");
        VideoInfo c = video("/c.mp4", "丙");
        for (VideoInfo v : new VideoInfo[]{b, c, video("/d1.mp4", BatchTitleCodec.encode("b2", "抖音", 2, "作品1")),
                video("/d2.mp4", BatchTitleCodec.encode("b2", "抖音", 2, "作品2"))}) {
            DownloadInit.downloadManager.addTask(act, v);
        }
        waitFor("all complete", () -> DBDownloadHelper.getInstance().getCompleteData().size() == 4);
        byText(fg.getView(), "已完成").performClick();
        RecyclerView rv = list(fg, CompleteFg.class);
        waitFor("rows", () -> titles(rv).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("乙", "丙")), new HashSet<>(titles(rv)));
        if (titles(rv).get(0).equals("丙")) {
            VideoInfo first = c;
            c = b;
            b = first;
        }
        String nameB = b.getFileName(), nameC = c.getFileName();
        View rowB = row(rv, nameB);
        assertEquals("今天", text(rowB, R.id.item_complete_title));
        assertEquals("MP4", text(rowB, R.id.downloadingItemVideoType));
        assertEquals("97.66KB", text(rowB, R.id.downloadingItemDownloadedSize));
        assertTrue(byText(rv, "📦抖音批量·2 条") != null);

        // Long press deletes a task and its file; the rows left show their own tasks.
        String pathB = task(b.getUrl()).getFileSavePath();
        rowB.findViewById(R.id.item_downloading_rl).performLongClick();
        confirm();
        assertNull(task(b.getUrl()));
        assertFalse(new File(pathB).exists());
        waitFor("row gone", () -> !titles(rv).contains(nameB));
        assertEquals(Arrays.asList(nameC), titles(rv));
        View rowC = row(rv, nameC);
        rowC.findViewById(R.id.item_download_copy_lin).performClick();
        assertEquals(c.getUrl(), clip());
        rowC.findViewById(R.id.item_download_play_lin).performClick();
        assertEquals(task(c.getUrl()).getFileSavePath(), shadowOf(act).getNextStartedActivity().getStringExtra("url"));
        rowC.findViewById(R.id.item_downloading_rl).performClick();
        assertEquals(task(c.getUrl()).getTaskId(), shadowOf(act).getNextStartedActivity().getStringExtra("taskId"));

        // The group header opens the batch and a long press deletes the whole batch.
        ((View) byText(rv, "📦抖音批量·2 条").getParent()).performClick();
        assertEquals("b2", shadowOf(act).getNextStartedActivity().getStringExtra("batch_tag_id"));
        ((View) byText(rv, "📦抖音批量·2 条").getParent()).performLongClick();
        confirm();
        assertNull(task(base + "/d1.mp4"));
        assertNull(task(base + "/d2.mp4"));

        // The menu on this page deletes all completed tasks.
        String pathC = task(c.getUrl()).getFileSavePath();
        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        choose("全部删除");
        confirm();
        assertTrue(DBDownloadHelper.getInstance().getAllData().isEmpty());
        assertFalse(new File(pathC).exists());
        waitFor("empty", () -> titles(rv).isEmpty());
    }

    @Test
    public void completedTaskToastsOnMainAndMovesToCompletedPage() throws Exception {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        main.mRb1.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadInit.downloadManager.addTask(main, video("/slow/a.mp4", "片子"));
        RecyclerView downloading = list(main.mDownloadFg, DownloadingFG.class);
        RecyclerView complete = list(main.mDownloadFg, CompleteFg.class);
        waitFor("row in downloading", () -> titles(downloading).contains("片子.mp4"));
        assertEquals(new ArrayList<>(), titles(complete));

        release.countDown();
        waitFor("下载完成", () -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("row moved", () -> titles(complete).contains("片子") && titles(downloading).isEmpty());
    }
}
