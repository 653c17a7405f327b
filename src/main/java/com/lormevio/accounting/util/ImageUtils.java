package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rx.Observable;
import rx.Subscriber;

/**
 * Record and avatar photos: picking from the album (request 17) or the camera (request 16), the
 * picked photo as a file in the app's image folder, its saved full-size and thumbnail copies, and
 * their Uris.
 */
public class ImageUtils {

    public static final int REQUEST_TAKE_PHOTO = 16;
    public static final int REQUEST_PICK_ALBUM = 17;

    public static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    private static final String IMAGE_DIR = "images";
    private static final String CAMERA_FILE = "camera_tmp.jpg";
    private static final String ALBUM_FILE = "album_tmp.jpg";
    private static final String THUMB_SUFFIX = "_thumb";

    /** Longest side in pixels of a saved image and of its thumbnail. */
    private static final int IMAGE_MAX_SIDE = 1280;
    private static final int THUMB_MAX_SIDE = 240;
    private static final int QUALITY = 85;

    /**
     * The folder that holds the photos of records (and the picked photo on its way in).
     */
    public static File getImageDir(Context context) {
        File dir = context.getExternalFilesDir(IMAGE_DIR);
        if (dir == null) {
            dir = new File(context.getFilesDir(), IMAGE_DIR);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The file name of an image saved under name: "name.jpg", or "name_thumb.jpg" for its
     * thumbnail.
     */
    public static String getImagePath(String name, Bitmap.CompressFormat format, boolean thumb) {
        return name + (thumb ? THUMB_SUFFIX : "") + "." + extension(format);
    }

    /**
     * The thumbnail's name for an image name: "a.jpg" gives "a_thumb.jpg".
     */
    public static String getThumbName(String imageName) {
        if (imageName == null) {
            return null;
        }
        int dot = imageName.lastIndexOf('.');
        int slash = imageName.lastIndexOf('/');
        if (dot <= slash) {
            return imageName + THUMB_SUFFIX;
        }
        return imageName.substring(0, dot) + THUMB_SUFFIX + imageName.substring(dot);
    }

    private static String extension(Bitmap.CompressFormat format) {
        switch (format) {
            case PNG:
                return "png";
            case WEBP:
                return "webp";
            default:
                return "jpg";
        }
    }

    public static void openAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        activity.startActivityForResult(intent, REQUEST_PICK_ALBUM);
    }

    public static void pickFromAlbum(Activity activity) {
        openAlbum(activity);
    }

    /**
     * The camera writes the photo into the image folder, where the result reads it.
     */
    public static void takePhoto(Activity activity) {
        File file = new File(getImageDir(activity), CAMERA_FILE);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(activity, file));
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * For a photo taken or picked (requests 16 and 17, RESULT_OK): emits the path of the photo as a
     * file in the image folder. null for any other result.
     */
    public static Observable<String> parseActivityResult(Context context, final int requestCode, int resultCode,
                                                         final Intent data) {
        if (resultCode != Activity.RESULT_OK
                || (requestCode != REQUEST_TAKE_PHOTO && requestCode != REQUEST_PICK_ALBUM)) {
            return null;
        }
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    File file;
                    if (requestCode == REQUEST_TAKE_PHOTO) {
                        file = new File(getImageDir(appContext), CAMERA_FILE);
                    } else {
                        if (data == null || data.getData() == null) {
                            throw new IOException("no image picked");
                        }
                        file = new File(getImageDir(appContext), ALBUM_FILE);
                        copy(appContext, data.getData(), file);
                    }
                    if (!file.isFile()) {
                        throw new IOException("no image at " + file);
                    }
                    subscriber.onNext(file.getAbsolutePath());
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * As parseActivityResult, but an empty observable for a result that is no photo.
     */
    public static Observable<String> handleActivityResult(Activity activity, int requestCode, int resultCode,
                                                          Intent data) {
        Observable<String> observable = parseActivityResult(activity, requestCode, resultCode, data);
        return observable == null ? Observable.<String>empty() : observable;
    }

    private static void copy(Context context, Uri uri, File target) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("can't read " + uri);
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            AppUtils.closeQuietly(in);
            AppUtils.closeQuietly(out);
        }
    }

    /**
     * Saves the image at srcPath into dir as name (scaled down, COMPRESS_FORMAT) and its thumbnail
     * beside it; returns the saved image's file name.
     */
    public static String saveImageTo(String srcPath, File dir, String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IllegalArgumentException("not an image: " + srcPath);
        }
        options.inSampleSize = 1;
        int longest = Math.max(options.outWidth, options.outHeight);
        while (longest / (options.inSampleSize * 2) >= IMAGE_MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image: " + srcPath);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String imageName = getImagePath(name, COMPRESS_FORMAT, false);
        try {
            write(scale(bitmap, IMAGE_MAX_SIDE), new File(dir, imageName));
            write(scale(bitmap, THUMB_MAX_SIDE), new File(dir, getImagePath(name, COMPRESS_FORMAT, true)));
        } catch (IOException e) {
            throw new IllegalStateException("can't save image " + imageName, e);
        }
        return imageName;
    }

    private static Bitmap scale(Bitmap bitmap, int maxSide) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= maxSide) {
            return bitmap;
        }
        float ratio = (float) maxSide / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    private static void write(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(COMPRESS_FORMAT, QUALITY, out)) {
                throw new IOException("can't compress into " + file);
            }
        } finally {
            AppUtils.closeQuietly(out);
        }
    }

    /**
     * The Uri of an image as records store it: a URL (http, content, ...) as it is, an absolute
     * path as a file, a plain name as the file of that name in the image folder or, when that is
     * not there (a photo synced from another install), as the copy ImageSyncService put on the
     * server. null for none.
     */
    public static Uri toUri(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.contains("://")) {
            return Uri.parse(path);
        }
        if (path.startsWith(File.separator)) {
            return Uri.fromFile(new File(path));
        }
        File file = new File(getImageDir(context), path);
        if (!file.exists()) {
            return Uri.parse(ApiUrls.getImageBaseUrl() + "/public/images/" + path);
        }
        return Uri.fromFile(file);
    }

    public static Uri resolveImage(Context context, String path) {
        return toUri(context, path);
    }

    public static Uri getUriForFile(Context context, File file) {
        return Uri.fromFile(file);
    }
}
