/*
 * Holds the SQL statements that create the download database's tables and runs each of them
 * against a given database. createTable finds the statements by reflection over the class's own
 * declared fields, so every field added here must be a String holding one complete statement.
 */
package com.vallanex.download.db.table;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

public class CreateTableCommon {
    public static void createTable(SQLiteDatabase db) {
        // Reflection returns the fields in no fixed order; each statement uses "if not exists", so
        // the order does not matter and running them again is harmless.
        Field[] fields = CreateTableCommon.class.getDeclaredFields();
        try {
            // The instance only serves as the receiver for field.get; the fields are static, so
            // its state is never read.
            CreateTableCommon obj = CreateTableCommon.class.newInstance();
            for (Field field : fields) {
                // The loop sits inside the try, so one failing statement skips all the fields
                // after it, and the error is only printed.
                db.execSQL((String) field.get(obj));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final String createSql5 = "create table if not exists bt_browser_star " +
            "(id integer primary key AUTOINCREMENT,website_name varchar(" + 200 + "),website_url varchar(" + 1000 + "))";
    public static final String createSql8 = "create table if not exists bt_history_tb " +
            "(id integer primary key AUTOINCREMENT,website_name varchar(" + 200 + "),website_url varchar(" + 1000 + "))";
    public static final String createSql9 = "create table if not exists yq_key " +
            "(id integer primary key AUTOINCREMENT,key_url varchar(" + 200 + "),key_path varchar(" + 500 + "),key_byte_json varchar(1000))";
    public static final String createSql10 = "create table if not exists bt_zm_tb " +
            "(id integer primary key AUTOINCREMENT,website_name varchar(" + 1000 + "),website_url varchar(" + 1000 + "),state integer)";


}
