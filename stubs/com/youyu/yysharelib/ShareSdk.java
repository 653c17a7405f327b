package com.youyu.yysharelib;

/**
 * Stand-in for the share and sign-in SDK's set-up (not served by any registry): the keys are
 * accepted; no QQ or WeChat client is ever found (see ShareHelper, ShareHelper2).
 */
public class ShareSdk {

    public static void init(String channel, String wechatAppId, String wechatAppSecret, String qqAppId, String qqAppKey) {
    }
}
