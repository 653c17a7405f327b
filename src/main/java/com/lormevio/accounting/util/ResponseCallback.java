package com.lormevio.accounting.util;

import com.lormevio.accounting.data.ApiResponse;

/**
 * Receives the reply of an HttpClient request on the main thread. A request that failed arrives
 * as a reply with code ApiResponse.CODE_FAILED and a message.
 */
public interface ResponseCallback {

    void onResponse(ApiResponse response);
}
