/*
 * Bottom share panel that sends to WeChat friends, WeChat Moments, Weibo or QQ. With the
 * one-argument constructor it shares a fixed app link and logo; with the image-path constructor it
 * switches to local-image mode and shares that file. A host must be recorded first through
 * showFromActivity or showFromFragment, because ShareHelper is called with the activity when
 * present and the fragment otherwise. onClick maps each button to a type code, shareTo sends each
 * code to its platform path, and the build methods assemble the per-platform payload from
 * localImageMode and imagePath. dismiss clears the host references.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.youyu.yysharelib.ShareHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

public class ShareDialog extends AppCompatDialog implements View.OnClickListener {
    /**
     * Set by the show method that was used; shareTo checks activity first and falls back to
     * fragment.
     */
    private Activity activity;
    private Fragment fragment;

    /**
     * Used for analytics, toasts and starting the chooser intent.
     */
    private Context context;
    /**
     * Only the image-path constructor sets this, and it turns every payload builder over to image
     * content.
     */
    private boolean localImageMode = false;
    private String imagePath;

    public ShareDialog(Context context) {
        super(context, R.style.Transparent);
        this.context = context;
        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.view_share);

        findViewById(R.id.share_weibo).setOnClickListener(this);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_pengyouquan).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        findViewById(R.id.share_close).setOnClickListener(this);
    }

    public ShareDialog(Context context, String imagePath) {
        // Chains to the first constructor so the layout and click listeners are set up before the
        // image fields are filled in.
        this(context);
        this.imagePath = imagePath;
        localImageMode = true;
    }

    /**
     * 请使用 showFromActivity或showFromFragment来显示分享面板
     */
    @Override
    public void show() {
        // Plain show is blocked so no panel can appear without a host; shareTo needs an activity
        // or a fragment to pass to ShareHelper.
        throw new RuntimeException("call Show(Activity)");
    }

    public void showFromActivity(Activity activity) {
        this.activity = activity;
        super.show();
    }

    public void showFromFragment(Fragment fragment) {
        this.fragment = fragment;
        super.show();
    }

    @Override
    public void dismiss() {
        // Drops both host references before closing, so the dialog keeps no hold on the activity
        // or fragment.
        activity = null;
        fragment = null;
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Each share button logs an analytics event only when imagePath is non-empty, then calls
        // shareTo with the code from the list above shareTo; close simply dismisses.
        switch (v.getId()) {
            case R.id.share_pengyouquan:
                if (!TextUtils.isEmpty(imagePath)) {
                    Analytics.onEvent(context, "日历分享_朋友圈", "calendar_share_weixin_cycle");
                }
                shareTo(1);
                break;

            case R.id.share_weixin:
                if (!TextUtils.isEmpty(imagePath)) {
                    Analytics.onEvent(context, "日历分享_微信好友", "calendar_share_Weixin");
                }
                shareTo(0);
                break;

            case R.id.share_qq:
                if (!TextUtils.isEmpty(imagePath)) {
                    Analytics.onEvent(context, "日历分享_QQ", "calendar_share_QQ");
                }
                shareTo(3);
                break;

            case R.id.share_weibo:
                if (!TextUtils.isEmpty(imagePath)) {
                    Analytics.onEvent(context, "日历分享_微博", "calendar_share_weibo");
                }
                shareTo(2);
                break;

            case R.id.share_close:
                dismiss();
                break;
        }
    }

    // 0 微信好友, 1 朋友圈, 2 微博, 3 QQ
    private void shareTo(int type) {
        // Code 0 in image mode goes through the system intent with the Moments flag false.
        // Otherwise ShareHelper gets type == 1, which is false in case 0 and true in case 1. Case
        // 1 always uses ShareHelper, even in image mode, where buildWeixinMessage supplies an
        // image object.
        switch (type) {
            case 0:
                if (activity != null) {
                    if (localImageMode) {
                        shareImageToWeixin(imagePath, false);
                    } else {
                        ShareHelper.shareToWeixin(activity, buildWeixinMessage(), type == 1);
                    }
                } else {
                    if (localImageMode) {
                        shareImageToWeixin(imagePath, false);
                    } else
                        ShareHelper.shareToWeixin(fragment, buildWeixinMessage(), type == 1);
                }
                break;
            case 1:
                if (activity != null) ShareHelper.shareToWeixin(activity, buildWeixinMessage(), type == 1);
                else ShareHelper.shareToWeixin(fragment, buildWeixinMessage(), type == 1);
                break;
            case 3:
                if (activity != null) ShareHelper.shareToQQ(activity, buildQqParams());
                else ShareHelper.shareToQQ(fragment, buildQqParams());
                break;
            case 2:
                if (activity != null)
                    ShareHelper.shareToWeibo(activity, buildWeiboRequest());
                else ShareHelper.shareToWeibo(fragment, buildWeiboRequest());
                break;
        }
    }

    private void shareImageToWeixin(String path, boolean cycle) {
        // This API instance is created only to check whether WeChat is installed; the share itself
        // goes through an explicit intent.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context.getApplicationContext(), AppConfig.WEIXIN_APP_ID, false);
        if (!wxapi.isWXAppInstalled()) {
            Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            Intent share = new Intent();
            ComponentName comp;
            // The flag picks between the WeChat timeline screen and the chat share screen.
            if (cycle) {
                comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");//微信朋友圈入口
            } else {
                comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            }
            share.setComponent(comp);
            share.setAction(Intent.ACTION_SEND);//设置分享行为
            share.putExtra(Intent.EXTRA_STREAM, uri);//附带分享内容
            // The MIME type is declared as JPEG whatever the file's real format is.
            share.setType("image/jpeg");
            // Wraps the explicit intent in a chooser and starts it from the dialog's context.
            context.startActivity(Intent.createChooser(share, "分享图片"));
        }
    }

    private Bundle buildQqParams() {
        Bundle bundle = new Bundle();
        // req_type 5 sends only the local image. req_type 1 sends a title, summary, link and
        // remote image URL taken from a string resource. The app name is added in both cases.
        if (localImageMode) {
            bundle.putString("imageLocalUrl", imagePath);
            bundle.putInt("req_type", 5);
        } else {
            bundle.putString("title", getShareTitle());
            bundle.putString("summary", "财务管理第一步，从记录消费生活开始");
            bundle.putString("targetUrl", "http://share.example/note/d/");
            bundle.putString("imageUrl", getContext().getResources().getString(R.string.share_logo));
            bundle.putInt("req_type", 1);
        }
        bundle.putString("appName", getContext().getResources().getString(R.string.app_name));// 标识该消息的来源应用
        return bundle;
    }

    String getShareTitle() {
        // App name plus a fixed slogan; the QQ, WeChat and Weibo link payloads all reuse it.
        return getContext().getResources().getString(R.string.app_name) + ",一种快速实现财务自由的方式~";
    }

    private WXMediaMessage buildWeixinMessage() {
        // Image mode gives WeChat only a file path. Link mode adds a title, description and a PNG
        // thumbnail of the share logo.
        if (localImageMode) {
            WXImageObject imgObj = new WXImageObject();
            imgObj.setImagePath(imagePath);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            return msg;
        } else {
            WXWebpageObject page = new WXWebpageObject();
            page.webpageUrl = "http://share.example/note/d/";
            WXMediaMessage msg = new WXMediaMessage(page);
            msg.title = getShareTitle();
            msg.description = "财务管理第一步，从记录消费生活开始";
            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_share_logo);
            // The decoded logo is recycled inside bitmapToBytes once it has been compressed.
            msg.thumbData = bitmapToBytes(bitmap, true);
            return msg;
        }
    }

    private BaseRequest buildWeiboRequest() {
        IWeiboShareAPI api = WeiboShareSDK.createWeiboAPI(JZApp.getAppContext(), AppConfig.WEIBO_APP_KEY);
        // The app is registered before the client's support level is read.
        api.registerApp();
        BaseRequest mRequest;
        // Clients reporting level 10351 or higher get a multi-message request whose transaction is
        // a UUID with its dashes removed. Older clients get a single-message request whose
        // transaction is the current time in milliseconds.
        if (api.getWeiboAppSupportAPI() >= 10351) {
            WeiboMultiMessage message = new WeiboMultiMessage();
            ImageObject imageObject = new ImageObject();
            if (localImageMode) {
                // The file is decoded and shrunk only when AppUtils.canShareBitmap allows it and
                // the device runs Android M or later; otherwise only the path is sent.
                if (AppUtils.canShareBitmap(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //这段代码是先将图片缩小到10M以内再分享
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    if (bitmap != null && bitmap.getByteCount() > 10 * 1024 * 1024) {
                        // Area scales with the square of the side, so each side is divided by the
                        // square root of the ratio. A 40 MiB bitmap gives a ratio of 4 and d of 2,
                        // so width and height halve and the bytes drop to 10 MiB.
                        double d = (double) bitmap.getByteCount() / (10 * 1024 * 1024);
                        d = Math.sqrt(d);
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / d), (int) (bitmap.getHeight() / d), true);
                    }
                    // If decoding failed, the file path is used instead.
                    if (bitmap != null) imageObject.setImageObject(bitmap);
                    else imageObject.imagePath = imagePath;
                } else {
                    imageObject.imagePath = imagePath;
                }
            } else {
                TextObject textObject = new TextObject();
                // Link mode posts text made of the app name, a slogan and the link, with the fixed
                // Weibo background image attached. Resources come from the activity when set,
                // otherwise from the fragment.
                textObject.text = (activity != null ? activity.getResources() : fragment.getResources()).getString(R.string.app_name) + "——财务管理第一步，从记录消费生活开始！ http://share.example/note/d/";
                message.textObject = textObject;
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.bg_weibo_share);
                imageObject.setImageObject(bitmap);
                bitmap.recycle();
            }
            message.imageObject = imageObject;
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            request.multiMessage = message;
            request.transaction = UUID.randomUUID().toString().replace("-", "");
            mRequest = request;
        } else {
            if (localImageMode) {
                // Older clients in image mode get one ImageObject by path, described with the app
                // name.
                ImageObject image = new ImageObject();
                image.imagePath = imagePath;
                image.description = getContext().getResources().getString(R.string.app_name);
                com.sina.weibo.sdk.api.WeiboMessage msg = new com.sina.weibo.sdk.api.WeiboMessage();
                msg.mediaObject = image;
                SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = msg;
                mRequest = request;
            } else {
                WebpageObject mediaObject = new WebpageObject();
                //用于唯一标识一个微博内容
                mediaObject.identify = Utility.generateGUID();
                mediaObject.title = (activity != null ? activity.getResources() : fragment.getResources()).getString(R.string.app_name) + "——财务管理第一步，从记录消费生活开始！";
                mediaObject.actionUrl = "http://share.example/note/d/";
                Bitmap thumb = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_share_logo);
                mediaObject.setThumbImage(thumb);
                mediaObject.description = getContext().getResources().getString(R.string.app_name);
                WeiboMessage wbMessage = new WeiboMessage();
                wbMessage.mediaObject = mediaObject;
                mediaObject.defaultText = getShareTitle();
                SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = wbMessage;
                mRequest = request;
            }
        }
        return mRequest;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        // Compresses to PNG, which is lossless, so the quality value 100 has no effect on the
        // output. The bitmap is recycled only after compression so its pixels are still readable.
        // An error on close is printed, and the bytes are still returned.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (recycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
