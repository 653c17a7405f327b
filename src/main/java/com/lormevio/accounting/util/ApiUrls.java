package com.lormevio.accounting.util;

import com.lormevio.accounting.tinker.app.AppConfig;

/**
 * Addresses of the app's server. The domain comes from the system property
 * {@value #DOMAIN_PROPERTY} (default http://localhost:8090) and can be switched at run time with
 * updateDomain. The URL fields are rebuilt on each switch, so they always follow the current domain.
 */
public class ApiUrls {

    public static final String DOMAIN_PROPERTY = "accounting.server";

    private static final String DEFAULT_DOMAIN = "http://localhost:8090";

    private static String domain;

    public static String SEND_VERIFY_CODE;
    public static String REGISTER;
    public static String URL_MOBILE_LOGIN;
    public static String URL_OAUTH_LOGIN;
    public static String SEND_CODE_URL;
    public static String CHECK_CODE_URL;
    public static String RESET_PWD_URL;
    public static String CHANGE_PWD;
    public static String MODIFY_USER_INFO;
    public static String UPLOAD_USER_IMAGE;
    public static String SYNC_UPLOAD;
    public static String UPLOAD_CHARGE_IMAGE;
    public static String CLEAN_ALL_DATA;
    public static String EXPORT_EMAIL;
    public static String SIGN_IN_URL;
    public static String UPLOAD_LOG_URL;
    public static String CHECK_UPDATE_URL;
    public static String BANNER_PATH;

    static {
        updateDomain(System.getProperty(DOMAIN_PROPERTY, DEFAULT_DOMAIN));
    }

    /**
     * Switches every URL to the given domain, e.g. "http://localhost:8090". A trailing slash is
     * dropped; an empty value keeps the current domain.
     */
    public static synchronized void updateDomain(String newDomain) {
        if (newDomain == null || newDomain.trim().length() == 0) {
            return;
        }
        newDomain = newDomain.trim();
        while (newDomain.endsWith("/")) {
            newDomain = newDomain.substring(0, newDomain.length() - 1);
        }
        domain = newDomain;
        String base = getBaseUrl();
        SEND_VERIFY_CODE = base + "/user/sendRegisterCode";
        REGISTER = base + "/user/register";
        URL_MOBILE_LOGIN = base + "/user/login";
        URL_OAUTH_LOGIN = base + "/user/oauthLogin";
        SEND_CODE_URL = base + "/user/sendResetCode";
        CHECK_CODE_URL = base + "/user/checkCode";
        RESET_PWD_URL = base + "/user/resetPwd";
        CHANGE_PWD = base + "/user/changePwd";
        MODIFY_USER_INFO = base + "/user/modifyInfo";
        UPLOAD_USER_IMAGE = base + "/user/uploadIcon";
        SYNC_UPLOAD = base + "/sync/upload";
        UPLOAD_CHARGE_IMAGE = base + "/sync/uploadImage";
        CLEAN_ALL_DATA = base + "/sync/cleanAll";
        EXPORT_EMAIL = base + "/data/exportEmail";
        SIGN_IN_URL = base + "/tree/signIn";
        UPLOAD_LOG_URL = base + "/log/upload";
        CHECK_UPDATE_URL = base + "/app/checkUpdate";
        BANNER_PATH = base + "/app/banner";
    }

    public static String getDomain() {
        return domain;
    }

    /**
     * Relative paths the server answers (icons, tree images) start with "/" and are appended to
     * this.
     */
    public static String getBaseUrl() {
        return domain;
    }

    public static String getImageBaseUrl() {
        return getBaseUrl();
    }

    /**
     * The app type sent with a registration: 1 is the Android app.
     */
    public static String getAppType() {
        return "1";
    }

    /**
     * The itype sent with a log-in: "0" from a debug build, "1" from a release build, as
     * RegisterPhoneActivity sends it.
     */
    public static String getItype() {
        return AppConfig.DEBUG ? "0" : "1";
    }
}
