package com.lormevio.accounting.util;

/**
 * Would decode the bytes of the remote domain config. The config is hidden and this build decodes
 * nothing: decode refuses, so RemotePixelUtil keeps the current domain.
 */
public final class ByteDecoder {

    private ByteDecoder() {
    }

    public static byte[] decode(byte[] data) {
        throw new UnsupportedOperationException("remote domain config is not decoded in this build");
    }
}
