/*
 * Drives the app's download centre end to end under Robolectric, with every media file served by a
 * local JDK HttpServer whose handler reads the bodies that tests put into the files map. Each test
 * adds tasks through DownloadInit.downloadManager. It then polls with waitFor, which advances the
 * main looper in fake one-second steps, until the task database or the on-screen rows reach the
 * expected state. After that it acts through row buttons, menus and dialogs. Paths under /slow/
 * stop halfway until the shared release latch is counted down, which is how a test holds a task
 * mid-download and later lets it finish. setUp picks ports and starts the server; tearDown deletes
 * every task, opens the latch and stops the server.
 */
package com.vallanex.clouddownload;

import static com.vallanex.clouddownload.AppTestSupport.clickInDialog;
import static com.vallanex.clouddownload.AppTestSupport.clipboard;
import static com.vallanex.clouddownload.AppTestSupport.find;
import static com.vallanex.clouddownload.AppTestSupport.next;
import static com.vallanex.clouddownload.AppTestSupport.open;
import static com.vallanex.clouddownload.AppTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vallanex.clouddownload.creator.BatchTitleCodec;
import com.vallanex.clouddownload.db.DBPlayHelper;
import com.vallanex.clouddownload.db.DBZMHelper;
import com.vallanex.clouddownload.dlan.ui.DLANAct;
import com.vallanex.clouddownload.ui.act.BatchTaskDetailAct;
import com.vallanex.clouddownload.ui.act.ImgDetailAct;
import com.vallanex.clouddownload.ui.act.ImgListAct;
import com.vallanex.clouddownload.ui.act.PlayAct;
import com.vallanex.clouddownload.ui.act.PlayDetailAct;
import com.vallanex.clouddownload.ui.act.TestAct;
import com.vallanex.clouddownload.ui.view.VPlayView;
import com.vallanex.clouddownload.ui.act.DownloadAct;
import com.vallanex.clouddownload.ui.fg.CompleteFg;
import com.vallanex.clouddownload.ui.fg.DownloadingFG;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.DBKeyHelper;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.entity.VideoFormat;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.parser.app.service.DownloadService;
import com.vallanex.download.ui.SrtLoadDialog;

import org.fourthline.cling.LocalRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * The download centre (both pages, rows, menus, batches), task details, the players, casting, image tasks,
 * AI subtitles and a task completing on the main screen. Media come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCentreTest {

    /**
     * Local server for all media; started in setUp and stopped in tearDown with no grace delay.
     */
    private HttpServer server;
    /**
     * Scheme, host and port of the server, prefixed to each path to form task URLs; task lookups
     * by URL depend on this exact prefix.
     */
    private String base;
    /**
     * Request path to response body. It is concurrent because the server's handler threads read it
     * while tests add entries; a path missing here gets a 404.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Request counts per path, 404s included. Tests use them to tell whether a task reached the
     * network and how often: first start, resume, re-download.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * One-shot gate for /slow/ responses. Until it is counted down, each such response stops after
     * its first half. Once open it stays open, so later /slow/ requests send their whole body at
     * once.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // The app's own web server, which casting uses, gets a port found free at this moment so
        // it does not clash with the media server.
        DownloadInit.appConfig.webServerPort = AppTestSupport.freePort();
        AppTestSupport.consent();
        // Every request goes to serve, on the server's threads.
        server = AppTestSupport.server(this::serve);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The players' MediaPlayer (Robolectric's) takes any source as a 10-minute medium.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    @After
    public void tearDown() {
        // The task database outlives the test: drop its rows (this also stops their threads' late writes).
        for (DownloadInfo info : DBDownloadHelper.getInstance().getAllData()) {
            DownloadInit.downloadManager.deleteTask(info.getTaskId());
        }
        // Opening the gate lets any handler still blocked in serve finish, instead of holding its
        // thread for up to 60 seconds.
        release.countDown();
        // Stopped after the gate opens, so blocked exchanges are already unblocked; stop(0) does
        // not wait for them.
        server.stop(0);
    }

    /** Serves files; /slow/* sends half, then waits for release. */
    private void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = files.get(path);
        // Counted before the 404 check, so a request for an unknown path still shows up in hits.
        hits.merge(path, 1, Integer::sum);
        if (body == null) {
            // A length of -1 tells the JDK server that the response has no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // Only /slow/ paths split: for a 100,000-byte body half is 50,000, while every other path
        // gets half 0 and skips the wait.
        int half = path.startsWith("/slow/") ? body.length / 2 : 0;
        // The full length is declared up front, so the client learns the total size (97.66KB for
        // 100,000 bytes) while only half has arrived.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, 0, half);
            // Flushed so the client really receives the first half before the handler blocks.
            out.flush();
            // Waits for release but gives up after 60 seconds, so a stalled test still frees the
            // thread.
            if (half > 0) release.await(60, TimeUnit.SECONDS);
            // Sends the rest, which is the whole body when half is 0. If the client has gone, for
            // instance after a pause or delete, the write fails and the exception is swallowed
            // below.
            out.write(body, half, body.length - half);
        } catch (InterruptedException | java.io.IOException ignored) {
        }
    }

    /**
     * Builds an mp4 task for path and registers 100,000 bytes there. The bytes come from a Random
     * seeded with the path's hash, so a path gets the same content each time and tests can compare
     * the saved file against files.
     */
    private VideoInfo video(String path, String title) {
        byte[] content = new byte[100_000];
        new Random(path.hashCode()).nextBytes(content);
        files.put(path, content);
        VideoInfo info = new VideoInfo();
        // URL, title and source page are what the download manager receives. The tests expect
        // downloading rows to show the title with .mp4 appended and completed rows to show it
        // bare.
        info.setUrl(base + path);
        info.setFileName(title);
        info.setSourcePageTitle(title);
        info.setSourcePageUrl(base + "/page.html");
        info.setVideoFormat(new VideoFormat("mp4"));
        return info;
    }

    /** Runs the main looper one (fake) second at a time until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A real-time limit of 20 s, separate from the fake time advanced below; on timeout the
        // assertion fails naming what.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each pass advances the main looper one fake second, which runs posted UI updates and
            // any delayed callbacks due within that second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The short real pause lets download and server threads make progress between passes.
            Thread.sleep(30);
        }
    }

    /**
     * Finds the child page of the given class among host's child fragments and returns its
     * listView, or throws an AssertionError if the page is absent. The page's view must already
     * exist, so host has to be set up first.
     */
    private static RecyclerView list(Fragment host, Class<?> page) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) return f.getView().findViewById(R.id.listView);
        }
        throw new AssertionError("no page " + page);
    }

    /**
     * Collects titles of laid-out children only, so rows scrolled off are missed and children
     * without downloadingItemTitle, such as batch headers, are skipped. When the list itself is
     * hidden the result is empty.
     */
    private static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.downloadingItemTitle);
            if (tv != null && rv.getVisibility() == View.VISIBLE) out.add(tv.getText().toString());
        }
        return out;
    }

    /**
     * The first idle lets the confirm dialog appear. The click goes to whichever dialog is latest,
     * so call this right after the action that opens it. The second idle runs what the
     * confirmation posts.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first laid-out row whose title equals title exactly; the failure message lists
     * the titles that are present.
     */
    private static View row(RecyclerView rv, String title) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.downloadingItemTitle);
            if (tv != null && title.contentEquals(tv.getText())) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + titles(rv));
    }

    /**
     * Current database row for the URL; the tests expect null once the task has been deleted.
     */
    private static DownloadInfo task(String url) {
        return DBDownloadHelper.getInstance().getDownloadInfoByUrl(url);
    }

    /** Silent MPEG audio frames: ExoPlayer reads them; with no decoder here its clock runs on by itself. */
    private static byte[] mp3(int frames) {
        // Each frame takes 417 bytes with only the four-byte header set and the rest zero, so
        // mp3(100) is 41,700 bytes and mp3(400) is 166,800.
        byte[] out = new byte[417 * frames];
        for (int i = 0; i < frames; i++) {
            out[417 * i] = (byte) 0xFF;
            out[417 * i + 1] = (byte) 0xFB;
            out[417 * i + 2] = (byte) 0x90;
            out[417 * i + 3] = (byte) 0x64;
        }
        return out;
    }

    /**
     * One downloading page holds a single task and a two-task batch, each stuck at half. The test
     * covers the row's progress display, the batch header and detail screen, each row button,
     * long-press delete, and the menu's pause-all, start-all and delete-all.
     */
    @Test
    public void downloadingPageShowsTasksAndRowAndMenuActionsWork() throws Exception {
        // setup drives the activity to resumed, so the first fragment's child pages already have
        // views for list.
        DownloadAct act = Robolectric.buildActivity(DownloadAct.class).setup().get();
        Fragment fg = act.getSupportFragmentManager().getFragments().get(0);
        VideoInfo a = video("/slow/a.mp4", "甲");
        DownloadInit.downloadManager.addTask(act, a);
        // Both children encode the same batch tag b1 with a count of 2, which folds them under one
        // header.
        DownloadInit.downloadManager.addTask(act, video("/slow/b1.mp4", BatchTitleCodec.encode("b1", "抖音", 2, "作品1")));
        DownloadInit.downloadManager.addTask(act, video("/slow/b2.mp4", BatchTitleCodec.encode("b1", "抖音", 2, "作品2")));
        // The wait below passes once 50,000 of 100,000 bytes are in: 50,000 / 1024 = 48.83KB and
        // 100,000 / 1024 = 97.66KB. The header's average of its two half-done children is then
        // 50%.
        RecyclerView rv = list(fg, DownloadingFG.class);
        // Batch tasks fold under one header.
        waitFor("half downloaded", () -> titles(rv).contains("甲.mp4")
                && text(row(rv, "甲.mp4"), R.id.downloadingItemDownloadedSize).equals("48.83KB/97.66KB")
                && find(rv, "已完成 0 / 2  ·  平均进度 50%") != null);
        View rowA = row(rv, "甲.mp4");
        // While bytes are flowing, the info line shows a speed ending in /s.
        assertTrue(text(rowA, R.id.downloadingItemDownloadInfo).endsWith("/s"));
        assertEquals(50, ((NumberProgressBar) rowA.findViewById(R.id.item_download_detail_pb)).getProgress());
        View header = (View) find(rv, "📦抖音批量·2 条").getParent();
        // The header click starts the batch detail screen, which is then built from the started
        // intent.
        header.performClick();
        BatchTaskDetailAct detail = open(BatchTaskDetailAct.class, next(act, BatchTaskDetailAct.class));
        // The detail screen repeats the batch totals: 2 children, none complete, average 50%.
        assertEquals("共 2 个子任务  ·  已完成 0  ·  平均进度 50%", text(detail.getWindow().getDecorView(), R.id.tv_batch_detail_sub));
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.rv_children)).getAdapter().getItemCount());

        // Pause and resume; copy link; details; re-download (of the paused task, so a slot is free).
        rowA.findViewById(R.id.item_pause_btn).performClick();
        // The pause shows in the database at once, before any looper idle; the row text changes
        // only after the UI catches up.
        assertEquals("pause", task(a.getUrl()).getStatus());
        waitFor("paused row", () -> "已暂停".equals(text(row(rv, "甲.mp4"), R.id.downloadingItemDownloadInfo)));
        row(rv, "甲.mp4").findViewById(R.id.item_pause_btn).performClick();
        // Resuming makes a second request for the same path, so its count goes from 1 to 2.
        waitFor("resumed", () -> hits.get("/slow/a.mp4") == 2);
        row(rv, "甲.mp4").findViewById(R.id.item_download_copy_lin).performClick();
        assertEquals(a.getUrl(), clipboard());
        row(rv, "甲.mp4").findViewById(R.id.item_downloading_rl).performClick();
        // A row click opens the task's detail screen, keyed by the extra taskId.
        assertEquals(task(a.getUrl()).getTaskId(), shadowOf(act).getNextStartedActivity().getStringExtra("taskId"));
        row(rv, "甲.mp4").findViewById(R.id.item_pause_btn).performClick();
        row(rv, "甲.mp4").findViewById(R.id.item_download_redownload_lin).performClick();
        // The toast is posted, so the looper must idle before its text can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        // This is the third request for the path: first start, resume, re-download.
        waitFor("downloading again", () -> hits.get("/slow/a.mp4") == 3);

        // Long press deletes the task and its file.
        String pathA = task(a.getUrl()).getFileSavePath();
        // A long press opens the confirm dialog. After confirm, the row, the database entry and
        // the saved file must all be gone.
        row(rv, "甲.mp4").findViewById(R.id.item_downloading_rl).performLongClick();
        confirm();
        assertNull(task(a.getUrl()));
        assertFalse(new File(pathA).exists());
        waitFor("row gone", () -> !titles(rv).contains("甲.mp4"));

        // The menu pauses, starts and deletes everything.
        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        clickInDialog("全部暂停");
        // The menu acts on the database directly: both batch children are paused as soon as the
        // dialog item is clicked.
        assertEquals("pause", task(base + "/slow/b1.mp4").getStatus());
        assertEquals("pause", task(base + "/slow/b2.mp4").getStatus());
        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        clickInDialog("全部开始");
        // After start-all a task may still be queued (loading) or already running.
        assertTrue(task(base + "/slow/b1.mp4").getStatus().matches("loading|running"));
        String pathB = task(base + "/slow/b1.mp4").getFileSavePath();
        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        clickInDialog("全部删除");
        confirm();
        // Delete-all empties the task table and removes the file of the task it deleted.
        assertTrue(DBDownloadHelper.getInstance().getAllData().isEmpty());
        assertFalse(new File(pathB).exists());
        // With no tasks the page hides its list, which is also why titles would return nothing.
        waitFor("empty hint", () -> list(fg, DownloadingFG.class).getVisibility() == View.GONE);
    }

    /**
     * Six tasks compete for three download slots: three fetch halfway and block, and three wait.
     * The tall-screen qualifier gives the list room for all six rows as children, which titles and
     * row need.
     */
    @Test
    @Config(qualifiers = "h1500dp")
    public void pauseAllStopsWaitingTasksAndADeletedWaitingTaskNeverStarts() throws Exception {
        DownloadAct act = Robolectric.buildActivity(DownloadAct.class).setup().get();
        Fragment fg = act.getSupportFragmentManager().getFragments().get(0);
        List<String> names = Arrays.asList("一号线", "二号线", "三号线", "四号线", "五号线", "六号线");
        for (int i = 0; i < 6; i++) DownloadInit.downloadManager.addTask(act, video("/slow/" + i + ".mp4", names.get(i)));
        RecyclerView rv = list(fg, DownloadingFG.class);
        // hits.size() counts distinct paths requested, so 3 means exactly three tasks reached the
        // server while three are queued.
        waitFor("three running, three waiting", () -> titles(rv).size() == 6 && hits.size() == 3);
        // Three download slots: the last one waits; deleting it must not start it later.
        row(rv, "六号线.mp4").findViewById(R.id.item_downloading_rl).performLongClick();
        confirm();
        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        clickInDialog("全部暂停");
        // Opening the gate after pause-all lets the blocked handlers send their second halves,
        // which a paused task must not write.
        release.countDown();
        // Gives those second halves real time to arrive. A paused task that still read them would
        // show it in its file size below.
        Thread.sleep(1500);
        waitFor("all paused", () -> {
            // Only the first five names are checked, because the sixth row was deleted.
            for (String name : names.subList(0, 5)) {
                if (!"已暂停".equals(text(row(rv, name + ".mp4"), R.id.downloadingItemDownloadInfo))) return false;
            }
            return true;
        });
        for (int i = 0; i < 5; i++) {
            DownloadInfo info = task(base + "/slow/" + i + ".mp4");
            assertEquals(names.get(i), "pause", info.getStatus());
            // Each file holds at most the 50,000 bytes of the first half, so the pause stopped
            // reading before the rest was released.
            assertTrue(names.get(i), new File(info.getFileSavePath()).length() <= 50_000);
        }

        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        clickInDialog("全部开始");
        // Resumed requests no longer block, since the gate is open.
        waitFor("all complete", () -> DBDownloadHelper.getInstance().getCompleteData().size() == 5);
        for (int i = 0; i < 5; i++) {
            // Each file matches the server's bytes exactly, so resuming from a partial file
            // neither loses nor repeats data.
            assertArrayEquals(files.get("/slow/" + i + ".mp4"),
                    java.nio.file.Files.readAllBytes(new File(task(base + "/slow/" + i + ".mp4").getFileSavePath()).toPath()));
        }
        // The deleted waiting task never made a request at all.
        assertNull(hits.get("/slow/5.mp4"));
    }

    /**
     * Four small files complete at once. The completed page lists two single tasks plus one batch
     * of two, and the test exercises each row action and the delete paths.
     */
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
        // The page tabs are found by their label; this switches to the completed page.
        find(fg.getView(), "已完成").performClick();
        RecyclerView rv = list(fg, CompleteFg.class);
        // The batch header has no title view and is not counted, hence 2 for four tasks.
        waitFor("rows", () -> titles(rv).size() == 2);
        List<String> shown = titles(rv);
        assertEquals(new HashSet<>(Arrays.asList("乙", "丙")), new HashSet<>(shown));
        // The test does not fix the order of the two rows, so the first shown row is the one
        // deleted and the other is kept.
        VideoInfo gone = shown.get(0).equals("乙") ? b : c, kept = gone == b ? c : b;
        View first = row(rv, shown.get(0));
        // A complete row carries the date heading, the upper-cased type and the final size
        // (100,000 / 1024 = 97.66KB).
        assertEquals("今天", text(first, R.id.item_complete_title));
        assertEquals("MP4", text(first, R.id.downloadingItemVideoType));
        assertEquals("97.66KB", text(first, R.id.downloadingItemDownloadedSize));
        assertTrue(find(rv, "📦抖音批量·2 条") != null);

        // Long press deletes a task and its file; the row left shows its own task.
        String pathGone = task(gone.getUrl()).getFileSavePath();
        first.findViewById(R.id.item_downloading_rl).performLongClick();
        confirm();
        assertNull(task(gone.getUrl()));
        assertFalse(new File(pathGone).exists());
        waitFor("row gone", () -> !titles(rv).contains(gone.getFileName()));
        // Only the kept task's title remains, so the surviving row shows its own task rather than
        // the deleted one.
        assertEquals(Arrays.asList(kept.getFileName()), titles(rv));
        View rowKept = row(rv, kept.getFileName());
        rowKept.findViewById(R.id.item_download_copy_lin).performClick();
        assertEquals(kept.getUrl(), clipboard());
        rowKept.findViewById(R.id.item_download_play_lin).performClick();
        // Play starts the player with the local file path as extra url, not the remote URL.
        assertEquals(task(kept.getUrl()).getFileSavePath(), shadowOf(act).getNextStartedActivity().getStringExtra("url"));
        rowKept.findViewById(R.id.item_downloading_rl).performClick();
        assertEquals(task(kept.getUrl()).getTaskId(), shadowOf(act).getNextStartedActivity().getStringExtra("taskId"));

        // The group header opens the batch and a long press deletes the whole batch.
        ((View) find(rv, "📦抖音批量·2 条").getParent()).performClick();
        // The header click passes the batch tag the children were encoded with.
        assertEquals("b2", shadowOf(act).getNextStartedActivity().getStringExtra("batch_tag_id"));
        ((View) find(rv, "📦抖音批量·2 条").getParent()).performLongClick();
        // The long press on the header, once confirmed, deletes every child of the batch.
        confirm();
        assertNull(task(base + "/d1.mp4"));
        assertNull(task(base + "/d2.mp4"));

        // The menu on this page deletes all completed tasks.
        String pathC = task(kept.getUrl()).getFileSavePath();
        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        clickInDialog("全部删除");
        confirm();
        // After the kept task is removed, nothing is left in the table.
        assertTrue(DBDownloadHelper.getInstance().getAllData().isEmpty());
        assertFalse(new File(pathC).exists());
        waitFor("empty", () -> titles(rv).isEmpty());
    }

    /**
     * The task is halfway downloaded and has a saved play position of 42,000 ms. The detail screen
     * streams the remote URL from there, and its buttons start the share, cast and report screens.
     * When the download completes, playback moves to the local file.
     */
    @Test
    public void playDetailPlaysTheTaskResumesAndItsButtonsWork() throws Exception {
        DownloadAct host = Robolectric.buildActivity(DownloadAct.class).setup().get();
        VideoInfo v = video("/slow/show.mp4", "剧集");
        // Saved before the task starts, so the detail screen finds a position for this URL.
        DBPlayHelper.getInstance().addDataOrUpdate(v.getUrl(), 42000);
        DownloadInit.downloadManager.addTask(host, v);
        // 50,000 is half of the 100,000-byte body, the point where the server blocks.
        waitFor("half", () -> task(v.getUrl()) != null && task(v.getUrl()).getTotalDownloaded() == 50000);
        PlayDetailAct.startAct(host, task(v.getUrl()).getTaskId());
        PlayDetailAct act = open(PlayDetailAct.class, next(host, PlayDetailAct.class));
        View screen = act.getWindow().getDecorView();
        VPlayView player = act.findViewById(R.id.player);
        assertEquals(v.getUrl(), player.getUrl());
        // Allows 1,000 ms around the saved position, since the player's clock may move.
        assertEquals(42000, player.getCurrentPosition(), 1000);
        assertEquals("下载中", text(screen, R.id.ac_detail_status_tv));
        // 50,000 of 100,000 bytes gives 50%.
        assertEquals("下载进度 50%", text(screen, R.id.ac_detail_progress_tv));

        act.findViewById(R.id.ac_detail_play_btn).performClick();
        Intent share = shadowOf(act).getNextStartedActivity();
        // The share goes through a chooser, so the URL sits in the inner intent's text.
        assertEquals(v.getUrl(), ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        act.findViewById(R.id.ac_detail_dlan_btn).performClick();
        assertEquals(v.getUrl(), shadowOf(act).getNextStartedActivity().getStringExtra("url"));
        act.findViewById(R.id.ac_detail_report_btn).performClick();
        assertEquals(v.getUrl(), shadowOf(act).getNextStartedActivity().getStringExtra("init_url"));

        // When the download finishes, playback moves to the local file at the position reached.
        release.countDown();
        // The player leaves the http URL only after completion.
        waitFor("local playback", () -> "已完成".equals(text(screen, R.id.ac_detail_status_tv)) && !player.getUrl().startsWith("http"));
        String path = task(v.getUrl()).getFileSavePath();
        assertEquals(path, player.getUrl());
        // The position must have grown past 42,000, so playback continued rather than restarted.
        assertTrue(player.getCurrentPosition() > 42000);

        act.findViewById(R.id.ac_detail_link_btn).performClick();
        // Saving to the gallery ends with this toast, which is waited for because it does not
        // appear within the click.
        waitFor("saved", () -> "视频已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        act.findViewById(R.id.ac_download_detail_delete_btn).performClick();
        confirm();
        assertNull(task(v.getUrl()));
        assertFalse(new File(path).exists());
        // Deleting from the detail screen also closes it.
        assertTrue(act.isFinishing());
    }

    /**
     * A finished task is cast to the local renderer. The renderer must receive a URL on the app's
     * own web server and be able to fetch the file's bytes from it.
     */
    @Test
    public void finishedTaskIsCastThroughTheLocalWebServer() throws Exception {
        DownloadAct host = Robolectric.buildActivity(DownloadAct.class).setup().get();
        VideoInfo v = video("/clip.mp4", "clip");
        DownloadInit.downloadManager.addTask(host, v);
        waitFor("complete", () -> task(v.getUrl()) != null && "complete".equals(task(v.getUrl()).getStatus()));
        PlayDetailAct.startAct(host, task(v.getUrl()).getTaskId());
        PlayDetailAct act = open(PlayDetailAct.class, next(host, PlayDetailAct.class));
        act.findViewById(R.id.ac_detail_dlan_btn).performClick();
        // The expected URL uses the web server's port chosen in setUp and the saved file's name,
        // clip.mp4.
        String url = "http://127.0.0.1:" + DownloadInit.appConfig.webServerPort + "/clip.mp4";
        DLANAct dlan = open(DLANAct.class, next(act, DLANAct.class));
        RecyclerView rv = dlan.findViewById(R.id.ac_dlan_rv);
        // The renderer list holds exactly one entry here, the local renderer.
        waitFor("renderer", () -> rv.getChildCount() == 1);
        assertEquals("本机DLNA播放器", ((TextView) rv.getChildAt(0)).getText().toString());
        rv.getChildAt(0).performClick();
        waitFor("cast", () -> "投屏成功".equals(ShadowToast.getTextOfLatestToast()));
        // The renderer is given the web server's URL, not the original remote one.
        assertEquals(url, LocalRenderer.getInstance().getCurrentURI());
        assertEquals("PLAYING", LocalRenderer.getInstance().getTransportState());
        // Fetching that URL checks that the web server returns the downloaded file unchanged.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(files.get("/clip.mp4"), in.readAllBytes());
        }
    }

    /**
     * An HLS task with an AES-128 key stays unfinished because its second segment blocks, yet it
     * can still be cast. The playlist is rewritten so the renderer fetches it and its key from the
     * device's Wi-Fi address.
     */
    @Test
    public void anUnfinishedEncryptedPlaylistIsCastAtTheDevicesNetworkAddress() throws Exception {
        // Gives the device a Wi-Fi address; the cast URL must use it rather than 127.0.0.1.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        DownloadAct host = Robolectric.buildActivity(DownloadAct.class).setup().get();
        VideoInfo v = video("/hls/index.m3u8", "直播");
        v.setVideoFormat(new VideoFormat("m3u8"));
        String key = base + "/hls/k.key";
        // A playlist with one key and two segments. The relative a.ts resolves to /hls/a.ts, while
        // /slow/b.ts blocks at half, so the task cannot finish.
        files.put("/hls/index.m3u8", ("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + key + "\"\n#EXTINF:2.0,\na.ts\n#EXTINF:2.0,\n/slow/b.ts\n#EXT-X-ENDLIST\n").getBytes());
        files.put("/hls/k.key", new byte[16]);
        files.put("/hls/a.ts", new byte[32]);
        files.put("/slow/b.ts", new byte[32]);
        DownloadInit.downloadManager.addTask(host, v);
        // The key appearing in the key table is the sign that the playlist has been read.
        waitFor("key saved", () -> DBKeyHelper.getInstance().getData(key) != null);
        PlayDetailAct.startAct(host, task(v.getUrl()).getTaskId());
        PlayDetailAct detail = open(PlayDetailAct.class, next(host, PlayDetailAct.class));
        detail.findViewById(R.id.ac_detail_dlan_btn).performClick();
        DLANAct dlan = open(DLANAct.class, AppTestSupport.started(detail, DLANAct.class));
        RecyclerView rv = dlan.findViewById(R.id.ac_dlan_rv);
        waitFor("renderer", () -> rv.getChildCount() == 1);
        rv.getChildAt(0).performClick();
        waitFor("cast", () -> "投屏成功".equals(ShadowToast.getTextOfLatestToast()));
        // The renderer, elsewhere on the network, gets the rewritten playlist and its key at the device's address.
        String at = "http://192.168.1.20:" + DownloadInit.appConfig.webServerPort;
        assertEquals(at + "/dlan.m3u8", LocalRenderer.getInstance().getCurrentURI());
        // The rewritten playlist is read over loopback, but its key line must point at the device
        // address under /keyLoc/.
        try (InputStream in = new URL("http://127.0.0.1:" + DownloadInit.appConfig.webServerPort + "/dlan.m3u8").openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("URI=\"" + at + "/keyLoc/"));
        }
    }

    /**
     * The plain player saves its position per URL when destroyed and resumes it only for the same
     * URL. A subtitle player opened for a missing task must close cleanly.
     */
    @Test
    public void playActKeepsThePositionPerUrl() throws Exception {
        // A bare Activity hosts the launches so the intents from startAct can be collected.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayAct.startAct(host, base + "/a.mp4");
        ActivityController<PlayAct> first = Robolectric.buildActivity(PlayAct.class, shadowOf(host).getNextStartedActivity()).setup();
        VideoView player = first.get().findViewById(R.id.player);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getCurrentPosition(), 1000);
        // The shadow MediaPlayer treats each source as 600,000 ms long, so a seek to 30,000 is in
        // range.
        player.seekTo(30000);
        // Two fake seconds of playback move the position from 30,000 to about 32,000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After pause, stop and destroy the position must be in the database.
        first.pause().stop().destroy();
        long saved = DBPlayHelper.getInstance().getProgressByUrl(base + "/a.mp4");
        // The expected 32,000 ± 1,000 ms is the 30,000 seek plus the two seconds played.
        assertEquals(32000, saved, 1000);

        PlayAct.startAct(host, base + "/a.mp4");
        assertEquals(saved, open(PlayAct.class, next(host, PlayAct.class)).<VideoView>findViewById(R.id.player).getCurrentPosition(), 1000);
        PlayAct.startAct(host, base + "/b.mp4");
        // A different URL has no saved position and starts at 0.
        assertEquals(0, open(PlayAct.class, next(host, PlayAct.class)).<VideoView>findViewById(R.id.player).getCurrentPosition(), 1000);

        // The subtitle player opened for a task that no longer exists closes without a crash.
        TestAct.startAct(host, "gone");
        Robolectric.buildActivity(TestAct.class, shadowOf(host).getNextStartedActivity()).setup().destroy();
    }

    /**
     * Two images picked in the list screen become one task that completes. Its save path is a
     * folder, which the detail screen's delete removes together with the task.
     */
    @Test
    public void imageTaskShowsItsFilesAndDeleteRemovesThem() throws Exception {
        files.put("/i/1.jpg", new byte[2000]);
        files.put("/i/2.png", new byte[3000]);
        // All-files access granted (on the external storage that Robolectric does not list by itself).
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImgListAct.startAct(host, Arrays.asList(base + "/i/1.jpg", base + "/i/2.png"));
        ImgListAct pick = open(ImgListAct.class, next(host, ImgListAct.class));
        assertEquals(2, ((RecyclerView) pick.findViewById(R.id.ac_img_list_rv)).getAdapter().getItemCount());
        pick.findViewById(R.id.ac_img_list_download_btn).performClick();
        // The download button closes the picker at once.
        assertTrue(pick.isFinishing());
        // Both images form a single task, so one completed entry is expected.
        waitFor("complete", () -> DBDownloadHelper.getInstance().getCompleteData().size() == 1);
        DownloadInfo img = DBDownloadHelper.getInstance().getCompleteData().get(0);
        // The task's save path is the folder that holds the images.
        File dir = new File(img.getFileSavePath());

        ImgDetailAct.startAct(host, img.getTaskId());
        ImgDetailAct detail = open(ImgDetailAct.class, next(host, ImgDetailAct.class));
        RecyclerView grid = detail.findViewById(R.id.ac_img_rv);
        // The grid may fill after the screen opens, so its adapter can still be null at first.
        waitFor("grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        detail.findViewById(R.id.title_right_iv).performClick();
        confirm();
        assertNull(DBDownloadHelper.getInstance().getDataById(img.getTaskId()));
        // Deleting the task removes the whole folder.
        assertFalse(dir.exists());
        assertTrue(detail.isFinishing());
    }

    /**
     * One downloaded video takes an AI subtitle job from start to screen. A first attempt fails; a
     * second creates a subtitle task; a poll completes it and writes an SRT beside the video; and
     * the subtitle player shows a cue.
     */
    @Test
    public void aiSubtitlesAreMadePolledWrittenAndShown() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadAct centre = Robolectric.buildActivity(DownloadAct.class).setup().get();
        // The title talk.v2 has a dot of its own, so naming the .srt must drop only the final
        // extension.
        VideoInfo v = video("/slow/talk.mp4", "talk.v2");
        // Replaces the random bytes with 400 frames (166,800 bytes) that the subtitle player can
        // read later.
        files.put("/slow/talk.mp4", mp3(400));
        DownloadInit.downloadManager.addTask(host, v);
        RecyclerView rv = list(centre.getSupportFragmentManager().getFragments().get(0), DownloadingFG.class);
        // The row appears while the first half, 83,400 bytes, waits on the gate.
        waitFor("downloading row", () -> titles(rv).contains("talk.v2.mp4"));
        release.countDown();
        waitFor("complete", () -> "complete".equals(task(v.getUrl()).getStatus()));
        String path = task(v.getUrl()).getFileSavePath();
        PlayDetailAct.startAct(host, task(v.getUrl()).getTaskId());
        PlayDetailAct detail = open(PlayDetailAct.class, next(host, PlayDetailAct.class));
        // A video whose length cannot be read: the job fails with a message and closes its loading dialog.
        detail.findViewById(R.id.ac_detail_zm_btn).performClick();
        // The dialog opened by the click is kept so its closing can be checked after the failure.
        Dialog failed = ShadowDialog.getLatestDialog();
        waitFor("failed", () -> "字幕任务提交失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(failed.isShowing());
        // What the platform's media classes read from the video (Robolectric parses no media): 10 s, one audio track.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        // Both shadows look media up by the saved file's path, so these entries apply to this
        // video only.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[160_000]);

        // The finished video's detail screen starts the subtitle job: audio extracted, uploaded, "zm" task registered.
        detail.findViewById(R.id.ac_detail_zm_btn).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog is an SrtLoadDialog and stays open while the job is being submitted.
        assertTrue(loading instanceof SrtLoadDialog && loading.isShowing());
        waitFor("registered", () -> "开始字幕任务".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading.isShowing());
        // The subtitle task is now the first unfinished task in the table.
        DownloadInfo zm = DBDownloadHelper.getInstance().getDownloadData().get(0);
        assertTrue(zm.isZm());
        waitFor("subtitle row", () -> titles(rv).contains("ai字幕_talk.v2.mp4"));
        View zmRow = row(rv, "ai字幕_talk.v2.mp4");
        assertEquals("字幕", text(zmRow, R.id.downloadingItemVideoType));
        // Before any poll, the queue position shows the default x.
        assertEquals("排队中：第x位", text(zmRow, R.id.downloadingItemDownloadInfo));
        // The row (the video's row before) has no actions of its own.
        zmRow.findViewById(R.id.item_downloading_rl).performClick();
        // A click on this row starts no activity.
        assertNull(shadowOf(centre).getNextStartedActivity());

        // Opening the download centre polls at once (then every 30 s): queue position, SRT written beside the video.
        DownloadAct.startAct(host);
        DownloadAct again = open(DownloadAct.class, next(host, DownloadAct.class));
        // The poll stores the queue position under wait_ plus the task id. x is the fallback when
        // nothing is stored, so 1 shows the value was written.
        waitFor("subtitles fetched", () -> "complete".equals(DBDownloadHelper.getInstance().getDataById(zm.getTaskId()).getStatus())
                && "1".equals(com.vallanex.download.tool.SPUtils.getData("wait_" + zm.getTaskId(), "x")));
        // Two 5-second cues cover the 10 s length given to the metadata retriever. The file is
        // talk.v2.srt: the video name with only .mp4 removed.
        assertEquals("1\n00:00:00,000 --> 00:00:05,000\n[语音 1]\n\n2\n00:00:05,000 --> 00:00:10,000\n[语音 2]\n\n",
                new String(java.nio.file.Files.readAllBytes(new File(new File(path).getParent(), "talk.v2.srt").toPath()), "UTF-8"));

        // The finished subtitle task opens the subtitle player: the video with its cues.
        Fragment fg = again.getSupportFragmentManager().getFragments().get(0);
        find(fg.getView(), "已完成").performClick();
        RecyclerView done = list(fg, CompleteFg.class);
        // A completed subtitle row is titled with the prefix and the video name without its
        // extension.
        waitFor("completed row", () -> titles(done).contains("ai字幕_talk.v2"));
        row(done, "ai字幕_talk.v2").findViewById(R.id.item_downloading_rl).performClick();
        TestAct test = open(TestAct.class, next(again, TestAct.class));
        Player player = ((PlayerView) test.findViewById(R.id.player_view)).getPlayer();
        // The subtitle player plays the local video file, not the remote URL.
        assertEquals(Uri.parse("file://" + path), player.getCurrentMediaItem().localConfiguration.uri);
        // The player reads the subtitles meanwhile: its clock runs in small steps; which of the two cues shows
        // depends on how far it got under load.
        AppTestSupport.waitUntil("cue", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !player.getCurrentCues().cues.isEmpty();
        });
        // Either cue is accepted, for the reason given above.
        assertTrue(player.getCurrentCues().cues.get(0).text.toString().matches("\\[语音 [12]]"));
    }

    /** A subtitle task for the video, registered as SRTHelper does and completed with its .srt as its poll does. */
    private static File subtitles(String videoPath, String taskId) throws Exception {
        // The ZM table row links the video path to the task id before the task is added under that
        // same id.
        DBZMHelper.getInstance().insert(videoPath, taskId);
        DownloadInit.downloadManager.addTask(taskId, videoPath);
        DownloadInfo zm = DBDownloadHelper.getInstance().getDataById(taskId);
        // The status is set directly and written back, so the task counts as complete without any
        // poll.
        zm.setStatus("complete");
        DBDownloadHelper.getInstance().addOrUpdate(zm);
        // Only the last extension is dropped: talk.v2.mp4 gives talk.v2.srt and 剧集.第1集.mp4 gives
        // 剧集.第1集.srt, while a name with no dot just gains .srt.
        File srt = new File(new File(videoPath).getParent(), new File(videoPath).getName().replaceFirst("\\.[^.]*$", "") + ".srt");
        java.nio.file.Files.write(srt.toPath(), "1\n00:00:00,000 --> 00:00:05,000\n[语音 1]\n\n".getBytes("UTF-8"));
        return srt;
    }

    /**
     * Starts a fresh centre from host, switches it to its completed page and returns that page's
     * list; callers still have to wait for the rows.
     */
    private RecyclerView completedPage(Activity host) {
        DownloadAct.startAct(host);
        Fragment fg = open(DownloadAct.class, next(host, DownloadAct.class)).getSupportFragmentManager().getFragments().get(0);
        find(fg.getView(), "已完成").performClick();
        return list(fg, CompleteFg.class);
    }

    /**
     * Deleting a completed subtitle task removes the task and its SRT, but leaves the video file
     * byte for byte and its row in the list.
     */
    @Test
    public void deletingASubtitleTaskKeepsItsVideo() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoInfo v = video("/talk.mp4", "talk.v2");
        DownloadInit.downloadManager.addTask(host, v);
        waitFor("complete", () -> task(v.getUrl()) != null && "complete".equals(task(v.getUrl()).getStatus()));
        String path = task(v.getUrl()).getFileSavePath();
        File srt = subtitles(path, "zm-talk");
        RecyclerView done = completedPage(host);
        waitFor("subtitle row", () -> titles(done).contains("ai字幕_talk.v2"));
        row(done, "ai字幕_talk.v2").findViewById(R.id.item_downloading_rl).performLongClick();
        confirm();
        assertNull(DBDownloadHelper.getInstance().getDataById("zm-talk"));
        assertFalse(srt.exists());
        assertArrayEquals(files.get("/talk.mp4"), java.nio.file.Files.readAllBytes(new File(path).toPath()));
        // The video's own completed row is still listed.
        assertTrue(titles(done).contains("talk.v2"));
    }

    /**
     * An HLS task whose two segments merge into one mp4 gets subtitles that play with that mp4.
     * The subtitle screen starts in portrait, and its button turns it to landscape.
     */
    @Test
    public void subtitlesOfAnM3u8TaskPlayWithItsVideo() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoInfo v = video("/hls/index.m3u8", "剧集.第1集");
        v.setVideoFormat(new VideoFormat("m3u8"));
        // A plain playlist with no key; both segments are relative and served from /hls/.
        files.put("/hls/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\na.ts\n#EXTINF:2.0,\nb.ts\n#EXT-X-ENDLIST\n".getBytes());
        files.put("/hls/a.ts", mp3(100));
        files.put("/hls/b.ts", mp3(100));
        DownloadInit.downloadManager.addTask(host, v);
        waitFor("complete", () -> task(v.getUrl()) != null && "complete".equals(task(v.getUrl()).getStatus()));
        // An m3u8 task saves into a folder, and the merged video inside it is named after the
        // title.
        File video = new File(task(v.getUrl()).getFileSavePath(), "剧集.第1集.mp4");
        // 83,400 is two segments of mp3(100) at 41,700 bytes each, so the merge joins them with
        // nothing lost or added.
        assertEquals(83400, video.length());
        subtitles(video.getPath(), "zm-hls");
        RecyclerView done = completedPage(host);
        waitFor("subtitle row", () -> titles(done).contains("ai字幕_剧集.第1集"));
        row(done, "ai字幕_剧集.第1集").findViewById(R.id.item_downloading_rl).performClick();
        // The completed list's context is the centre opened by completedPage, which is the
        // activity that starts the subtitle screen.
        TestAct test = open(TestAct.class, next((Activity) done.getContext(), TestAct.class));
        Player player = ((PlayerView) test.findViewById(R.id.player_view)).getPlayer();
        assertEquals(Uri.parse("file://" + video.getPath()), player.getCurrentMediaItem().localConfiguration.uri);
        AppTestSupport.waitUntil("cue", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !player.getCurrentCues().cues.isEmpty();
        });
        // The screen opens in portrait; its button turns it.
        test.findViewById(R.id.ac_te1).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, test.getRequestedOrientation());
    }

    /**
     * A subtitle task still in progress on the server is not restarted by the menu. Start-all does
     * not fetch the finished video again, and delete-all drops the subtitle task while the video
     * file stays intact.
     */
    @Test
    public void theMenuLeavesASubtitleTasksVideo() throws Exception {
        DownloadAct act = Robolectric.buildActivity(DownloadAct.class).setup().get();
        Fragment fg = act.getSupportFragmentManager().getFragments().get(0);
        VideoInfo v = video("/talk.mp4", "talk");
        DownloadInit.downloadManager.addTask(act, v);
        waitFor("complete", () -> task(v.getUrl()) != null && "complete".equals(task(v.getUrl()).getStatus()));
        String path = task(v.getUrl()).getFileSavePath();
        // A subtitle task that the server is still making, registered as SRTHelper does.
        DBZMHelper.getInstance().insert(path, "zm-wait");
        // This task id points at the video's local path, not at a URL, and has no server file of
        // its own.
        DownloadInit.downloadManager.addTask("zm-wait", path);
        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        clickInDialog("全部暂停");
        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        clickInDialog("全部开始");
        // Gives any restarted download real time to reach the server before hits is checked.
        Thread.sleep(1500);
        // The already complete video was requested only by its first download.
        assertEquals(1, (int) hits.get("/talk.mp4"));
        // The subtitle task stays in loading after start-all.
        assertEquals("loading", DBDownloadHelper.getInstance().getDataById("zm-wait").getStatus());
        fg.getView().findViewById(R.id.fg_new_d_m_iv).performClick();
        clickInDialog("全部删除");
        confirm();
        assertNull(DBDownloadHelper.getInstance().getDataById("zm-wait"));
        assertArrayEquals(files.get("/talk.mp4"), java.nio.file.Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Fifteen tasks complete on the same day. Scrolling to the end and back reuses row views, and
     * the first row must still show its date heading.
     */
    @Test
    public void theFirstRowOfADateKeepsItsHeaderAfterScrolling() throws Exception {
        DownloadAct act = Robolectric.buildActivity(DownloadAct.class).setup().get();
        Fragment fg = act.getSupportFragmentManager().getFragments().get(0);
        for (int i = 0; i < 15; i++) DownloadInit.downloadManager.addTask(act, video("/r" + i + ".mp4", "行" + i));
        waitFor("all complete", () -> DBDownloadHelper.getInstance().getCompleteData().size() == 15);
        find(fg.getView(), "已完成").performClick();
        RecyclerView rv = list(fg, CompleteFg.class);
        waitFor("rows", () -> rv.getChildCount() > 0);
        // Jumping to the last position makes the list rebind row views for later rows.
        rv.scrollToPosition(14);
        shadowOf(Looper.getMainLooper()).idle();
        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        View top = rv.getLayoutManager().findViewByPosition(0);
        // Row 0 opens the day's group, so its heading must be visible even in a reused view.
        assertEquals(View.VISIBLE, top.findViewById(R.id.item_complete_title).getVisibility());
        assertEquals("今天", text(top, R.id.item_complete_title));
    }

    /**
     * Adding a task starts the download service. A tap on its foreground notification must bring
     * the main screen to the download tab.
     */
    @Test
    public void theDownloadNotificationOpensTheDownloadTab() throws Exception {
        ActivityController<MainAct> screen = Robolectric.buildActivity(MainAct.class).setup();
        DownloadInit.downloadManager.addTask(screen.get(), video("/n.mp4", "通知"));
        // The service does not run by itself here; it is built from the intent that addTask
        // started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DownloadService service = Robolectric.buildService(DownloadService.class, started).create().get();
        // Sending the content intent records an activity start, which is then delivered to the
        // running main screen as a new intent.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        screen.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        // mRb1 is the tab button that must be checked, with the download fragment shown.
        assertTrue(screen.get().mRb1.isChecked());
        assertTrue(screen.get().mDownloadFg.isVisible());
    }

    /**
     * A task that finishes while the main screen shows the download tab raises a toast and moves
     * from the downloading page to the completed page.
     */
    @Test
    public void completedTaskToastsOnMainAndMovesToCompletedPage() throws Exception {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        // Switches the main screen to the download tab, so mDownloadFg and its pages have views.
        main.mRb1.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadInit.downloadManager.addTask(main, video("/slow/a.mp4", "片子"));
        // Both pages are children of the same fragment, so both lists exist before the task
        // finishes.
        RecyclerView downloading = list(main.mDownloadFg, DownloadingFG.class);
        RecyclerView complete = list(main.mDownloadFg, CompleteFg.class);
        waitFor("row in downloading", () -> titles(downloading).contains("片子.mp4"));
        // The completed page starts empty.
        assertEquals(new ArrayList<>(), titles(complete));

        release.countDown();
        waitFor("下载完成", () -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        // The downloading row showed the .mp4 name, while the completed row shows the bare title.
        waitFor("row moved", () -> titles(complete).contains("片子") && titles(downloading).isEmpty());
    }
}
