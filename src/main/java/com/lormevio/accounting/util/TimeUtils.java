package com.lormevio.accounting.util;

/**
 * How long the app has been in the background. An activity asks in onStart before its own start
 * is counted, so coming back after a while reads the time spent away; while another activity of
 * the app is still started (moving between screens) it reads 0. Before the first screen the app
 * counts as away since ever, so a cold start reads a long time.
 */
public class TimeUtils {

    private static int startedActivities;

    /** System.currentTimeMillis() when the last started activity stopped; 0 before the first. */
    private static long backgroundSince;

    static synchronized void onActivityStarted() {
        startedActivities++;
    }

    static synchronized void onActivityStopped() {
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (startedActivities == 0) {
            backgroundSince = System.currentTimeMillis();
        }
    }

    static synchronized boolean isForeground() {
        return startedActivities > 0;
    }

    /**
     * Milliseconds since the app went to the background, 0 while it is in the foreground.
     */
    public static synchronized long elapsedMillis() {
        if (startedActivities > 0) {
            return 0;
        }
        return System.currentTimeMillis() - backgroundSince;
    }
}
