package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK (not served by any registry; no WeChat client is installed here): the API of
 * the WeChat client.
 */
public interface IWXAPI {
    boolean isWXAppInstalled();
}
