/*
 * Holds the server endpoint URLs as constants: each joins a server address, a web app path and a
 * route, all fixed once when the class initialises.
 */
package com.vallanex.clouddownload.utils;

public class APICommon {

    // A run or test points the app at its server by the system property clouddownload.server, set before this class loads.
    public static final String SERVER_PATH = System.getProperty("clouddownload.server", "http://203.0.113.10:8080/");
    /**
     * Joined straight after SERVER_PATH, so a server value given through the property needs its
     * own trailing slash, as the default has.
     */
    public static final String WEB_APP_PATH = "app-0.0.1-SNAPSHOT/";

    /**
     * Every endpoint below is ROOT plus a relative route, so changing SERVER_PATH or WEB_APP_PATH
     * moves all of them together.
     */
    public static final String ROOT = SERVER_PATH + WEB_APP_PATH;

    /**
     * The route strings are used exactly as written, spelling and case included, so each must
     * match the server's mapping.
     */
    public static final String LOGIN_ACC = ROOT + "user/loginacc";
    public static final String UPDATE_ACC = ROOT + "user/updateRemark2";
    public static final String USER_LOGIN = ROOT + "user/login";
    public static final String WECHAT_PAY = ROOT + "wechat/apppay";
    public static final String GET_ALI_PAY = ROOT + "alipay/placeOreder";
    public static final String GET_FREE_COUNT = ROOT + "vip/getfreecount";
    public static final String ADD_FREE_COUNT = ROOT + "vip/addfreecount";
    public static final String GET_VIP_INFO = ROOT + "vip/getVipinfo";
    public static final String IS_THROUGH = ROOT + "vip/isthrough";
    public static final String UPDATE_VERSIONS = ROOT + "update/query";
    public static final String GET_NAVIGATION = ROOT + "navigation/query";
    public static final String GET_SYS_DATA = ROOT + "syscof/getsysdata";
    public static final String SEND_MESSAGE = ROOT + "feedback/sendMessage";
    public static final String GET_MESSAGE = ROOT + "feedback/getMessage";
    public static final String FEED_BACK = ROOT + "feedback/add";
    public static final String REPORT = ROOT + "report/add";
    public static final String REPORT_GET = ROOT + "report/query";
    public static final String REPORT_IN = ROOT + "report/isIne";
    public static final String REPORT_REVOKED = ROOT + "report/queryRevoked";

    public static final String BOOKMARK_DELETE = ROOT + "bookmark/delete"; //删除书签
    public static final String BOOKMARK_PULL = ROOT + "bookmark/pull"; //拉取书签
    public static final String BOOKMARK_PUSH = ROOT + "bookmark/push"; //推送书签
    public static final String BOOKMARK_COUNT = ROOT + "bookmark/count"; //书签同步情况

}
