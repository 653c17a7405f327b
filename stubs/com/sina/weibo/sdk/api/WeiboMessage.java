package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK (not served by any registry; no Weibo client is installed here): a message
 * with one item.
 */
public class WeiboMessage {
    public BaseMediaObject mediaObject;
}
