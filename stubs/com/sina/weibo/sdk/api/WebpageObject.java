package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK (not served by any registry; no Weibo client is installed here): a shared
 * link card.
 */
public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
