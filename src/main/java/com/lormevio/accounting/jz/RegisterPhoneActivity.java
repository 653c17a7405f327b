/*
 * Registers the current local user with a phone number in two server steps: a signed request that
 * sends a verification code, then a registration request carrying the code, a salted password
 * digest and device details. A successful code send sets codeSent and starts a 60-second
 * countdown. A Timer drives that countdown through countdownHandler on the main thread, keeping
 * the resend button disabled until it reaches zero. Submitting is refused until codeSent is true.
 * A successful registration stores the returned appId and accessToken, adds a sync account, saves
 * the user and login state in the background, and opens RegisterSuccessActivity.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.FormBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.HttpClient;
import com.lormevio.accounting.util.ResponseCallback;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPhoneActivity extends BaseInputActivity implements View.OnClickListener {

    /**
     * 统一密码盐
     */
    private static final String PASSWORD_SALT = "http://www.site.example/";

    /**
     * Form keys for device model, build ID and brand in the registration request; addDeviceInfo
     * adds further device fields under its own keys.
     */
    private static final String KEY_MODEL = "cmodel";
    private static final String KEY_PHONE_OS = "cphoneOs";
    private static final String KEY_PHONE_BRAND = "cphoneBrand";
    // 个推id
    private static final String KEY_GETUI_ID = "cgetuiId";
    // 小米推送id
    private static final String KEY_XM_ID = "cxmId";

    /**
     * Read by fillPhoneFromIntent to prefill the phone field, and written by the login button when
     * it hands the typed number to LoginActivity.
     */
    public static final String EXTRA_USER_PHONE = "PARAM_USER_PHONE";
    private static final String EXTRA_TYPE_REGISTER = "PARAM_TYPE_REGISTER";


    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private TextView resendButton;
    private ImageView thumbView;
    private ImageView passwordToggleIcon;


    private String logTag = "RegisterPhoneActivity";
    /**
     * Whether the password field currently shows plain text; the toggle flips it after switching
     * the input type.
     */
    private boolean passwordVisible = false;
    // 重发验证码时间
    private int countdownSeconds = 60;
    /**
     * Fires the countdown ticks; startCountdown replaces it, and it is cancelled on destroy or
     * when the count reaches zero.
     */
    private Timer countdownTimer;
    // 是否已经发送验证码
    private boolean codeSent = false;
    private String typeKey = "itype";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = JZApp.getCurrentUser();
        // Everything below needs a current user. Without one the screen closes before any view is
        // set up, so the view fields stay null.
        if (user == null) {
            showThrottledToast(getString(R.string.user_error_toast));
            finish();
        } else {
            setContentView(R.layout.activity_register_phone);
            super.initViews();

            TextView textView = (TextView) findViewById(R.id.privacy_clause);
            textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            textView.setOnClickListener(this);

            findViewById(R.id.login).setOnClickListener(this);

            phoneInput = (EditText) findViewById(R.id.reg_phone);
            thumbView = (ImageView) findViewById(R.id.imgThumb);
            findViewById(R.id.reg_submit).setOnClickListener(this);
            findViewById(R.id.resend_btn).setOnClickListener(this);
            findViewById(R.id.login).setOnClickListener(this);
            // 显示密码
            findViewById(R.id.ly_ShowPWd).setOnClickListener(this);

            passwordInput = (EditText) findViewById(R.id.register_pwd);
            thumbView = (ImageView) findViewById(R.id.imgThumb);
            passwordToggleIcon = (ImageView) findViewById(R.id.imgShowPassWd);
            codeInput = (EditText) findViewById(R.id.register_yzm);

            // 如果键盘弹出将屏幕往上顶
            RelativeLayout rel_input = (RelativeLayout) findViewById(R.id.rel_content);
            LinearLayout llyt_root = (LinearLayout) findViewById(R.id.ll_login_root);
            adjustForKeyboard(llyt_root, rel_input);
            // Hides the keyboard on any touch of the root and returns false, so the touch is not
            // consumed and still reaches other handlers.
            llyt_root.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AppUtils.hideSoftInput(RegisterPhoneActivity.this);
                    return false;
                }
            });

            // Focus on the phone or code field selects thumbView, while the password listener
            // below selects it when the password field loses focus.
            phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    thumbView.setSelected(hasFocus);
                }

            });
            resendButton = (TextView) findViewById(R.id.resend_btn);
            resendButton.setOnClickListener(this);
            final RelativeLayout forgetResendLayout = (RelativeLayout) findViewById(R.id
                    .forgot_yzm_layout);

            codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    thumbView.setSelected(hasFocus);
                }
            });
            passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    thumbView.setSelected(!hasFocus);
                }
            });
            // Prefills from the launching intent; onNewIntent repeats this for later intents
            // delivered to this instance.
            fillPhoneFromIntent(getIntent());
        }

    }

    /**
     * A null intent leaves the field unchanged; otherwise the field is set to whatever the phone
     * extra holds.
     */
    private void fillPhoneFromIntent(Intent intent) {
        if (intent != null) {
            String phone = intent.getStringExtra(EXTRA_USER_PHONE);
            phoneInput.setText(phone);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fillPhoneFromIntent(intent);
    }

    /**
     * Sends a verification code to the typed number and is called only from the resend button. The
     * trimmed number must pass AppUtils.isPhoneNumber; otherwise a centered error toast shows and
     * nothing is sent.
     */
    private void setWindowBackground() {
        if (!checkNetwork()) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        if (!AppUtils.isPhoneNumber(phone)) {
            showCenteredToast(getString(R.string.reg_phone_error));
            return;
        }
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mobileNo", phone);
        builder.add("yzmType", "13");
        builder.add("yzmChannelType", "0");
        // One timestamp is both signed and sent, so the signMsg and timestamp fields stay
        // consistent.
        long timestamp = System.currentTimeMillis();
        // The signed text has the form mobileNo=<phone>&timestamp=<ms>&key=<key>, hashed by
        // AppUtils.digest with true.
        StringBuilder sb = new StringBuilder();
        sb.append("mobileNo").append("=").append(phone).append("&");
        sb.append("timestamp").append("=").append(timestamp).append("&");
        sb.append("key").append("=").append("YOUR_SIGN_KEY");
        builder.add("signMsg", AppUtils.digest(sb.toString(), true));
        builder.add("timestamp", String.valueOf(timestamp));
        // The dialog is dismissed at the top of the callback, whatever code comes back.
        showProgressDialog();
        HttpClient.post(this, ApiUrls.SEND_VERIFY_CODE,
                builder, new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        dismissProgressDialog();
                        // Code 1 is success: the server text or a default message is toasted,
                        // codeSent unlocks submission and the countdown starts. Code 1001 shows a
                        // message and closes this screen; any other code only toasts.
                        if (response.getCode() == 1) {
                            if (!TextUtils.isEmpty(response.getDesc())) {
                                showThrottledToast(response.getDesc());
                            } else {
                                showThrottledToast("验证码发送成功");
                            }
                            codeSent = true;
                            startCountdown();
                        } else if (response.getCode() == 1001) {
                            if (TextUtils.isEmpty(response.getDesc())) {
                                showThrottledToast("该账号已经是Acme注册账号，请直接登录!");
                            } else {
                                showThrottledToast(response.getDesc());
                            }
                            finish();
                        } else {
                            if (TextUtils.isEmpty(response.getDesc())) {
                                showThrottledToast(getString(R.string
                                        .friendly_error_toast));
                            } else {
                                showThrottledToast(response.getDesc());
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.resend_btn:
                setWindowBackground();
                break;

            case R.id.ly_ShowPWd:
                // The icon's selected state is set to the new visibility before the flag flips
                // below.
                passwordToggleIcon.setSelected(!passwordVisible);
                if (passwordVisible) {
                    // 隐藏密码
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    // 显示密码
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                passwordInput.setSelection(passwordInput.getText().length());
                passwordVisible = !passwordVisible;
                break;
            case R.id.privacy_clause:
                AppUtils.openWebPage(this, "用户协议", "http://docs.acme.example/protocol.html");
                break;
            case R.id.reg_submit:
                // Runs the registration checks and request.
                releaseSubscriptions();
                break;
            case R.id.login:
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra(EXTRA_TYPE_REGISTER, true);
                // CLEAR_TOP reuses a LoginActivity already in the task by closing activities above
                // it. The typed phone and the register flag travel with it, and this screen then
                // closes.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(EXTRA_USER_PHONE, phoneInput.getText().toString());
                startActivity(intent);
                finish();
                break;
        }

    }

    /**
     * Registration submit, which needs network and a code sent in this session. Phone, code and
     * password must then pass validatePhone, validateCode and validatePassword, evaluated left to
     * right and stopping at the first false. The phone is used untrimmed, while code and password
     * are trimmed.
     */
    private void releaseSubscriptions() {
        if (!checkNetwork()) {
            showThrottledToast("网络不可用，请重试");
            return;
        }
        if (!codeSent) {
            showCenteredToast("请先发送验证码");
            logger.d("JZApp.getCurrentUser().isUserRegistered()==" + JZApp.getCurrentUser().isUserRegistered());
            return;
        }
        if (!checkNetwork()) {
            return;
        }
        final String phone = phoneInput.getText().toString();
        final String pwd = passwordInput.getText().toString().trim();
        final String code = codeInput.getText().toString().trim();
        if (validatePhone(phone)
                && validateCode(code)
                && validatePassword(pwd)) {
            showProgressDialog();
            final User user = JZApp.getCurrentUser();
            // A user already marked as registered is not sent again; the screen closes with a
            // toast.
            if (user.isUserRegistered()) {
                showThrottledToast("用户已注册");
                finish();
            } else {
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("cuserId", user.getUserId());
                builder.add("yzm", code);
                builder.add("mobileNo", phone);
                // Only the digest of the trimmed password with PASSWORD_SALT appended is sent,
                // hashed by AppUtils.digest with false.
                String lockPwd = pwd.trim() + PASSWORD_SALT;
                lockPwd = AppUtils.digest(lockPwd, false);
                builder.add("pwd", lockPwd);
                builder.add(typeKey, AppConfig.DEBUG ? "0" : "1");
                builder.add(KEY_MODEL, Build.MODEL);
                builder.add(KEY_PHONE_OS, Build.ID);
                builder.add(KEY_PHONE_BRAND, Build.BRAND);
                builder.add(KEY_GETUI_ID, "");
                builder.add(KEY_XM_ID, "");
                builder.add(typeKey, ApiUrls.getAppType());
                // addDeviceInfo appends model, OS string, brand, IMEI when available and screen
                // size before the form is posted.
                HttpClient.post(this, ApiUrls.REGISTER,
                        addDeviceInfo(builder), new ResponseCallback() {
                            @Override
                            public void onResponse(ApiResponse response) {
                                try {
                                    dismissProgressDialog();
                                    if (response.getCode() == 1) {
                                        // getJSONObject throws JSONException when results is
                                        // absent, and the catch below turns that into a toast.
                                        JSONObject results = response.getJson().getJSONObject("results");
                                        String appId = results.optString("appId");
                                        String ak = results.optString("accessToken");
                                        // appId and accessToken are stored with putString, while
                                        // the user ID goes through putPrefString.
                                        AppUtils.putString(getApplicationContext(), "appId", appId);
                                        AppUtils.putString(getApplicationContext(), "accessToken", ak);
                                        AppUtils.putPrefString(getApplicationContext(), "userId", user.getUserId());
                                        showThrottledToast(getString(R.string.reg_success_toast));
                                        // The user gets the new phone before it is added as a sync
                                        // account and saved, so both see the number.
                                        user.setMobileNo(phone);
                                        SyncService.addSyncAccount(getApplicationContext(), user);
                                        // loginAfterRegister runs in the background, so
                                        // RegisterSuccessActivity opens and this screen finishes
                                        // without waiting for the save.
                                        loginAfterRegister(user);
                                        Intent intent = new Intent(RegisterPhoneActivity.this, RegisterSuccessActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        dismissProgressDialog();
                                        if (TextUtils.isEmpty(response.getDesc())) {
                                            showThrottledToast(getString(R.string
                                                    .friendly_error_toast));
                                        } else {
                                            showThrottledToast(response.getDesc());
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e(logTag, e.toString());
                                    dismissProgressDialog();
                                    showThrottledToast("粗错啦:" + e.toString());
                                }

                            }
                        });
            }
        }
    }


    /**
     * Appends device details to the form and returns the same builder so it can be passed straight
     * to the post. The OS string joins release and display build, e.g. release 10 with display
     * QP1A gives Android_10_QP1A. The IMEI field is left out when AppUtils.getImei returns null or
     * empty, and resolution is the default display's width*height, e.g. 1080*1920.
     */
    private FormBody.Builder addDeviceInfo(
            FormBody.Builder builder) {
        // 手机型号
        builder.add("cmodel", Build.MODEL);
        StringBuilder sb = new StringBuilder();
        sb.append("Android_").append(Build.VERSION.RELEASE).append("_")
                .append(Build.DISPLAY);
        // 手机系统
        builder.add("cphoneos", sb.toString());
        // 手机品牌
        builder.add("cphonebrand", Build.BRAND);
        // 手机唯一身份号
        String imei = AppUtils.getImei(getContext());
        if (!TextUtils.isEmpty(imei)) {
            builder.add("cimei", imei);
        }
        // 分辨率
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The same StringBuilder is reused for the resolution text, so it must be cleared first.
        sb.setLength(0);
        sb.append(point.x).append("*").append(point.y);
        builder.add("cres", sb.toString());
        return builder;
    }

    /**
     * Saves the user through the user-stat service on JZApp's worker scheduler. Only onCompleted
     * records the login state with type mobile; onError does nothing, so a failed save leaves that
     * state unrecorded.
     */
    private void loginAfterRegister(final User user) {
        ServiceFactory.getInstance().getUserStatService()
                .saveUser(getApplicationContext(), user).subscribeOn(JZApp.workerScheduler())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onNext(Object value) {
                        a((Void) value);
                    }

                    @Override
                    public void onCompleted() {
                        LoginActivity.saveLoginState(getContext(), user, "mobile", null);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    public void a(Void aVoid) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Stops the ticking and drops any queued tick message, so the handler does not touch views
        // after destruction.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownHandler.removeMessages(10002);
        super.onDestroy();
    }

    /**
     * Restarts the count at 60 and cancels any earlier timer, so repeated sends never run two
     * tickers that would each decrement once a second. The first tick fires immediately, then one
     * follows each second.
     */
    private void startCountdown() {
        countdownSeconds = 60;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        final TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer thread and holds a partial wake lock only while posting the
                // tick; the finally block releases it even if posting throws.
                PowerManager pm = null;
                PowerManager.WakeLock wl = null;
                try {
                    pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
                    wl.acquire();

                    // Views may only be changed on the main thread, so the tick is handed to
                    // countdownHandler instead of being applied here.
                    Message msg = countdownHandler.obtainMessage(10002);
                    countdownHandler.sendMessage(msg);
                } finally {
                    if (wl != null)
                        wl.release();
                }
            }
        };
        countdownTimer = new Timer();
        countdownTimer.schedule(timerTask, 0, 1000);
    }

    /**
     * Created during field initialisation on the main thread, so ticks are handled on the main
     * looper.
     */
    private Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10002:
                    // Trace: from 60 the first tick shows 59s. The sixtieth tick reaches 0,
                    // cancels the timer, restores the resend text and makes the button clickable
                    // again.
                    countdownSeconds--;
                    if (countdownSeconds <= 0) {
                        countdownTimer.cancel();
                        countdownSeconds = 0;
                        resendButton.setText(getString(R.string
                                .forgot_resend_text2));
                    } else {
                        resendButton.setText(countdownSeconds + "s");
                    }
                    updateResendButton();
                    break;
            }
        }

    };

    /**
     * The button is clickable only when the count is at or below zero; while counting it is
     * disabled and uses the larger text size.
     */
    private void updateResendButton() {
        if (countdownSeconds <= 0) {
            resendButton.setClickable(true);
            resendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen
                            .login_normal_size));
        } else {
            // 不可点击
            resendButton.setClickable(false);
            resendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen
                            .login_large_size));
        }
    }
}
