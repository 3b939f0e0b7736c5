/*
 * Robolectric tests that drive the app's browser screens as a user would, starting from MainAct.
 * Each step reads the next started intent, checks its target class and builds that activity from
 * the intent, so screens chain as on a device. Page stands in for the WebView: it calls the
 * WebViewClient and WebChromeClient the app installed, pushes history entries and reaches the
 * JavaScript bridge. setUp starts a local HTTP server that answers by file suffix, and tearDown
 * destroys every screen opened through start. Waits use idle, which advances the paused main
 * looper, or AppTestSupport.waitUntil for work done off the main thread.
 */
package com.vallanex.clouddownload;

import static com.vallanex.clouddownload.AppTestSupport.clipboard;
import static com.vallanex.clouddownload.AppTestSupport.payingUser;
import static com.vallanex.clouddownload.AppTestSupport.started;
import static com.vallanex.clouddownload.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.vallanex.clouddownload.api.SearchSuggestApi;
import com.vallanex.clouddownload.db.DBBrowserStarHelper;
import com.vallanex.clouddownload.db.DBHistoryHelper;
import com.vallanex.clouddownload.db.DbReportHelper;
import com.vallanex.clouddownload.db.DbWindowHelper;
import com.vallanex.clouddownload.dlan.ui.DLANAct;
import com.vallanex.clouddownload.engine.DownloadHistoryRepo;
import com.vallanex.clouddownload.engine.EngineRepository;
import com.vallanex.clouddownload.model.BrowWindowInfo;
import com.vallanex.clouddownload.model.SearchEngineBean;
import com.vallanex.clouddownload.ui.act.AddEngineAct;
import com.vallanex.clouddownload.ui.act.BrowAct;
import com.vallanex.clouddownload.ui.act.DownloadAct;
import com.vallanex.clouddownload.ui.act.ImgListAct;
import com.vallanex.clouddownload.ui.act.LoginAct;
import com.vallanex.clouddownload.ui.act.PlayAct;
import com.vallanex.clouddownload.ui.act.RecordAct;
import com.vallanex.clouddownload.ui.act.ReportAct;
import com.vallanex.clouddownload.ui.act.SearchAct;
import com.vallanex.clouddownload.ui.act.SettingAct;
import com.vallanex.clouddownload.ui.act.SplashActivity;
import com.vallanex.clouddownload.ui.act.StarAct;
import com.vallanex.clouddownload.ui.dialog.BrowHintDialog;
import com.vallanex.clouddownload.ui.dialog.LinkInfoDialog;
import com.vallanex.clouddownload.ui.fg.BrowFg;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.clouddownload.utils.WebVideoUrlBridge;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.entity.VideoFormat;
import com.vallanex.download.parser.app.entity.VideoInfo;

import org.angmarch.views.NiceSpinner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Answers;

/**
 * The browser and its search, engines, sniffing, windows, bookmarks, history and settings. The test plays the
 * WebView's part (page callbacks, requests, the JavaScript bridge); media come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Local media server; setUp creates a new one for each test and tearDown stops it.
     */
    private HttpServer server;
    private String base;
    /**
     * Home screen, started first; tests open the browser from it and read started intents through
     * its shadow.
     */
    private MainAct main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.consent();
        server = AppTestSupport.server(ex -> {
            String path = ex.getRequestURI().getPath();
            // The content type comes from the path suffix: ".mp4" gives video/mp4, ".m3u8" gives
            // the HLS playlist type, ".jpg" gives image/jpeg, and every other path is served as
            // HTML.
            String type = path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : path.endsWith(".jpg") ? "image/jpeg" : "text/html";
            // A playlist gets two segments of 5.0 s and 4.5 s, 9.5 s in all, which the link dialog
            // later shows as "00:09". An mp4 gets 4096 zero bytes and anything else gets 64.
            byte[] body = path.endsWith(".m3u8") ? "#EXTM3U\n#EXTINF:5.0,\na.ts\n#EXTINF:4.5,\nb.ts\n#EXT-X-ENDLIST\n".getBytes()
                    : new byte[path.endsWith(".mp4") ? 4096 : 64];
            ex.getResponseHeaders().set("Content-Type", type);
            // The length sent here becomes the Content-Length, so the headers have to go out
            // before the body is written.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            // Closing the exchange finishes the response; without it the client would keep waiting
            // for the rest of the body.
            ex.close();
        });
        // Taken from the bound address, so tests never depend on a fixed port.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The database behind DBConnect outlives a test here.
        DBHistoryHelper.getInstance().deleteAll();
        // A device where all-files access is not granted yet (the test grants it when the app asks).
        Application app = RuntimeEnvironment.getApplication();
        // Gives Robolectric an external storage directory, so the app's save path and the folders
        // the settings test creates have somewhere to exist.
        ShadowEnvironment.addExternalDir("sdcard");
        // The all-files-access app op is left at its default mode, so the app treats access as not
        // granted and shows its "去开启" prompt. Tests grant MANAGE_EXTERNAL_STORAGE just before
        // pressing that prompt.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                "android:manage_external_storage", app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Started through start so tearDown destroys it along with every screen opened after it.
        main = start(Robolectric.buildActivity(MainAct.class));
    }

    @After
    public void tearDown() {
        // Screens left open would still take EventBus events in the next test.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        // A zero delay closes the server at once and frees its port before the next test binds a
        // new one.
        server.stop(0);
    }

    /**
     * Every controller opened through start, in the order they were opened. A test that destroys a
     * screen itself removes it from this list first, so tearDown does not destroy it a second
     * time.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Runs the activity through its full setup (create, start, resume, visible), then drains the
     * main looper so posted UI work has already happened when the caller reads views.
     */
    private <T extends Activity> T start(ActivityController<T> screen) {
        screens.add(screen);
        T act = screen.setup().get();
        idle();
        return act;
    }

    private static void idle() {
        // Runs main-thread tasks that fall due within 400 ms of looper time. Anything delayed
        // longer than that stays queued until a later idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Pops the next intent started through the app. It fails if there is none or if the intent
     * targets another class, and otherwise builds that activity from the intent so its extras
     * reach the new screen.
     */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(Robolectric.buildActivity(type, intent));
    }

    /** The activity comes to the front again (back from a screen it started). */
    private static void resume(Activity act) {
        // Calls onResume directly, without a pause first, so screens that refresh their content in
        // onResume reload it; idle then runs what the resume posted.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(act);
        idle();
    }

    /** The first text view under root whose text contains text. */
    private static TextView find(View root, String text) {
        // The search is depth-first, and only VISIBLE views are looked at: a GONE or INVISIBLE
        // view and everything under it are skipped, even if they show the text.
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        // Matching is by substring, so the first view in tree order whose text contains the string
        // wins. For example, searching "k2" would also match a view showing "k20".
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing text, the nearest clickable view around it, or its row in a list. */
    private static void click(View root, String text) {
        View v = find(root, text);
        // From the matched view the loop climbs parent by parent. It stops at the first view that
        // has a click listener, or at the first view whose parent is an AdapterView.
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        // Rows of a ListView or spinner popup are clicked through performItemClick, so the list's
        // item listener receives the row's position and id, just as a tap on the row would give
        // it.
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        idle();
    }

    /** Whether the dialog in front shows text. */
    private static boolean showing(String text) {
        // Only the dialog opened most recently is checked; a dialog behind it does not count even
        // if it shows the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    private static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test unless a dialog is open and still showing.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** The page of the browser's shown window: its WebView and the clients the app set on it. */
    private static class Page {
        final android.webkit.WebView web;
        final ShadowWebView shadow;
        final WebViewClient client;
        final WebChromeClient chrome;

        Page(BrowAct brow) {
            // The browser fragment's placeholder holds the app's SDK WebView as its first child.
            // Its getView gives the platform WebView inside it, which Robolectric shadows and on
            // which the app set its clients.
            com.tencent.smtt.sdk.WebView x5 = (com.tencent.smtt.sdk.WebView)
                    ((ViewGroup) brow.mShowFg.getView().findViewById(R.id.fragmentPlaceHolder)).getChildAt(0);
            web = (android.webkit.WebView) x5.getView();
            shadow = shadowOf(web);
            client = shadow.getWebViewClient();
            chrome = shadow.getWebChromeClient();
        }

        /** What the WebView does on a visit: history entry, page start, title, progress, page end. */
        void visit(String url, String title) {
            // The history entry goes in first so that getUrl, goBack and goForward see the URL
            // before the callbacks run. The calls then follow the order of a real page load.
            shadow.pushEntryToHistory(url);
            client.onPageStarted(web, url, null);
            chrome.onReceivedTitle(web, title);
            // A progress of 100 tells the app that the load is complete.
            chrome.onProgressChanged(web, 100);
            client.onPageFinished(web, url);
            idle();
        }
    }

    /**
     * startBrow starts the browser from the home screen with this URL or query, and follow builds
     * the BrowAct from that same intent.
     */
    private BrowAct browser(String url) {
        BrowAct.startBrow(main, url);
        return follow(main, BrowAct.class);
    }

    /**
     * Covers typing with live hints, the two suggestion parsers, search versus direct URL, the
     * twenty-entry history chips, and a suggestion reply that arrives after the screen is gone.
     */
    @Test
    public void searchPageOpensResultsAndKeepsChips() throws Exception {
        main.findViewById(R.id.fg_index_search_rv).performClick();
        SearchAct search = follow(main, SearchAct.class);
        EditText edit = search.findViewById(R.id.edit_search);
        // Typing shows the hint list, and the typed text itself appears among the hints.
        edit.setText("cat video");
        idle();
        RecyclerView hints = search.findViewById(R.id.ac_hint_rv);
        assertEquals(View.VISIBLE, hints.getVisibility());
        assertNotNull(find(hints, "cat video"));
        // The suggestion servers can't be reached here: their replies, made here, go through the parsers fetch uses.
        Method baidu = SearchSuggestApi.class.getDeclaredMethod("parseBaidu", String.class);
        Method so360 = SearchSuggestApi.class.getDeclaredMethod("parse360", String.class);
        // Both parsers are private static methods, so they are made accessible and then invoked
        // with a null receiver.
        baidu.setAccessible(true);
        so360.setAccessible(true);
        // This reply is a JSON array whose second element holds the suggestions; the other format
        // is an object whose "result" array holds "word" fields.
        assertEquals(Arrays.asList("cat video 1", "cat video 2"), baidu.invoke(null, "[\"cat video\",[\"cat video 1\",\"cat video 2\"]]"));
        assertEquals(Arrays.asList("cat videos"), so360.invoke(null, "{\"status\":0,\"result\":[{\"word\":\"cat videos\"}]}"));

        // The IME search action runs the query with the current engine. The space is encoded as
        // %20, so "cat video" becomes "q=cat%20video".
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        BrowAct brow = follow(search, BrowAct.class);
        assertEquals("https://cn.bing.com/search?q=cat%20video", new Page(brow).shadow.getLastLoadedUrl());
        // A full URL in the box is loaded as it stands and is not sent to an engine.
        edit.setText("https://example.com/a");
        search.findViewById(R.id.line_back).performClick();
        assertEquals("https://example.com/a", new Page(follow(search, BrowAct.class)).shadow.getLastLoadedUrl());

        // Twenty-one entries are added, with a 2 ms pause between them so their order in time is
        // fixed.
        for (int i = 0; i < 21; i++) {
            CommonUtils.addHistory("k" + i);
            Thread.sleep(2);
        }
        edit.setText("");
        // Resuming rebuilds the chips from stored history. Only the twenty newest are shown,
        // newest first, so k20 leads and k0 is left out.
        resume(search);
        ViewGroup chips = search.findViewById(R.id.historyChipGroup);
        assertEquals(20, chips.getChildCount());
        assertEquals("k20", ((TextView) chips.getChildAt(0)).getText().toString());
        // Clearing hides the chip group and shows the empty-state view.
        search.findViewById(R.id.tvClear).performClick();
        assertEquals(View.GONE, chips.getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.tvEmptys).getVisibility());

        // Closed while a suggestion reply waits on the main thread: the reply is dropped. The requests
        // go through a local proxy that holds them until the fetch has started, then fails them.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The standard Java proxy properties send the app's HTTPS suggestion requests to the
        // socket above.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        // Typing starts a new suggestion fetch, which is now held at the proxy.
        edit.setText("dog");
        idle();
        proxy.close();
        // Polls every 10 ms, for at most 2000 rounds (20 s), until the failed fetch has posted its
        // result to the main looper. The proxy properties are then cleared so later requests
        // connect directly.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // The search screen is destroyed while that result is still queued. It comes off the list
        // first so tearDown does not destroy it again.
        ActivityController<?> screen = screens.stream().filter(c -> c.get() == search).findFirst().get();
        screens.remove(screen);
        screen.pause().stop().destroy();
        // Runs the queued result after the screen is destroyed; the test passes only if nothing
        // throws while it is dropped.
        idle();
    }

    private static View sheet(SearchAct search) {
        List<Fragment> shown = search.getSupportFragmentManager().getFragments();
        // The engine sheet is the most recently added fragment, so the last entry in the fragment
        // list is read.
        return shown.get(shown.size() - 1).getView();
    }

    /**
     * Covers choosing an engine, deleting and reordering in edit mode, adding an engine, switching
     * engines on a result page, and deleting the current engine.
     */
    @Test
    public void enginesArePickedEditedAddedAndSwitched() {
        main.findViewById(R.id.fg_index_search_rv).performClick();
        SearchAct search = follow(main, SearchAct.class);
        // This button opens the engine sheet as a fragment of the search screen.
        search.findViewById(R.id.iv_search).performClick();
        idle();
        View sheet = sheet(search);
        // Choosing a row makes that engine current in EngineRepository.
        click(sheet, "百度");
        assertEquals("百度", EngineRepository.getCurrent().getName());

        search.findViewById(R.id.iv_search).performClick();
        idle();
        sheet = sheet(search);
        // Edit mode shows a delete button and a drag handle on each row.
        click(sheet, "编辑");
        RecyclerView list = sheet.findViewById(R.id.engineList);
        row(list, "搜狗").findViewById(R.id.engineDeleteBtn).performClick();
        idle();
        // Drag the first row (必应) below the second.
        ItemTouchHelper drag = (ItemTouchHelper) list.getItemDecorationAt(0);
        // The code reads the drag helper as the list's first item decoration.
        View first = list.getChildAt(0);
        float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The press lands in the middle of the first row. After startDrag, three moves go down
        // 0.6, 1.2 and 1.8 row heights, and the release at 1.8 heights drops the row past the
        // middle of the second row, so the two swap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        drag.startDrag(list.getChildViewHolder(first));
        for (int i = 1; i <= 3; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + first.getHeight() * 0.6f * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.8f, 0));
        idle();
        List<String> names = new ArrayList<>();
        for (SearchEngineBean e : EngineRepository.getAll()) names.add(e.getName());
        // The stored order must match the reordered list: four engines remain after one was
        // deleted.
        assertEquals(Arrays.asList("百度", "必应", "抖音", "360"), names);

        click(sheet, "完成");
        click(sheet, "添加搜索引擎");
        AddEngineAct add = follow(search, AddEngineAct.class);
        ((EditText) add.findViewById(R.id.addEngineName)).setText("Example");
        ((EditText) add.findViewById(R.id.addEngineUrl)).setText("https://example.com/s?q=word");
        // The first URL is not accepted: the engine count stays at four and the screen stays open.
        // The second URL is saved and the screen finishes.
        add.findViewById(R.id.addEngineSave).performClick();
        assertEquals(4, EngineRepository.getAll().size());
        ((EditText) add.findViewById(R.id.addEngineUrl)).setText("https://abc.example.com/s?q=abc");
        add.findViewById(R.id.addEngineSave).performClick();
        assertTrue(add.isFinishing());
        List<SearchEngineBean> all = EngineRepository.getAll();
        assertEquals("https://abc.example.com/s?q=%s", all.get(all.size() - 1).getSearchUrl());

        // On a result page the quick-switch bar re-runs the search with another engine.
        BrowAct brow = browser("cat");
        // The plain word "cat" is searched with the engine picked at the start of the test.
        Page p = new Page(brow);
        String results = p.shadow.getLastLoadedUrl();
        assertEquals("https://m.baidu.com/s?word=cat", results);
        // The bar appears only after a result page has finished loading.
        p.visit(results, "cat");
        View bar = brow.findViewById(R.id.engineQuickSwitchBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Picking the added engine fills its %s with "cat" and loads the result in the same page.
        click(bar, "Example");
        assertEquals("https://abc.example.com/s?q=cat", p.shadow.getLastLoadedUrl());

        // Deleting the current engine makes the first one left current, with its check mark.
        search.findViewById(R.id.iv_search).performClick();
        // The engine sheet is opened again on the search screen that is still alive, with the
        // browser open above it.
        idle();
        sheet = sheet(search);
        click(sheet, "编辑");
        list = sheet.findViewById(R.id.engineList);
        row(list, "百度").findViewById(R.id.engineDeleteBtn).performClick();
        idle();
        click(sheet, "完成");
        assertEquals("必应", EngineRepository.getCurrent().getName());
        // The row of the new current engine shows the check mark.
        assertEquals(View.VISIBLE, row(list, "必应").findViewById(R.id.engineCheck).getVisibility());
    }

    /** The row of list that shows text. */
    private static View row(RecyclerView list, String text) {
        // Climbs from the matched text view to the view that is a direct child of the list, which
        // is the row itself.
        View v = find(list, text);
        while (v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    /**
     * Covers sniffing a video from a request, a playlist reported by the page script, the hint
     * shown when nothing has been found, and the auto-show setting.
     */
    @Test
    public void sniffedVideosAreListedAndAutoShowFollowsTheSetting() {
        String page = base + "/page";
        BrowAct brow = browser(page);
        Page p = new Page(brow);
        p.visit(page, "Demo");
        // Asking the client for a request is how the app sees the media URL; the link dialog opens
        // later, off the main thread, so the test waits for it.
        p.client.shouldInterceptRequest(p.web, base + "/v.mp4");
        AppTestSupport.waitUntil("link dialog", () -> ShadowDialog.getLatestDialog() instanceof LinkInfoDialog);
        ((WebVideoUrlBridge) p.shadow.getJavascriptInterface("AppVideoBridge")).onMediaUrl(base + "/b.m3u8", page);
        // The app registered the bridge under the name "AppVideoBridge". Calling onMediaUrl
        // directly stands in for the page script reporting a playlist.
        RecyclerView rows = dialogView().findViewById(R.id.dialog_link_info_rv);
        // The playlist adds a second row once it has been fetched and read.
        AppTestSupport.waitUntil("two rows", () -> rows.getAdapter().getItemCount() == 2);
        idle();
        // The playlist's segments add up to 9.5 s, which the row shows truncated as "00:09".
        assertNotNull(find(rows, "时间：00:09"));
        ShadowDialog.getLatestDialog().dismiss();

        // Another page: nothing found yet, so the button shows the hint.
        p.visit(base + "/other", "Other");
        // A new page resets what was found, so the button opens the hint dialog and not the list.
        brow.findViewById(R.id.ac_brow_link_btn).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BrowHintDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // With auto-show off a find only marks the button; the button opens the list.
        SPUtils.putData("AUTO_SHOW_DIALOG_KEY", false);
        // With auto-show off, the find only sets the button's tag to "1". The hint dialog from
        // before stays the latest dialog.
        p.client.shouldInterceptRequest(p.web, base + "/w.mp4");
        View fab = brow.findViewById(R.id.ac_brow_link_btn);
        AppTestSupport.waitUntil("button marked", () -> "1".equals(fab.getTag()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof BrowHintDialog);
        fab.performClick();
        idle();
        // The button now opens the list, whose video row is labelled "视频1".
        assertNotNull(find(dialogView(), "视频1"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LinkInfoDialog);
    }

    private Dialog linksOf(BrowAct brow) {
        // Closes whatever dialog is open, then opens a fresh link list from the button, so rows
        // reflect the latest state.
        ShadowDialog.getLatestDialog().dismiss();
        brow.findViewById(R.id.ac_brow_link_btn).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Covers the play, copy, download and cast actions of a link row for a new user and a paying
     * user, the storage-permission prompt, and the image list.
     */
    @Test
    public void linkRowsPlayCopyDownloadCastAndImages() {
        String page = base + "/page", video = base + "/v.mp4";
        BrowAct brow = browser(page);
        Page p = new Page(brow);
        p.visit(page, "Demo");
        p.client.shouldInterceptRequest(p.web, base + "/pic.jpg");
        // The image is found first and the video second; the assertions that follow expect the
        // video to be the first row.
        p.client.shouldInterceptRequest(p.web, video);
        AppTestSupport.waitUntil("link dialog", () -> ShadowDialog.getLatestDialog() instanceof LinkInfoDialog);
        View row = ((RecyclerView) dialogView().findViewById(R.id.dialog_link_info_rv)).getChildAt(0);

        row.findViewById(R.id.item_link_info_play_tv).performClick();
        assertEquals(video, started(main, PlayAct.class).getStringExtra("url"));
        row.findViewById(R.id.item_link_info_copy_tv).performClick();
        assertEquals(video, clipboard());

        // A new user is sent to sign in / pay; a paid one casts and downloads.
        row.findViewById(R.id.item_link_info_download_tv).performClick();
        // A user who has not paid is sent to the sign-in screen instead of downloading.
        started(main, LoginAct.class);
        payingUser();
        // After payingUser, casting opens the cast screen with the video URL.
        row.findViewById(R.id.item_link_info_dlan_tv).performClick();
        assertEquals(video, started(main, DLANAct.class).getStringExtra("url"));

        // Fresh rows are taken from a new dialog so the download runs with the paid state.
        row = ((RecyclerView) linksOf(brow).findViewById(R.id.dialog_link_info_rv)).getChildAt(0);
        row.findViewById(R.id.item_link_info_download_tv).performClick();
        // All-files access is still at its default mode, so the app asks for it first. The
        // permission is granted before the prompt's button is pressed, so the app then finds
        // access granted and adds the task.
        AppTestSupport.waitUntil("permission asked", () -> showing("去开启"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        click(dialogView(), "去开启");
        AppTestSupport.waitUntil("task added", () -> DBDownloadHelper.getInstance().getDownloadInfoByUrl(video) != null);
        // The download history entry records the page the video was found on.
        assertEquals(page, DownloadHistoryRepo.getAll().get(0).getPageUrl());

        Dialog links = linksOf(brow);
        // The dialog counts the one image that was requested on the page.
        click(links.getWindow().getDecorView(), "点击下载网页中的1张图片");
        ImgListAct images = follow(main, ImgListAct.class);
        images.findViewById(R.id.ac_img_list_download_btn).performClick();
        AppTestSupport.waitUntil("image task", () -> DBDownloadHelper.getInstance().getDownloadInfoByUrl(base + "/pic.jpg%%%") != null);
    }

    /**
     * The dialog is given no source page (third argument null), so each row's own source page goes
     * to history. Casting from row 0 records "page-a".
     */
    @Test
    public void downloadHistoryComesFromTheChosenRow() {
        // The dialog as the watermark page opens it: no source page, so each row's own page goes to history.
        List<VideoInfo> data = new ArrayList<>();
        for (String name : new String[]{"a", "b"}) {
            VideoInfo info = new VideoInfo();
            info.setUrl(base + "/" + name + ".mp4");
            info.setVideoFormat(new VideoFormat("mp4"));
            info.setSourcePageUrl(base + "/page-" + name);
            info.setSourcePageTitle("page " + name);
            data.add(info);
        }
        payingUser();
        new LinkInfoDialog(main, data, null).show();
        idle();
        ((RecyclerView) dialogView().findViewById(R.id.dialog_link_info_rv)).getChildAt(0)
                .findViewById(R.id.item_link_info_dlan_tv).performClick();
        started(main, DLANAct.class);
        assertEquals(base + "/page-a", DownloadHistoryRepo.getAll().get(0).getPageUrl());
    }

    private void longPress(Page p, String link) {
        // The hit test reports an anchor with this link, which is what the app checks when a long
        // press happens.
        p.shadow.setHitTestResult(ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        shadowOf(p.web).getOnLongClickListener().onLongClick(p.web);
        // The app asks for the link through evaluateJavascript. Results of that call arrive as
        // JSON, so the string comes quoted.
        p.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + link + "\"");
        idle();
    }

    /**
     * Covers opening a link in the background and in a new tab, and quick download before and
     * after payment.
     */
    @Test
    public void longPressOnALink() {
        String page = base + "/page", link = base + "/next";
        BrowAct brow = browser(page);
        Page p = new Page(brow);
        p.visit(page, "Demo");
        BrowFg first = brow.mShowFg;
        longPress(p, link);
        // Opening in the background keeps the same fragment in front and only raises the window
        // count to 2.
        click(dialogView(), "后台打开网页");
        assertEquals(first, brow.mShowFg);
        assertEquals("2", text(brow.mShowFg.getView(), R.id.fg_brow_window_tv));
        longPress(p, link);
        click(dialogView(), "新标签打开网页");
        // A new tab becomes the shown fragment and loads the link; the window table then holds
        // three windows.
        assertTrue(first != brow.mShowFg);
        assertEquals(link, new Page(brow).shadow.getLastLoadedUrl());
        assertEquals(3, DbWindowHelper.getInstance().getAll().size());

        longPress(p, link);
        // Quick download from a user who has not paid goes to sign-in; after payment the same
        // action reports success.
        click(dialogView(), "速下");
        started(main, LoginAct.class);
        payingUser();
        longPress(p, link);
        click(dialogView(), "速下");
        AppTestSupport.waitUntil("quick download started", () -> showing("成功添加到速下"));
    }

    /**
     * Covers the window pop-up: its count, adding a window, switching back to a stored window, and
     * deleting one.
     */
    @Test
    public void windowsAreListedSwitchedClosedAndAdded() {
        String page = base + "/page";
        BrowAct brow = browser(page);
        new Page(brow).visit(page, "Demo");
        // This bottom button opens the window list pop-up.
        brow.findViewById(R.id.bottomRefreshButton).performClick();
        idle();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("1 个窗口", text(pop, R.id.pop_brow_window_count));
        assertNotNull(find(pop, page));
        click(pop, "新建窗口");
        assertEquals("2", text(brow.mShowFg.getView(), R.id.fg_brow_window_tv));
        // A new window becomes the front fragment and loads the default home page.
        assertEquals("https://www.baidu.com/", new Page(brow).shadow.getLastLoadedUrl());

        brow.findViewById(R.id.bottomRefreshButton).performClick();
        idle();
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("2 个窗口", text(pop, R.id.pop_brow_window_count));
        // Choosing the first window brings back its page, and its stored row still has that URL.
        click(pop, page);
        assertEquals(page, new Page(brow).web.getUrl());
        BrowWindowInfo kept = DbWindowHelper.getInstance().getDataById(brow.mShowFg.getDbId());
        assertEquals(page, kept.getUrl());

        brow.findViewById(R.id.bottomRefreshButton).performClick();
        idle();
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView rv = pop.findViewById(R.id.pop_brow_add_rv);
        // Deleting the second row leaves one window in the table, and the counter shows 1.
        rv.getChildAt(1).findViewById(R.id.item_brow_window_delete).performClick();
        idle();
        assertEquals(1, DbWindowHelper.getInstance().getAll().size());
        assertEquals("1", text(brow.mShowFg.getView(), R.id.fg_brow_window_tv));
    }

    /**
     * Covers back and forward, the search panel keeping typed text while a page loads, each menu
     * entry, and bookmarks on the search screen and bookmarks screen.
     */
    @Test
    public void menuNavigationAndBookmarks() {
        String page = base + "/page", second = base + "/second";
        BrowAct brow = browser(page);
        Page p = new Page(brow);
        p.visit(page, "Demo");
        p.visit(second, "Second");
        // Back and forward move through the history entries that visit pushed.
        brow.findViewById(R.id.bottomGoBackButton).performClick();
        assertEquals(page, p.web.getUrl());
        brow.findViewById(R.id.bottomNewItemButton).performClick();
        assertEquals(second, p.web.getUrl());
        // Text typed in the search panel stays while the page loads.
        brow.findViewById(R.id.pageTitleButton).performClick();
        // A page still loading must not overwrite what the user is typing in the search panel.
        EditText input = brow.findViewById(R.id.searchInput);
        input.setText("dog");
        p.chrome.onProgressChanged(p.web, 50);
        assertEquals("dog", input.getText().toString());
        brow.findViewById(R.id.searchInputPageCancelButton).performClick();

        // Pairs of a menu label and the screen it should start; null means the entry acts inside
        // the browser. Refresh must reload once, and bookmarking must show a toast.
        String[][] items = {{"刷新网页", null}, {"收藏网页", null}, {"违规举报", ReportAct.class.getName()},
                {"下载管理", DownloadAct.class.getName()}, {"设置", SettingAct.class.getName()}};
        for (String[] item : items) {
            brow.findViewById(R.id.bottomHomeButton).performClick();
            idle();
            click(dialogView(), item[0]);
            if (item[1] != null) {
                Intent intent = shadowOf(main).getNextStartedActivity();
                assertEquals(item[1], intent.getComponent().getClassName());
                // The report screen receives the URL of the page currently shown.
                if (item[1].equals(ReportAct.class.getName())) assertEquals(second, intent.getStringExtra("init_url"));
            }
        }
        assertEquals(1, p.shadow.getReloadInvocations());
        assertEquals("成功添加书签", ShadowToast.getTextOfLatestToast());

        // The bookmark is in the search page's panel and in the bookmarks screen, which opens and deletes it.
        main.findViewById(R.id.fg_index_search_rv).performClick();
        // The bookmark added from the menu appears in the search screen's bookmark tab.
        SearchAct search = follow(main, SearchAct.class);
        click(search.findViewById(R.id.acHistMagic), "书签");
        assertNotNull(find(search.findViewById(R.id.acBookmarkTabContentRv), second));
        main.findViewById(R.id.fg_index_type_1_lin).performClick();
        StarAct stars = follow(main, StarAct.class);
        RecyclerView rv = stars.findViewById(R.id.fg_record_data_rv);
        click(rv, second);
        // Tapping a bookmark starts a screen with the saved URL in "open_url".
        assertEquals(second, shadowOf(main).getNextStartedActivity().getStringExtra("open_url"));
        rv.getChildAt(0).findViewById(R.id.dlHistDeleteBtn).performClick();
        // Deleting asks for confirmation; after it the table and the list are both empty.
        click(dialogView(), "确认");
        assertTrue(DBBrowserStarHelper.getInstance().getAllData().isEmpty());
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    /**
     * Covers recording browse history, opening entries from the browse and download tabs, and
     * clearing only the download history.
     */
    @Test
    public void historyIsRecordedShownOpenedAndCleared() {
        String page = base + "/page", second = base + "/second";
        Page p = new Page(browser(page));
        p.visit(page, "Demo");
        p.visit(second, "Second");
        // Adds one download history entry directly, for the download tab to show.
        DownloadHistoryRepo.record(page, "Demo", 1, 0);
        main.findViewById(R.id.fg_index_type_2_lin).performClick();
        RecordAct record = follow(main, RecordAct.class);
        RecyclerView browse = record.findViewById(R.id.fg_record_browse_rv);
        // One entry per visit; the newest comes first, so the first row is the second page.
        assertEquals(2, browse.getAdapter().getItemCount());
        click(browse.getChildAt(0), second);
        assertEquals(second, shadowOf(main).getNextStartedActivity().getStringExtra("open_url"));

        record.findViewById(R.id.recordTabDownloadContainer).performClick();
        idle();
        RecyclerView downloads = record.findViewById(R.id.fg_record_download_rv);
        click(downloads, "Demo");
        assertEquals(page, shadowOf(main).getNextStartedActivity().getStringExtra("open_url"));
        record.findViewById(R.id.title_right_iv).performClick();
        idle();
        // Clearing on the download tab empties only the download history and shows the empty hint;
        // the two browse entries stay.
        click(dialogView(), "确定");
        assertTrue(DownloadHistoryRepo.getAll().isEmpty());
        assertEquals(View.VISIBLE, record.findViewById(R.id.fg_record_hint_lin).getVisibility());
        assertEquals(2, DBHistoryHelper.getInstance().getAllData().size());
    }

    @Test
    public void settingsAreStoredAndShown() {
        // Notifications off; the data-sync service permission is an install-time one on a device.
        shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Notifications are turned off first, so the label shows without its "on" suffix until
        // they are enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.FOREGROUND_SERVICE_DATA_SYNC");
        SettingAct.startAct(main);
        SettingAct set = follow(main, SettingAct.class);
        View screen = set.getWindow().getDecorView();
        File folder = new File(SPUtils.getSavePath(), "clips");
        // Created under the current save path; mkdirs returns true only if the folder did not
        // exist yet.
        assertTrue(folder.mkdirs());
        set.findViewById(R.id.ac_set_path).performClick();
        idle();
        click(dialogView(), "自定义地址");
        // Choosing a custom folder asks for all-files access first, since it is still at its
        // default mode.
        assertTrue(showing("去开启"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        click(dialogView(), "去开启");
        click(dialogView(), "clips");
        click(dialogView(), "选择此文件夹");
        assertEquals(folder.getAbsolutePath(), SPUtils.getSavePath());
        // The label shows only the last folder name after "...".
        assertEquals(".../clips", text(screen, R.id.ac_set_path_tv));
        set.findViewById(R.id.ac_set_path).performClick();
        idle();
        click(dialogView(), "保存到相册");
        // The album choice sets the save path to the parent of "clips", the folder the test
        // started from, and labels it "相册".
        assertEquals(folder.getParent(), SPUtils.getSavePath());
        assertEquals(".../相册", text(screen, R.id.ac_set_path_tv));

        assertEquals("开启后台稳定下载", text(screen, R.id.ac_set_nof_tv));
        set.findViewById(R.id.ac_set_nof).performClick();
        // This entry opens the system notification settings for the app.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        resume(set);
        // After returning with notifications on, the resumed screen adds the "on" suffix to the
        // label.
        assertEquals("开启后台稳定下载(已开启)", text(screen, R.id.ac_set_nof_tv));

        set.findViewById(R.id.ac_set_sb).performClick();
        // The switch turns auto-show off; it was on by default.
        assertEquals(false, SPUtils.getData("AUTO_SHOW_DIALOG_KEY", true));
        NiceSpinner duration = set.findViewById(R.id.ac_search_img_spinner);
        duration.performClick();
        idle();
        // Spinner choices are stored as their shown text under their keys.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "大于5秒");
        assertEquals("大于5秒", SPUtils.getData("SHOW_POP_KEY", ""));
        NiceSpinner size = set.findViewById(R.id.ac_search_img_spinner_1);
        size.performClick();
        idle();
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "大于1mb");
        assertEquals("大于1mb", SPUtils.getData("SHOW_POP_SIZE_KEY", ""));

        // A site always shown with the desktop agent keeps its page when the browser comes back.
        String desktop = "https://www.kuaishou.com/";
        // A site the app shows with the desktop agent. Pausing and resuming the browser must not
        // reload it.
        Page k = new Page(browser(desktop));
        k.visit(desktop, "Kuaishou");
        screens.get(screens.size() - 1).pause().resume();
        idle();
        assertEquals(0, k.shadow.getReloadInvocations());

        set.findViewById(R.id.ac_set_s_pc).performClick();
        // Turning the setting on gives new browsers a desktop agent string.
        assertTrue(new Page(browser(base + "/page")).web.getSettings().getUserAgentString().contains("Windows NT"));
    }

    /**
     * Covers a report synced from the backend at start-up blocking every page of the reported
     * host, and a revocation lifting the block.
     */
    @Test
    public void aSyncedReportBlocksItsSiteUntilRevoked() throws Exception {
        String reported = "https://www.example-films.test/movie/3";
        // Registers a report on the test backend, which start-up syncs into the local table.
        AppTestSupport.backend("report/add", "message", "bad", "url", reported);
        start(Robolectric.buildActivity(SplashActivity.class));
        // The report covers the site, so another page on the same host is found.
        AppTestSupport.waitUntil("report list synced", () -> DbReportHelper.urlExists("https://www.example-films.test/movie/7"));
        Page p = new Page(browser("https://www.example-films.test/movie/7"));
        // A blocked page loads the bundled warning page instead.
        assertEquals("file:///android_asset/wg.html", p.shadow.getLastLoadedUrl());
        // A link to another host of the same site is taken over, and the warning page stays.
        assertTrue(p.client.shouldOverrideUrlLoading(p.web, "http://m.example-films.test/"));
        assertEquals("file:///android_asset/wg.html", p.shadow.getLastLoadedUrl());

        // set returns the previous answer, which the finally block puts back so later tests see
        // the backend as before.
        String revoked = Answers.set("revoked_reports", reported);
        try {
            start(Robolectric.buildActivity(SplashActivity.class));
            AppTestSupport.waitUntil("report revoked", () -> !DbReportHelper.urlExists(reported));
        } finally {
            Answers.set("revoked_reports", revoked);
        }
        String page = "https://www.example-films.test/movie/7";
        // Once the revocation is synced, the page loads normally.
        assertEquals(page, new Page(browser(page)).shadow.getLastLoadedUrl());
    }
}
