/*
 * Saves and reads BrowWindowInfo rows through the xUtils DbManager held by one eagerly created
 * instance. Writes go straight to saveOrUpdate or delete, with errors printed. The list queries
 * sort by id ascending and turn a null result or a DbException into an empty list, so they never
 * return null. getMaxId relies on that ordering in getAll and takes the id of the last row.
 */
package com.vallanex.clouddownload.db;

import com.vallanex.clouddownload.model.BrowWindowInfo;
import com.vallanex.download.db.XUtilsDBBase;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class DbWindowHelper {

    private static DbWindowHelper instance = new DbWindowHelper();

    private DbManager dbManager;

    private DbWindowHelper(){
        dbManager = XUtilsDBBase.getInstance().getDbManager();
    }

    public static DbWindowHelper getInstance(){
        return instance;
    }

    /**
     * 添加或者更新数据
     */
    public void addDataOrUpdate(BrowWindowInfo info){
        try {
             dbManager.saveOrUpdate(info);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 清空历史
     */
    public void deleteData(){
        try {
            dbManager.delete(BrowWindowInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 按id删除记录
     */
    public void deleteDataById(int id){
        try {
            dbManager.deleteById(BrowWindowInfo.class, id);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public List<BrowWindowInfo> getWindowsByType(String type){
        List<BrowWindowInfo> list = null;
        try {
            // Rows with state 0 are left out, and the rest must match wType exactly.
            list = dbManager.selector(BrowWindowInfo.class).where("state", "!=", 0).and("wType",
                    "=", type).orderBy("id").findAll();
        }catch (DbException e) {
            e.printStackTrace();
        }
        // A null result and a caught DbException both end up as an empty list here.
        return list == null ? (new ArrayList<BrowWindowInfo>()) : list;
    }

    public List<BrowWindowInfo> getAll(){
        List<BrowWindowInfo> list = null;
        try {
            list =  dbManager.selector(BrowWindowInfo.class).orderBy("id").findAll();
        }catch (DbException e) {
            e.printStackTrace();
        }

        return  list == null ? (new ArrayList<BrowWindowInfo>()) : list;
    }

    public int getMaxId(){
        // Loads every row to read one id. With ids 1, 4 and 7 the last row gives 7, and an empty
        // or failed read gives 0.
        List<BrowWindowInfo> list = getAll();
        if (list.size() == 0) return 0;
        return list.get(list.size() - 1).getId();
    }

    public BrowWindowInfo getDataById(int id){
        BrowWindowInfo item = null;
        try {
            // Null when no row has this id or when the query fails.
            item = dbManager.selector(BrowWindowInfo.class).where("id", "=", id).findFirst();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return item;
    }
}
