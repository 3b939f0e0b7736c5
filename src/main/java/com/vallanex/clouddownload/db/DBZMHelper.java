/*
 * Keeps pairs of a video path and a task id in the raw SQLite table bt_zm_tb through DBConnect.
 * The path goes in website_name, the task id in website_url, and state 1 marks a pending row.
 * insert first removes any row with the same task id, so each task id keeps one row through that
 * path. update sets state to 0, which hides the row from getAllDataByState only. The query methods
 * print errors and close their cursors in finally, while delete, update and deleteAll let SQL
 * exceptions reach the caller.
 */
package com.vallanex.clouddownload.db;

import android.database.Cursor;

import com.vallanex.clouddownload.model.ZmTaskId;
import com.vallanex.download.db.table.DBConnect;

import java.util.ArrayList;
import java.util.List;

public class DBZMHelper{

    /**
     * Static, but assigned in the private constructor, which runs once when the instance below is
     * created at class load.
     */
    private static DBConnect db;

    private static DBZMHelper instance = new DBZMHelper();

    private DBZMHelper(){
        db = DBConnect.getInstance();
    }

    public static DBZMHelper getInstance(){
        return instance;
    }

    /*
     * 向数据库中插入数据
     * */
    public void insert(String videoPath, String taskId) {
        // exists and delete(String) both match on website_url, so an older row for this task id is
        // removed before the new one is added.
        if (exists(taskId)) {
            delete(taskId);
        }
        // New rows always start with state 1, which makes them visible to getAllDataByState.
        String insertSQL = "insert into bt_zm_tb (website_name,website_url,state) values (?,?,1)";
        try {
            db.getWritableDatabase().execSQL(insertSQL, new Object[]{videoPath, taskId});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 判断指定表是否存在这条记录
     */
    public boolean exists(String id) {
        Cursor cursor = null;
        try {
            String sql = "select * from bt_zm_tb where website_url = ?";
            cursor = db.getReadableDatabase().rawQuery(sql, new String[]{id});
            //判断游标是否为空
            if (cursor == null) {
                return false;
            }
            //遍历游标
            else if (cursor.moveToNext()) {
                return true;
            }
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
     * 查询state为1的数据（最多300条）
     * */
    public List<ZmTaskId> getAllDataByState() {
        List<ZmTaskId> tasks = new ArrayList<ZmTaskId>();
        Cursor cursor = null;
        try {
            // Newest rows come first by id, capped at 300. No rows gives an empty list, and an
            // error partway through returns the rows read so far.
            cursor = db.getReadableDatabase().rawQuery("select * from bt_zm_tb where state = 1 order by id desc limit 300", null);
            //判断游标是否为空
            if (cursor == null) {
                return null;
            }
            //遍历游标
            while (cursor.moveToNext()) {
                ZmTaskId task = new ZmTaskId();
                // Columns are looked up by name because the query selects every column.
                task.setId(cursor.getInt(cursor.getColumnIndex("id")));
                task.setVideoPath(cursor.getString(cursor.getColumnIndex("website_name")));
                task.setTaskId(cursor.getString(cursor.getColumnIndex("website_url")));
                tasks.add(task);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tasks;
    }

    /*
     * 查找数据
     * */
    public List<ZmTaskId> getAllDataByPath(String videoPath) {
        List<ZmTaskId> tasks = new ArrayList<ZmTaskId>();
        Cursor cursor = null;
        try {
            String sql = "select * from bt_zm_tb where website_name = ?";
            // This is an exact match on website_name, and several task ids may share one path, so
            // the list can hold more than one entry.
            cursor = db.getReadableDatabase().rawQuery(sql, new String[]{videoPath});
            //判断游标是否为空
            if (cursor == null) {
                return null;
            }
            //遍历游标
            while (cursor.moveToNext()) {
                ZmTaskId task = new ZmTaskId();
                task.setId(cursor.getInt(cursor.getColumnIndex("id")));
                task.setVideoPath(cursor.getString(cursor.getColumnIndex("website_name")));
                task.setTaskId(cursor.getString(cursor.getColumnIndex("website_url")));
                tasks.add(task);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tasks;
    }

    /**
     * 字幕任务所属的视频路径，没有这条任务时为 null
     */
    public String getVideoPath(String taskId) {
        Cursor cursor = null;
        try {
            cursor = db.getReadableDatabase().rawQuery("select website_name from bt_zm_tb where website_url = ?", new String[]{taskId});
            // If rawQuery throws, cursor stays null: the catch prints the error, finally skips
            // close, and null is returned.
            if (cursor.moveToNext()) return cursor.getString(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 删除数据库数据
     */
    public void delete(int id) {
        // The id is an int, so the concatenation can only place a number in the SQL.
        String sql = "DELETE FROM bt_zm_tb where id =" + id;
        db.getWritableDatabase().execSQL(sql);
    }

    /**
     * 更新数据库数据
     */
    public void update(int id) {
        // A row with state 0 drops out of getAllDataByState but is still found by exists,
        // getAllDataByPath and getVideoPath.
        String sql = "update bt_zm_tb SET state = 0 WHERE id = " + id;
        db.getWritableDatabase().execSQL(sql);
    }

    /*
     * 按url删除数据
     * */
    public void delete(String url) {
        // The task id is bound as a parameter, and every row with it is removed.
        String deleteSql = "DELETE FROM bt_zm_tb where website_url = ?";
        db.getWritableDatabase().execSQL(deleteSql, new Object[]{url});
    }

    /**
     * 删除表bt_zm_tb数据
     */
    public void deleteAll() {
        // Every row is removed whatever its state.
        String sql = "DELETE FROM bt_zm_tb";
        db.getWritableDatabase().execSQL(sql);
    }
}
