package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK (not served by any registry; no Weibo client is installed here): a message
 * with a text and an image.
 */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
