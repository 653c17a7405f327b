package com.lormevio.accounting.tinker.util;

import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.util.UpgradePatchRetry;

/**
 * Sets Tinker up for the application: keeps the ApplicationLike, turns on the retry of an
 * interrupted patch upgrade and installs Tinker once.
 */
public class TinkerHelper {

    private static ApplicationLike applicationLike;

    private static boolean debugEnabled;

    private static boolean installed;

    public static void init(ApplicationLike appLike) {
        applicationLike = appLike;
    }

    /**
     * An upgrade cut short by a restart is retried on the next start.
     */
    public static void prepare() {
        if (applicationLike == null) {
            throw new IllegalStateException("TinkerHelper.init must be called first");
        }
        UpgradePatchRetry.getInstance(applicationLike.getApplication()).setRetryEnable(true);
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void install(ApplicationLike appLike) {
        if (installed) {
            return;
        }
        TinkerInstaller.install(appLike);
        installed = true;
    }
}
