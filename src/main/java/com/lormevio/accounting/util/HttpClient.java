/*
 * Sends form and multipart POSTs through the app's shared OkHttp client, adding the account's
 * appId and accessToken headers to each request, and hands the outcome to the caller on the main
 * thread. ResponseCallback requests get an ApiResponse parsed from the JSON body. Any network
 * error, non-2xx status or unreadable body for them becomes an ApiResponse with CODE_FAILED and a
 * localized message. ResultCallback requests leave parsing to the caller on the network thread,
 * then get either onResponse or onError through the shared main-thread Handler.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.jz.JZApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a form to the server on the app's OkHttp client and hands the reply to the callback on
 * the main thread.
 */
public class HttpClient {

    private static final Logger logger = new Logger("HttpClient");

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void post(Context context, String url, FormBody.Builder params, ResponseCallback callback) {
        enqueue(context, builder(context, url).post(params.build()).build(), callback);
    }

    public static void post(Context context, String url, MultipartBody.Builder params, ResponseCallback callback) {
        // OkHttp's multipart builder defaults to multipart/mixed; setting FORM sends
        // multipart/form-data, which form uploads expect.
        params.setType(MultipartBody.FORM);
        enqueue(context, builder(context, url).post(params.build()).build(), callback);
    }

    // The account's appId and accessToken, stored at log-in and register, name the user to the server.
    private static Request.Builder builder(Context context, String url) {
        return new Request.Builder().url(url)
                .header("appId", AppUtils.getString(context, "appId"))
                .header("accessToken", AppUtils.getString(context, "accessToken"));
    }

    /**
     * Same as the ResponseCallback form post; only the name differs.
     */
    public static void request(Context context, String url, FormBody.Builder params, ResponseCallback callback) {
        post(context, url, params, callback);
    }

    /**
     * The overload is picked by the callback's type. For this ResultCallback form, a non-2xx
     * status goes to onError rather than to a reply.
     */
    public static void post(Context context, String url, FormBody.Builder params, final ResultCallback callback) {
        Request request = builder(context, url).post(params.build()).build();
        JZApp.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // Thrown so the status error takes the same catch path, and so the same
                        // onError, as a parse failure.
                        throw new IOException("HTTP " + response.code() + " " + call.request().url());
                    }
                    // parseResponse runs here on OkHttp's thread and must read the body now,
                    // because the finally block closes it.
                    final BaseResponse result = callback.parseResponse(response.body());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result);
                        }
                    });
                } catch (Exception e) {
                    deliverError(callback, e);
                } finally {
                    // Closing in finally releases the connection whether parsing succeeded or
                    // threw.
                    response.close();
                }
            }
        });
    }

    /**
     * Logs the failure, then posts onError to the main thread, since OkHttp calls back on its own
     * thread.
     */
    private static void deliverError(final ResultCallback callback, final Exception e) {
        logger.error("request failed", e);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }

    private static void enqueue(Context context, Request request, final ResponseCallback callback) {
        // The message is read on the calling thread, so the network callback holds only this
        // string and no Context.
        final String failedMessage = context.getApplicationContext().getString(R.string.util_request_failed);
        JZApp.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logger.error("request failed: " + call.request().url(), e);
                // A connection error or timeout becomes a CODE_FAILED reply, so callers check one
                // code instead of handling exceptions.
                deliver(callback, new ApiResponse(ApiResponse.CODE_FAILED, failedMessage));
            }

            @Override
            public void onResponse(Call call, Response response) {
                ApiResponse apiResponse;
                try {
                    if (!response.isSuccessful()) {
                        logger.error("request failed: HTTP %d %s", response.code(), call.request().url());
                        apiResponse = new ApiResponse(ApiResponse.CODE_FAILED, failedMessage);
                    } else {
                        // string() reads the whole body into memory before it is parsed as JSON.
                        apiResponse = new ApiResponse(new JSONObject(response.body().string()));
                    }
                } catch (IOException | JSONException e) {
                    logger.error("bad reply: " + call.request().url(), e);
                    apiResponse = new ApiResponse(ApiResponse.CODE_FAILED, failedMessage);
                } finally {
                    response.close();
                }
                // Delivered after the finally, so the body is already closed when the callback
                // runs.
                deliver(callback, apiResponse);
            }
        });
    }

    private static void deliver(final ResponseCallback callback, final ApiResponse response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(response);
            }
        });
    }
}
