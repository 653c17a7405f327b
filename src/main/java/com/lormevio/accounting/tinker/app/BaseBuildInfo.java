package com.lormevio.accounting.tinker.app;

import com.lormevio.accounting.BuildConfig;

/**
 * The values of the installed base build (BuildConfig), as the code reads them: version, channel,
 * flavor, build type and the Tinker id that a patch must match.
 */
public class BaseBuildInfo {
    public static final String VERSION_NAME = BuildConfig.VERSION_NAME;
    public static final int VERSION_CODE = BuildConfig.VERSION_CODE;
    public static final String APP_VERSION = BuildConfig.VERSION_NAME;
    public static final String RELEASE_VERSION = BuildConfig.VERSION_NAME;
    public static final String BUILD_TYPE = BuildConfig.BUILD_TYPE;
    public static final String FLAVOR = BuildConfig.FLAVOR;
    public static final String CHANNEL = BuildConfig.CHANNEL;
    public static final String TINKER_ID = BuildConfig.GIT_COMMIT;
}
