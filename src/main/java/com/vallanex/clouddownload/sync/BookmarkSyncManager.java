/*
 * Keeps local bookmarks in step with the server through three requests, all built by one shared
 * helper. Each request starts with params, which returns null when no account is bound, so every
 * method here does nothing for unbound users. pullAndMerge is the only method that reads server
 * data, while push and delete send their request and ignore the response.
 */
package com.vallanex.clouddownload.sync;

import com.google.gson.reflect.TypeToken;
import com.vallanex.clouddownload.db.DBBrowserStarHelper;
import com.vallanex.clouddownload.model.BrowserStarInfo;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.NetWorkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.xutils.http.RequestParams;

/**
 * 书签同步（已绑定账号 acc_data 时才同步，按登录用户 username 存在服务端）：
 * pullAndMerge 拉取服务端书签并补进本地，再把只在本地的书签推上去；
 * 本地添加、删除书签时由 DBBrowserStarHelper 调 push / delete。
 */
public class BookmarkSyncManager {

    /** 拉取并合并，合并后服务端与本地书签相同 */
    public static void pullAndMerge() {
        RequestParams params = params(APICommon.BOOKMARK_PULL);
        if (params == null) return;
        NetWorkHelper.getInstance().requestByXutils(params, result -> {
            // The response data is a JSON array of bookmark objects, parsed into BrowserStarInfo
            // instances.
            List<BrowserStarInfo> remote = DataParseTools.gson.fromJson(result.getData(),
                    new TypeToken<List<BrowserStarInfo>>() {}.getType());
            // Collects the server's URLs so the second loop can find bookmarks the server lacks.
            Set<String> remoteUrls = new HashSet<>();
            DBBrowserStarHelper helper = DBBrowserStarHelper.getInstance();
            for (BrowserStarInfo info : remote) {
                remoteUrls.add(info.getWebsiteUrl());
                // The isStar check stops a bookmark that already exists locally from being
                // inserted a second time.
                if (!helper.isStar(info.getWebsiteUrl())) helper.insert(info.getWebsiteName(), info.getWebsiteUrl());
            }
            // This runs after the inserts, so only bookmarks missing on the server remain.
            // Example: with server {a,b} and local {b,c}, a is inserted and c is pushed.
            List<BrowserStarInfo> localOnly = new ArrayList<>();
            for (BrowserStarInfo info : helper.getAllData()) {
                if (!remoteUrls.contains(info.getWebsiteUrl())) localOnly.add(info);
            }
            // An empty list sends no request.
            if (!localOnly.isEmpty()) push(localOnly);
        });
    }

    public static void push(String name, String url) {
        BrowserStarInfo info = new BrowserStarInfo();
        info.setWebsiteName(name);
        info.setWebsiteUrl(url);
        // Wraps the single bookmark in a list so the server always receives a JSON array.
        push(Collections.singletonList(info));
    }

    private static void push(List<BrowserStarInfo> list) {
        RequestParams params = params(APICommon.BOOKMARK_PUSH);
        if (params == null) return;
        params.addBodyParameter("data", DataParseTools.gson.toJson(list));
        // The response is ignored, so a failed push is not retried here.
        NetWorkHelper.getInstance().requestByXutils(params, result -> { });
    }

    public static void delete(String url) {
        RequestParams params = params(APICommon.BOOKMARK_DELETE);
        if (params == null) return;
        params.addBodyParameter("url", url);
        NetWorkHelper.getInstance().requestByXutils(params, result -> { });
    }

    /** 未绑定账号时为 null，不同步 */
    private static RequestParams params(String url) {
        // Blank means null, empty or whitespace only, and any of these skips sync.
        if (StringUtils.isBlank(SPUtils.getData("acc_data", ""))) return null;
        RequestParams params = NetWorkHelper.getInstance().getXParams(url);
        params.addBodyParameter("username", SPUtils.getData("username", ""));
        return params;
    }
}
