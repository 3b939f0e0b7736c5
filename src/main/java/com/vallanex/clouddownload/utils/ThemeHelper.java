package com.vallanex.clouddownload.utils;

import android.content.Context;

/**
 * 主题色编号：1 粉 2 紫 3 蓝 4 绿 5 浅绿 6 黄 7 橙 8 红，默认蓝色。
 */
public class ThemeHelper {

    public static int getTheme(Context context) {
        return context.getSharedPreferences("initData", Context.MODE_PRIVATE).getInt("theme", 3);
    }
}
