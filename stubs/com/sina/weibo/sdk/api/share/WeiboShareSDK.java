package com.sina.weibo.sdk.api.share;

import android.content.Context;

/**
 * Stand-in for the Weibo SDK (not served by any registry; no Weibo client is installed here): the API it
 * hands out finds no Weibo client: registering fails and the supported level is -1.
 */
public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return false;
            }

            @Override
            public int getWeiboAppSupportAPI() {
                return -1;
            }
        };
    }
}
