package com.lormevio.accounting.event;

/**
 * A charge image became available; imgUrl is the image's url (null: any image).
 */
public class ImageEvent {
    public final String imgUrl;

    public ImageEvent(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
