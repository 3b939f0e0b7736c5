package com.vallanex.clouddownload;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vallanex.clouddownload";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm64";
  public static final int VERSION_CODE = 177;
  public static final String VERSION_NAME = "20.01";
}
