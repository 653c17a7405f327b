package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK (not served by any registry; no WeChat client is installed here): a shared
 * image, by path.
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {
    private String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
