/*
 * Records reported sites in the ReportInfo table through the xUtils DbManager. Each URL is stored
 * in a reduced form, so different URLs of one site match a single row. init must run before any
 * other method, because it sets the static db field they all use. insertReport, urlExists and
 * batchDeleteByUrls reduce their input before storing or comparing it, while deleteByUrl uses its
 * argument as given. The delete and listing methods throw to the caller; insertReport,
 * getMaxReportId and urlExists print errors and return a default.
 */
package com.vallanex.clouddownload.db;

import com.vallanex.clouddownload.model.ReportInfo;
import com.vallanex.download.db.XUtilsDBBase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;

public class DbReportHelper {

    private static DbManager db;

    public static void init(){
        db = XUtilsDBBase.getInstance().getDbManager();
    }

    public static void insertReport(ReportInfo info){
        try {
            // The object passed in is changed too: its url becomes the reduced form.
            info.setUrl(reduce(info.getUrl()));
            // A site already on record is skipped. urlExists reduces again, which gives an already
            // reduced value back unchanged.
            if(!urlExists(info.getUrl())) db.save(info);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void deleteById(int id) throws Throwable{
        db.deleteById(ReportInfo.class, id);
    }

    public static int getMaxReportId(){
        try {
            // Sorting by id descending and taking one row gives the highest id; an empty table or
            // an error gives 0.
            ReportInfo info = db.selector(ReportInfo.class).orderBy("id", true).limit(1).findFirst();
            if (info != null) return info.getId();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * 删除数据
     */
    public static void deleteByUrl(String url) throws Throwable{
        WhereBuilder where = WhereBuilder.b("url", "=", url);
        db.delete(ReportInfo.class, where);
    }

    public static void batchDeleteByUrls(List<String> urlList) throws  Throwable{
        // Entries are reduced as insertReport stores them.
        List<String> reduced = new ArrayList<>();
        for (String url : urlList) reduced.add(reduce(url));
        WhereBuilder where = WhereBuilder.b("url", "in", reduced.toArray());
        db.delete(ReportInfo.class, where);
    }

    public static void clearAllReports() throws Throwable {
        db.delete(ReportInfo.class);
    }

    public static boolean urlExists(String url){
        try {
            url = reduce(url);
            ReportInfo info = db.selector(ReportInfo.class).where("url", "=", url).findFirst();
            if (info != null) return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /** The form a report is stored and compared in: the host of a URL, a three-label name cut to its last two, lowercased. */
    private static String reduce(String url) {
        String host = null;
        try{
            URL parsedUrl = new URL(url);
            host = parsedUrl.getHost();
        }catch (MalformedURLException ex){
            host = null;
        }
        if(!StringUtils.isBlank(host)) url = host;
        // 三段式域名去掉第一段，如 www.a.com -> a.com
        String[] arr = url.split("\\.");
        if(arr.length == 3) url = arr[1] + "." + arr[2];
        // Locale.ROOT keeps lowercasing the same whatever the device locale is.
        url = url.toLowerCase(Locale.ROOT);
        return url;
    }

    public static List<ReportInfo> getAllReports() throws  Throwable{
        return db.selector(ReportInfo.class).findAll();
    }
}
