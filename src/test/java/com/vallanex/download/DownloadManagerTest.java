/*
 * Drives the app's download manager end to end under Robolectric, against an in-process HTTP
 * server that serves byte arrays from the files map. Each test puts content into files, adds a
 * task, polls the task's database row by URL until it ends, then checks the row and the saved
 * bytes. The handler also records what the manager asked for, such as Range headers and key
 * fetches. Paths under /slow/ hold their response open on the release latch, so a test can act on
 * a task in mid-transfer. setUp fixes the local file server's port before it initialises the
 * download module.
 */
package com.vallanex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vallanex.clouddownload.AppTestSupport;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.entity.VideoFormat;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The download jobs through DownloadManager as the app calls it, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private HttpServer server;
    private String base;
    /**
     * Maps a request path to its body; a path with no entry answers 404, which is how tests make a
     * file or a segment fail.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Keeps the last Range header seen for each path, so a test can check how a download was
     * resumed.
     */
    private final Map<String, String> ranges = new ConcurrentHashMap<>();
    /**
     * Counts requests for paths ending in .key, so a test can check how often the key was fetched.
     */
    private final AtomicInteger keyRequests = new AtomicInteger();
    /**
     * Holds each /slow/ response after its first 64 KiB until counted down; JUnit builds one
     * instance per test, so each test starts with a closed latch.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Activity activity;

    /**
     * Chosen once per class load and given to the module's local file server, through which
     * plainFileIsSavedAndMarkedComplete reads the saved file back.
     */
    private static final int WEB_PORT = AppTestSupport.freePort();

    @Before
    public void setUp() throws Exception {
        // Must be set before init below, which starts the module with this config.
        DownloadInit.appConfig.webServerPort = WEB_PORT;
        server = AppTestSupport.server(this::serve);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Initialises the download module on the Robolectric application; the manager and the
        // database that every test uses come from here.
        new DownloadInit().init(RuntimeEnvironment.getApplication());
        // Supplies the activity that the two-argument addTask takes.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Frees any handler still blocked on a /slow/ response before the server stops.
        release.countDown();
        server.stop(0);
    }

    /** Serves files; honours "Range: bytes=N-" with 206; /slow/* sends 64 KiB, then waits for release. */
    private void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith(".key")) keyRequests.incrementAndGet();
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) ranges.put(path, range);
        byte[] body = files.get(path);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // Keeps only the digits of the header, so "bytes=80000-" gives 80000; with no header the
        // whole body is sent.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        if (from > 0) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        // Declares the bytes left after from, e.g. 200000 - 80000 = 120000 in the resume test.
        ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            // Sends the first 64 KiB and flushes so the client can record that much, then waits
            // for release (at most 20 s) before sending the rest; bodies here must be longer than
            // 65536 bytes.
            if (path.startsWith("/slow/")) {
                out.write(body, 0, 65536);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
                out.write(body, 65536, body.length - 65536);
            } else {
                out.write(body, from, body.length - from);
            }
        } catch (InterruptedException | java.io.IOException ignored) {
        }
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        // Seeded by the size, so one size always gives the same bytes, and sizes of 6000 + i give
        // each segment different content.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /**
     * Builds the request that addTask receives; the media URL and the page URL both point at the
     * test server, and the title serves as both the file name and the page title.
     */
    private VideoInfo video(String path, String format, String title) {
        VideoInfo info = new VideoInfo();
        info.setUrl(base + path);
        info.setFileName(title);
        info.setSourcePageTitle(title);
        info.setSourcePageUrl(base + "/page.html");
        info.setVideoFormat(new VideoFormat(format));
        return info;
    }

    private static DownloadInfo row(String url) {
        return DBDownloadHelper.getInstance().getDownloadInfoByUrl(url);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks every 50 ms for up to 30 s, then fails the test and names what it waited for.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static boolean complete(String url) {
        DownloadInfo info = row(url);
        return info != null && "complete".equals(info.getStatus());
    }

    /** Waits until the task of url has ended and returns its status. */
    private static String endStatus(String url) throws InterruptedException {
        // A task counts as ended once its row shows complete or error.
        waitFor("the task's end", () -> Arrays.asList("complete", "error").contains(row(url).getStatus()));
        return row(url).getStatus();
    }

    /** Serves dir + "list.m3u8" over count plain segments; the one at index missing answers 404. Returns them joined. */
    private byte[] playlist(String dir, int count, int missing) throws Exception {
        StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] segment = random(6000 + i);
            // Leaving the missing segment out of files makes it answer 404 while the playlist
            // still lists it; -1 leaves every segment in.
            if (i != missing) files.put(dir + i + ".ts", segment);
            // joined holds every segment in order, the missing one included, as the expected
            // merge.
            joined.write(segment);
            list.append("#EXTINF:2.0,\n").append(i).append(".ts\n");
        }
        // Segment URIs are relative, so "0.ts" in /miss/list.m3u8 resolves to /miss/0.ts.
        files.put(dir + "list.m3u8", list.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        return joined.toByteArray();
    }

    /** Serves dir + "index.m3u8", a master list of dir/video/list.m3u8 with its audio in dir/audio/list.m3u8. */
    private void master(String dir) {
        // The URIs are relative to dir, so "/aud/" points at /aud/video/list.m3u8 and
        // /aud/audio/list.m3u8, which playlist serves.
        files.put(dir + "index.m3u8", ("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"a\",URI=\"audio/list.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1000,AUDIO=\"a\"\nvideo/list.m3u8\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void plainFileIsSavedAndMarkedComplete() throws Exception {
        byte[] content = random(300_000);
        files.put("/a.mp4", content);
        DownloadInit.downloadManager.addTask(activity, video("/a.mp4", "mp4", "plain"));

        waitFor("complete", () -> complete(base + "/a.mp4"));
        DownloadInfo info = row(base + "/a.mp4");
        assertEquals("normal", info.getVideoType());
        // The save path is the save directory plus the title and format, here plain.mp4.
        assertEquals(new File(SPUtils.getSavePath(), "plain.mp4").getAbsolutePath(), info.getFileSavePath());
        assertArrayEquals(content, Files.readAllBytes(new File(info.getFileSavePath()).toPath()));
        assertEquals(content.length, info.getFileSize());
        assertEquals(100, (int) info.getProgress());
        // The player and casting read the saved file through the local file server.
        String local = info.getFileSavePath().replace(SPUtils.getSavePath(), "");
        // Appends the path below the save directory, here /plain.mp4, to the local server's
        // address.
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + WEB_PORT + local).openStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    public void resumedDownloadAsksForTheRestAndAppendsIt() throws Exception {
        byte[] content = random(200_000);
        files.put("/b.mp4", content);
        // Builds the row directly, as for a task restored from the database, so its save path
        // exists before addTask.
        DownloadInfo info = new DownloadInfo("resume1", "resumed", "normal", "mp4", base + "/b.mp4", base + "/page.html", "resumed", 0);
        new File(info.getFileSavePath()).getParentFile().mkdirs();
        // Puts 80_000 of the 200_000 bytes on disk; the manager should then ask for "bytes=80000-"
        // and append the remaining 120_000.
        try (OutputStream out = new FileOutputStream(info.getFileSavePath())) {
            out.write(content, 0, 80_000);
        }
        // Marks the row as still loading before addTask receives it.
        info.setStatus("loading");
        DownloadInit.downloadManager.addTask(info);

        waitFor("complete", () -> complete(base + "/b.mp4"));
        assertEquals("bytes=80000-", ranges.get("/b.mp4"));
        assertArrayEquals(content, Files.readAllBytes(new File(info.getFileSavePath()).toPath()));
        assertEquals(content.length, row(base + "/b.mp4").getFileSize());
    }

    @Test
    public void errorAnswerFailsThePlainTaskAndKeepsItsBytes() throws Exception {
        // /gone.mp4 never goes into files, so every request for it answers 404.
        DownloadInfo info = new DownloadInfo("gone1", "gone", "normal", "mp4", base + "/gone.mp4", base + "/page.html", "gone", 0);
        new File(info.getFileSavePath()).getParentFile().mkdirs();
        Files.write(new File(info.getFileSavePath()).toPath(), random(80_000));
        DownloadInit.downloadManager.addTask(info);

        assertEquals("error", endStatus(base + "/gone.mp4"));
        // The 80_000 bytes already on disk stay as they were after the failure.
        assertEquals(80_000, new File(info.getFileSavePath()).length());
    }

    @Test
    public void m3u8SegmentThatAlwaysFailsFailsTheTask() throws Exception {
        // Three segments; the one at index 1 answers 404 on every request.
        playlist("/miss/", 3, 1);
        DownloadInit.downloadManager.addTask(activity, video("/miss/list.m3u8", "m3u8", "missing"));

        assertEquals("error", endStatus(base + "/miss/list.m3u8"));
    }

    @Test
    public void failedAudioTrackFailsTheTask() throws Exception {
        master("/aud/");
        playlist("/aud/video/", 2, -1);
        // The video track is served in full, while audio segment 1 answers 404.
        playlist("/aud/audio/", 2, 1);
        DownloadInit.downloadManager.addTask(activity, video("/aud/index.m3u8", "m3u8", "aud"));

        assertEquals("error", endStatus(base + "/aud/index.m3u8"));
    }

    @Test
    public void failedAudioMuxKeepsTheMergedVideo() throws Exception {
        master("/mux/");
        byte[] video = playlist("/mux/video/", 2, -1);
        playlist("/mux/audio/", 2, -1);
        DownloadInit.downloadManager.addTask(activity, video("/mux/index.m3u8", "m3u8", "mux"));

        // The segments are no real media, so the muxer cannot join the audio track in.
        assertEquals("complete", endStatus(base + "/mux/index.m3u8"));
        // For an m3u8 task the save path is a directory, and the merged file in it is named after
        // the title.
        File merged = new File(row(base + "/mux/index.m3u8").getFileSavePath(), "mux.mp4");
        assertArrayEquals(video, Files.readAllBytes(merged.toPath()));
    }

    @Test
    public void encryptedM3u8IsDecryptedAndMergedInOrder() throws Exception {
        byte[] key = random(16);
        byte[] init = random(700);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(init);
        files.put("/hls/init.mp4", init);
        files.put("/hls/k.key", key);
        // MEDIA-SEQUENCE 7 numbers the first segment; EXT-X-MAP adds an init section, which the
        // merged file must start with.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXT-X-MAP:URI=\"init.mp4\"\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n");
        for (int i = 0; i < 3; i++) {
            byte[] plain = random(6000 + i);
            expected.write(plain);
            // Without an IV attribute the IV is the segment's media sequence number (7, 8, 9).
            byte[] iv = new byte[16];
            // The IV is the sequence number as a big-endian 128-bit value: 15 zero bytes, then 7,
            // 8 or 9.
            iv[15] = (byte) (7 + i);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // PKCS#5 padding raises each ciphertext to the next multiple of 16, e.g. 6000 bytes
            // become 6016.
            files.put("/hls/s" + i + ".ts", cipher.doFinal(plain));
            playlist.append("#EXTINF:2.0,\ns").append(i).append(".ts\n");
        }
        files.put("/hls/index.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));

        DownloadInit.downloadManager.addTask(activity, video("/hls/index.m3u8", "m3u8", "hls"));

        waitFor("complete", () -> complete(base + "/hls/index.m3u8"));
        DownloadInfo info = row(base + "/hls/index.m3u8");
        assertTrue(new File(info.getFileSavePath()).isDirectory());
        // Takes the playable file path from the row, which must be the save directory plus
        // hls.mp4.
        File merged = new File(DataParseTools.getUrlByTaskInfo(info));
        assertEquals(new File(info.getFileSavePath(), "hls.mp4"), merged);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(merged.toPath()));
        // All three segments use one key URI, so the key is requested once.
        assertEquals(1, keyRequests.get());
    }

    @Test
    public void imageTaskSavesEveryImage() throws Exception {
        List<byte[]> images = Arrays.asList(random(1000), random(2000), random(3000));
        String joined = "";
        for (int i = 0; i < images.size(); i++) {
            // The image at index 1 is a .png and the others are .jpg, so the saved names must keep
            // each URL's extension.
            files.put("/img/" + i + (i == 1 ? ".png" : ".jpg"), images.get(i));
            joined += base + "/img/" + i + (i == 1 ? ".png" : ".jpg") + "%%%";
        }
        // split drops the empty piece after the last "%%%", so the task gets three URLs.
        DownloadInit.downloadManager.addImgTask(Arrays.asList(joined.split("%%%")));

        // Looks up the task's row by the joined string, trailing separator included.
        String url = joined;
        waitFor("complete", () -> complete(url));
        File dir = new File(row(url).getFileSavePath());
        assertArrayEquals(images.get(0), Files.readAllBytes(new File(dir, "0.jpg").toPath()));
        assertArrayEquals(images.get(1), Files.readAllBytes(new File(dir, "1.png").toPath()));
        assertArrayEquals(images.get(2), Files.readAllBytes(new File(dir, "2.jpg").toPath()));
    }

    @Test
    public void runningTasksArePausedAndDeleted() throws Exception {
        files.put("/slow/p.mp4", random(200_000));
        files.put("/slow/d.mp4", random(200_000));
        DownloadInit.downloadManager.addTask(activity, video("/slow/p.mp4", "mp4", "paused"));
        DownloadInit.downloadManager.addTask(activity, video("/slow/d.mp4", "mp4", "deleted"));
        // Both tasks have received exactly the first 64 KiB, and their responses are blocked on
        // release.
        waitFor("first bytes", () -> row(base + "/slow/p.mp4").getTotalDownloaded() == 65536
                && row(base + "/slow/d.mp4").getTotalDownloaded() == 65536);

        // Pause as the task list does: store "pause", then cancel the task.
        DownloadInfo paused = row(base + "/slow/p.mp4");
        paused.setStatus("pause");
        DBDownloadHelper.getInstance().addOrUpdate(paused);
        // Stores "pause" before the cancel, so the row still reads pause once the task has
        // stopped.
        DownloadInit.downloadManager.cancelTask(paused.getTaskId());
        String deletedId = row(base + "/slow/d.mp4").getTaskId();
        DownloadInit.downloadManager.deleteTask(deletedId);
        // Lets the blocked responses finish; the one-second sleep gives a task that still runs
        // time to write more, which the size check below would catch.
        release.countDown();
        Thread.sleep(1000);

        assertTrue(DownloadInit.downloadManager.isEnd(paused.getTaskId()));
        assertEquals("pause", row(base + "/slow/p.mp4").getStatus());
        // The paused file keeps only the 65536 bytes received before the pause.
        assertEquals(65536, new File(paused.getFileSavePath()).length());
        assertTrue(DownloadInit.downloadManager.isEnd(deletedId));
        assertNull(DBDownloadHelper.getInstance().getDataById(deletedId));
        // The deleted task's row is gone, while SPUtils still holds "1" under its id.
        assertEquals("1", SPUtils.getData(deletedId, "0"));
    }
}
