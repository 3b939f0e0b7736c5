/*
 * Claims Xiaohongshu account and short-link URLs by case-insensitive substring match and reports
 * the platform name; parsing is inherited from YtdlpCreatorParser.
 */
package com.vallanex.clouddownload.creator;

/** 小红书账号主页 — 交给 yt-dlp 解析. */
public class XhsParser extends YtdlpCreatorParser {
    @Override
    public boolean accept(String url) {
        if (url == null) return false;
        String lc = url.toLowerCase();
        return lc.contains("xiaohongshu.com") || lc.contains("xhslink.com");
    }

    @Override
    public String name() {
        return "小红书";
    }
}
