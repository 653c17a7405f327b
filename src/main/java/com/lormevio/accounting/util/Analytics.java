package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * The app's event points. No analytics service is wired to them in this build: an event is only
 * written to the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "event " + eventId + ": " + label);
    }

    public static void onEvent(Context context, String eventId, String label, String key, String value) {
        Log.d(TAG, "event " + eventId + ": " + label + " " + key + "=" + value);
    }

    public static void logEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label);
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "page start " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "page end " + activity.getClass().getSimpleName());
    }
}
