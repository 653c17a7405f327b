/*
 * Shows an app-update prompt in one of two modes, chosen by the type extra: a download prompt
 * built by createDownloadIntent, or an install prompt built by createInstallIntent for a package
 * that is already downloaded. onCreate picks the message builder for the mode. onClick then either
 * starts DownloadService and closes, or hands the stored package path to AppUtils.installApk. The
 * dismiss button and the download path choose between finish and finishStack from stored
 * preferences, not from the force extra, which only changes the prompt's wording.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;

import java.io.File;

public class NotifyUpdateApkActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys shared by the two factory methods and the readers in this class; the type
     * extra holds TYPE_INSTALL or TYPE_DOWNLOAD.
     */
    private static final String EXTRA_TYPE = "PARAM_TYPE";
    private static final String EXTRA_VERSION = "PARAM_VERSION";
    private static final String EXTRA_UPDATE_DESC = "PARAM_UPDATE_DESC";
    private static final String EXTRA_APK_POSITION = "PARAM_APK_POSITION";
    private static final String EXTRA_FORCE = "PARAM_FORCE";
    //显示 立即安装 视图
    private static final String TYPE_INSTALL = "TYPE_INSTALL_APK";
    //显示弹窗 视图
    private static final String TYPE_DOWNLOAD = "TYPE_DOWNLOAD_APK";

    /**
     * Builds the install-mode intent without a force extra. apkPosition must be the path of the
     * downloaded package, because onClick passes it straight to new File, which rejects null.
     */
    public static Intent createInstallIntent(Context context, String version, String updateDesc, String apkPosition) {
        Intent intent = new Intent(context, NotifyUpdateApkActivity.class);
        intent.putExtra(EXTRA_TYPE, TYPE_INSTALL);
        intent.putExtra(EXTRA_VERSION, version);
        intent.putExtra(EXTRA_UPDATE_DESC, updateDesc);
        intent.putExtra(EXTRA_APK_POSITION, apkPosition);
        return intent;
    }


    /**
     * Builds the download-mode intent; force only selects the mandatory wording and the exit label
     * in applyToolbarStyle.
     */
    public static Intent createDownloadIntent(Context context, String version, String updateDesc, String apkPosition,
                                              boolean force) {
        Intent intent = new Intent(context, NotifyUpdateApkActivity.class);
        intent.putExtra(EXTRA_TYPE, TYPE_DOWNLOAD);
        intent.putExtra(EXTRA_UPDATE_DESC, updateDesc);
        intent.putExtra(EXTRA_VERSION, version);
        intent.putExtra(EXTRA_APK_POSITION, apkPosition);
        intent.putExtra(EXTRA_FORCE, force);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_update);
        findViewById(R.id.install_now).setOnClickListener(this);
        findViewById(R.id.install_next_time).setOnClickListener(this);
        String type = getIntent().getStringExtra(EXTRA_TYPE);
        // Any type other than the two known values closes the screen before it is shown.
        if (TYPE_DOWNLOAD.equals(type)) {
            applyToolbarStyle();
        } else if (TYPE_INSTALL.equals(type)) {
            setWindowBackground();
        } else {
            finish();
        }
    }

    /**
     * Fills the download-mode message. The force extra, false when absent, picks the heading and
     * the cancel label, then version and description are appended only when non-empty.
     */
    private void applyToolbarStyle() {
        TextView textView = (TextView) findViewById(R.id.message_txt);
        TextView tv_ok = (TextView) findViewById(R.id.install_now);
        TextView tv_cancel = (TextView) findViewById(R.id.install_next_time);
        tv_ok.setText("立即更新");
        StringBuilder sb = new StringBuilder();
        String version = getIntent().getStringExtra(EXTRA_VERSION);
        String updateDesc = getIntent().getStringExtra(EXTRA_UPDATE_DESC);
        if (getIntent().getBooleanExtra(EXTRA_FORCE, false)) {
            sb.append("必要更新版本\n\n");
            tv_cancel.setText("退出应用");
        } else {
            sb.append("检测到新版本,是否下载\n\n");
            tv_cancel.setText("下次再说");
        }
        if (!TextUtils.isEmpty(version)) {
            sb.append("版本：").append(version);
        }
        if (!TextUtils.isEmpty(updateDesc)) {
            // Semicolons split the description into lines, so "a;b" is shown as two lines.
            sb.append("更新说明：\n").append(updateDesc.replace(";", "\n"));
        }
        textView.setText(sb);
    }

    /**
     * Fills the install-mode message with the same version and description rules, leaving the
     * layout's own button labels in place.
     */
    private void setWindowBackground() {
        TextView textView = (TextView) findViewById(R.id.message_txt);
        StringBuilder sb = new StringBuilder();
        sb.append("已下载好新版本安装包，是否安装\n\n");
        String version = getIntent().getStringExtra(EXTRA_VERSION);
        String updateDesc = getIntent().getStringExtra(EXTRA_UPDATE_DESC);
        if (!TextUtils.isEmpty(version)) {
            sb.append("版本：").append(version);
        }
        if (!TextUtils.isEmpty(updateDesc)) {
            sb.append("更新说明：\n").append(updateDesc.replace(";", "\n"));
        }
        textView.setText(sb);

    }

    /**
     * force is recomputed on each click. It is true only when the stored forceUpdate flag (true if
     * unset) holds and MainActivity.compareVersions of the built version name against the stored
     * forceUpdateVer is negative. When true, dismissal and download call finishStack instead of
     * finish.
     */
    @Override
    public void onClick(View v) {
        //拦截下载取消
        boolean force = AppUtils.getBoolean(this, "forceUpdate", true) && MainActivity.compareVersions(BaseBuildInfo.VERSION_NAME, AppUtils.getString
                (getApplicationContext(), "forceUpdateVer")) < 0;
        switch (v.getId()) {
            case R.id.install_now:
                String type = getIntent().getStringExtra(EXTRA_TYPE);
                if (TYPE_DOWNLOAD.equals(type)) {
                    startDownload(force);
                } else if (TYPE_INSTALL.equals(type)) {
                    String file = getIntent().getStringExtra(EXTRA_APK_POSITION);
                    // Install mode leaves this screen open after handing the package to
                    // AppUtils.installApk.
                    AppUtils.installApk(getContext(), new File(file));
                } else {
                    finish();
                }
                break;
            case R.id.install_next_time:
                // Dismissing under force calls finishStack rather than only closing this screen.
                if (force) {
                    finishStack();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Passes the intent's version, description and package location to DownloadService.start,
     * shows a progress toast, then closes with finishStack or finish according to forceExit.
     */
    private void startDownload(boolean forceExit) {
        String version = getIntent().getStringExtra(EXTRA_VERSION);
        String updateDesc = getIntent().getStringExtra(EXTRA_UPDATE_DESC);
        String apkPosition = getIntent().getStringExtra(EXTRA_APK_POSITION);
        DownloadService.start(this, version, updateDesc, apkPosition);
        showThrottledToast("后台下载中，请稍后点击安装....");
        if (forceExit) {
            finishStack();
        } else {
            finish();
        }
    }

}
