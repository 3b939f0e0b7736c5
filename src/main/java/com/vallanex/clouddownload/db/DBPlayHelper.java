/*
 * Stores and looks up a playback position per URL in the PlayInfo table, through the xUtils
 * DbManager taken from XUtilsDBBase. One eagerly created instance holds that manager.
 * addDataOrUpdate finds any existing row for the URL with getDataInfoByUrl and reuses its id, so
 * saveOrUpdate overwrites that row instead of adding another. The database methods catch and print
 * errors, so a failure shows up as 0, null or no change.
 */
package com.vallanex.clouddownload.db;

import com.vallanex.clouddownload.model.PlayInfo;
import com.vallanex.download.db.XUtilsDBBase;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class DBPlayHelper {

    /**
     * Created when the class loads, so the first use of the class is what runs the XUtilsDBBase
     * lookup in the constructor.
     */
    private static DBPlayHelper instance = new DBPlayHelper();
    private DbManager dbManager;

    private DBPlayHelper(){
        dbManager = XUtilsDBBase.getInstance().getDbManager();
    }

    public static DBPlayHelper getInstance(){
        return instance;
    }

    /**
     * 添加或者更新播放进度
     */
    public void addDataOrUpdate(String url, long pos){
        try {
            PlayInfo playInfo = new PlayInfo();
            playInfo.setUrl(url);
            playInfo.setProgress(pos);
            // If this lookup fails it returns null, and the new progress is then saved without an
            // id.
            PlayInfo item = getDataInfoByUrl(url);
            if(item != null){
                // Copying the stored id is what makes saveOrUpdate replace the row for this URL
                // rather than insert a second one.
                playInfo.setId(item.getId());
            }
            dbManager.saveOrUpdate(playInfo);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 通过url获取播放进度
     */
    public long getProgressByUrl(String url){
        try {
            PlayInfo item = dbManager.selector(PlayInfo.class).where("url", "=", url).findFirst();
            // A missing row and a failed query both fall through to 0, so callers cannot tell them
            // apart from a stored position of 0.
            if(item != null) return item.getProgress();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * 通过url获取记录
     */
    public PlayInfo getDataInfoByUrl(String url){
        try {
            return dbManager.selector(PlayInfo.class).where("url", "=", url).findFirst();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * 清空历史
     */
    public void deleteData(){
        try {
            dbManager.delete(PlayInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 按id删除记录
     */
    public void deleteDataById(int id){
        try {
            dbManager.deleteById(PlayInfo.class, id);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 按url删除记录
     */
    public void deleteDataByUrl(String url){
        try {
            PlayInfo item = getDataInfoByUrl(url);
            if(item != null) {
                // Only the first row matching the URL is found and removed, by its id.
                dbManager.deleteById(PlayInfo.class, item.getId());
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
