/*
 * Builds the more-settings screen: each row's click becomes a navigation, a confirm dialog or a
 * background request, and results come back as events from the app bus subscribed in onCreate.
 * Clean, re-pull and log-upload requests go to services and show this screen's uncancelable
 * progress dialog. The matching result event later dismisses that dialog and reports the outcome.
 * A -5555 result sets loginExpired and requests logout, and the next visible UserState then sends
 * the user to LoginActivity. The update check runs an HTTP POST on an io thread and handles the
 * reply on the main thread.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.CleanDataResultEvent;
import com.lormevio.accounting.event.IndexedName;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.event.StatusMessage;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Every row's listener is this activity, and onClick dispatches by view id.
 */
public class SetupMoreActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Layout root from which ViewHolderUtil finds the logout row; it is set in applyToolbarStyle
     * before refreshLoginOutView first reads it.
     */
    private View rootView;

    /**
     * User at the time the screen was opened; the UserState handler compares its id with the
     * current user's id to detect an account switch.
     */
    private User currentUser;
    private Logger logger = new Logger("SetupMoreActivity");
    /**
     * This screen's own progress dialog, created lazily and separate from the base class dialog
     * used for logout.
     */
    private Dialog progressDialog;
    /**
     * Set when a clean or re-pull result reports -5555; the next visible UserState then finishes
     * this screen and opens LoginActivity.
     */
    private boolean loginExpired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_more);
        // Captured before applyToolbarStyle, which reads it to decide whether the logout row
        // shows.
        currentUser = JZApp.getCurrentUser();
        applyToolbarStyle();
        // Registered through addSubscription; each event type is matched by instanceof, and any
        // other type is ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof CleanDataResultEvent) {//清空结果
                    // Closes the progressDialog opened by showFormatDataDialog, whatever the
                    // result code.
                    dismissUncancelableProgressDialog();
                    CleanDataResultEvent re = (CleanDataResultEvent) event;
                    // Code 1 means success: a message dialog closes the screen on confirm, and
                    // registered users are also told to log in again on other devices.
                    if (re.code == 1) {
                        String strContent = "数据已全部清空";
                        if (JZApp.getCurrentUser().isUserRegistered()) {
                            strContent += "，如果您在其它设备上有登录此账户，请重新登陆";
                        }
                        showMessageDialog(strContent, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    } else if (re.code == -5555) {
                        // -5555 marks an expired login: instead of reporting a failure, the screen
                        // sets the flag, keeps the progress dialog up and asks the sync service to
                        // log out, finishing once the UserState arrives.
                        loginExpired = true;
                        showUncancelableProgressDialog();
                        SyncService.requestLogout(getContext());
                    } else {
                        showMessageDialog("清空数据失败！错误信息:" + re.message, null);
                    }
                } else if (event instanceof IndexedName) {
                    // A re-pull result, paired with the progressDialog shown by
                    // showPullDataDialog.
                    dismissUncancelableProgressDialog();
                    IndexedName indexedName = (IndexedName) event;
                    // Same codes as the clean result: 1 is success, -5555 is an expired login, and
                    // anything else gives a failure toast.
                    if (indexedName.index == 1) {
                        showThrottledToast("数据更新成功");
                    } else if (indexedName.index == -5555) {
                        loginExpired = true;
                        showUncancelableProgressDialog();
                        SyncService.requestLogout(getContext());
                    } else {
                        showThrottledToast("数据更新失败！");
                    }
                } else if (event instanceof UserState) {
                    UserState us = (UserState) event;
                    // Hidden states are ignored entirely.
                    if (!us.isHidden()) {
                        // unregistered user that differs from the one this screen was opened with
                        if (!JZApp.getCurrentUser().isUserRegistered()
                                && !JZApp.getCurrentUser().getUserId().equals(currentUser.getUserId())) {
                            finish();
                        }

                        // Reached only after a -5555 result: the dialog closes, the screen
                        // finishes, and LoginActivity opens with an expiry toast.
                        if (loginExpired) {
                            dismissUncancelableProgressDialog();
                            finish();
                            startActivity(new Intent(getContext(), LoginActivity.class));
                            showThrottledToast("账户信息已过期，请重新登录");
                        }

                        // After a logout the current user is unregistered, and true is stored
                        // under SP_LAST_LOGOUT to record it.
                        if (!JZApp.getCurrentUser().isUserRegistered()) {
                            AppUtils.setSharedPreference(getApplicationContext(), "SP_LAST_LOGOUT", true);
                        }
                        // This closes the base-class progress dialog shown by doLogoutAndSync, not
                        // this screen's own. The two dialogs are separate, and each result event
                        // closes the one its request opened.
                        dismissProgressDialog();
                        // Shows or hides the logout row to match the user now current.
                        refreshLoginOutView(JZApp.getCurrentUser().isUserRegistered());
                    }
                } else if (event instanceof StatusMessage) {
                    StatusMessage sm = (StatusMessage) event;
                    //隐藏弹出框
                    dismissUncancelableProgressDialog();
                    if (sm.success) {
                        showThrottledToast("上传成功！");
                    } else {
                        showThrottledToast("上传失败！" + sm.message);
                    }
                } else if (event instanceof RefreshEvent) {
                    // RefreshEvent only reapplies the status bar.
                    applyStatusBar();
                }
            }
        }));
    }

    /**
     * Besides setting the toolbar, wires every row to onClick, fills the version label and
     * installs the debug-row tap counter; rootView must be set before refreshLoginOutView uses it.
     */
    private void applyToolbarStyle() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // An empty title leaves the toolbar without a label.
        setTitle("");
        rootView = findViewById(R.id.setup_more_root);
        findViewById(R.id.sync_setup).setOnClickListener(this);
        findViewById(R.id.about_us).setOnClickListener(this);
        findViewById(R.id.check_update).setOnClickListener(this);
        findViewById(R.id.data_re_pull).setOnClickListener(this);
        findViewById(R.id.data_clean).setOnClickListener(this);
        findViewById(R.id.weixin).setOnClickListener(this);
        findViewById(R.id.gesture_pwd).setOnClickListener(this);
        findViewById(R.id.fast_account).setOnClickListener(this);
        findViewById(R.id.log_upload).setOnClickListener(this);
        ViewHolderUtil.findView(rootView, R.id.login_out).setOnClickListener(this);
        refreshLoginOutView(currentUser.isUserRegistered());
        findViewById(R.id.debug_msg).setOnClickListener(new View.OnClickListener() {
            // Counts consecutive taps no more than 400 ms apart; the state lives in this listener
            // instance.
            int clickCount = 0;
            long lastClickTime = 0;

            @Override
            public void onClick(View view) {
                long current = System.currentTimeMillis();
                // Example: taps at 0, 300 and 600 ms count 1, 2 and 3; a tap at 1100 ms (a 500 ms
                // gap) resets the count to 1.
                if (current - lastClickTime <= 400) {
                    clickCount++;
                } else {
                    clickCount = 1;
                }
                lastClickTime = current;
                // The eighth rapid tap opens the build info, and every further rapid tap reopens
                // it because the count keeps rising.
                if (clickCount >= 8) {
                    showBuildInfo();
                }
            }
        });

        TextView tvVersion = (TextView) findViewById(R.id.check_update_version);
        tvVersion.setText(BaseBuildInfo.VERSION_NAME);
    }

    /**
     * True for a registered user: the logout row and its divider both show; otherwise both are
     * GONE, so no stray divider remains.
     */
    private void refreshLoginOutView(boolean loginout) {
        ViewHolderUtil.findView(rootView, R.id.login_out).setVisibility(loginout ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_out_divider).setVisibility(loginout ? View.VISIBLE : View.GONE);
    }

    /**
     * Confirm dialog for the logout row; only the positive button acts, and backing out just
     * closes the dialog.
     */
    private void setWindowBackground() {
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("退出登录后，后续记账请重新登录同个账号哦。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        releaseSubscriptions();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * A temporary, unregistered account has nothing to log out, so the screen just closes; a
     * registered one goes through doLogoutAndSync.
     */
    private void releaseSubscriptions() {
        if (!JZApp.getCurrentUser().isUserRegistered()) {//本身就是临时帐号 无需注销
            new Logger().d("no need to logout！");
            finish();
        } else {
            doLogoutAndSync();
        }
    }

    /**
     * Uses the base class progress dialog, made uncancelable; it stays until the UserState handler
     * calls dismissProgressDialog.
     */
    private void doLogoutAndSync() {
        showProgressDialog();
        setProgressCancelable(false);
        SyncService.requestLogout(this);
    }

    @Override
    public void onClick(View v) {
        // Rows that need an account or a network check it here before any dialog opens.
        switch (v.getId()) {
            case R.id.weixin://微信公众号
                copyWeixinAccount();
                break;
            case R.id.gesture_pwd:
                // Gesture password requires a registered account; otherwise an offer to log in
                // appears, and the negative button does nothing beyond closing.
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    startActivity(new Intent(this, GestureActivity.class));
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.hint_login_and_gesture)
                            .setPositiveButton(R.string.do_login, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(getContext(), LoginActivity.class));
                                }
                            }).setNegativeButton(R.string.not_now_login, null)
                            .show();
                }
                break;
            case R.id.fast_account://快速记账
                createDesktopShortcut();
                break;
            case R.id.sync_setup://同步设置
                startActivity(new Intent(this, SyncSetupActivity.class));
                break;
            case R.id.data_re_pull://重新拉取
                // Re-pull needs both a registered user and a network connection.
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    Toast.makeText(getContext().getApplicationContext(), "登录后才可同步数据哦", Toast.LENGTH_SHORT).show();
                } else if (AppUtils.isNetworkConnected(this)) {
                    showPullDataDialog();
                } else {
                    showThrottledToast("请检查网络连接");
                }
                break;
            case R.id.data_clean://清空数据
                // Clearing checks only the network, not registration.
                if (AppUtils.isNetworkConnected(this)) {
                    showFormatDataDialog();
                } else {
                    showThrottledToast("请检查网络连接");
                }
                break;
            case R.id.log_upload:
                showUploadLogDialog();
                break;
            case R.id.check_update:
                checkUpdate();
                break;
            case R.id.about_us://关于记一笔
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.login_out:
                setWindowBackground();
                break;
            default:
                break;
        }
    }

    /**
     * Copies the official account id to the clipboard, then offers to open the messaging app
     * through its launch intent.
     */
    private void copyWeixinAccount() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("公众号", "demo_official");
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(mClipData);

        new AlertDialog.Builder(SetupMoreActivity.this)
                .setMessage("微信号复制成功啦，现在就跳转到微信，即刻关注我们吧！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any failure to look up or start the messaging app shows the
                        // not-installed toast instead.
                        try {
                            Intent rIntent = getPackageManager()
                                    .getLaunchIntentForPackage("com.tencent.mm");
                            startActivity(rIntent);
                        } catch (Exception e) {
                            showThrottledToast("未安装微信");
                        }

                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showPullDataDialog() {
        new AlertDialog.Builder(this)
                .setMessage("同步失败请联系在线客服,不要继续操作。\n\n手机上的记账数据将重新从云端获取，若您多个手机使用APP且数据不一致时可重新拉取。\n\n建议WIFi下操作")
                .setPositiveButton("立即拉取", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is sent first, then the progress dialog shows; the
                        // IndexedName event closes it.
                        SyncService.requestRepullAllData(SetupMoreActivity.this,
                                JZApp.getCurrentUser().getUserId());
                        dialog.dismiss();
                        showUncancelableProgressDialog();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void showFormatDataDialog() {
        new AlertDialog.Builder(SetupMoreActivity.this)
                .setMessage("选择数据格式化之后，云端和本地的数据将彻底删除且不可恢复哦，确定要执行此操作？")
                .setPositiveButton("格式化", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The CleanDataResultEvent handler dismisses the progress dialog shown
                        // right after this request.
                        SyncService.requestCleanAllData(SetupMoreActivity.this
                                , JZApp.getCurrentUser().getUserId());
                        showUncancelableProgressDialog();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showUploadLogDialog() {
        new AlertDialog.Builder(this)
                .setMessage("上传客户端错误日志，仅在您数据丢失或数据对账错误的情况下需手动点击上传，上传前可先联系用户QQ群123456789")
                .setPositiveButton("确定上传", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Started with null arguments; the StatusMessage event reports the upload
                        // result and closes the progress dialog.
                        SignatureService.startUploadLog(getContext(), null, null);
                        showUncancelableProgressDialog();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Wraps the optional listener: the dialog always dismisses, and then the listener, when not
     * null, runs with the same dialog and button.
     */
    private void showMessageDialog(String messageStr, DialogInterface.OnClickListener ling) {
        new AlertDialog.Builder(this)
                .setMessage(messageStr)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (ling != null) {
                            ling.onClick(dialog, which);
                        }
                    }
                })
                .show();
    }

    /**
     * Created lazily once and reused. It cannot be cancelled by touch or back, so only a
     * dismissUncancelableProgressDialog call closes it. The isShowing check keeps repeated calls
     * from showing it twice.
     */
    private void showUncancelableProgressDialog() {
        if (null == progressDialog) {
            progressDialog = new Dialog(this, R.style.progressDialog);
            progressDialog.setContentView(R.layout.progress_dialog_content);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }


    /**
     * Does nothing when the dialog was never created or is not showing, so every result path can
     * call it unconditionally.
     */
    private void dismissUncancelableProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // closed first.
        dismissUncancelableProgressDialog();
        super.onDestroy();
    }

    /**
     * Shows the progress dialog, then posts the built version name and source to the update
     * endpoint; the dialog closes on completion or on error.
     */
    private void checkUpdate() {
        showUncancelableProgressDialog();
        addSubscription(Observable.create(new Observable.OnSubscribe<String[]>() {
                    @Override
                    public void call(Subscriber<? super String[]> subscriber) {

                        FormBody.Builder params = new FormBody.Builder()
                                .add("releaseVersion", BaseBuildInfo.VERSION_NAME)
                                .add("source", String.valueOf(AppUtils.getSource(getApplicationContext())));

                        Request request = new Request.Builder()
                                .url(ApiUrls.CHECK_UPDATE_URL)
                                .post(params.build())
                                .build();

                        try {
                            // Runs synchronously on the io scheduler chosen by subscribeOn;
                            // observeOn delivers the callbacks on the main thread.
                            final Response res = JZApp.getOkHttpClient().newCall(request).execute();
                            // A non-2xx reply closes the body unread and takes the error path,
                            // which shows the no-new-version toast.
                            if (!res.isSuccessful()) {
                                //服务器错误
                                logger.d("checkForUpdate failed! response code", res.code());
                                res.body().close();
                                subscriber.onError(new IOException("check update request failed! code="
                                        + res.code()));
                            } else {
                                String result = res.body().string();
                                final JSONObject object = new JSONObject(result);
                                int code = object.optInt("code");
                                // A JSON code other than 1 is treated as a failure, like an HTTP
                                // error.
                                if (code != 1) {
                                    logger.d("checkForUpdate failed! res=%s", result);
                                    subscriber.onError(new IOException("check update code=" + code + "; res->" + result));
                                } else {
                                    JSONObject rs = object.optJSONObject("results");
                                    JSONObject app = rs.optJSONObject("app");
                                    // An absent app object emits null before completing; otherwise
                                    // the array is version, content, url, with optString giving an
                                    // empty string for any missing key.
                                    if (app == null) {
                                        subscriber.onNext(null);
                                        subscriber.onCompleted();
                                    } else {
                                        subscriber.onNext(new String[]{app.optString("appversion"),
                                                app.optString("content"), app.optString("url")});
                                        subscriber.onCompleted();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Network, read and JSON failures all end here and reach onError.
                            logger.d("checkForUpdate failed!", e);
                            subscriber.onError(e);
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<String[]>() {
                    @Override
                    public void onNext(String[] ressult) {
                        handleVersion(ressult);
                    }

                    @Override
                    public void onCompleted() {
                        dismissUncancelableProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Every error, server failures included, is reported to the user as no new
                        // version found.
                        dismissUncancelableProgressDialog();
                        showThrottledToast("未发现新版本~");
                    }

                    public void handleVersion(final String[] versionInfo) {
                        // Indexes match the array built in call: 0 is the version, 1 the content,
                        // 2 the download URL.
                        String version = versionInfo[0];
                        String content = versionInfo[1];
                        String url = versionInfo[2];
                        // Numeric ordering of the dotted components against the built version
                        // name. Only a strictly greater server version offers the upgrade. An
                        // equal or smaller one shows the up-to-date toast.
                        int result = MainActivity.compareVersions(version, BaseBuildInfo.VERSION_NAME);
                        // 服务端版本较新
                        boolean needUpgrade = result > 0;
                        if (needUpgrade) {
                            showUpdateDialog(version, content, url);
                        } else {
                            showThrottledToast("您当前正在使用最新版本~");
                        }
                    }
                }));
    }

    /**
     * The positive button hands version, content and url to DownloadService for a background
     * download; the negative button only closes the dialog.
     */
    private void showUpdateDialog(final String version, final String content, final String url) {

        new AlertDialog.Builder(SetupMoreActivity.this)
                .setMessage("您当前版本过低，请升级到最新版本体验更多功能吧~")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadService.startDownload(getContext(), version, content, url);
                        showThrottledToast("后台下载中，稍后请点击安装新版本");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Lists every public field of BaseBuildInfo, then of AppConfig, as name：value, reading each as
     * a static field through get(null).
     */
    private void showBuildInfo() {
        StringBuilder sBuilder = new StringBuilder();
        try {
            sBuilder.append("--------BaseBuildInfo--------\n");
            Field[] fields = BaseBuildInfo.class.getFields();
            for (int i = 0, n = fields.length; i < n; i++) {
                Field field = fields[i];
                sBuilder.append(field.getName()).append("：").append(field.get(null)).append("\n");
            }
            sBuilder.append("\n--------BuildInfo--------\n");
            fields = AppConfig.class.getFields();
            for (int i = 0, n = fields.length; i < n; i++) {
                Field field = fields[i];
                sBuilder.append(field.getName()).append("：").append(field.get(null)).append("\n");
            }
            // 构建信息
        } catch (Exception e) {
            // Any reflection failure drops the whole dialog, and nothing is shown.
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(sBuilder)
                .show();
    }

    /**
     * Asks the launcher, by broadcast, to add a home-screen shortcut after the user confirms.
     */
    private void createDesktopShortcut() {
        new AlertDialog.Builder(this)
                .setMessage("是否创建记一笔桌面快捷图标？")
                .setPositiveButton("创建", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent shortcutIntent = new Intent(
                                "com.android.launcher.action.INSTALL_SHORTCUT");
                        // 不允许重复创建
                        shortcutIntent.putExtra("duplicate", false);
                        // 需要现实的名称
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "记一笔");
                        // 快捷图片
                        Parcelable icon = Intent.ShortcutIconResource.fromContext(
                                getApplicationContext(), R.mipmap.ic_launcher);
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                        // 点击快捷图片，运行的程序主入口
                        Intent intent = new Intent(getApplicationContext(), StartActivity.class);

                        // The shortcut opens StartActivity carrying a URI built for
                        // AddRecordActivity as its data.
                        Uri shortcutUri = AppUtils.buildActivityUri(AddRecordActivity.class, null);
                        intent.setData(shortcutUri);
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                        // 发送广播。OK
                        sendBroadcast(shortcutIntent);
                        // The toast shows as soon as the broadcast is sent; no reply from the
                        // launcher is awaited.
                        showThrottledToast("记一笔快捷方式已添加");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

}
