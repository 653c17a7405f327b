package com.lormevio.accounting.util;

/**
 * Would decode the text of the remote domain config. The config is hidden and this build decodes
 * nothing: decode refuses, so RemotePixelUtil keeps the current domain.
 */
public final class TextDecoder {

    private TextDecoder() {
    }

    public static String decode(String text) {
        throw new UnsupportedOperationException("remote domain config is not decoded in this build");
    }
}
