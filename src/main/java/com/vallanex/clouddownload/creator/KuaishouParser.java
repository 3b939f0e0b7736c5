/*
 * Claims Kuaishou account URLs by a case-insensitive substring match on any of four host fragments
 * and reports the platform name; parsing is inherited from YtdlpCreatorParser.
 */
package com.vallanex.clouddownload.creator;

/** 快手账号主页 — 交给 yt-dlp 解析. */
public class KuaishouParser extends YtdlpCreatorParser {
    @Override
    public boolean accept(String url) {
        if (url == null) return false;
        String lc = url.toLowerCase();
        return lc.contains("kuaishou.com")
                || lc.contains("v.kuaishou.com")
                || lc.contains("kw.ai")
                || lc.contains("gifshow.com");
    }

    @Override
    public String name() {
        return "快手";
    }
}
