package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * Stand-in for the Weibo SDK (not served by any registry; no Weibo client is installed here): a shared
 * image, by path or by pixels.
 */
public class ImageObject extends BaseMediaObject {
    public String imagePath;

    /**
     * No Weibo client will read the pixels, so they are not kept.
     */
    public void setImageObject(Bitmap bitmap) {
    }
}
