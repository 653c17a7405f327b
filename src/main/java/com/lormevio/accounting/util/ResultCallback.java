package com.lormevio.accounting.util;

import okhttp3.ResponseBody;

/**
 * An HttpClient request whose reply the caller parses itself: parseResponse runs on the network
 * thread, onResponse and onError on the main thread.
 */
public interface ResultCallback {

    BaseResponse parseResponse(ResponseBody body) throws Exception;

    void onResponse(BaseResponse response);

    void onError(Exception e);
}
