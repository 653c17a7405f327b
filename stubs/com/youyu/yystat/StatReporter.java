package com.youyu.yystat;

import android.content.Context;

/**
 * Stand-in for the statistics SDK (not served by any registry): accepts the calls the app makes
 * and reports nothing.
 */
public class StatReporter {

    public static void setUserId(Context context, String userId, String extra) {
    }

    public static void onAppExit(Context context) {
    }

    public static void report(Context context, String event, String message) {
    }
}
