/*
 * Bookmark storage in bt_browser_star of the shared DBConnect database. insertStar and both delete
 * methods change the local table and then inform BookmarkSyncManager, while insert writes locally
 * only. getAll reads a whole table into BrowserStarInfo rows, highest id first, and
 * DBHistoryHelper reuses it for its table with the same columns.
 */
package com.vallanex.clouddownload.db;

import android.database.Cursor;

import com.vallanex.clouddownload.model.BrowserStarInfo;
import com.vallanex.clouddownload.sync.BookmarkSyncManager;
import com.vallanex.download.db.table.DBConnect;

import java.util.ArrayList;
import java.util.List;

/**
 * 书签，表 bt_browser_star（website_name 网页标题，website_url 网址）。
 * 用户添加或删除书签时同时推送给服务端（已绑定账号时），见 BookmarkSyncManager。
 */
public class DBBrowserStarHelper {

    /**
     * Assigned by the private constructor during class initialisation. Because it has no
     * initialiser of its own, it is already set when a static call such as DBHistoryHelper's use
     * of getAll runs.
     */
    private static DBConnect db;

    private static DBBrowserStarHelper instance = new DBBrowserStarHelper();

    private DBBrowserStarHelper() {
        db = DBConnect.getInstance();
    }

    public static DBBrowserStarHelper getInstance() {
        return instance;
    }

    /*
     * 用户添加书签
     * */
    public void insertStar(String name, String url) {
        // Writes locally first, then pushes to the server.
        insert(name, url);
        BookmarkSyncManager.push(name, url);
    }

    /*
     * 只写本地（同一网址只留一行）
     * */
    public void insert(String name, String url) {
        try {
            // Deleting every row with this URL before inserting keeps one row per URL and re-adds
            // the bookmark as a new row.
            db.getWritableDatabase().execSQL("DELETE FROM bt_browser_star where website_url = ?", new Object[]{url});
            db.getWritableDatabase().execSQL("insert into bt_browser_star (website_name,website_url) values (?,?)",
                    new Object[]{name, url});
        } catch (Exception ex) {
            // Errors are printed and swallowed, so callers cannot tell whether the write happened.
            ex.printStackTrace();
        }
    }

    /**
     * 该网址是否已加书签
     */
    public boolean isStar(String url) {
        Cursor cursor = null;
        try {
            cursor = db.getReadableDatabase().rawQuery("select * from bt_browser_star where website_url = ?", new String[]{url});
            // True when at least one row matches; any error falls through to false.
            return cursor.moveToNext();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /*
     * 查询全部书签，最新的在前
     * */
    public List<BrowserStarInfo> getAllData() {
        return getAll("bt_browser_star");
    }

    /*
     * 书签表和历史表同一结构：整表读出，最新的在前
     * */
    static List<BrowserStarInfo> getAll(String table) {
        List<BrowserStarInfo> list = new ArrayList<BrowserStarInfo>();
        Cursor cursor = null;
        try {
            // The table name is joined into the SQL text. Callers in these files pass one of the
            // two fixed table names.
            cursor = db.getReadableDatabase().rawQuery("select * from " + table + " order by id desc", null);
            while (cursor.moveToNext()) {
                BrowserStarInfo info = new BrowserStarInfo();
                // Columns are found by name, so the table must have id, website_name and
                // website_url.
                info.setId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setWebsiteName(cursor.getString(cursor.getColumnIndex("website_name")));
                info.setWebsiteUrl(cursor.getString(cursor.getColumnIndex("website_url")));
                list.add(info);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 按网址删除书签
     */
    public void delete(String url) {
        // No catch here, so an SQL error reaches the caller and the sync delete is skipped.
        db.getWritableDatabase().execSQL("DELETE FROM bt_browser_star where website_url = ?", new Object[]{url});
        BookmarkSyncManager.delete(url);
    }

    /**
     * 按 id 删除书签
     */
    public void delete(int id) {
        String url = null;
        // Looks up the URL for this id so that the URL-based delete can run and the sync gets a
        // URL. Every row sharing that URL is removed.
        Cursor cursor = db.getReadableDatabase().rawQuery("select website_url from bt_browser_star where id = ?", new String[]{String.valueOf(id)});
        if (cursor.moveToNext()) {
            url = cursor.getString(0);
        }
        cursor.close();
        // An unknown id deletes nothing and sends nothing.
        if (url != null) {
            delete(url);
        }
    }
}
