/*
 * Keeps an in-memory, process-wide set of URLs already seen; add reports whether a URL is new, and
 * delete forgets all of them.
 */
package com.vallanex.download.db;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 当前网页已检测过的地址，VideoSniffer 用它去重；换页或刷新时 delete 清空
 */
public class DBYoutubeHelper {

    private static DBYoutubeHelper instance = new DBYoutubeHelper();

    /**
     * The synchronized wrapper lets a worker thread call add while another thread clears the set.
     */
    private final Set<String> urls = Collections.synchronizedSet(new HashSet<>());

    public static DBYoutubeHelper getInstance() {
        return instance;
    }

    /**
     * 记录地址，已记录过返回 false
     */
    public boolean add(String url) {
        return urls.add(url);
    }

    public void delete() {
        urls.clear();
    }
}
