/*
 * Opens the SQLite database "dl_download" through one shared helper built from the global context,
 * and creates any missing tables both on first creation and on every upgrade. An upgrade only adds
 * missing tables through CreateTableCommon; it never drops or alters existing ones.
 */
package com.vallanex.download.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallanex.download.DownloadInit;

/*********************************
 ** 数据库连接类
 *********************************/
public class DBConnect extends SQLiteOpenHelper {

    /**
     * Built while the class loads, so DownloadInit.globalContext must already be set by then,
     * because the constructor reads it at that point.
     */
    private static DBConnect dbConnect = new DBConnect();


    public static DBConnect getInstance() {
        return dbConnect;
    }

    private DBConnect() {
        super(DownloadInit.globalContext, "dl_download", null, 20);

    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        CreateTableCommon.createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        CreateTableCommon.createTable(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

}
