/*
 * Uploads the queued photos of records for a registered user, one multipart POST per photo, on the
 * IntentService's worker thread, where blocking calls are allowed. onHandleIntent reads the queue
 * from ChargeImageService and finds each entry's photo and thumbnail in the image dir. It posts
 * both files with the user id as a header, and tells ChargeImageService the entry is done only
 * when the server's JSON reply has code 1. An entry with a missing file or a failed request is not
 * marked done, and one failure does not stop the loop.
 */
package com.lormevio.accounting.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.manager.ChargeImageService;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 上传记账图片。
 * The photos of records wait in bk_charge_image (ChargeImageService). For a registered user each one goes to the
 * server with its thumbnail under their file names, which the records keep; the other installs load them from there
 * (ImageUtils.toUri). A photo the server took leaves the queue; one that failed stays for the next sync.
 */
public class ImageSyncService extends IntentService {

    private Logger logger = new Logger("ImageSyncService");

    public ImageSyncService() {
        // The name given to super becomes the name of the worker thread.
        super(ImageSyncService.class.getSimpleName());
    }

    public static void startSync(Context context) {
        // Each call queues another intent, and the IntentService handles them one at a time, so a
        // second sync runs after the first ends and reads the queue again.
        context.startService(new Intent(context, ImageSyncService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        User user = JZApp.getCurrentUser();
        // An unregistered user uploads nothing, and the queue is left as it is.
        if (!user.isUserRegistered()) {
            return;
        }
        ChargeImageService service = ServiceFactory.getInstance().getChargeImageService();
        // toBlocking().single() waits on this worker thread for the one emitted value, the whole
        // list.
        List<ChargeImage> images = service.getAllImagesToUpload(this).toBlocking().single();
        File dir = ImageUtils.getImageDir(this);
        for (ChargeImage image : images) {
            File photo = new File(dir, image.getImageName());
            File thumb = new File(dir, image.getThumbImageName());
            // Both files must exist; an entry with either one missing is skipped and is not marked
            // uploaded here.
            if (!photo.isFile() || !thumb.isFile()) {
                logger.warn("photo of %s not found", image.getImageId());
                continue;
            }
            // The two file names go as text fields, then the two files go as JPEG parts under
            // those same names.
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("imagename", photo.getName())
                    .addFormDataPart("thumbname", thumb.getName())
                    .addFormDataPart("image", photo.getName(), RequestBody.create(MediaType.parse("image/jpeg"), photo))
                    .addFormDataPart("thumb", thumb.getName(), RequestBody.create(MediaType.parse("image/jpeg"), thumb))
                    .build();
            Request request = new Request.Builder().url(ApiUrls.UPLOAD_CHARGE_IMAGE)
                    .addHeader("cuserId", user.getUserId()).post(body).build();
            try {
                Response response = JZApp.getOkHttpClient().newCall(request).execute();
                // Only code 1 counts; any other code, or no code (optInt then gives 0), leaves the
                // entry queued, and a non-JSON body throws into the catch below.
                if (new JSONObject(response.body().string()).optInt("code") == 1) {
                    service.onChargeImageUploadOk(this, image.getImageId()).toBlocking().single();
                }
            } catch (Exception e) {
                // Errors are handled per image, so the loop goes on with the next one.
                logger.error("upload photo " + image.getImageName() + " failed", e);
            }
        }
    }
}
