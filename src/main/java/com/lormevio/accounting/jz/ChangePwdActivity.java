/*
 * Changes the signed-in user's password. The confirm button checks the three fields, encodes the
 * old and new passwords and posts them to the change endpoint. When the server reports success, a
 * registered user is logged out through SyncService behind a blocking progress dialog, then the
 * login screen opens with the user's mobile number and this screen closes. The dialog is created
 * once, reused, and dismissed in onDestroy.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import okhttp3.FormBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.HttpClient;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ResponseCallback;
import com.lormevio.accounting.sync.SyncService;

//修改密码
public class ChangePwdActivity extends BaseActivity {

    /**
     * Form field names sent to the change endpoint; the server reads the user id and the two
     * encoded passwords under these keys.
     */
    private static final String KEY_USER_ID = "cuserId";
    private static final String KEY_OLD_VALUE = "oldValue";
    private static final String KEY_NEW_VALUE = "newValue";
    /**
     * Appended to each trimmed password before AppUtils.encrypt, so old and new values are encoded
     * the same way.
     */
    private static final String PWD_SALT = "http://www.site.example/";
    private View changePwdView;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        applyToolbarStyle();
    }

    private void applyToolbarStyle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        changePwdView = findViewById(R.id.change_pwd_view);
        // The keyboard opens on the old-password field as soon as the screen is set up.
        AppUtils.showSoftInput((EditText) ViewHolderUtil.findView(changePwdView, R.id.old_pwd));
        ViewHolderUtil.findView(changePwdView, R.id.make_sure_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation and submission run before the keyboard is hidden; both happen on
                // every tap, whether or not validation passes.
                setWindowBackground();
                AppUtils.hideSoftInput(changePwdView);
            }
        });
    }

    private void setWindowBackground() {
        EditText oldPwd = (EditText) ViewHolderUtil.findView(changePwdView, R.id.old_pwd);
        EditText newPwd = (EditText) ViewHolderUtil.findView(changePwdView, R.id.new_pwd);
        EditText newPwdCheck = (EditText) ViewHolderUtil.findView(changePwdView, R.id.ensure_new_pwd);

        String oldPwdV = oldPwd.getText().toString();
        String newPwdV = newPwd.getText().toString();
        String newPwdCheckV = newPwdCheck.getText().toString();

        // Nothing is checked or sent without a network; any message about that comes from
        // checkNetwork.
        if (this.checkNetwork()) {
            if (TextUtils.isEmpty(oldPwdV) || TextUtils.isEmpty(newPwdV) || TextUtils.isEmpty(newPwdCheckV)) {
                this.showThrottledToast("密码不能为空");
            } else {
                // The new password must be 6 to 18 characters and mix letters with something else:
                // "abc123" passes, while "123456" and "abcdef" are rejected as all digits or all
                // letters.
                if (newPwdV.length() > 18 || newPwdCheckV.length() > 18 || newPwdV.length() <= 5 || newPwdCheckV.length() <= 5 || newPwdV.matches("[0-9]+") || newPwdV.matches("[A-Za-z]+")) {
                    this.showToastResource(R.string.reg_pwd_error);
                } else {
                    if (!newPwdV.equals(newPwdCheckV)) {
                        this.showThrottledToast("两次输入的密码不一致");
                    } else {
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        formBuilder.add(KEY_USER_ID, JZApp.getCurrentUser().getUserId());
                        // Passwords are trimmed only here, after validation, so surrounding spaces
                        // count toward length but are not sent.
                        String oldPwdE = AppUtils.encrypt(oldPwdV.trim() + PWD_SALT, false);
                        String newPwdE = AppUtils.encrypt(newPwdV.trim() + PWD_SALT, false);
                        formBuilder.add(KEY_OLD_VALUE, oldPwdE);
                        formBuilder.add(KEY_NEW_VALUE, newPwdE);

                        this.submitChangePwd(formBuilder);
                    }
                }
            }
        }
    }

    private void submitChangePwd(FormBody.Builder formBuilder) {
        HttpClient.post(this, ApiUrls.CHANGE_PWD, formBuilder, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // Code 1 is success: the server's message is shown, the session is ended and the
                // user must log in again with the new password.
                if (response.getCode() == 1) {
                    ChangePwdActivity.this.showThrottledToast(response.getDesc());
                    //修改密码之后,需要重新登录
                    releaseSubscriptions();
                    ChangePwdActivity.this.startActivity(LoginActivity.newChangePwdIntent(ChangePwdActivity.this, JZApp.getCurrentUser().getMobileNo()));
                    finish();
                } else if (response.getDesc().equals("token已注销")) {
                    ChangePwdActivity.this.startActivity(LoginActivity.newChangePwdIntent(ChangePwdActivity.this, JZApp.getCurrentUser().getMobileNo()));
                    finish();
                } else {
                    ChangePwdActivity.this.showThrottledToast(response.getDesc());
                }
            }
        });
    }

    private void releaseSubscriptions() {
        // Only registered users have a server session to end; others just get a log line.
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            new Logger().d("no need to logout！");
        } else {
            this.logoutAndSync();
        }
    }

    private void logoutAndSync() {
        // The blocking dialog stays until the activity is destroyed, so the user can't act while
        // the logout runs.
        this.showUncancelableProgressDialog();
        SyncService.requestLogout(this);
    }

    private void showUncancelableProgressDialog() {
        // Created once and reused, so repeated calls never stack dialogs.
        if (this.progressDialog == null) {
            this.progressDialog = new Dialog(this, R.style.progressDialog);
            this.progressDialog.setContentView(R.layout.progress_dialog_content);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setCancelable(false);
        }

        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        AppUtils.hideSoftInput(changePwdView);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog's window from outliving the activity.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }


}
