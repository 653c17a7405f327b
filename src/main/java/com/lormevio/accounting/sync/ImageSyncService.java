package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.util.Logger;

/**
 * 上传记账图片。
 * The photos to upload wait in bk_charge_image (ChargeImageService). ApiUrls names no endpoint
 * that takes record photos, so nothing is uploaded: the rows stay queued, unmarked, and the photos
 * stay on this device.
 */
public class ImageSyncService {

    public static void startSync(Context context) {
        new Logger("ImageSyncService").info("no upload endpoint for record photos, they stay queued");
    }
}
