package com.lormevio.accounting.tinker.app;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

/**
 * The Application named in the manifest, as Tinker's annotation processor would generate it: it
 * loads Tinker and hands the app's life cycle to jz.JZApp.
 */
public class JZApplication extends TinkerApplication {

    public JZApplication() {
        super(ShareConstants.TINKER_ENABLE_ALL, "com.lormevio.accounting.jz.JZApp",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
