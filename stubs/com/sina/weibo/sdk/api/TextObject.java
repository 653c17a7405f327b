package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK (not served by any registry; no Weibo client is installed here): a shared
 * text.
 */
public class TextObject extends BaseMediaObject {
    public String text;
}
