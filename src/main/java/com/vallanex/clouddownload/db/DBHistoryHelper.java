/*
 * Browsing history in bt_history_tb. addHistory keeps one row per URL, titled from the WebView,
 * and reads go through DBBrowserStarHelper.getAll. Rows are deleted by id or all at once. Unlike
 * bookmarks, nothing here is sent to BookmarkSyncManager.
 */
package com.vallanex.clouddownload.db;

import com.vallanex.clouddownload.model.BrowserStarInfo;
import com.vallanex.download.db.table.DBConnect;
import com.tencent.smtt.sdk.WebView;

import java.util.List;

/**
 * 浏览历史，表 bt_history_tb（website_name 网页标题，website_url 网址）。
 */
public class DBHistoryHelper {

    private static DBConnect db;

    private static DBHistoryHelper instance = new DBHistoryHelper();

    private DBHistoryHelper() {
        db = DBConnect.getInstance();
    }

    public static DBHistoryHelper getInstance() {
        return instance;
    }

    /*
     * 记录一次访问：同一网址只留最新的一行
     * */
    public void addHistory(WebView webView, String url) {
        try {
            // Earlier visits to the same URL are removed first, so a revisited page comes back as
            // one new row with its current title.
            db.getWritableDatabase().execSQL("DELETE FROM bt_history_tb where website_url = ?", new Object[]{url});
            db.getWritableDatabase().execSQL("insert into bt_history_tb (website_name,website_url) values (?,?)",
                    new Object[]{webView.getTitle(), url});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * 查询全部历史，最新的在前
     * */
    public List<BrowserStarInfo> getAllData() {
        return DBBrowserStarHelper.getAll("bt_history_tb");
    }

    /**
     * 删除一条历史
     */
    public void delete(int id) {
        // Not wrapped in a try block, so SQL errors reach the caller.
        db.getWritableDatabase().execSQL("DELETE FROM bt_history_tb where id = ?", new Object[]{id});
    }

    /**
     * 清空历史
     */
    public void deleteAll() {
        db.getWritableDatabase().execSQL("DELETE FROM bt_history_tb");
    }
}
