/*
 * Caches m3u8 key data in the yq_key table of the DBConnect database, one row per key URL. insert
 * replaces any earlier row for that URL, and getData reads it back as a KeyDataInfo.
 */
package com.vallanex.download.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vallanex.download.db.table.DBConnect;
import com.vallanex.download.model.KeyDataInfo;

/**
 * m3u8 密钥缓存，表 yq_key(key_url, key_path, key_byte_json)
 */
public class DBKeyHelper {

    private static DBKeyHelper instance = new DBKeyHelper();

    public static DBKeyHelper getInstance() {
        return instance;
    }

    /**
     * Delete then insert keeps at most one row per key URL; synchronized stops two callers of this
     * helper from interleaving the two steps.
     */
    public synchronized void insert(String keyUrl, String keyPath, String keyByteJson) {
        SQLiteDatabase db = DBConnect.getInstance().getWritableDatabase();
        db.delete("yq_key", "key_url = ?", new String[]{keyUrl});
        ContentValues values = new ContentValues();
        values.put("key_url", keyUrl);
        values.put("key_path", keyPath);
        values.put("key_byte_json", keyByteJson);
        db.insert("yq_key", null, values);
    }

    /**
     * 没有缓存时返回 null
     */
    public synchronized KeyDataInfo getData(String keyUrl) {
        SQLiteDatabase db = DBConnect.getInstance().getReadableDatabase();
        // try-with-resources closes the cursor on every path, including the early return.
        try (Cursor cursor = db.query("yq_key", new String[]{"key_path", "key_byte_json"},
                "key_url = ?", new String[]{keyUrl}, null, null, null)) {
            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                return new KeyDataInfo(cursor.getString(0), cursor.getString(1));
            }
        }
        return null;
    }
}
