/*
 * Chooses a creator parser for a URL and opens the batch screen with it; an unrecognised URL gets
 * a toast instead.
 */
package com.vallanex.clouddownload.creator;

import android.app.Activity;

import com.vallanex.clouddownload.ui.act.CreatorBatchAct;
import com.vallanex.download.tool.ToastUtil;

import java.util.Arrays;
import java.util.List;

/** 按链接挑选创作者主页解析器, 并打开批量下载页. */
public final class CreatorRouter {

    /**
     * Order matters: findParser takes the first parser that accepts, so a URL accepted by several
     * goes to the earliest. Arrays.asList gives a fixed-size list.
     */
    private static final List<CreatorParser> PARSERS = Arrays.asList(
            new DouyinParser(), new KuaishouParser(), new XhsParser());

    private CreatorRouter() {}

    /** 第一个 accept 的解析器, 都不认识时为 null */
    public static CreatorParser findParser(String url) {
        for (CreatorParser p : PARSERS) {
            if (p.accept(url)) return p;
        }
        return null;
    }

    public static void dispatch(Activity activity, String url) {
        CreatorParser parser = findParser(url);
        if (parser == null) {
            ToastUtil.showToast(activity, "暂不支持该站点的主页链接");
            return;
        }
        // Only the URL and the parser's name are passed on to the batch screen.
        CreatorBatchAct.start(activity, url, parser.name());
    }
}
