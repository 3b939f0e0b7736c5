// Stands in for Umeng's analytics SDK (com.umeng.umsdk:common): the served AAR's classes fail the JVM's bytecode
// verifier (no stack map frames), so they cannot load under the tests. Analytics records nothing here.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
