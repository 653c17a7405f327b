/*
 * Immutable result pairing a success flag with a String message.
 */
package com.lormevio.accounting.event;

public class StatusMessage {
    public final boolean success;

    public final String message;

    public StatusMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
