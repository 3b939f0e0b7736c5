/*
 * Wraps the xUtils DbManager for DownloadInfo records: saving, lookups by task id, url or save
 * path, deletion, and lists filtered by status. Deletion works together with SPUtils flags keyed
 * by task id, and addOrUpdate reads one of them so that a task removed through delete(String) is
 * not saved again. Every DbException is printed and swallowed, so callers get null or an empty
 * list instead of an exception.
 */
package com.vallanex.download.db.table;

import com.vallanex.download.db.XUtilsDBBase;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.tool.SPUtils;
import com.vallanex.download.tool.SortUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class DBDownloadHelper {

    private static DBDownloadHelper dbHelper = new DBDownloadHelper();

    /**
     * This field is static but is assigned in the constructor, which runs once, when dbHelper is
     * initialised.
     */
    private static DbManager db;

    private DBDownloadHelper() {
        db = XUtilsDBBase.getInstance().getDbManager();
    }

    public static DBDownloadHelper getInstance() {
        return dbHelper;
    }

    public void addOrUpdate(DownloadInfo data) {
        try {
            // A "<taskId>_d" value of "1" marks a task that was deleted by id; returning here
            // keeps any later call from recreating its row.
            if(SPUtils.getData(data.getTaskId() + "_d", "0").equals("1")){
                return;
            }
            db.saveOrUpdate(data);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public String getIdByUrl(String url) {
        // Throws NullPointerException when no row has this url, because getDownloadInfoByUrl then
        // returns null.
        return getDownloadInfoByUrl(url).getTaskId();
    }

    public DownloadInfo getDataById(String taskId) {
        DownloadInfo data = null;
        try {
            data = db.findById(DownloadInfo.class, taskId);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return data;
    }

    public boolean isDownload(String url) {
        return getDownloadInfoByUrl(url) != null;
    }

    public DownloadInfo getDownloadInfoByUrl(String url) {
        DownloadInfo data = null;
        try {
            data = db.selector(DownloadInfo.class).where("url", "=", url).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return data;
    }

    public DownloadInfo getDownloadInfoByPath(String path) {
        DownloadInfo data = null;
        try {
            // The first query tries the parent directory of path, which matches records whose
            // fileSavePath is the folder holding the file. Only when nothing matches does the
            // second query look for the path itself. Example: for /a/b/c.mp4 it queries /a/b
            // first, then /a/b/c.mp4.
            DownloadInfo info = db.selector(DownloadInfo.class).where("fileSavePath", "=", new File(path).getParent()).findFirst();
            if(info == null){
                info = db.selector(DownloadInfo.class).where("fileSavePath", "=", path).findFirst();
            }
            data = info;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return data;
    }

    public DownloadInfo getDownloadInfoById(String id) {
        DownloadInfo data = null;
        try {
            data = db.selector(DownloadInfo.class).where("taskId", "=", id).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return data;
    }

    public void delete(DownloadInfo data) {
        try {
            // The "<taskId>" stop flag ends the m3u8 progress thread of this task.
            SPUtils.putData(data.getTaskId(), "1");
            db.delete(data);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void delete(String taskId) {
        try {
            // Both overloads set the "<taskId>" stop flag; only this one also sets the "_d" flag
            // that addOrUpdate checks. delete(DownloadInfo) leaves "_d" unset.
            SPUtils.putData(taskId, "1");
            SPUtils.putData(taskId + "_d", "1");
            db.deleteById(DownloadInfo.class, taskId);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public List<DownloadInfo> getAllData() {
        List<DownloadInfo> data = new ArrayList<>();
        try {
            // If findAll yields null, the guard below keeps the result an empty list.
            List<DownloadInfo> tempDataList = db.findAll(DownloadInfo.class);
            if (tempDataList != null) {
                data.addAll(tempDataList);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return data;
    }

    public List<DownloadInfo> getDownloadData() {
        List<DownloadInfo> data = new ArrayList<>();
        try {
            // Returns every record that is not complete, paused ones included. SQL orders them by
            // taskId, and the list is then passed through SortUtils.sortingData.
            List<DownloadInfo> tempDataList = db.selector(DownloadInfo.class).where("status", "!=", "complete").orderBy("taskId").findAll();
            if (tempDataList != null) {
                data.addAll(tempDataList);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return SortUtils.sortingData(data);
    }

    public List<DownloadInfo> getDownloadingData() {
        List<DownloadInfo> data = new ArrayList<>();
        List<DownloadInfo> tempDataList = getDownloadData();
        for (DownloadInfo downloadInfo : tempDataList) {
            // getStatus() must be non-null for every unfinished record, or this line throws.
            // Paused tasks are the only ones filtered out.
            if (!downloadInfo.getStatus().equals("pause")) {
                data.add(downloadInfo);
            }
        }
        return data;
    }

    public List<DownloadInfo> getCompleteData() {
        List<DownloadInfo> data = new ArrayList<>();
        try {
            List<DownloadInfo> tempDataList = db.selector(DownloadInfo.class).where("status", "=", "complete").orderBy("taskId").findAll();
            if (tempDataList != null) {
                data.addAll(tempDataList);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return SortUtils.sortingData(data);
    }

}
