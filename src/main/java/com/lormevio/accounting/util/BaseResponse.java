package com.lormevio.accounting.util;

/**
 * A server reply: its result code (1 is success) and description.
 */
public interface BaseResponse {

    int getCode();

    String getDesc();
}
