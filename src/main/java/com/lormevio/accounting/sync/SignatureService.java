/*
 * An IntentService that handles two kinds of intents: a sign-in request for the current registered
 * user, and an upload of a zipped copy of the bookkeeping database. Sign-in posts the user id,
 * saves the returned tree data through the user extra service, copies it into the in-memory
 * current user, and queues downloads of the tree images into one shared file. The upload uses the
 * backup file it is given, or else copies jz.db to bak.db, zips it beside the original, and posts
 * it as multipart with device and version headers. It removes both files when the server answers
 * code "1". The static helpers make backups and start the service.
 */
package com.lormevio.accounting.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import com.lormevio.accounting.data.UserTreeResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.StatusMessage;
import com.lormevio.accounting.event.TreeDownloadedEvent;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ZipUtils;
import com.google.gson.Gson;

import rx.functions.Action1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 1. 签到、2. 上传日志、3. 压缩账本数据库并上传
 */
public class SignatureService extends IntentService {

    private static final String ACTION_SIGNATURE_KEY = "ACTION_SIGNATURE";
    private static final String PARAM_USER_ID_KEY = "cuserId";
    private static final String TODAY_KEY = "today";

    private static final String ACTION_UPLOAD_LOG_KEY = "ACTION_UPLOAD_LOG";
    private static final String PARAM_ERROR_MSG_KEY = "PARAM_ERROR_MSG";
    private static final String PARAM_DB_FILE_KEY = "PARAM_DB_FILE";
    /**
     * This name is also replaced with bak.zip in the backup's path to name the archive.
     */
    static final String BAK_DB_FILE_NAME = "bak.db";

    private Logger logger = new Logger("SignatureService");

    public SignatureService() {
        super("SignatureService");
    }

    /**
     * 开始自动签到
     */
    public static void startSignIn(Context context) {
        // The action string decides which branch onHandleIntent runs.
        Intent intent = new Intent(context, SignatureService.class);
        intent.setAction(ACTION_SIGNATURE_KEY);
        context.startService(intent);
    }

    public static void startUploadLog(Context context, String errorMsg, String dbFilePath) {
        Intent intent = new Intent(context, SignatureService.class);
        intent.setAction(ACTION_UPLOAD_LOG_KEY);
        intent.putExtra(PARAM_ERROR_MSG_KEY, errorMsg);
        intent.putExtra(PARAM_DB_FILE_KEY, dbFilePath);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can deliver a null intent to an IntentService, and that is ignored here.
        if (intent == null) {
            return;
        }

        if (ACTION_SIGNATURE_KEY.equals(intent.getAction())) {
            User user = JZApp.getCurrentUser();
            // Only registered users are signed in.
            if (user.isUserRegistered()) {
                requestSignIn(user.getUserId());
            }
        } else if (ACTION_UPLOAD_LOG_KEY.equals(intent.getAction())) {
            String errorMsg = intent.getStringExtra(PARAM_ERROR_MSG_KEY);
            String dbFilePath = intent.getStringExtra(PARAM_DB_FILE_KEY);
            boolean succeeded = uploadLogFile(errorMsg, dbFilePath);
            // A StatusMessage carrying the result is posted whether or not the upload succeeded.
            JZApp.getEBus().post(new StatusMessage(succeeded, ""));
        }
    }

    private void requestSignIn(final String userId) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add(PARAM_USER_ID_KEY, userId);
        String url = ApiUrls.SIGN_IN_URL;
        Request request = new Request.Builder().url(url).post(formBuilder.build()).build();
        Response response = null;
        try {
            // execute blocks, which works here because onHandleIntent runs on the IntentService
            // worker thread.
            response = JZApp.getOkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                UserTreeResponse userTreeResponse = new Gson().fromJson(
                        new InputStreamReader(response.body().byteStream()), UserTreeResponse.class);
                response.body().close();
                final UserTreeResponse.UserTreeResults.UserTree userTree = userTreeResponse.getResults().getUserTree();
                // The image downloads below are queued right after subscribing, not from inside
                // this callback.
                ServiceFactory.getInstance().getUserExtraService().updateTreeInfo(SignatureService.this, userTree).subscribe(
                        new Action1<Integer>() {
                            @Override
                            public void call(Integer integer) {
                                // The in-memory user is updated only when rows were saved and the
                                // signed-in user is still the one this request was sent for, since
                                // the current user can change during the request.
                                if (integer > 0 && userId.equals(JZApp.getCurrentUser().getUserId())) {
                                    UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                                    userExtra.setTreeDays(userTree.getIsignin());
                                    userExtra.setTreeGifUrl(userTree.getWateringImg());
                                    userExtra.setTreeUrl(userTree.getUserTreeImg());
                                    if (!userTree.getIsignindate().equals(userExtra.getTreeTime())) {
                                        userExtra.setTreeTime(userTree.getIsignindate());
                                    }
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                logger.error("保存签到信息失败！", throwable);
                            }
                        });
                logger.info("签到成功!");
                // Both images are written to the same accountTree file, and only the watering
                // image download posts TreeDownloadedEvent when it finishes.
                downloadTreeFile(SignatureService.this, false, userTree.getUserTreeImg());
                downloadTreeFile(SignatureService.this, true, userTree.getWateringImg());
            } else {
                logger.error("签到失败" + response.code() + "; " + response.message());
            }
        } catch (Exception ioe) {
            logger.error("签到失败", ioe);
        } finally {
            if (response != null) {
                response.body().close();
            }
        }
    }

    public static File accountTreeFile(Context context) {
        return new File(context.getFilesDir(), "accountTree");
    }

    /**
     * Returns false without queuing anything when the URL is empty or the network is unavailable;
     * a URL not starting with http is prefixed with the API base URL.
     */
    public static boolean downloadTreeFile(Context context, boolean notify, String fileUrl) {
        if (!TextUtils.isEmpty(fileUrl) && AppUtils.isNetworkAvailable(context)) {
            if (!fileUrl.startsWith("http")) {
                fileUrl = ApiUrls.getBaseUrl() + fileUrl;
            }
            DownloadService.DownloadRequest request = new DownloadService.DownloadRequest(fileUrl);
            // The download is not resumable and always targets the single accountTree file.
            request.setResumable(false).setTargetFile(accountTreeFile(context));
            if (notify) {
                request.setListener(new DownloadService.DownloadListener2() {
                    @Override
                    public void onDownloadComplete(File targetFile) {
                        JZApp.getEBus().post(new TreeDownloadedEvent());
                    }
                });
            }
            DownloadService.enqueue(context, request);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the HTTP call succeeds and the JSON code is "1"; any exception is
     * logged and gives false.
     */
    private boolean uploadLogFile(String errorMsg, String dbFilePath) {
        boolean success = false;
        try {
            if (AppUtils.isNetworkAvailable(this)) {
                File dbFile = null;
                if (!TextUtils.isEmpty(dbFilePath)) {
                    dbFile = new File(dbFilePath);
                }
                // The databases directory is found as a sibling of the app's files directory.
                File databaseDir = new File(this.getFilesDir().getParent() + "/databases/");
                if (!databaseDir.exists()) {
                    logger.error("no dbFile found！");
                } else {
                    // When no usable backup path was given, jz.db is copied into bak.db first, and
                    // a failed copy ends the upload with false.
                    if (null == dbFile || !dbFile.exists() || !dbFile.isFile()) {
                        dbFile = new File(databaseDir, "bak.db");
                        File realDbFile = new File(databaseDir, "jz.db");
                        try {
                            copyFile(realDbFile, dbFile);
                        } catch (IOException e) {
                            logger.error("copy file failed!", e);
                            return false;
                        }
                    }
                    // Example: a path ending in databases/bak.db becomes databases/bak.zip.
                    String zip_file = dbFile.getAbsolutePath().replace(
                            BAK_DB_FILE_NAME, "bak.zip");
                    File zipFile = new File(zip_file);
                    ZipUtils.zipFile(zipFile, "...", dbFile);
                    MultipartBody multiPartBody = new MultipartBody.Builder().
                            addFormDataPart("file", zipFile.getName(),
                                    RequestBody.create(MediaType.parse("application/zip"), zipFile))
                            .build();
                    // The headers carry the user id, release version, channel, device model, OS
                    // string, current time, and a memo that is "upload in setup" when no error
                    // message was given.
                    Request request = new Request.Builder().url(ApiUrls.UPLOAD_LOG_URL)
                            .post(multiPartBody)
                            .addHeader("cuserId", JZApp.getCurrentUser().getUserId())
                            .addHeader("releaseVersion", BaseBuildInfo.RELEASE_VERSION)
                            .addHeader("isource", AppUtils.getChannel(this))
                            .addHeader("cmodel", Build.MODEL)
                            .addHeader("cphoneOs", "Android_" + Build.VERSION.RELEASE + "_" +
                                    Build.DISPLAY)
                            .addHeader("cdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                    Locale.getDefault())
                                    .format(new Date()))
                            .addHeader("cmemo", TextUtils.isEmpty(errorMsg) ? "upload in setup" :
                                    errorMsg)
                            .addHeader("itype", "1")
                            .build();
                    Response response = JZApp.getOkHttpClient().newCall(request).execute();
                    if (response.isSuccessful()) {
                        String content = response.body().string();
                        JSONObject jsonObject = new JSONObject(content);
                        String code = jsonObject.optString("code");
                        String desc = jsonObject.optString("desc");
                        // A successful HTTP status still needs the server's own code "1" to count
                        // as success.
                        if ("1".equals(code)) {
                            logger.info("upload log file success");
                            // A file that can't be deleted now is marked for deletion when the JVM
                            // exits.
                            if (dbFile.exists() && !dbFile.delete()) {
                                dbFile.deleteOnExit();
                            }
                            if (zipFile.exists() && !zipFile.delete()) {
                                zipFile.deleteOnExit();
                            }
                            success = true;
                        } else {
                            logger.error("upload log file failed!" + " code=%s, desc=%s",
                                    code, desc);
                        }
                    } else {
                        logger.error("upload log file failed!" +
                                " code=%d, desc=%s", response.code(), response.message());
                        response.body().close();
                    }

                }
            }
        } catch (Exception e) {
            logger.error("upload log file failed!", e);
        }
        return success;
    }

    /**
     * The whole source is mapped read-only and written with one write call; opening the
     * FileOutputStream truncates the destination, so an existing backup is replaced.
     */
    public static void copyFile(File source, File dest) throws IOException {
        if (!dest.exists()) {
            dest.createNewFile();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(source).getChannel();
            outChannel = new FileOutputStream(dest).getChannel();
            ByteBuffer buffer = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());
            outChannel.write(buffer);
        } finally {
            AppUtils.closeQuietly(inChannel);
            AppUtils.closeQuietly(outChannel);
        }
    }

    /**
     * Copies jz.db to bak.db and queues an upload of it; any exception is caught and ignored, so
     * callers get no sign of failure.
     */
    public static void backupDatabase() {
        try {
            File dbDir = new File(JZApp.getAppContext().getFilesDir().getParent() + "/databases/");
            File bakDbFile = new File(dbDir, BAK_DB_FILE_NAME);
            File dbFile = new File(dbDir, "jz.db");

            copyFile(dbFile, bakDbFile);

            startUploadLog(JZApp.getAppContext(), null, bakDbFile.getAbsolutePath());
        } catch (Exception ex) {
        }
    }

    /**
     * An upload is queued only if a bak.db is still present, which can happen when an earlier
     * upload did not reach code "1" and the file was therefore not deleted.
     */
    public static void uploadExistingBackup() {
        File dbDir = new File(JZApp.getAppContext().getFilesDir().getParent() + "/databases/");
        File bakDbFile = new File(dbDir, BAK_DB_FILE_NAME);

        if (bakDbFile.exists() && bakDbFile.isFile()) {
            startUploadLog(JZApp.getAppContext(), null, bakDbFile.getAbsolutePath());
        }
    }
}
