package com.lormevio.accounting.util;

/**
 * Whether a sync result may open a screen (the merge of the data recorded before log-in): only
 * while the app is in the foreground.
 */
public class SyncConditions {

    public static boolean isSatisfied() {
        return TimeUtils.isForeground();
    }
}
