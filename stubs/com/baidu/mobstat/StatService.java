// Stands in for Baidu Mobile Statistics (com.baidu.mobstat:mtj-sdk): the served 4.0.7.6 jar has no autoTrace(Context),
// which the app calls. Analytics records nothing here.
package com.baidu.mobstat;

import android.content.Context;

import java.util.Map;

public class StatService {
    public static void setAuthorizedState(Context context, boolean authorized) {
    }

    public static void setAppChannel(Context context, String channel, boolean saveChannel) {
    }

    public static void autoTrace(Context context) {
    }

    public static void onEvent(Context context, String eventId, String label, int count) {
    }

    public static void onEvent(Context context, String eventId, String label, int count, Map<String, String> attributes) {
    }
}
