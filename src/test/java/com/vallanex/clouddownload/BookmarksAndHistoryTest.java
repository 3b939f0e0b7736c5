/*
 * Checks the bookmark and history helpers against the app's tables, bookmark sync against the
 * backend, and the rule for a link's file type. setUp resets settings through consent and builds a
 * bare Activity to host a WebView. Sync runs in the background, so the sync test polls the
 * backend's bookmark count with waitUntil.
 */
package com.vallanex.clouddownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.smtt.sdk.WebView;
import com.vallanex.clouddownload.db.DBBrowserStarHelper;
import com.vallanex.clouddownload.db.DBHistoryHelper;
import com.vallanex.clouddownload.model.BrowserStarInfo;
import com.vallanex.clouddownload.model.SearchHistoryBean;
import com.vallanex.clouddownload.sync.BookmarkSyncManager;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.db.table.DBConnect;
import com.vallanex.download.tool.DataParseTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Bookmarks, history and bookmark sync of the app layer, and its rule for a link's file type. Its engine, creator batch and casting jobs are tested
 * through their screens (BrowserTest, AddTaskWaterMarkCreatorTest, DownloadCentreTest).
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksAndHistoryTest {

    /**
     * A plain Activity used only as the context for the SDK WebView that history reads its page
     * from.
     */
    private Activity host;

    @Before
    public void setUp() {
        AppTestSupport.consent();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void bookmarksAndHistorySavedListedDeleted() {
        DBBrowserStarHelper stars = DBBrowserStarHelper.getInstance();
        // A second insert of the same URL replaces the first: two rows remain, newest first, so 甲2
        // heads the list.
        stars.insertStar("甲", "http://a.test/");
        stars.insertStar("乙", "http://b.test/");
        stars.insertStar("甲2", "http://a.test/");
        List<BrowserStarInfo> list = stars.getAllData();
        assertEquals("甲2", list.get(0).getWebsiteName());
        assertEquals("http://b.test/", list.get(1).getWebsiteUrl());
        assertEquals(2, list.size());
        // Deleting by id removes only that bookmark, leaving a.test starred.
        stars.delete(list.get(1).getId());
        assertFalse(stars.isStar("http://b.test/"));
        assertTrue(stars.isStar("http://a.test/"));

        WebView wv = new WebView(host);
        wv.loadUrl("http://page.test/");
        DBHistoryHelper history = DBHistoryHelper.getInstance();
        // Adding the same page twice leaves one history row.
        history.addHistory(wv, "http://page.test/");
        history.addHistory(wv, "http://page.test/");
        List<BrowserStarInfo> visited = history.getAllData();
        assertEquals(1, visited.size());
        history.delete(visited.get(0).getId());
        assertTrue(history.getAllData().isEmpty());

        // A repeated search word is kept once; 猫 goes in last, so it heads the list when sorted by
        // timestamp descending.
        CommonUtils.addHistory("猫");
        CommonUtils.addHistory("狗");
        CommonUtils.addHistory("猫");
        List<SearchHistoryBean> words = LitePal.order("timestamp desc").find(SearchHistoryBean.class);
        assertEquals(2, words.size());
        assertEquals("猫", words.get(0).getName());
    }

    @Test
    public void bookmarksSyncRoundTrip() {
        // With a username and acc_data set, inserting a star is pushed to the server for
        // sync_user.
        SPUtils.putData("username", "sync_user");
        SPUtils.putData("acc_data", "sync_acc");
        DBBrowserStarHelper stars = DBBrowserStarHelper.getInstance();
        stars.insertStar("云端", "http://cloud.test/");
        AppTestSupport.waitUntil("pushed", () -> serverCount("sync_user") == 1);
        // A second device: its own table holds one bookmark the server has not seen.
        DBConnect.getInstance().getWritableDatabase().execSQL("DELETE FROM bt_browser_star");
        // Emptying the table by SQL and adding with insert plays a second device whose one
        // bookmark the server lacks.
        stars.insert("本机", "http://local.test/");
        BookmarkSyncManager.pullAndMerge();
        // Merging brings the cloud bookmark back locally and the server count goes from 1 to 2.
        AppTestSupport.waitUntil("merged", () -> stars.isStar("http://cloud.test/") && serverCount("sync_user") == 2);
        // Deleting by URL is also sent to the server, bringing its count back to 1.
        stars.delete("http://cloud.test/");
        AppTestSupport.waitUntil("deleted on the server", () -> serverCount("sync_user") == 1);
    }

    @Test
    public void aLinksFileTypeIsItsLastDottedPiece() {
        // The last dotted piece wins, so clip.v2.mp4 gives mp4, and the query is dropped, so
        // song.final.mp3?t=1 gives mp3.
        assertEquals("mp4", CommonUtils.parseSuffix("http://v.test/clip.v2.mp4"));
        assertEquals("mp3", CommonUtils.parseSuffix("http://v.test/song.final.mp3?t=1"));
    }

    private static int serverCount(String user) {
        // Posts the username to bookmark/pull and counts the returned list. Failures are rethrown
        // unchecked so the call can sit inside a waitUntil condition.
        try {
            return DataParseTools.gson.fromJson(AppTestSupport.backend("bookmark/pull", "username", user), List.class).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
