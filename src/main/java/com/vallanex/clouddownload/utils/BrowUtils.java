/*
 * Classifies strings for a browser: isInterceptUrl flags app-scheme and non-http links, and
 * isHttpUrl judges whether input looks like a web address from domain-like substrings and its
 * first character.
 */
package com.vallanex.clouddownload.utils;

public class BrowUtils {

    public static boolean isInterceptUrl(String url){
        if (url.contains("mtmv://")) return true;
        if (url.contains("://action")) return true;
        if (url.contains("://mobile/")) return true;
        if (url.contains("appss://apps")) return true;
        if (url.contains("iqiyi.com/app/register_business/index")) return true;
        if (url.contains("music.qq.com/unilink/downloa")) return true;
        if (url.contains("baiduhaokan://home")) return true;
        if (url.contains("tbopen://m.taobao")) return true;
        if (url.contains("baidumap://map")) return true;

        if (!url.startsWith("http")) return true;
        return false;
    }

    public static boolean isHttpUrl(String url){
        /**
         * 先当作域名
         * */
        if (url.contains(".c")  || url.contains(".net")
                || url.contains(".org ") || url.contains(".gov")
                || url.contains(".edu") || url.contains(".us")
                || url.contains(".jp") ||url.contains(".xyz")
                || url.contains(".online")){
            return true;
        }else {
            // Reached only without a listed suffix: with a dot the first character decides, so
            // abc.de is true and 1.5 is false; without a dot only an http prefix gives true.
            if (url.startsWith("http") || url.contains(".")) {
                if (url.contains(".")) {
                    if (isAlphabeticOrChinesePrefix(url)) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }

    }

    public static boolean isAlphabeticOrChinesePrefix(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // 提取第一个字符
        char ch = str.charAt(0);
        // 判断是否为非中文的字母
        return Character.isLetter(ch) && !isChineseCharacter(ch);
    }

    /**
     * Covers the CJK Unified Ideographs block; needed because Character.isLetter is also true for
     * these characters.
     */
    public static boolean isChineseCharacter(char ch) {
        // 中文字符的 Unicode 范围
        return ch >= 0x4E00 && ch <= 0x9FFF;
    }

}
