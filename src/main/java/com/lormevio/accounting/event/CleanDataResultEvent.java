package com.lormevio.accounting.event;

/**
 * Result of "clean all data": code 1 done, otherwise the server's code (or 0) and its message.
 */
public class CleanDataResultEvent {
    public final int code;
    public final String message;

    public CleanDataResultEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
