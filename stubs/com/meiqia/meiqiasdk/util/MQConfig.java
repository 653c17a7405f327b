package com.meiqia.meiqiasdk.util;

import android.content.Context;

import com.meiqia.core.d.m;

/**
 * Stand-in for the customer-service chat SDK's settings (not served by any registry): init accepts
 * the app key and starts no chat service, so no callback comes.
 */
public class MQConfig {

    public static boolean isShowClientAvatar;

    public static void init(Context context, String appKey, m callback) {
    }
}
