package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK (not served by any registry; no WeChat client is installed here): a shared
 * link.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
