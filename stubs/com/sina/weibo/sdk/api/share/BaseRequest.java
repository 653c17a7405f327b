package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK (not served by any registry; no Weibo client is installed here): a share
 * request.
 */
public class BaseRequest {
    public String transaction;
}
