/*
 * Wraps one private SharedPreferences file, "initData", with typed get and put helpers, and builds
 * app-level values on top of it: night mode, a lazily created device identifier, login state,
 * update info and a few one-time flags. Writes go through the putData overloads, which commit
 * synchronously, and reads go through getData with a default value. Channel and save path are read
 * through the SPUtils class in the download tool package. isWW records the outcome of a network
 * check, and isTbVip writes login keys when its input matches a stored value.
 */
package com.vallanex.clouddownload.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.reflect.TypeToken;
import com.vallanex.clouddownload.ApplicationData;
import com.vallanex.clouddownload.model.VersionUpdate;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.LogcatHelper;
import com.vallanex.download.tool.NetWorkHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SPUtils {
    /**
     * Initialized when the class loads, so ApplicationData.globalContext must already be set
     * before any SPUtils member is first used.
     */
    public static SharedPreferences sp = ApplicationData.globalContext.getSharedPreferences("initData", Context.MODE_PRIVATE);


    public final static String NAVIGATION_KEY = "NAVIGATION_KEY";
    public final static String SHOW_POP_SIZE_KEY = "SHOW_POP_SIZE_KEY";
    public final static String SHOW_POP_KEY = "SHOW_POP_KEY";
    public final static String AUTO_SHOW_DIALOG_KEY = "AUTO_SHOW_DIALOG_KEY";
    public final static String GOOGLE = "GOOGLE";
    public final static String KEY_NIGHT_MODE = "KEY_NIGHT_MODE";

    public final static String IS_WW = "IS_WW";
    public final static String IS_TB = "IS_TB";
    public final static String OPEN_PC_WEB = "OPEN_PC_WEB";

    public static int getNightMode() {
        // Defaults to following the system when no mode has been saved.
        return sp.getInt(KEY_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void setNightMode(int mode) {
        sp.edit().putInt(KEY_NIGHT_MODE, mode).apply();
    }

    /**
     * The identifier is built only on the first call, from Build.MODEL and getAndroidId, and saved
     * together with the creation time; later calls return the saved string, so it stays fixed even
     * though getAndroidId is based on the clock.
     */
    public static String getSingleValue() {
        String singleValue = sp.getString("singleValue", null);
        if (singleValue == null) {
            singleValue = Build.MODEL + ":" + getAndroidId();
            final SharedPreferences.Editor editor = sp.edit();
            editor.putString("singleValue", singleValue);
            editor.putString("createTime", DateUtils.getTodayTime());
            // commit() writes synchronously, so getCreateTime sees the new value as soon as this
            // returns.
            editor.commit();
            editor.clear();
        }
        return singleValue;
    }

    public static boolean isNAVIGATIONState() {
        // A missing or blank value, or the literal string "null", counts as the default navigation
        // state; isNavigation applies the same test.
        String navigationData = com.vallanex.clouddownload.utils.SPUtils.getData(NAVIGATION_KEY);
        if (StringUtils.isBlank(navigationData) || navigationData.equals("null"))
            return true;
        else
            return false;
    }

    public static String getCreateTime() {
        return sp.getString("createTime", "");
    }

    public static VersionUpdate getUpdateInfo() {
        String data = com.vallanex.clouddownload.utils.SPUtils.getData("update_data");
        // The stored data is parsed as a JSON array of VersionUpdate and the first element is
        // returned; missing or blank data returns null.
        if (!StringUtils.isBlank(data) && data != null) {
            Type listType = new TypeToken<ArrayList<VersionUpdate>>() {
            }.getType();
            List<VersionUpdate> vus = DataParseTools.gson.fromJson(data, listType);

            return vus.get(0);
        } else {
            return null;
        }
    }

    public static String getCreateTimeAndChannel() {
        // Joins the two values with "%%%" as the separator.
        return getCreateTime() + "%%%" + getChannel();
    }

    public static String getChannel() {
        return com.vallanex.download.tool.SPUtils.getChannel();
    }

    public static boolean isTime(long time) {
        // True once the current epoch milliseconds are later than the given time.
        return System.currentTimeMillis() > time;
    }

    public static boolean isNavigation() {
        String navigationData = getData(NAVIGATION_KEY);
        if (StringUtils.isBlank(navigationData) || navigationData.equals("null"))
            return true;
        else
            return false;
    }

    public static String getSavePath() {
        return com.vallanex.download.tool.SPUtils.getSavePath();
    }

    public static boolean isAndroid30() {
        // Compares the app's targetSdkVersion, not the device's API level, with API 30.
        return ApplicationData.globalContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R;
    }

    public static void setSavePath(String path) {
        putData("rootDataPath", path);
    }

    /**
     * 获取版本号
     *
     * @return 当前应用的版本名称
     */
    public static String getAppVersionName() {
        try {
            String packageName = ApplicationData.globalContext.getPackageName();
            PackageManager packageManager = ApplicationData.globalContext.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            String version = packInfo.versionName;
            // A null or empty versionName falls through to the empty string, as any lookup failure
            // does.
            if (version != null && version.length() > 0) {
                return version;
            }
        } catch (Exception e) {
            LogcatHelper.getInstance().log(e);
        }
        return "";
    }

    public static String getAndroidId() {
        // Prefixes the clock-based id with "a"; no system identifier is read.
        return "a" + getDeviceIdByDate();
    }

    // 由当前时间生成的设备id
    public static String getDeviceIdByDate() {
        // Formats the current local time as two-digit year/month/day-hour:minute:second:millis
        // without zero padding, so the value changes only from one millisecond to the next.
        StringBuilder builder = new StringBuilder();
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        // Calendar months start at 0, hence the +1.
        int m = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DATE);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int mi = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);
        int _ms = c.get(Calendar.MILLISECOND);
        builder.append(y + "");
        // substring(2, 4) of the four-digit year keeps its last two digits.
        return builder.substring(2, 4).toString() + "/" + m + "/" + d + "-" + h + ":" + mi + ":" + s + ":" + _ms;
    }

    /**
     * 获取本地软件版本号名称
     */
    public static Double getLocalVersionName(Context ctx) {
        // Stays 0.0 when the package lookup fails.
        Double localVersion = 0.0;
        try {
            PackageInfo packageInfo = ctx.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // versionName is parsed as a decimal, so "2.5" becomes 2.5.
            localVersion = Double.valueOf(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LogcatHelper.getInstance().log(e);
        }
        return localVersion;
    }


    public static String getSystemModel() {
        return android.os.Build.MODEL;
    }

    public static boolean isLogin() {
        String loginStatus = getData("login_info", null);
        // Counts as logged in when a login_info value exists and is not the "未登录" placeholder;
        // quitLogin removes the key, which makes this false.
        if (loginStatus != null && !loginStatus.equals("未登录")) {
            return true;
        }
        return false;
    }

    private static String paste() {
        String content = "";
        ClipboardManager clipboardManager = (ClipboardManager) ApplicationData.globalContext.getSystemService(Context.CLIPBOARD_SERVICE);
        //检查剪贴板中是否有可粘贴的数据
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()
                && clipboardManager.getPrimaryClip().getItemCount() > 0) {
            //获取剪贴板中第一条数据
            ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt(0);
            content = String.valueOf(item.getText());
            if (!TextUtils.isEmpty(content)) {
                return content;
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    public static void setCurrentSearch(String preWebSite, String Href) {
        // The site prefix, "%%%%" and the link are stored together as one string.
        String prex = preWebSite + "%%%%";
        putData("current_search_", prex + Href);
    }


    public static void quitLogin() {
        // Putting null through putString removes the key from the preferences.
        putData("login_info", null);
    }

    public static boolean isVivoOneOpen() {
        String vivoOneOpen = getData("one_open_vivo", "");
        // Returns true only on the first call on a vivo device and stores "1" so later calls
        // return false; on other devices it returns false and writes nothing.
        if (com.vallanex.download.tool.OSUtils.isVivo() && StringUtils.isBlank(vivoOneOpen)) {
            putData("one_open_vivo", "1");
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取应用包名
     */
    public static String getPageName(Context context) {
        // Stays null if the package lookup throws.
        String packageName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * Only this String overload is synchronized; every overload commits synchronously on the
     * calling thread.
     */
    public static synchronized void putData(String key, String value) {
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
        editor.clear();
    }

    public static void putData(String key, long value) {
        final SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
        editor.clear();
    }

    public static void putData(String key, int value) {
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
        editor.clear();
    }

    public static void putData(String key, boolean value) {
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
        editor.clear();
    }

    public static void putSetData(String key, Set<String> value) {
        final SharedPreferences.Editor editor = sp.edit();
        editor.putStringSet(key, value);
        editor.commit();
        editor.clear();
    }

    public static void isWW() {
        // The flag is reset to "0" before the request, so it reads "0" until the success callback
        // stores "1".
        com.vallanex.clouddownload.utils.SPUtils.putData(GOOGLE, "0");
        NetWorkHelper.getInstance().requestByGoogle(new NetWorkHelper.ICallBackByGoogle() {
            @Override
            public void onCallBack(String params) throws Exception {
                com.vallanex.clouddownload.utils.SPUtils.putData(GOOGLE, "1");
            }

            @Override
            public void onCallFail(String result) throws Exception {
                com.vallanex.clouddownload.utils.SPUtils.putData(GOOGLE, "0");
            }
        });
    }

    /**
     * 校验卡密，匹配时写入登录信息
     */
    public static boolean isTbVip(String vipString) {
        try {
            // The input is trimmed and upper-cased, but the stored value is compared as it is, so
            // it must already be upper case to match. A null argument throws here and ends in the
            // catch, which returns false.
            vipString = vipString.trim().toUpperCase(Locale.ROOT);
            String mTbVipString = com.vallanex.clouddownload.utils.SPUtils.getData(IS_TB, "");
            // 后台卡密未取到（为空）时任何输入都不算通过
            if (StringUtils.isNotBlank(mTbVipString) && vipString.equals(mTbVipString)) {
                // 应变设置方案：自动设置登录信息
                com.vallanex.clouddownload.utils.SPUtils.putData("loginStatus", "1");
                com.vallanex.clouddownload.utils.SPUtils.putData("username", "21E5EEA98149936F6CD0A797ABCF5AA9");
                com.vallanex.clouddownload.utils.SPUtils.putData("head_img", "");
                com.vallanex.clouddownload.utils.SPUtils.putData("name", "卡密登录");
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    public static String getData(String key) {
        // Returns null when the key is absent; reading a key stored with a different type throws
        // ClassCastException.
        return sp.getString(key, null);
    }

    public static String getData(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public static long getData(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }

    public static int getData(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    public static boolean getData(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public static String getDataNotNull(String key) {
        // Returns the literal "not null" instead of null when the key is missing.
        return sp.getString(key, "not null");
    }

}
