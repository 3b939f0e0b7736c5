/*
 * add accepts analytics event arguments and returns without doing anything.
 */
package com.vallanex.download.tool;

import android.content.Context;

/**
 * 统计事件入口。统计 SDK 不在本工程中，这里不记录任何内容。
 */
public class BaiduMTJUtils {

    public static void add(Context context, String eventId, String label) {
    }
}
