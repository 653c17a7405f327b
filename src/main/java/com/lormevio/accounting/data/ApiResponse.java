package com.lormevio.accounting.data;

import com.lormevio.accounting.util.BaseResponse;

import org.json.JSONObject;

/**
 * The JSON reply of the server, {code, desc, results...}. code 1 is success. A request that
 * failed (no connection, an HTTP error, a reply that isn't JSON) has code CODE_FAILED and no JSON.
 */
public class ApiResponse implements BaseResponse {

    public static final int CODE_FAILED = -1;

    private final int code;
    private final String desc;
    private final JSONObject json;

    public ApiResponse(JSONObject json) {
        this.json = json;
        this.code = json.optInt("code");
        this.desc = json.optString("desc");
    }

    public ApiResponse(int code, String desc) {
        this.json = null;
        this.code = code;
        this.desc = desc;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public String getMessage() {
        return desc;
    }

    /**
     * The whole reply; null for a failed request.
     */
    public JSONObject getJson() {
        return json;
    }

    public JSONObject getData() {
        return json;
    }

    @Override
    public String toString() {
        return "ApiResponse{code=" + code + ", desc='" + desc + "'}";
    }
}
