package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK (not served by any registry; no WeChat client is installed here): a message
 * to share, with its item.
 */
public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * An item a message carries.
     */
    public interface IMediaObject {
    }
}
