/*
 * Drives a login screen that binds an already-present local user to a server account, either by
 * phone number and password or by a third-party authorization delivered through ShareHelper2
 * callbacks. Each click goes through checkLastLoginAndLogin, which may ask for confirmation before
 * loginByType builds a signed mobile form or starts third-party auth. On auth success,
 * onAuthSuccess builds the oauth form. Both forms pass through postLogin, which adds device
 * fields, posts the form and parses a LoginResult. handleLoginResult and onLoginSuccess then check
 * the payload and reconcile local data, and onUserReady with saveLoginState switch the current
 * user, record the SP_LAST_LOGIN_* preferences and open MainActivity.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import okhttp3.ResponseBody;
import okhttp3.FormBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.LoginResult;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.BaseResponse;
import com.lormevio.accounting.util.HttpClient;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.youyu.yysharelib.ShareHelper2;

import rx.functions.Action1;
import rx.Subscriber;

import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Listens both to its own views and, as a ShareHelper2.ShareCallback, to third-party auth results,
 * which arrive through onAuthFailed, onAuthError and onAuthSuccess.
 */
public class LoginActivity extends BaseInputActivity implements View.OnClickListener,ShareHelper2.ShareCallback {

    /**
     * Sent as the merchantacctId field and also embedded in both signature strings, so the field
     * value and the signed value always match.
     */
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    /**
     * Appended as key= only to the mobile signature string; it is never sent as a form field of
     * its own.
     */
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final String KEY_MOBILE_NO = "mobileNo";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_MERCHANT_ACCT_ID = "merchantacctId";
    private static final String KEY_SIGN_TYPE = "signType";
    /**
     * Sent as appType only in the third-party form.
     */
    private static final String APP_TYPE = "1";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_SIGN_MSG = "signMsg";
    private static final String KEY_CMODEL = "cmodel";
    private static final String KEY_CPHONE_OS = "cphoneOs";
    private static final String KEY_CPHONE_BRAND = "cphoneBrand";
    private static final String KEY_CGETUI_ID = "cgetuiId";
    private static final String KEY_CXM_ID = "cxmId";
    private static final String KEY_CUSER_ID = "cuserid";
    /**
     * Not a request URL here: setWindowBackground appends it to the trimmed password before
     * digesting, so it changes the pwd value sent to the server.
     */
    private static final String WEBSITE_URL = "http://www.site.example/";
    /**
     * Besides prefilling the phone, this flag changes onUserReady's branch so the lock password is
     * cleared and the user re-saved.
     */
    private static final String PARAM_TYPE_FORGET_LOCK_PWD = "PARAM_TYPE_FORGET_LOCK_PWD";
    private static final String PARAM_TYPE_CHANGE_PWD = "PARAM_TYPE_CHANGE_PWD";
    private static final String PARAM_TYPE_REGISTER = "PARAM_TYPE_REGISTER";
    private static final String PARAM_USER_PHONE = "PARAM_USER_PHONE";


    private Logger logger = new Logger("LoginActivity");
    private EditText phoneInput;
    private EditText pwdInput;
    private ImageView showPwdIcon;
    private ImageView thumbImage;
    private boolean passwordVisible = false;
    /**
     * Holds the form key name, not a value; the value comes from ApiUrls.getItype() in both forms.
     */
    private String  iType="itype";
    /**
     * Debounce timestamps for the third-party buttons; starting at -1 lets the first click pass,
     * since any current time minus -1 exceeds 1000.
     */
    long lastWechatClickTime =-1;
    long lastQqClickTime = -1;

    /**
     * Holds the openId from the last third-party auth, not the token; it stays null until
     * onAuthSuccess runs and is passed to saveLoginState as its openId.
     */
    private String authToken;

    /**
     * Builds an intent that prefills the phone field and puts onUserReady into its
     * lock-password-reset branch.
     */
    public static Intent newForgetPwdIntent(Context context,String phone){
        Intent intent = new Intent(context,LoginActivity.class);
        intent.putExtra(PARAM_TYPE_FORGET_LOCK_PWD,true);
        intent.putExtra(PARAM_USER_PHONE,phone);
        return intent;
    }

    /**
     * Builds an intent that prefills the phone field; only applyIntentParams reads this flag.
     */
    public static Intent newChangePwdIntent(Context context,String phone){
        Intent intent = new Intent(context,LoginActivity.class);
        intent.putExtra(PARAM_TYPE_CHANGE_PWD,true);
        intent.putExtra(PARAM_USER_PHONE,phone);
        return intent;
    }

    /**
     * A current local user is required. When there is none, the activity shows a toast and
     * finishes before any layout is set, so later code can call JZApp.getCurrentUser().getUserId()
     * without null checks.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (JZApp.getCurrentUser() == null) {
            showThrottledToast(getString(R.string.user_error_toast));
            finish();
        } else {
            setContentView(R.layout.activity_login);
            initViews();
            applyIntentParams(getIntent());
        }

    }

    /**
     * Re-applies the phone prefill when an intent is delivered to an instance that already exists.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        applyIntentParams(intent);
    }

    /**
     * The first flag found true wins. All three branches copy the phone extra into the phone field
     * and focus it; with no flag set, the field is left as it is.
     */
    private void applyIntentParams(Intent intent){
        if (intent.getBooleanExtra(PARAM_TYPE_FORGET_LOCK_PWD,false)){
            String phone = intent.getStringExtra(PARAM_USER_PHONE);
            phoneInput.setText(phone);
            phoneInput.requestFocus();
        }else if (intent.getBooleanExtra(PARAM_TYPE_CHANGE_PWD,false)){
            String phone = intent.getStringExtra(PARAM_USER_PHONE);
            phoneInput.setText(phone);
            phoneInput.requestFocus();
        }else if (intent.getBooleanExtra(PARAM_TYPE_REGISTER,false)){
            String phone = intent.getStringExtra(PARAM_USER_PHONE);
            phoneInput.setText(phone);
            phoneInput.requestFocus();
        }
    }

    /**
     * thumbImage is looked up after the focus listeners are attached; that works because the
     * listeners read it only when focus changes, after this method has returned.
     */
    @Override public void initViews() {
        super.initViews();
        findViewById(R.id.login_submit).setOnClickListener(this);
        findViewById(R.id.login_qq).setOnClickListener(this);
        findViewById(R.id.login_weixin).setOnClickListener(this);
        phoneInput = (EditText) findViewById(R.id.reg_phone);
        pwdInput = (EditText) findViewById(R.id.login_pwd);
        showPwdIcon = (ImageView) findViewById(R.id.imgShowPassWd);
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The thumb image is selected while the phone field has focus and deselected while
                // the password field has it.
                thumbImage.setSelected(hasFocus);
            }
        });
        pwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                thumbImage.setSelected(!hasFocus);
            }
        });

        thumbImage = (ImageView) findViewById(R.id.imgThumb);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.forgot).setOnClickListener(this);
        findViewById(R.id.ly_ShowPWd).setOnClickListener(this);
        // Only hides the third-party section; the click listeners above stay attached.
        if (AppConfig.HIDE_THIRD_PARTY_LOGIN) {
            findViewById(R.id.login_thirdparty).setVisibility(View.GONE);
            findViewById(R.id.login_thirdparty_hint).setVisibility(View.GONE);
        }
    }

    /**
     * A fresh Intent is built on every click, but only the forgot and register branches use it.
     */
    @Override public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            // passwordVisible holds the state before the toggle. Example: false selects the icon,
            // switches to the visible-password input type, and then becomes true.
            case R.id.ly_ShowPWd:
                showPwdIcon.setSelected(!passwordVisible);
                if (passwordVisible) {
                    pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Changing the input type moves the cursor, so it is put back at the end of the
                // text.
                pwdInput.setSelection(pwdInput.getText().length());
                passwordVisible = !passwordVisible;
                break;

            case R.id.forgot:
                Analytics.onEvent(this,"login_forget_pwd","登陆-忘记密码");
                intent.setClass(this, ForgotPwdActivity.class);
                intent.putExtra("PARAM_PHONE",phoneInput.getText().toString());
                startActivity(intent);
                break;

            case R.id.login_submit://手机登录

                String phone = phoneInput.getText().toString();
                String pwd = pwdInput.getText().toString();

                // validatePhone runs first and short-circuits, so the password is checked only for
                // a valid phone; the login itself reads both fields again later.
                if (validatePhone(phone) && validatePassword(pwd)) {
                        checkLastLoginAndLogin("mobile");
                }
                break;

            case R.id.register:
                Analytics.onEvent(this,"login_register","登陆-注册");
                intent.setClass(this, RegisterPhoneActivity.class);
                intent.putExtra("PARAM_USER_PHONE",phoneInput.getText().toString());
                startActivity(intent);

                break;

            case R.id.login_weixin://微信登录

                checkLastLoginAndLogin("wechat");

                break;

            case R.id.login_qq://qq登录
                checkLastLoginAndLogin("qq");

                break;
        }
    }

    /**
     * Login goes ahead at once when no last type is stored, or when the type matches and is either
     * not mobile or is mobile with the same or an empty stored phone. A different type, or a
     * different phone, asks for confirmation. Example: the stored type is "qq" and the user taps
     * phone login, so a dialog names the QQ account first.
     */
    private void checkLastLoginAndLogin(final String loginType) {
        boolean needLogin = false;
        String lastType = AppUtils.getPrefString(this, "SP_LAST_LOGIN_TYPE");
        String lastAccount = AppUtils.getPrefString(this, "SP_LAST_LOGIN_NAME");
        if (TextUtils.isEmpty(lastType)) {
            needLogin = true;
        } else if (loginType.equals(lastType)) {
            if ("mobile".equals(loginType)) {
                String account = phoneInput.getText().toString();
                if (account.equals(lastAccount)) {
                    needLogin = true;
                } else if (TextUtils.isEmpty(lastAccount)) {
                    needLogin = true;
                }
            } else {
                needLogin = true;
            }
        }

        if (needLogin) {
            loginByType(loginType);
        } else {
            // Unknown stored types keep the phone label; only a mobile account is run through
            // formatPhone.
            String place = "手机号";
            if ("mobile".equals(lastType)) {
                place = "手机号";
                lastAccount = AppUtils.formatPhone(lastAccount);
            } else if ("qq".equals(lastType)) {
                place = "QQ-";
            } else if ("wechat".equals(lastType)) {
                place = "微信-";
            }
            String msgStr = String.format("您已用%s登录过，确定用新账户登录？", place + lastAccount);
            new AlertDialog.Builder(this).setTitle("温馨提示").setMessage(msgStr)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Confirming starts the chosen login; cancelling only closes the
                            // dialog, and no request is made.
                            loginByType(loginType);

                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Runs only for a response code of 1, with the progress dialog from postLogin still showing,
     * so each exit path here must dismiss it or hand off to onLoginSuccess, which does.
     */
    private void handleLoginResult(final LoginResult loginResult, final String loginType, final String loginAccount) {
        final LoginResult.LoginPayload res = loginResult.getResults();
        if (res == null) {
            logger.error("login ok but null result !");
            dismissProgressDialog();
            showCenteredToast("登录返回结果为空");
        } else if (res.getUser() == null || TextUtils.isEmpty(res.getUser().getUserId())) {
            logger.error("login result null user !");
            showCenteredToast("登录返回用户信息为空");
            dismissProgressDialog();
        } else {
            // These preferences are written by saveLoginState after the previous login, which is
            // what this check compares against.
            String localLastAccount = AppUtils.getPrefString(this, "SP_LAST_LOGIN_OPEN_ID");
            String localLastLoginType = AppUtils.getPrefString(this, "SP_LAST_LOGIN_TYPE");
            String localLastAccountName = AppUtils.getPrefString(this, "SP_LAST_LOGIN_NAME");

            // loginAccount is the typed phone for mobile logins and the openId for third-party
            // ones; when it is empty, the returned user's mobile number is used instead.
            String newLoginAccount = TextUtils.isEmpty(loginAccount) ? res.getUser().getMobileNo() : loginAccount;

            boolean needLogin = false;

            // Confirmation is needed only when the account differs from the stored open id, the
            // type matches the stored type, and that type is not mobile. Example: stored "wechat"
            // with openid A and a new wechat auth with openid B.
            if(newLoginAccount.equals(localLastAccount)) {
                needLogin = true;
            } else if (!loginType.equals(localLastLoginType)) {
                needLogin = true;
            } else if ("mobile".equals(loginType)) {
                needLogin = true;
            }

            if (needLogin) {
                onLoginSuccess(loginResult, loginType);
            } else {
                String place = "手机号";
                if ("mobile".equals(localLastLoginType)) {
                    place = "手机号";
                    localLastAccountName = AppUtils.formatPhone(localLastAccountName);
                } else if ("qq".equals(localLastLoginType)) {
                    place = "QQ-";
                } else if ("wechat".equals(localLastLoginType)) {
                    place = "微信-";
                }
                String msgStr = String.format("您已用%s登录过，确定用新账户登录？", place + localLastAccountName);
                new AlertDialog.Builder(this).setTitle("温馨提示").setMessage(msgStr)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                onLoginSuccess(loginResult, loginType);

                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            // Cancelling here also dismisses the progress dialog, which has stayed
                            // open since the request was posted.
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                dismissProgressDialog();
                            }
                        }).show();
            }
        }
    }





    /**
     * "mobile" builds and posts the phone form through setWindowBackground. Each third-party type
     * is debounced separately by 1000 ms: clicks at 5000 and 5600 differ by 600, so the second is
     * dropped silently.
     */
    private void loginByType(String loginType) {
        if ("mobile".equals(loginType)) {
            setWindowBackground();

        } else if ("qq".equals(loginType)) {
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastQqClickTime > 1000) {
                lastQqClickTime = clickTime;
                Analytics.onEvent(this,"login_qq","登陆-QQ");
                ShareHelper2.loginQQ(this);
            }
        }else if("wechat".equals(loginType)){
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastWechatClickTime > 1000) {
                lastWechatClickTime = clickTime;
                Analytics.onEvent(this,"login_weichat","登陆-微信");
                ShareHelper2.loginWechat(this);
            }
        }
    }


    /**
     * cid is the current local user's id. authToken is set to openId before the request so
     * saveLoginState can store it later. Nickname, icon, gender and unionid are added only when
     * non-empty. The digest covers only signType, the merchant id and cid, so the other fields are
     * not part of the signature.
     */
    private void requestThirdPartyLogin(String token, String openId, String oauthType, String nickname, String icon,String gender) {
        String userId = JZApp.getCurrentUser().getUserId();
        authToken = openId;
        FormBody.Builder loginForm = new FormBody.Builder();
        //请求用户ID
        loginForm.add("cid", userId);
        loginForm.add("auth_token", token);
        loginForm.add("oauthType", oauthType);
        loginForm.add("appType", APP_TYPE);
        //昵称
        if (!TextUtils.isEmpty(nickname)) {
            loginForm.add("cnickName", nickname);
        }
        //图片
        if (!TextUtils.isEmpty(icon)) {
            loginForm.add("cicon", icon);
        }
        if(!TextUtils.isEmpty(gender)){
            loginForm.add("cgender", gender);
        }
        if(!TextUtils.isEmpty(openId)){
            loginForm.add("cunionid", openId);
        }

        loginForm.add(KEY_MERCHANT_ACCT_ID, MERCHANT_ID);
        loginForm.add(KEY_SIGN_TYPE, "1");
        loginForm.add(KEY_CMODEL, android.os.Build.MODEL);
        //手机系统版本
        loginForm.add(KEY_CPHONE_OS, android.os.Build.VERSION.RELEASE);
        //手机品牌
        loginForm.add(KEY_CPHONE_BRAND, android.os.Build.BRAND);
        //个推标识码
        loginForm.add(KEY_CGETUI_ID, "");
        loginForm.add(KEY_CXM_ID, "");
        loginForm.add(iType, ApiUrls.getItype());
        loginForm.add(KEY_SOURCE, String.valueOf(AppUtils.getSource(getApplicationContext())));
        //拼接签名 ex:signType=1&merchantacctId=1234&cid=1234&key=123456
        String sigMsg = String.format(Locale.CHINA, "%s=1&%s=%s&cid=%s&key=%s", KEY_SIGN_TYPE, KEY_MERCHANT_ACCT_ID, MERCHANT_ID, userId, "YOUR_OAUTH_SIGN_KEY");
        String sign = AppUtils.digest(sigMsg, true);
        logger.info("sign->%s", sign);
        loginForm.add(KEY_SIGN_MSG, sign);
        // oauthType becomes postLogin's login type, so any value other than "mobile" selects the
        // oauth URL; openId becomes the account compared in handleLoginResult.
        postLogin(loginForm, oauthType, openId);
    }

    /**
     * ShareHelper2 sees the result first so it can report the auth outcome through this activity's
     * callbacks.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareHelper2.onActivityResult(requestCode, resultCode, data, this);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Performs the phone login: it reads both fields and does nothing when checkNetwork fails. The
     * password is digested as trim(pwd)+WEBSITE_URL, while the phone is used untrimmed. The signed
     * string is signType=1&merchantacctId=M&mobileNo=name&pwd=d&key=SIGN_KEY, and the form repeats
     * those exact values, without the key, so they can be checked against signMsg; cuserid is not
     * signed.
     */
    private void setWindowBackground() {
        final String name = phoneInput.getText().toString();
        final String pwd = pwdInput.getText().toString();
        if (checkNetwork()) {
            // The progress dialog shown next in postLogin cannot be cancelled by the user for this
            // request.
            setProgressCancelable(false);
            String d = AppUtils.digest(pwd.trim()+WEBSITE_URL, false);//d是密码
            String str = KEY_SIGN_TYPE +"=1&" +KEY_MERCHANT_ACCT_ID + "="+ MERCHANT_ID + "&" +
                    KEY_MOBILE_NO + "="+name+"&"+KEY_PWD + "=" + d;
            String signMsg = str + "&key="+SIGN_KEY;
            signMsg = AppUtils.digest(signMsg,true);

            FormBody.Builder loginForm = new FormBody.Builder();
            loginForm.add(KEY_SIGN_TYPE, "1");
            loginForm.add(KEY_MERCHANT_ACCT_ID, MERCHANT_ID);
            loginForm.add(KEY_MOBILE_NO, name);
            loginForm.add(KEY_PWD, d);
            loginForm.add(KEY_SIGN_MSG, signMsg);
            loginForm.add(KEY_CUSER_ID, JZApp.getCurrentUser().getUserId());
            //手机型号
            loginForm.add(KEY_CMODEL, android.os.Build.MODEL);
            //手机系统版本
            loginForm.add(KEY_CPHONE_OS, android.os.Build.VERSION.RELEASE);
            //手机品牌
            loginForm.add(KEY_CPHONE_BRAND, android.os.Build.BRAND);
            //个推标识码
            loginForm.add(KEY_CGETUI_ID, "");
            loginForm.add(KEY_CXM_ID, "");
            loginForm.add(iType, ApiUrls.getItype());
            postLogin(loginForm,"mobile",name);
        }
    }

    /**
     * Mutates and returns the same builder, adding device fields under lower-case names alongside
     * the camel-case ones the callers already added. The IMEI is added only when non-empty, and
     * resolution is width*height, e.g. 1080*1920.
     */
    private FormBody.Builder addDeviceInfo(FormBody.Builder fb){
        fb.add("cmodel", android.os.Build.MODEL);
        fb.add("cphoneos", "Android_" + android.os.Build.VERSION.RELEASE + "_" + android.os.Build.DISPLAY);
        fb.add("cphonebrand", android.os.Build.BRAND);
        String imei = AppUtils.getImei(getContext());
        if (!TextUtils.isEmpty(imei)) {
            fb.add("cimei", imei);
        }
        Display dis = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        dis.getSize(point);
        fb.add("cres", point.x + "*" + point.y);
        return fb;
    }

    /**
     * Shows the progress dialog before posting; the error branches dismiss it through showError,
     * and success hands off to handleLoginResult.
     */
    private void postLogin(final FormBody.Builder loginForm,final String LoginType,final String account) {
         showProgressDialog();
        String url;
        if("mobile".equals(LoginType)){
            url = ApiUrls.URL_MOBILE_LOGIN;
        }else{
            url = ApiUrls.URL_OAUTH_LOGIN;
        }
        HttpClient.post(getApplicationContext(), url,addDeviceInfo(loginForm), new ResultCallback() {
                    @Override
                    public void onResponse(BaseResponse baseResponse) {
                        // The cast holds because parseResponse below always returns a LoginResult.
                        LoginResult loginResult = (LoginResult) baseResponse;
                        // Code 1 means success. Any other code shows the server's desc, or the
                        // generic friendly text when desc is empty.
                        if (loginResult.getCode() == 1) {
                            handleLoginResult(loginResult, LoginType,account);
                        } else {
                            new Logger().error("login failed!, result->%s", loginResult);
                            showError(loginResult.getDesc());
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        showError(e.toString());
                    }

                    @Override
                    public BaseResponse parseResponse(ResponseBody r) throws Exception {
                        // Dates in the JSON are expected with millisecond precision, e.g.
                        // 2000-01-01 12:00:00.000.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss" +
                                ".SSS").create();
                        LoginResult loginResult;
                        // Debug builds read the whole body into a string so it can be logged;
                        // release builds stream it straight into Gson.
                        if(AppConfig.DEBUG) {
                            String loginRes = r.string();
                            //记录登录日志
                            logger.debug("loginRes->" + loginRes);
                            loginResult = gson.fromJson(loginRes, LoginResult.class);
                        } else {
                            loginResult = gson.fromJson(new InputStreamReader(r.byteStream()), LoginResult.class);
                        }
                        return loginResult;
                    }

                    void showError(String errorMsg) {
                        dismissProgressDialog();
                        if (!TextUtils.isEmpty(errorMsg)) {
                            showThrottledToast(errorMsg);
                        } else {
                            showThrottledToast(getString(R.string.friendly_error_toast));
                        }
                    }
                }
                );
    }

    /**
     * appId and accessToken are stored before the user is checked, so they are saved even when the
     * login then fails for a null user. A user matching the current local id goes straight to
     * onUserReady. Any other id is first reconciled by updateOldUserMsg on a worker thread, where
     * false means a data conflict and no switch.
     */
    private void onLoginSuccess(LoginResult result, final String loginType) {
        final LoginResult.LoginPayload res = result.getResults();
        if (res == null) {
            logger.error("login ok but null result !");
            dismissProgressDialog();
        } else {
            AppUtils.putPrefString(getApplicationContext(), "appId", res.getAppId());
            AppUtils.putPrefString(getApplicationContext(), "accessToken", res.getAccessToken());
            final User user = res.getUser();
            if (user == null || user.getUserId() == null) {
                dismissProgressDialog();
                showThrottledToast("登录失败，空用户！");
            } else if (user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                dismissProgressDialog();
                onUserReady(user, loginType);
            } else {
                addSubscription(ServiceFactory.getInstance().getSyncService().updateOldUserMsg(getApplicationContext(), res.getUser(), res)
                        .compose(JZApp.workerThreadChange())
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean aBoolean) {
                                dismissProgressDialog();
                                if (aBoolean) {
                                    onUserReady(user, loginType);
                                } else {
                                    showThrottledToast("登录失败, 数据冲突");
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                dismissProgressDialog();
                                showThrottledToast("保存出错");
                            }
                        })
                );
            }
        }
    }

    /**
     * Stores the userId preference. Outside lock-reset mode with a different user, it switches the
     * user and opens MainActivity at once. Otherwise, in lock-reset mode or for the same user, it
     * clears the app lock and saves the user before the same navigation.
     */
    private void onUserReady(final User user, final String loginType) {
        showThrottledToast(getString(R.string.login_success_toast));
        AppUtils.putPrefString(getApplicationContext(), "userId", user.getUserId());
        if (!getIntent().getBooleanExtra(PARAM_TYPE_FORGET_LOCK_PWD,false) && !JZApp.getCurrentUser().getUserId().equals(user.getUserId())){
            JZApp.setCurrentUser(user);
            saveLoginState(getContext(),user,loginType,authToken);
            final Intent intent = new Intent(this, MainActivity.class);
            // MainActivity reads this extra to pick its starting fragment.
            intent.putExtra("fragment","accountFragment_loading");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

        }else{
            JZApp.setCurrentUser(user);
            // State 0 and a null password clear the app lock before the user is persisted.
            user.getUserExtra().setLockPwdState(0);
            user.getUserExtra().setLockPwd(null);
            addSubscription(ServiceFactory.getInstance().getUserStatService().saveUser(getApplicationContext(),user)
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            saveLoginState(getContext(),user,loginType,authToken);
                            final Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("fragment","accountFragment_loading");
                            startActivity(intent);
                            finish();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // On a failed save, only a toast is shown; the activity stays open and
                            // no login state is recorded.
                            showThrottledToast("更新用户信息失败！");
                        }
                    }));
        }
    }


    /**
     * Captures only the application context, so the lookup callback keeps no reference to the
     * activity. onCompleted and onError are empty, so a failed lookup leaves the current user and
     * the last-login preferences unchanged.
     */
    public static void saveLoginState(final Context context, final User user,final String loginType,final String openId){
        final Context appContext = context.getApplicationContext();
        ServiceFactory.getInstance().getUserStatService().findUserById(appContext,user.getUserId()).subscribe(new Subscriber<User>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(User user) {
                onUserLoaded(user);
            }

            @Override
            public void onError(Throwable throwable) {

            }

            // Makes the loaded user current, registers its sync account, posts a selected
            // UserState and a UserMarker on the event bus, requests a sync and starts sign-in, and
            // only then records the last-login preferences.
            public void onUserLoaded(User loadedUser) {
                JZApp.setCurrentUser(loadedUser);
                SyncService.addSyncAccount(appContext, loadedUser);
                UserState us = new UserState(JZApp.getCurrentUser());
                us.setSelected(true);
                JZApp.getEBus().post(us);
                JZApp.getEBus().post(new UserMarker(loadedUser));
                SyncService.requestSync(appContext,true,loadedUser.getUserId(),true);
                SignatureService.startSignIn(appContext);
                AppUtils.putPrefString(appContext,"SP_LAST_LOGIN_ID",loadedUser.getUserId());
                AppUtils.putPrefString(appContext,"SP_LAST_LOGIN_TYPE",loginType);
                // Name defaults to the real name and open id to the passed openId. A mobile login
                // with a number stores that number as both; for example, a wechat login stores the
                // real name and the auth openId.
                String account = loadedUser.getRealName();
                String openid = openId;
                if ("mobile".equals(loginType)&&!TextUtils.isEmpty(loadedUser.getMobileNo())) {
                    account = loadedUser.getMobileNo();
                    openid = account;
                }
               AppUtils.putPrefString(appContext,"SP_LAST_LOGIN_NAME",account);
                AppUtils.putPrefString(appContext,"SP_LAST_LOGIN_OPEN_ID",openid);
            }

        });


    }

    /**
     * Only a toast is shown; no progress dialog is open yet, because postLogin has not been
     * called.
     */
    @Override
    public void onAuthFailed(String loginType, String message) {
        showThrottledToast(message);
    }

    /**
     * The throwable may be null and is passed to the logger as it is.
     */
    @Override
    public void onAuthError(String loginType, String message, @android.support.annotation.Nullable Throwable t) {
        showThrottledToast(message);
        logger.error(loginType+"三方登录失败！->"+message,t);
    }

    /**
     * source doubles as the oauth type and later as the stored SP_LAST_LOGIN_TYPE, which
     * checkLastLoginAndLogin compares against "qq" and "wechat".
     */
    @Override
    public void onAuthSuccess(String source, ShareHelper2.ShareResult result) {
        showThrottledToast("授权成功，登录中...");
        logger.info(source+"授权成功->"+result);
        requestThirdPartyLogin(result.token, result.openId, source, result.nickname, result.icon,result.gender);
    }

}
