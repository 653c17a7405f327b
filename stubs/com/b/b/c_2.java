package com.b.b;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's start-up call (obfuscated names as the app calls them; not
 * served by any registry): accepts the configuration and starts nothing.
 */
public class c_2 {

    public static void a(b_2 config) {
    }

    /**
     * The start-up configuration: context, channel and app key.
     */
    public static class b_2 {
        public b_2(Context context, String channel, String appKey) {
        }
    }
}
