package com.vallanex.clouddownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.sdk.WebView;
import com.vallanex.clouddownload.creator.BatchGroupingHelper;
import com.vallanex.clouddownload.creator.CreatorRouter;
import com.vallanex.clouddownload.db.DBBrowserStarHelper;
import com.vallanex.clouddownload.db.DBHistoryHelper;
import com.vallanex.clouddownload.dlan.ui.DLANAct;
import com.vallanex.clouddownload.engine.EngineRepository;
import com.vallanex.clouddownload.model.BrowserStarInfo;
import com.vallanex.clouddownload.model.SearchEngineBean;
import com.vallanex.clouddownload.model.SearchHistoryBean;
import com.vallanex.clouddownload.sync.BookmarkSyncManager;
import com.vallanex.clouddownload.ui.act.CreatorBatchAct;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.db.table.DBConnect;
import com.vallanex.download.db.table.DBDownloadHelper;

import org.fourthline.cling.LocalRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/** Issue 4: the jobs of the app layer (engines, bookmarks/history, creator batches, bookmark sync, casting). */
@RunWith(RobolectricTestRunner.class)
public class Issue4AppLayerTest {

    private Activity host;

    @Before
    public void setUp() {
        AppTestSupport.consent();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void enginesSeededPickedReorderedAndSearched() {
        // ApplicationData seeded and migrated the table of this new install.
        List<SearchEngineBean> all = EngineRepository.getAll();
        List<String> names = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (SearchEngineBean e : all) {
            names.add(e.getName());
            ids.add(e.getId());
        }
        assertEquals(Arrays.asList("必应", "百度", "抖音", "360", "搜狗"), names);
        assertEquals("必应", EngineRepository.getCurrent().getName());
        EngineRepository.setCurrent(all.get(1).getId());
        Collections.reverse(ids);
        EngineRepository.reorder(ids);
        assertEquals("搜狗", EngineRepository.getAll().get(0).getName());
        assertEquals("https://m.baidu.com/s?word=a%20b%26c",
                EngineRepository.buildSearchUrl(EngineRepository.getCurrent(), "a b&c"));
    }

    @Test
    public void bookmarksAndHistorySavedListedDeleted() {
        DBBrowserStarHelper stars = DBBrowserStarHelper.getInstance();
        stars.insertStar("甲", "http://a.test/");
        stars.insertStar("乙", "http://b.test/");
        stars.insertStar("甲2", "http://a.test/");
        List<BrowserStarInfo> list = stars.getAllData();
        assertEquals("甲2", list.get(0).getWebsiteName());
        assertEquals("http://b.test/", list.get(1).getWebsiteUrl());
        assertEquals(2, list.size());
        stars.delete(list.get(1).getId());
        assertFalse(stars.isStar("http://b.test/"));
        assertTrue(stars.isStar("http://a.test/"));

        WebView wv = new WebView(host);
        wv.loadUrl("http://page.test/");
        DBHistoryHelper history = DBHistoryHelper.getInstance();
        history.addHistory(wv, "http://page.test/");
        history.addHistory(wv, "http://page.test/");
        List<BrowserStarInfo> visited = history.getAllData();
        assertEquals(1, visited.size());
        history.delete(visited.get(0).getId());
        assertTrue(history.getAllData().isEmpty());

        CommonUtils.addHistory("猫");
        CommonUtils.addHistory("狗");
        CommonUtils.addHistory("猫");
        List<SearchHistoryBean> words = LitePal.order("timestamp desc").find(SearchHistoryBean.class);
        assertEquals(2, words.size());
        assertEquals("猫", words.get(0).getName());
        LitePal.deleteAll(SearchHistoryBean.class);
        assertEquals(0, LitePal.count(SearchHistoryBean.class));
    }

    @Test
    public void creatorLinkParsedAndEnqueuedAsOneBatch() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean page = ex.getRequestURI().getPath().contains("profile");
            byte[] body = (page ? "<html><title>博主</title><body><video src='/m/v1.mp4' title='一'></video>"
                    + "<a href='/m/v2.mp4'>二</a></body></html>" : "video-bytes")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            CreatorRouter.dispatch(host, "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/xiaohongshu.com/user/profile/1");
            Intent started = shadowOf(host).getNextStartedActivity();
            assertEquals("小红书", started.getStringExtra(CreatorBatchAct.EXTRA_PARSER_NAME));
            CreatorBatchAct act = Robolectric.buildActivity(CreatorBatchAct.class, started).setup().get();
            RecyclerView grid = act.findViewById(R.id.rv_grid);
            AppTestSupport.waitUntil("profile parsed", () -> grid.getAdapter().getItemCount() == 2);
            act.findViewById(R.id.btn_select_all).performClick();
            act.findViewById(R.id.btn_download).performClick();
            AppTestSupport.waitUntil("batch enqueued", act::isFinishing);
            AppTestSupport.waitUntil("batch downloaded",
                    () -> DBDownloadHelper.getInstance().getCompleteData().size() == 2);
            List<BatchGroupingHelper.DisplayItem> rows =
                    BatchGroupingHelper.groupForDisplay(DBDownloadHelper.getInstance().getCompleteData());
            assertEquals(1, rows.size());
            assertEquals("小红书", rows.get(0).group.parserName);
            assertEquals(2, rows.get(0).group.total);
            assertEquals(2, rows.get(0).group.completed());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void bookmarksSyncRoundTrip() {
        SPUtils.putData("username", "sync_user");
        SPUtils.putData("acc_data", "sync_acc");
        DBBrowserStarHelper stars = DBBrowserStarHelper.getInstance();
        stars.insertStar("云端", "http://cloud.test/");
        AppTestSupport.waitUntil("pushed", () -> serverCount("sync_user") == 1);
        // A second device: its own table holds one bookmark the server has not seen.
        DBConnect.getInstance().getWritableDatabase().execSQL("DELETE FROM bt_browser_star");
        stars.insert("本机", "http://local.test/");
        BookmarkSyncManager.pullAndMerge();
        AppTestSupport.waitUntil("merged", () -> stars.isStar("http://cloud.test/") && serverCount("sync_user") == 2);
        stars.delete("http://cloud.test/");
        AppTestSupport.waitUntil("deleted on the server", () -> serverCount("sync_user") == 1);
    }

    private static int serverCount(String user) {
        try (Scanner s = new Scanner(new URL(APICommon.BOOKMARK_COUNT + "?username=" + user).openStream(), "UTF-8")) {
            String reply = s.useDelimiter("\\A").next();
            return Integer.parseInt(reply.replaceAll(".*\"data\":\"(\\d+)\".*", "$1"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void castsUrlToRenderer() {
        DLANAct.startAct(host, "http://127.0.0.1:9/movie.mp4");
        DLANAct act = Robolectric.buildActivity(DLANAct.class, shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView rv = act.findViewById(R.id.ac_dlan_rv);
        AppTestSupport.waitUntil("renderer found", () -> rv.getAdapter().getItemCount() == 1);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).performClick();
        AppTestSupport.waitUntil("cast", () -> "投屏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("http://127.0.0.1:9/movie.mp4", LocalRenderer.getInstance().getCurrentURI());
        assertEquals("PLAYING", LocalRenderer.getInstance().getTransportState());
    }
}
