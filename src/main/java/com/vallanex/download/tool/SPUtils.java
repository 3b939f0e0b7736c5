/*
 * Static helpers around one private SharedPreferences file, "initData", opened from
 * DownloadInit.globalContext when the class first loads, so that context must be set before any
 * member is used. The typed putData overloads write one key and commit synchronously, and the
 * matching getData overloads read it back with a caller default; login state, a one-time flag, a
 * stored update list and a generated identifier with its creation time are built on them. Other
 * helpers read app and device facts: version, install channel, clipboard text and storage paths.
 */
package com.vallanex.download.tool;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.model.VersionUpdate;
import com.meituan.android.walle.WalleChannelReader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SPUtils {
    /**
     * Evaluated in the static initializer, so touching any member of this class with globalContext
     * still null throws during class loading.
     */
    public static final SharedPreferences sp = DownloadInit.globalContext.getSharedPreferences("initData", Context.MODE_PRIVATE);

    //弹窗弹出次数
    public static final String SIZE_POP_KEY = "SHOW_POP_KEY";
    public static final String SHOW_POP_SIZE_KEY = "SHOW_POP_SIZE_KEY";

    public static final String AUTO_SHOW_DIALOG_KEY = "AUTO_SHOW_DIALOG_KEY";
    //导航信息
    public static final String NAVIGATION_KEY = "NAVIGATION_KEY";


    //获取唯一标志符
    public static String getSingleValue() {
        // Generated and stored on the first call only; later calls return the stored value, so the
        // result is stable across launches until the app's data is cleared.
        String singleValue = sp.getString("singleValue", null);
        if (singleValue == null) {
            // The result looks like MODEL + ":a" + an unpadded timestamp, e.g. a time part of
            // "14:7:9:42" for 14:07:09.042.
            singleValue = Build.MODEL + ":" + getAndroidId();
            SharedPreferences.Editor editor = sp.edit();
            //写入key
            editor.putString("singleValue", singleValue);
            //写入创建时间
            editor.putString("createTime", DateUtils.getTodayTime());
            // Both keys go out in one synchronous commit, so whenever this path writes the
            // identifier, a creation time is stored with it.
            editor.commit();
            editor.clear();
        }
        return singleValue;
    }

    public static String getCreateTime() {
        // Empty until getSingleValue has generated the identifier.
        return sp.getString("createTime", "");
    }

    public static VersionUpdate getUpdateInfo() {
        String data = getData("update_data");
        // A missing or blank "update_data" gives null instead of a parse.
        if (StringUtils.isBlank(data) || data == null) return null;
        Type type = new TypeToken<ArrayList<VersionUpdate>>() {
        }.getType();
        // The stored value is a JSON array of VersionUpdate, and only its first element is
        // returned.
        List<VersionUpdate> versionUpdateList = DataParseTools.gson.fromJson(data, type);
        return versionUpdateList.get(0);
    }

    /**
     * 返回创建时间和渠道
     */
    public static String getCreateTimeAndChannel() {
        // Joined with "%%%", so the result reads createTime + "%%%" + channel, and an empty
        // createTime leaves it starting with "%%%".
        return getCreateTime() + "%%%" + getChannel();
    }

    public static String getChannel() {
        try {
            // Reads the channel written into the APK by Walle; a blank value or any exception
            // falls through to the fixed default below.
            String channel = WalleChannelReader.getChannel(DownloadInit.globalContext);
            if (StringUtils.isNotBlank(channel))
                return channel;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "huawei";
    }

    //获取存储路径
    public static String getSavePath() {
        // A stored "rootDataPath" wins; otherwise the path is the public DCIM folder plus
        // "YQDownload".
        String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator;
        //优先使用自定义的路径
        return sp.getString("rootDataPath", basePath + "YQDownload");
    }

    public static String getBaseMyFileName() {
        return File.separator + "YQDownload" + File.separator;
    }

    //获取写入的文件信息存储地址
    public static String getBasePath() {
        return DownloadInit.globalContext.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * Shares "rootDataPath" with getSavePath, so once it is set both return the same path;
     * otherwise the pieces give files dir + "//YQDownload//keyLoc", with doubled separators.
     */
    public static String getKeySavePath() {
        //优先使用自定义的路径
        return sp.getString("rootDataPath", getBasePath() + getBaseMyFileName() + File.separator + "keyLoc");
    }

    public static boolean isAndroid30() {
        // Tests the app's targetSdkVersion, not the version of the device it runs on.
        return DownloadInit.globalContext.getApplicationInfo().targetSdkVersion >= 30;
    }

    //获取当前APP的版本名
    public static String getAppVersionName() {
        // Returns "" when the version name is null or empty or when the lookup throws.
        String versionName = "";
        try {
            PackageInfo pi = DownloadInit.globalContext.getPackageManager().getPackageInfo(DownloadInit.globalContext.getPackageName(), 0);
            versionName = pi.versionName;//版本名
            if (versionName == null || versionName.length() <= 0) {

                return "";
            }
        } catch (Exception e) {

            LogcatHelper.getInstance().log(e);
        }
        return versionName;
    }

    public static String getAndroidId() {
        // Built from the current time, not from the system's device identifier: "a" followed by
        // getDeviceIdByDate().
        return "a" + SPUtils.getDeviceIdByDate();
    }

    /**
     * 根据日期生成设备id，精度为毫秒
     */
    public static String getDeviceIdByDate() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int mill = cal.get(Calendar.MILLISECOND);

        // substring(2, 4) keeps the last two digits of a four-digit year; no field is zero-padded,
        // and the month is shifted from Calendar's 0-based value.
        String s_year = ("" + year).substring(2, 4);
        return s_year + "/" + month + "/" + day + "-" + hour + ":" + minute + ":" + second + ":" + mill;
    }

    public static Double getLocalVersionName(Context ctx) {
        Double versionCode = 0.0;
        try {
            PackageInfo pi = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Parses the version name as a number, so "3.9" becomes 3.9; only
            // NameNotFoundException is caught, so a name such as "1.2.3" makes Double.valueOf
            // throw NumberFormatException to the caller.
            versionCode = Double.valueOf(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {

            LogcatHelper.getInstance().log(e);
        }
        return versionCode;
    }

    //获取系统型号
    public static String getSystemModel() {
        return android.os.Build.MODEL;
    }

    //是否用户登录了
    public static boolean isLogin() {

        String token = getData("login_info", null);
        // Any stored value other than the "未登录" marker counts as logged in; a missing key counts
        // as logged out.
        return token != null && !token.equals("未登录");
    }

    //获取剪贴板
    public static String paste() {
        // 获取剪贴版
        ClipboardManager clipboard = (ClipboardManager) DownloadInit.globalContext
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData;
        String textData = "";
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            clipData = clipboard.getPrimaryClip();
            // 防止clipData为null时发生崩溃
            if (clipData != null && clipData.getItemCount() > 0) {
                // getText() is null for a non-text item, and String.valueOf then gives the
                // four-letter string "null" rather than an empty one.
                textData = String.valueOf(clipData.getItemAt(0).getText());
            }
        }
        if (!TextUtils.isEmpty(textData)) {
            return textData;
        }
        return "";
    }

    public static void setCurrentSearch(String keyword, String konwledgeName) {
        // Stored as keyword + "%%%%" + name, so a reader must split on four percent signs.
        putData("current_search_", keyword + "%%%%" + konwledgeName);
    }


    /**
     * 退出登录
     */
    public static void quitLogin() {
        // Storing a null string removes the key in SharedPreferences, so isLogin() then sees null
        // and returns false.
        putData("login_info", null);
    }

    /**
     * vivo 一次性打开权限
     */
    public static boolean isVivoOneOpen() {
        String oneOpen = getData("one_open_vivo", "");
        boolean isVivoOneOpen = false;
        // True only on the first call where the OSUtils check passes and the flag is still blank;
        // that call stores "1", so every later call returns false.
        if (OSUtils.isVivo() && StringUtils.isBlank(oneOpen)) {
            isVivoOneOpen = true;
            putData("one_open_vivo", "1");
        }
        return isVivoOneOpen;
    }



    /**
     * 获取当前应用的包名
     *
     * @return 返回包名
     */
    public static String getPageName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Returns null instead of throwing when the lookup fails.
            return packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保存数据
     */
    public static synchronized void putData(String key, String data) {

        // Only this overload is synchronized; each putData commits on the calling thread, which
        // blocks until the write reaches disk.
        SharedPreferences.Editor editor = sp.edit();
        //写入key
        { //写入数据
            editor.putString(key, data);
        }
        editor.commit();
        editor.clear();
    }

    /**
     * 保存数据
     */
    public static void putData(String key, long data) {

        SharedPreferences.Editor editor = sp.edit();

        { //写入数据
            editor.putLong(key, data);
        }
        editor.commit();
        editor.clear();
    }


    /**
     * 保存数据
     */
    public static void putData(String key, int data) {

        SharedPreferences.Editor editor = sp.edit();
        //写入key
        { //写入数据
            editor.putInt(key, data);
        }
        editor.commit();
        editor.clear();
    }


    /**
     * 保存数据
     */
    public static void putSetData(String key, Set<String> data) {
        SharedPreferences.Editor editor = sp.edit();
        //写入key
        //写入数据
        editor.putStringSet(key, data);

        editor.commit();
        editor.clear();
    }


    /**
     * 获取数据(默认返回null)
     */
    public static String getData(String key) {
        // Null for a missing key, so callers must check before use.
        return sp.getString(key, null);
    }


    /**
     * 获取数据(无数据时返回defData)
     */
    public static String getData(String key, String defData) {

        return sp.getString(key, defData);
    }


    /**
     * 获取数据(默认获取这个long数据)
     */
    public static long getData(String key, long defData) {

        return sp.getLong(key, defData);
    }


    /**
     * 获取数据(默认获取这个Int数据)
     */
    public static int getData(String key, int defData) {

        // The type of the default picks the overload: getData("reqNotify", 1) reads an int, and
        // reading a key stored with another type throws ClassCastException from SharedPreferences.
        return sp.getInt(key, defData);
    }


    /**
     * 获取数据(默认返回"not null")
     */
    public static String getDataNotNull(String key) {

        // Returns the literal "not null" for a missing key, so that string can't be told apart
        // from a stored "not null".
        return sp.getString(key, "not null");
    }
}
