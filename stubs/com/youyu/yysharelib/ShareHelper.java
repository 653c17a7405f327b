package com.youyu.yysharelib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.BaseRequest;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

/**
 * Stand-in for the share SDK's sharing calls (not served by any registry): no WeChat, QQ or Weibo
 * client is installed here, so each share answers that the client is not installed.
 */
public class ShareHelper {

    public static void shareToWeixin(Activity activity, WXMediaMessage message, boolean timeline) {
        notInstalled(activity, "微信");
    }

    public static void shareToWeixin(Fragment fragment, WXMediaMessage message, boolean timeline) {
        notInstalled(fragment.getContext(), "微信");
    }

    public static void shareToQQ(Activity activity, Bundle params) {
        notInstalled(activity, "QQ");
    }

    public static void shareToQQ(Fragment fragment, Bundle params) {
        notInstalled(fragment.getContext(), "QQ");
    }

    public static void shareToWeibo(Activity activity, BaseRequest request) {
        notInstalled(activity, "微博");
    }

    public static void shareToWeibo(Fragment fragment, BaseRequest request) {
        notInstalled(fragment.getContext(), "微博");
    }

    private static void notInstalled(Context context, String client) {
        Toast.makeText(context, "您还未安装" + client + "客户端", Toast.LENGTH_SHORT).show();
    }
}
