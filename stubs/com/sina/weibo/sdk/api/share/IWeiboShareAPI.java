package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK (not served by any registry; no Weibo client is installed here): the share
 * API of the Weibo client.
 */
public interface IWeiboShareAPI {
    boolean registerApp();

    /**
     * The share API level of the installed Weibo client, -1 when none is installed.
     */
    int getWeiboAppSupportAPI();
}
