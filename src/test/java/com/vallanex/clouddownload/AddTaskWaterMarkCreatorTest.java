/*
 * Drives the add-task, watermark and creator-batch screens under Robolectric against a local
 * HttpServer whose serve method answers by request path with JSON, HTML or 4096 zero bytes.
 * SeenWebView records which WebView loaded each URL. Tests fetch that view and call its
 * WebViewClient and WebChromeClient callbacks themselves (progress, intercept) in place of real
 * page loads. The latches release and held keep chosen requests parked until a test counts them
 * down, and served records each path once its reply is about to go out, which tests poll to learn
 * that a background fetch happened. Gated actions are tried first as a signed-out user, then again
 * after payingUser.
 */
package com.vallanex.clouddownload;

import static com.vallanex.clouddownload.AppTestSupport.clickInDialog;
import static com.vallanex.clouddownload.AppTestSupport.payingUser;
import static com.vallanex.clouddownload.AppTestSupport.started;
import static com.vallanex.clouddownload.AppTestSupport.texts;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vallanex.clouddownload.ui.act.AddTaskAct;
import com.vallanex.clouddownload.ui.act.BrowAct;
import com.vallanex.clouddownload.ui.act.CreatorBatchAct;
import com.vallanex.clouddownload.ui.act.LoginAct;
import com.vallanex.clouddownload.ui.act.VipTopupAct;
import com.vallanex.clouddownload.ui.act.WaterMarkAct;
import com.vallanex.clouddownload.ui.dialog.LinkInfoDialog;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.tool.VideoExtractApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Add-task, watermark removal and creator batch download, run from MainAct as a user would, with pages and
 * media from a server on 127.0.0.1. Where a WebView would load a page the test plays the WebView's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddTaskWaterMarkCreatorTest.SeenWebView.class)
public class AddTaskWaterMarkCreatorTest {

    /** Robolectric's WebView that also remembers which view loaded which page. */
    @Implements(WebView.class)
    public static class SeenWebView extends ShadowWebView {
        /**
         * Static because tests look views up by URL rather than through a shadow instance;
         * concurrent because the test thread polls it while the app may load pages from other
         * threads. A second load of the same URL replaces the earlier view.
         */
        static final Map<String, WebView> LOADED = new ConcurrentHashMap<>();
        /**
         * Robolectric injects the WebView this shadow belongs to, which is the value stored
         * against each URL.
         */
        @RealObject WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The stock shadow behaviour is kept, so other ShadowWebView queries still see the
            // load.
            super.loadUrl(url);
            LOADED.put(url, real);
        }
    }

    private static final String AWEME = "{\"aweme_detail\":{\"aweme_id\":\"7301234567890123456\",\"desc\":\"海边的日落 #旅行\","
            + "\"video\":{\"play_addr\":{\"url_list\":[\"BASE/aweme/v1/play/?video_id=v0d&ratio=720p\"]}}}}";
    /**
     * Three works: a video with title and poster, a linked mp4 with link text, and an image with
     * alt text. The creator test expects them as 第一条/视频, 第二条/视频, 第三张/图片.
     */
    private static final String PROFILE = "<html><head><title>主页</title></head><body>"
            + "<video src=\"/ks/v1.mp4\" title=\"第一条\" poster=\"/ks/c1.jpg\"></video><a href=\"/ks/v2.mp4\">第二条</a>"
            + "<img src=\"/ks/p3.jpg\" alt=\"第三张\"></body></html>";
    /** A long profile: twelve pictures, then twelve videos without a cover. */
    private static final String MANY = "<html><body>"
            + IntStream.range(0, 12).mapToObj(i -> "<img src=\"/held/p" + i + ".jpg\">").collect(Collectors.joining())
            + IntStream.range(0, 12).mapToObj(i -> "<a href=\"/ks/v" + i + ".mp4\">视频" + i + "</a>").collect(Collectors.joining())
            + "</body></html>";

    /**
     * One server per test on a free port, so base differs between tests.
     */
    private HttpServer server;
    private String base;
    /**
     * Filled only after any latch wait or sleep in serve, so a path appears once its request has
     * got past the blocking step.
     */
    private final Set<String> served = ConcurrentHashMap.newKeySet();
    /**
     * Parks /douyin.com/late/ and /ks/ requests (but not .jpg under /ks/) until counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Parks /held/ thumbnails until counted down.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    private MainAct main;

    @Before
    public void setUp() throws IOException {
        // Settings are cleared and privacy consent recorded before MainAct is built, so start-up
        // sees an agreed user.
        AppTestSupport.consent();
        // Storage permission and an external dir are both present for code that checks them before
        // downloading.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        ShadowEnvironment.addExternalDir("sdcard");
        server = AppTestSupport.server(this::serve);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        main = Robolectric.buildActivity(MainAct.class).setup().get();
    }

    @After
    public void tearDown() {
        // Unblocks any handler thread still waiting on a latch, so stop(0) does not leave request
        // threads parked.
        release.countDown();
        held.countDown();
        server.stop(0);
    }

    /**
     * Branch order matters: /ks/c1.jpg matches the .jpg branch before the /ks/ branch, so covers
     * come at once while /ks/ videos wait on release; /held/p0.jpg matches /held/ first, so it
     * waits on held.
     */
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "video/mp4";
        byte[] body = new byte[4096];
        int code = 200;
        try {
            if (path.startsWith("/douyin.com/")) {
                // Keeps the first watermark parse fetching while a second one starts.
                if (path.startsWith("/douyin.com/late/")) release.await(); // a parse that outlasts the next
                type = "application/json";
                body = AWEME.replace("BASE", base).getBytes(UTF_8);
            } else if (path.startsWith("/kuaishou.com/")) {
                type = "text/html; charset=utf-8";
                body = (path.endsWith("/many") ? MANY : PROFILE).getBytes(UTF_8);
            } else if (path.startsWith("/held/")) {
                held.await(); // thumbnails still loading
                type = "image/jpeg";
            } else if (path.endsWith(".jpg")) {
                type = "image/jpeg";
            } else if (path.equals("/slow.mp4")) {
                // Answers after 1.5 s with 404, a request that must not end up as a found video.
                Thread.sleep(1500);
                code = 404;
            } else if (path.startsWith("/ks/")) {
                release.await(); // batch downloads stay in the downloading list
            }
        } catch (InterruptedException e) {
            // HttpHandler may throw only IOException, so an interrupt is wrapped.
            throw new IOException(e);
        }
        served.add(path);
        ex.getResponseHeaders().set("Content-Type", type);
        // A HEAD reply passes -1 as the length, which HttpExchange takes as no body; GET gets the
        // full body length.
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    @Test
    public void addTaskOpensOneLinkAndSniffsSeveralBehindTheGate() {
        main.findViewById(R.id.fg_index_type_3_lin).performClick();
        AddTaskAct act = Robolectric.buildActivity(AddTaskAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText ed = act.findViewById(R.id.ac_add_magnet_ed);
        String a = base + "/page/a", b = base + "/page/b";
        ed.setText(a);
        act.findViewById(R.id.ac_add_magnet_ok).performClick();
        Intent brow = shadowOf(act).getNextStartedActivity();
        assertEquals(BrowAct.class.getName(), brow.getComponent().getClassName());
        assertEquals(a, brow.getStringExtra("open_url"));

        // %%% separates the links in the input box.
        ed.setText(a + "%%%" + b);
        act.findViewById(R.id.ac_add_magnet_ok).performClick();
        // Unpaid, the click leads to LoginAct carrying VipTopupAct as the next screen in
        // className.
        assertEquals(VipTopupAct.class.getName(), started(act, LoginAct.class).getStringExtra("className"));

        payingUser();
        SPUtils.putData("getPageUrl", base + "/browsed"); // the browser's last page
        act.findViewById(R.id.ac_add_magnet_ok).performClick();
        // Both WebViews must exist before the test can play their callbacks.
        AppTestSupport.waitUntil("both pages loading", () -> SeenWebView.LOADED.containsKey(a) && SeenWebView.LOADED.containsKey(b));
        WebView wa = SeenWebView.LOADED.get(a), wb = SeenWebView.LOADED.get(b);
        // The WebViews' part: both pages load side by side; page a asks for a slow non-video before its video.
        progress(wa, 50);
        progress(wb, 50);
        // The slow 404 is asked for first, yet the summary still reads 2 of 2 successful, one per
        // page.
        intercept(wa, base + "/slow.mp4");
        intercept(wa, base + "/a.mp4");
        intercept(wb, base + "/b.mp4");
        // 100 percent marks each page as finished, after which the summary is awaited.
        progress(wa, 100);
        progress(wb, 100);
        AppTestSupport.waitUntil("the summary", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("任务新增完成\n总共：2条\n成功：2条",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The sniffed video was stored as a download task keyed by its URL.
        assertNotNull(DBDownloadHelper.getInstance().getDownloadInfoByUrl(base + "/a.mp4"));
    }

    @Test
    public void waterMarkPastesADouyinShareShowsVideoAndCaptionAndDownloadsBehindTheGate() {
        WaterMarkAct act = openWaterMark();
        String page = base + "/douyin.com/video/7301234567890123456";
        ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "7.9 复制打开抖音，看看【海边】 " + page + " 收藏"));
        TextView pasteClear = act.findViewById(R.id.waterPAndCTv);
        pasteClear.performClick();
        // After pasting, the paste button turns into the clear button.
        assertEquals("清空", pasteClear.getText().toString());
        act.findViewById(R.id.btnStart).performClick();
        AppTestSupport.waitUntil("the video tab", () -> titles(act).contains("视频(1)"));
        // 图片 has no count because the reply holds no pictures.
        assertEquals(Arrays.asList("视频(1)", "图片", "文案(1)"), titles(act));
        assertEquals("海边的日落 #旅行", ((TextView) act.findViewById(R.id.tvText)).getText().toString());
        View down = act.findViewById(R.id.btnDown);
        assertEquals(View.VISIBLE, down.getVisibility());

        down.performClick();
        // Unpaid, download leads to LoginAct; started waits for it and consumes the intent.
        started(act, LoginAct.class);
        payingUser();
        down.performClick();
        // AWEME's play_addr with BASE replaced, the URL the task is stored under.
        String play = base + "/aweme/v1/play/?video_id=v0d&ratio=720p";
        AppTestSupport.waitUntil("the download task", () -> DBDownloadHelper.getInstance().getDownloadInfoByUrl(play) != null);

        pasteClear.performClick();
        assertEquals("", ((EditText) act.findViewById(R.id.edName)).getText().toString());
    }

    @Test
    public void waterMarkSniffsAPageIntoVideoAndPhotoTabs() throws Exception {
        WaterMarkAct act = openWaterMark();
        String late = "/douyin.com/late/7301234567890123456";
        ((EditText) act.findViewById(R.id.edName)).setText(base + late);
        act.findViewById(R.id.btnStart).performClick(); // a first parse, still fetching when the next starts
        String page = base + "/note/42";
        ((EditText) act.findViewById(R.id.edName)).setText("看看 " + page);
        act.findViewById(R.id.btnStart).performClick();
        AppTestSupport.waitUntil("the page loading", () -> SeenWebView.LOADED.containsKey(page));
        WebView wv = SeenWebView.LOADED.get(page);
        // Lets the first parse's request through, after the second parse's page has loaded.
        release.countDown();
        // Served after the latch, so this means the first parse got its reply.
        AppTestSupport.waitUntil("the first parse's page", () -> served.contains(late));
        Thread.sleep(1000);
        frame(); // the first parse has ended, and its result is dropped
        intercept(wv, base + "/p1.jpg");
        intercept(wv, base + "/v1.mp4");
        intercept(wv, base + "/v2.mp4");
        // Unlike waitUntil, this loop does not idle the main looper, so both sniffed URLs are
        // fetched before the UI handles either.
        for (long end = System.currentTimeMillis() + 20000; !served.contains("/v2.mp4") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20); // both sniffed before the UI takes the first
        }
        Thread.sleep(300);
        AppTestSupport.waitUntil("the video tab", () -> titles(act).contains("视频(2)"));
        // Two videos and one picture from the three intercepted URLs, with no trace of the first
        // parse.
        assertEquals(Arrays.asList("视频(2)", "图片(1)", "文案(1)"), titles(act));

        // btnListB shows the found links in a LinkInfoDialog.
        act.findViewById(R.id.btnListB).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LinkInfoDialog);
        ShadowDialog.getLatestDialog().dismiss();

        RecyclerView grid = act.findViewById(R.id.recyclerImg);
        frame();
        // Position 0 is the only picture, p1.jpg.
        View item = grid.findViewHolderForAdapterPosition(0).itemView;
        item.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the image viewer
        ShadowDialog.getLatestDialog().dismiss();
        item.findViewById(R.id.item_picture_ck).performClick();
        act.findViewById(R.id.btnDownImg).performClick();
        // The picture task is stored under its URL with %%% appended, with video type img.
        assertEquals("img", DBDownloadHelper.getInstance().getDownloadInfoByUrl(base + "/p1.jpg%%%").getVideoType());
    }

    @Test
    public void waterMarkOffersTheBrowserInPcModeWhenEveryParserFails() {
        WaterMarkAct act = openWaterMark();
        String link = "https://v.kuaishou.com/gone";
        ((EditText) act.findViewById(R.id.edName)).setText(link);
        act.findViewById(R.id.btnStart).performClick();
        AppTestSupport.waitUntil("the browser offer", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("该视频需要跳转到网站解析，是否前往"));
        clickInDialog("继续");
        Intent brow = shadowOf(act).getNextStartedActivity();
        assertEquals(link, brow.getStringExtra("open_url"));
        assertTrue(brow.getBooleanExtra("OPEN_PC_WEB", false));
    }

    @Test
    public void videoExtractApiReplyGivesThePlayableVideo() throws Exception {
        // A private static method, so it is called through reflection with a null receiver.
        Method parse = VideoExtractApi.class.getDeclaredMethod("parseVideoInfo", String.class, JSONObject.class);
        parse.setAccessible(true);
        String src = "https://v.kuaishou.com/abc";
        // data.video is a JSON string holding another object; its list has an mp3 and then an mp4,
        // and the expected URL is the mp4, not the audio entry and not the mp4 cover_image.
        VideoInfo v = (VideoInfo) parse.invoke(null, src, new JSONObject("{\"code\":0,\"data\":{\"desc\":\"d\",\"video\":"
                + "\"{\\\"title\\\":\\\"小猫\\\",\\\"cover_image\\\":\\\"https://c.example/c.mp4\\\","
                + "\\\"list\\\":[{\\\"play\\\":\\\"https://a.example/a.mp3\\\"},{\\\"play\\\":\\\"https://v.example/v.mp4?s=1\\\"}]}\"}}"));
        assertEquals("https://v.example/v.mp4?s=1", v.getUrl());
        assertEquals("小猫", v.getSourcePageTitle());
        assertEquals(src, v.getSourcePageUrl());
        assertEquals("mp4", v.getVideoFormat().getName());
        // A reply whose only URL is an mp3 yields no VideoInfo.
        assertNull(parse.invoke(null, src, new JSONObject("{\"data\":{\"video\":{\"url\":\"https://a.example/a.mp3\"}}}")));
    }

    @Test
    public void creatorLinkFromMyTabEnqueuesTheSelectedItemsAsOneBatchGroup() {
        main.findViewById(R.id.new_main_2_rb).performClick();
        frame();
        main.findViewById(R.id.tv_creator_batch).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_ed)).setText(base + "/kuaishou.com/profile/3x");
        input.findViewById(R.id.dialog_common_yes_tv).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        // The kuaishou.com part of the path picks the 快手 parser even on 127.0.0.1.
        assertEquals("快手", it.getStringExtra(CreatorBatchAct.EXTRA_PARSER_NAME));

        CreatorBatchAct act = Robolectric.buildActivity(CreatorBatchAct.class, it).setup().get();
        TextView count = act.findViewById(R.id.tv_count);
        AppTestSupport.waitUntil("the grid", () -> "已选 0 / 3".contentEquals(count.getText()));
        RecyclerView grid = act.findViewById(R.id.rv_grid);
        frame();
        assertEquals(Arrays.asList("第一条", "视频", "第二条", "视频", "第三张", "图片"), texts(grid));
        act.findViewById(R.id.btn_select_all).performClick();
        assertEquals("已选 3 / 3", count.getText().toString());
        act.findViewById(R.id.btn_invert).performClick();
        // Inverting a full selection leaves none selected.
        assertEquals("已选 0 / 3", count.getText().toString());
        frame();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Positions 0 and 1 are the two videos, both /ks/ paths held by release, so the tasks stay
        // downloading.
        assertEquals("已选 2 / 3", count.getText().toString());

        act.findViewById(R.id.btn_download).performClick(); // the batch has no pay gate
        AppTestSupport.waitUntil("the batch enqueued", act::isFinishing);
        assertEquals("批量下载入队完成：成功 2，失败 0", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.new_main_1_rb).performClick();
        // frame returns true so it can run inside the condition, letting the list lay out between
        // checks.
        AppTestSupport.waitUntil("the batch header", () -> frame() && texts(main.findViewById(R.id.listView)).contains("📦快手批量·2 条"));
    }

    @Test
    public void douyinCreatorPagesCaughtByTheHookFillTheGrid() throws Exception {
        String url = "https://www.douyin.com/user/MS4wLjABAAAA";
        CreatorBatchAct act = Robolectric.buildActivity(CreatorBatchAct.class,
                new Intent(main, CreatorBatchAct.class).putExtra(CreatorBatchAct.EXTRA_URL, url)
                        .putExtra(CreatorBatchAct.EXTRA_PARSER_NAME, "抖音")).setup().get();
        WebView wv = SeenWebView.LOADED.get(url);
        // Page start is where the app sets up the page, after which the hook interface is looked
        // up by name.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        Object hook = shadowOf(wv).getJavascriptInterface("__douyin_hook");
        // The interface object's class may not be public, hence getMethod plus setAccessible.
        Method onResponse = hook.getClass().getMethod("onResponse", String.class, String.class);
        onResponse.setAccessible(true);
        String api = "https://www.douyin.com/aweme/v1/web/aweme/post/?max_cursor=";
        // First page: 7001 with duration 15 shows 0:15, and 7002 with video.duration 61000 shows
        // 1:01. So the first is read as seconds and the second as milliseconds.
        onResponse.invoke(hook, api + "0", "{\"has_more\":1,\"max_cursor\":1,\"aweme_list\":[{\"aweme_id\":\"7001\",\"desc\":\"第一条\","
                + "\"duration\":15},{\"aweme_id\":\"7002\",\"video\":{\"duration\":61000}}]}");
        // A reply from a URL other than the post API is ignored, so item 9 never shows.
        onResponse.invoke(hook, "https://www.douyin.com/aweme/v1/web/im/", "{\"aweme_list\":[{\"aweme_id\":\"9\"}]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the scroll for the next page
        // 7002 repeats and is kept once; 7003's statistics.video_duration 5 shows 0:05, giving
        // three works in all.
        onResponse.invoke(hook, api + "1", "{\"has_more\":0,\"aweme_list\":[{\"aweme_id\":\"7002\"},{\"aweme_id\":\"7003\","
                + "\"desc\":\"第三条\",\"statistics\":{\"video_duration\":5}}]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("已选 0 / 3", ((TextView) act.findViewById(R.id.tv_count)).getText().toString());
        // 7002 has no desc, so its title falls back to 抖音作品 plus its id.
        assertEquals(Arrays.asList("第一条", "0:15", "抖音作品 7002", "1:01", "第三条", "0:05"),
                texts(act.findViewById(R.id.rv_grid)));
    }

    @Test
    public void creatorGridRowsReboundToWorksWithoutACoverKeepThePlaceholder() throws Exception {
        CreatorBatchAct act = Robolectric.buildActivity(CreatorBatchAct.class, new Intent(main, CreatorBatchAct.class)
                .putExtra(CreatorBatchAct.EXTRA_URL, base + "/kuaishou.com/profile/many")
                .putExtra(CreatorBatchAct.EXTRA_PARSER_NAME, "快手")).setup().get();
        // Twelve pictures plus twelve videos.
        AppTestSupport.waitUntil("the grid", () -> "已选 0 / 24".contentEquals(((TextView) act.findViewById(R.id.tv_count)).getText()));
        RecyclerView grid = act.findViewById(R.id.rv_grid);
        frame();
        for (int i = 0; i < 12; i++) { // down to the videos while the pictures still load
            grid.scrollBy(0, 150);
            frame();
        }
        // Lets the parked picture requests finish only after the rows now show videos.
        held.countDown();
        AppTestSupport.waitUntil("the pictures", () -> served.contains("/held/p0.jpg"));
        Thread.sleep(1000);
        frame();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumb = grid.getChildAt(i).findViewById(R.id.iv_thumb);
            // Every visible row, each a video without a cover by now, still shows the iv_null_data
            // placeholder.
            assertEquals(R.drawable.iv_null_data, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        }
    }

    private WaterMarkAct openWaterMark() {
        // The first index entry starts WaterMarkAct, which is then built from that intent.
        main.findViewById(R.id.fg_index_type_0_lin).performClick();
        WaterMarkAct act = Robolectric.buildActivity(WaterMarkAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
        frame(); // drawn, with all three tabs' pages
        return act;
    }

    /** Lets a frame pass, so views are laid out as on screen. */
    private static boolean frame() {
        // idleFor also moves the clock, so delayed posts due within 50 ms run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return true;
    }

    private static void progress(WebView wv, int percent) {
        // Calls the app's own WebChromeClient, as a loading page would.
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, percent);
    }

    private static void intercept(WebView wv, String url) {
        // Plays a subresource request on the app's WebViewClient; the returned response is
        // ignored.
        shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, url);
    }

    private static List<String> titles(WaterMarkAct act) {
        // Tab titles are the visible, non-empty TextViews under the indicator, in view order.
        return texts(act.findViewById(R.id.magicIndicator));
    }
}
