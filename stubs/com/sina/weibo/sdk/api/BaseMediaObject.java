package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * Stand-in for the Weibo SDK (not served by any registry; no Weibo client is installed here): the
 * fields a shared item carries.
 */
public class BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;

    /**
     * No Weibo client will read the thumbnail, so it is not kept.
     */
    public void setThumbImage(Bitmap bitmap) {
    }
}
