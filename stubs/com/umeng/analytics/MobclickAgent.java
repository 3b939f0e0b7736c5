// Stands in for Umeng's MobclickAgent (see UMConfigure): analytics records nothing here.
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode { AUTO }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
