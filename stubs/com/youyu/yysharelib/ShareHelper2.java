package com.youyu.yysharelib;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the sign-in SDK's QQ and WeChat log-in (not served by any registry): no QQ or
 * WeChat client is installed here, so each log-in fails at once through the caller's
 * ShareCallback (the activity that asks).
 */
public class ShareHelper2 {

    public static void loginQQ(Activity activity) {
        failed(activity, "qq", "您还未安装QQ客户端");
    }

    public static void loginWechat(Activity activity) {
        failed(activity, "wechat", "您还未安装微信客户端");
    }

    /**
     * No sign-in activity is ever started, so no result belongs to the SDK.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, ShareCallback callback) {
    }

    private static void failed(Activity activity, String source, String message) {
        if (activity instanceof ShareCallback) {
            ((ShareCallback) activity).onAuthFailed(source, message);
        }
    }

    public interface ShareCallback {
        void onAuthFailed(String source, String message);

        void onAuthError(String source, String message, Throwable t);

        void onAuthSuccess(String source, ShareResult result);
    }

    public static class ShareResult {
        public String token;
        public String openId;
        public String nickname;
        public String icon;
        public String gender;
    }
}
