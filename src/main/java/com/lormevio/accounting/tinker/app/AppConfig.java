package com.lormevio.accounting.tinker.app;

import com.lormevio.accounting.BuildConfig;

/**
 * App settings read across the app: debug switch, patch id and the keys of the share and sign-in
 * SDKs. SetupMoreActivity shows every public field of this class in its build-info dialog, which
 * opens on screen only and is not part of the uploaded log.
 */
public class AppConfig {
    public static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * Hides the QQ and WeChat buttons on the log-in screen.
     */
    public static final boolean HIDE_THIRD_PARTY_LOGIN = false;

    /**
     * Id of the Tinker patch built into this apk; the base build carries none.
     */
    public static final String PATCH_ID = "";

    public static final String wechatAppId = BuildConfig.WX_APP_ID;
    public static final String wechatAppSecret = BuildConfig.WX_APP_SECRET;
    public static final String qqAppId = BuildConfig.SHARE_APP_ID;
    public static final String qqAppKey = BuildConfig.SHARE_APP_KEY;

    public static final String WEIXIN_APP_ID = BuildConfig.WX_APP_ID;
    public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
}
