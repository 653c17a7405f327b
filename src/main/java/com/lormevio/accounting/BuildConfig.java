package com.lormevio.accounting;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jz.njz";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jz";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String SHARE_APP_ID = "YOUR_SHARE_APP_ID";
  public static final String SHARE_APP_KEY = "YOUR_SHARE_APP_KEY";
  public static final String WX_APP_ID = "YOUR_WX_APP_ID";
  public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
  public static final String EXTRA_TOKEN = "";
  public static final String EXTRA_SECRET = "";
  public static final String BASE_APK_NOTE = "I am the base apk";
  public static final String CHANNEL = "all";
  public static final String GIT_COMMIT = "1f9df3d";
  public static final Boolean ENABLE_DEBUG_LOG = false;
  public static final Boolean ENABLE_STRICT_MODE = false;
  public static final Boolean ENABLE_ANALYTICS = true;
  public static final Boolean ENABLE_CRASH_REPORT = true;
  public static final Boolean ENABLE_UPDATE_CHECK = true;
}
