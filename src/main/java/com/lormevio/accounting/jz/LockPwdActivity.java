/*
 * Runs the app's pattern-lock and fingerprint-lock screen. A static factory builds the launch
 * Intent with a mode extra, and onCreate turns it into a mode/step pair, using the current user's
 * UserExtra lock flags in verify mode. Pattern drawings come back through onPwdInput, which moves
 * through the steps: check the old pattern, draw a new one, then confirm it. Fingerprint results
 * come through an Rx subscription that drives a FingerPrinterView state listener. Success, saved
 * changes and forced logout all end by writing UserExtra through the user-extra service and then
 * finishing or opening the next screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.FingerPrinterView;
import com.lormevio.accounting.ui.LockPwdView;
import com.squareup.picasso.Picasso;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import f.a.a.e_2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 手势密码界面，支持以下状态
 * 1、验证
 * 2、修改手势密码，同时确保原始密码正确
 * 3、新设置
 * 4、取消设置，同时确保原始密码正确
 * 5、指纹验证
 * <p/>
 * 修改和取消设置时需要先验证原始密码，新设置需要输入两次密码
 */
public class LockPwdActivity extends BaseActivity implements View.OnClickListener, LockPwdView.PwdInputListener {
    /**
     * Two back presses closer together than this many milliseconds leave the stack in verify mode.
     * For example, presses at 0 and 1200 ms exit, but presses at 0 and 2000 ms only show the toast
     * again.
     */
    private static final int DOUBLE_BACK_INTERVAL_MS = 1500;//再按一次退出的间隔
    private static final int MODE_SET_NEW = 0;   //新设置
    private static final int MODE_MODIFY = 1;    //修改密码
    private static final int MODE_VERIFY = 2;    //验证密码
    private static final int MODE_CLOSE = 3;     //取消手势
    private static final int MODE_FINGER_FALLBACK = 4;//仅开启指纹，验证指纹
    private static final int MODE_FINGER_VERIFY = 5;//指纹验证，可切换到手势密码
    /**
     * Step values start at 11 so they never overlap the mode values 0–5, although mode and step
     * are kept in separate fields.
     */
    private static final int STEP_VERIFY_OLD = 11; //验证原始密码
    private static final int STEP_DRAW_NEW = 12;//绘制新密码
    private static final int STEP_CONFIRM_NEW = 13; //二次确认新密码
    private static final int STEP_DRAW_ORIGINAL = 14;//绘制原始密码
    private static final int STEP_FINGER_SETUP = 15;//指纹验证（同时开启手势密码）
    private static final int STEP_FINGER_VERIFY = 16;//指纹验证（仅开启指纹）
    /**
     * Intent extra holding one of the MODE_* ints; onCreate reads it with a default of -1, which
     * throws.
     */
    private static final String KEY_SETUP_TYPE = "PARAM_SETUP_TYPE";//验证，新绘制，修改绘制
    /**
     * Optional Parcelable Intent started after a successful pattern or fingerprint check, or after
     * a new pattern is saved in set-new mode.
     */
    private static final String KEY_AFTER_SETUP = "PARAM_AFTER_SETUP";
    private View rootView;
    /**
     * Holds the first drawing of a new pattern until the second drawing is compared with it in
     * confirmNewPwd.
     */
    private String firstPwd;
    private LockPwdView lockPwdView;
    private FrameLayout patternContainer;
    /**
     * Time of the last back press in verify mode; it starts at 0, so the first press always shows
     * the toast.
     */
    private long lastBackPressTime;
    /**
     * mode picks the flow and step picks the stage inside it. Only set-new, modify and close read
     * step in onPwdInput; verify mode ignores it.
     */
    private int mode, step;
    private Logger logger = new Logger();
    /**
     * Wrong-pattern budget shared by the verify, close and modify-old steps. With 4, three wrong
     * drawings show 3, 2 and 1 tries left, and the fourth calls forceLogout.
     */
    private int remainingTries = 4;
    /**
     * Count of failed fingerprint results, raised in onNext before the view is set to state 1. It
     * is reset on success and each time initFingerprint runs.
     */
    private int failCount = 0;
    private FingerPrinterView fingerPrinterView;
    private TextView hintText, forgetPwdText, cancelText, otherAccountText;
    /**
     * Created only by initFingerprint, so it stays null in modes without a fingerprint; callers
     * check it for null before calling it.
     */
    e_2 fingerprintHelper;
    /**
     * Subscription to the fingerprint observable, handed back to fingerprintHelper right after it
     * is created.
     */
    private Subscription subscription;

    // 锁屏界面本身不做锁屏检查
    @Override
    protected void checkLockScreen() {

    }

    /**
     * Source-only marker annotation with no members; it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface SetupMode {
    }

    @Retention(RetentionPolicy.SOURCE)
    private @interface ShowMode {
    }

    /**
     * 验证密码
     *
     * @return Intent
     */
    public static Intent verifyIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(KEY_SETUP_TYPE, MODE_VERIFY);
        return intent;
    }

    /**
     * 验证密码后将下一个intent跳转
     *
     * @return Intent
     */
    public static Intent verifyIntentAfter(Context context, Intent intent) {
        // Puts the caller's Intent inside the lock Intent so it can be started after unlocking
        // instead of just returning.
        Intent intent1 = new Intent(context, LockPwdActivity.class);
        intent1.putExtra(KEY_SETUP_TYPE, MODE_VERIFY);
        intent1.putExtra(KEY_AFTER_SETUP, intent);
        return intent1;
    }

    /**
     * 设置新密码
     *
     * @return Intent
     */
    public static Intent newSetIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(KEY_SETUP_TYPE, MODE_SET_NEW);
        return intent;
    }

    /**
     * 取消密码
     *
     * @return Intent
     */
    public static Intent closeIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(KEY_SETUP_TYPE, MODE_CLOSE);
        return intent;
    }

    /**
     * 修改密码
     *
     * @return Intent
     */
    public static Intent modifyIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(KEY_SETUP_TYPE, MODE_MODIFY);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pwd);

        initViews();

        //初始化UI显示模式
        int setupType = getIntent().getIntExtra(KEY_SETUP_TYPE, -1);

        // In verify mode the start is pattern verification. It becomes fingerprint-first
        // (MODE_FINGER_VERIFY) when both locks are on and e_2.a passes, or fingerprint-only
        // (MODE_FINGER_FALLBACK) when only the fingerprint flag is 1 and e_2.a passes; otherwise
        // pattern verification stays.
        if (setupType == MODE_VERIFY) {
            UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
            mode = MODE_VERIFY;
            step = STEP_VERIFY_OLD;
            // 已开启手势密码
            if (userExtra.getLockPwdState() == 1) {
                if (userExtra.getLockFingerState() == 0) {
                    mode = MODE_VERIFY;
                    step = STEP_VERIFY_OLD;
                } else { // 同时开启了指纹密码
                    if (e_2.a(JZApp.getAppContext())) {
                        mode = MODE_FINGER_VERIFY;
                        step = STEP_FINGER_SETUP;
                    } else {
                        // 恢复成普通模式
                        mode = MODE_VERIFY;
                        step = STEP_VERIFY_OLD;
                    }
                }
            } else if (userExtra.getLockFingerState() == 1) {
                //仅开启指纹密码
                //验证指纹
                if (e_2.a(JZApp.getAppContext())) {
                    // If e_2.a fails here, mode stays MODE_VERIFY with no pattern enabled, and
                    // onResume then decides whether to skip the lock screen.
                    mode = MODE_FINGER_FALLBACK;
                    step = STEP_FINGER_VERIFY;
                }
            }
        } else if (setupType == MODE_SET_NEW) {
            mode = MODE_SET_NEW;
            step = STEP_DRAW_NEW;
        } else if (setupType == MODE_MODIFY) {
            mode = MODE_MODIFY;
            step = STEP_VERIFY_OLD;
        } else if (setupType == MODE_CLOSE) {
            mode = MODE_CLOSE;
            step = STEP_DRAW_ORIGINAL;
        } else {
            // Reached for a missing extra (-1) or any unknown value, so the activity must be
            // started through one of the static factories.
            throw new RuntimeException("参数异常！");
        }

        // initShowMode must run before initHintText: the fingerprint modes change the
        // forget/cancel/other-account texts that initShowMode made visible.
        initShowMode();
        initHintText();

    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        hintText = ViewHolderUtil.findView(rootView, R.id.lock_hint);
        lockPwdView = ViewHolderUtil.findView(rootView, R.id.lock_pwd);
        patternContainer = (FrameLayout) findViewById(R.id.cv);
        // The path is drawn only when the stored show-path flag is exactly 1.
        lockPwdView.setIsShowPath(JZApp.getCurrentUser().getUserExtra().getLockPwdShowPath() == 1);
        lockPwdView.setPwdCallback(this);
        forgetPwdText = (TextView) findViewById(R.id.forget_lock_pwd);
        forgetPwdText.setOnClickListener(this);
        otherAccountText = (TextView) findViewById(R.id.use_other_account);
        otherAccountText.setOnClickListener(this);
        cancelText = (TextView) findViewById(R.id.cancel);
        cancelText.setOnClickListener(this);

        loadUserAvatar(JZApp.getCurrentUser());
    }

    private void loadUserAvatar(User currentUser) {
        ImageView userImage = ViewHolderUtil.findView(rootView, R.id.user_image);

        if (TextUtils.isEmpty(currentUser.getIcon())) {
            userImage.setImageResource(R.drawable.nic_touxiang);
        } else {
            String url = currentUser.getIcon();
            // Icons not starting with "http" (which also covers https) are treated as relative.
            // For example, "avatar/1.png" becomes ApiUrls.getBaseUrl() + "avatar/1.png".
            if (!url.startsWith("http")) {
                url = ApiUrls.getBaseUrl() + url;
            }
            Picasso.with(getApplicationContext()).load(Uri.parse(url))
                    .placeholder(R.drawable.nic_touxiang)
                    .transform(new ImageTransforms.CircleTransform()).fit()
                    .into(userImage);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mode == MODE_VERIFY) {
            UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();

            // No usable lock means the pattern flag is 0 or the stored hash is empty, and the
            // fingerprint flag is 0. In that case the lock screen is skipped and the main screen
            // opens on a cleared task.
            if((userExtra.getLockPwdState() == 0 || TextUtils.isEmpty(userExtra.getLockPwd())) && userExtra.getLockFingerState() == 0){
                //回到主界面

                Intent intent = new Intent(this, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TASK is set alone here, without FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);

                finish();
            }
        }
    }

    /**
     * 初始化UI显示模式
     */
    private void initShowMode() {
        // Set-new, modify and close share one layout: extras and avatar hidden, cancel shown.
        // Verify shows the pattern view and hides the fingerprint container. The two fingerprint
        // modes do the reverse and start fingerprint listening.
        switch (mode) {
            case MODE_SET_NEW:
                View lockPwdExtra = ViewHolderUtil.findView(rootView, R.id.lock_pwd_extra);
                lockPwdExtra.setVisibility(View.INVISIBLE);

                View userImage = ViewHolderUtil.findView(rootView, R.id.user_image);
                userImage.setVisibility(View.INVISIBLE);

                View cancel = ViewHolderUtil.findView(rootView, R.id.cancel);
                cancel.setVisibility(View.VISIBLE);
                break;
            case MODE_MODIFY:
                lockPwdExtra = ViewHolderUtil.findView(rootView, R.id.lock_pwd_extra);
                lockPwdExtra.setVisibility(View.INVISIBLE);

                userImage = ViewHolderUtil.findView(rootView, R.id.user_image);
                userImage.setVisibility(View.INVISIBLE);

                cancel = ViewHolderUtil.findView(rootView, R.id.cancel);
                cancel.setVisibility(View.VISIBLE);

                break;
            case MODE_VERIFY:
                lockPwdExtra = ViewHolderUtil.findView(rootView, R.id.lock_pwd_extra);
                lockPwdExtra.setVisibility(View.VISIBLE);
                // Also used when the user switches from fingerprint to pattern, so it must hide
                // the fingerprint container that MODE_FINGER_VERIFY showed.
                patternContainer.setVisibility(View.GONE);
                lockPwdView.setVisibility(View.VISIBLE);

                break;
            case MODE_CLOSE:
                lockPwdExtra = ViewHolderUtil.findView(rootView, R.id.lock_pwd_extra);
                lockPwdExtra.setVisibility(View.INVISIBLE);

                userImage = ViewHolderUtil.findView(rootView, R.id.user_image);
                userImage.setVisibility(View.INVISIBLE);

                cancel = ViewHolderUtil.findView(rootView, R.id.cancel);
                cancel.setVisibility(View.VISIBLE);
                break;

            case MODE_FINGER_FALLBACK:
                // e_2.a is checked again here, so if it fails the screen stays in its default
                // layout with no listening started.
                if (e_2.a(JZApp.getAppContext())) {//请求指纹验证
                    patternContainer.setVisibility(View.VISIBLE);
                    lockPwdView.setVisibility(View.GONE);
                    cancelText.setVisibility(View.VISIBLE);
                    ViewHolderUtil.findView(rootView, R.id.ly_image).setVisibility(View.INVISIBLE);
                    ViewHolderUtil.findView(rootView, R.id.lock_pwd_extra).setVisibility(View.INVISIBLE);
                    initFingerprint();
                }
                break;
            case MODE_FINGER_VERIFY:
                // Unlike the fallback mode, the lock_pwd_extra row stays visible, so its forget
                // link can switch to pattern entry.
                patternContainer.setVisibility(View.VISIBLE);
                lockPwdView.setVisibility(View.GONE);
                ViewHolderUtil.findView(rootView, R.id.ly_image).setVisibility(View.INVISIBLE);
                initFingerprint();
                break;
        }
    }


    /**
     * 初始化UI提示文字
     */
    private void initHintText() {
        // The fingerprint modes leave hintString null, so the hint is cleared. In close mode only
        // STEP_DRAW_ORIGINAL gets a text.
        String hintString = null;
        if (mode == MODE_VERIFY) {
            hintString = "请输入原解锁图案";
        } else if (mode == MODE_FINGER_VERIFY) {
            forgetPwdText.setText("手势密码登录");
            otherAccountText.setText("直接账号登录");
        } else if (mode == MODE_FINGER_FALLBACK) {
            cancelText.setText("直接账号登录");
        } else if (mode == MODE_SET_NEW) {
            hintString = step == STEP_DRAW_NEW ? "绘制解锁图案" : "再次绘制解锁图案";
        } else if (mode == MODE_MODIFY) {
            if (step == STEP_VERIFY_OLD) {
                hintString = "请输入原解锁图案";
            } else if (step == STEP_DRAW_NEW) {
                hintString = "绘制新解锁图案";
            } else {
                hintString = "再次绘制解锁图案";
            }
        } else if (mode == MODE_CLOSE) {
            if (step == STEP_DRAW_ORIGINAL) {
                hintString = "请绘制原解锁图案";
            }
        }
        // Called again after every step change so the prompt tracks the current step.
        hintText.setText(hintString);
    }

    /**
     * 初始化指纹识别
     */
    private void initFingerprint() {
        fingerPrinterView = (FingerPrinterView) findViewById(R.id.fpv);
        // The listener reacts to view states that the subscriber below sets: 2 after a match, 1
        // after a non-match.
        fingerPrinterView.setOnStateChangedListener(new FingerPrinterView.OnStateChangedListener() {
            @Override
            public void onStateChanged(int state) {
                // A match behaves like a correct pattern: it starts the KEY_AFTER_SETUP Intent if
                // present, then closes this screen.
                if (state == 2) {
                    failCount = 0;
                    showThrottledToast("指纹识别成功！");
                    //验证完成，继续之前的操作
                    Intent afterSetup = getIntent().getParcelableExtra(KEY_AFTER_SETUP);
                    if (afterSetup != null) {
                        startActivity(afterSetup);
                    }
                    finish();
                }
                // The view is reset to 0 at once, so the next attempt starts from a neutral state.
                if (state == 1) {
                    fingerPrinterView.setState(0);
                    // failCount was already raised in onNext. The first failure shows 5 - 1 = 4
                    // chances left, and the fifth (failCount 5) calls forceLogout.
                    if (failCount < 5) {
                        showThrottledToast("指纹识别失败，还剩" + (5 - failCount) + "次机会");
                    } else {
                        forceLogout();
                    }
                }
            }
        });
        // Built on the application context, then given this activity and the new subscription at
        // the end of the method.
        fingerprintHelper = new e_2(JZApp.getAppContext());
        failCount = 0;
        // The same call is made on the switch to pattern mode and in onDestroy.
        fingerprintHelper.a((Object) this);
        // Each emitted Boolean is one fingerprint result: true moves the view to state 2, false
        // counts a failure and moves it to state 1.
        subscription = fingerprintHelper.a().subscribe(new Subscriber<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean) {
                    fingerPrinterView.setState(2);
                } else {
                    failCount++;
                    fingerPrinterView.setState(1);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Only errors of type f.a.a.c_2 produce a toast with their b() text; any other
                // error is dropped silently.
                if (throwable instanceof f.a.a.c_2) {
                    Toast.makeText(LockPwdActivity.this, ((f.a.a.c_2) throwable).b(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                // On subscribe, a view already in state 3 is left alone, states 1 and 2 are reset
                // to 0, and any other state is set to 3.
                if (fingerPrinterView.getState() != 3) {
                    if (fingerPrinterView.getState() == 2 || fingerPrinterView.getState() == 1) {
                        fingerPrinterView.setState(0);
                    } else {
                        fingerPrinterView.setState(3);
                    }
                }
            }

            @Override
            public void onCompleted() {

            }
        });
        // Must run after subscribe so that subscription is non-null when passed.
        fingerprintHelper.a(this, subscription);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_lock_pwd:
                // In fingerprint-first mode this link switches to pattern verification in place.
                // step is left at STEP_FINGER_SETUP, which verify mode ignores. In every other
                // mode it opens the forgot-password login for the current user's mobile number.
                if (mode == MODE_FINGER_VERIFY) {
                    mode = MODE_VERIFY;
                    if (fingerprintHelper != null)
                        fingerprintHelper.a((Object) this);
                    forgetPwdText.setText("忘记手势密码");
                    ViewHolderUtil.findView(rootView, R.id.ly_image).setVisibility(View.VISIBLE);
                    ViewHolderUtil.findView(rootView, R.id.ly_image).setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.VISIBLE);
                    initShowMode();
                    initHintText();
                } else {
                    // Starts the login screen without finishing this one.
                    startActivity(LoginActivity.newForgetPwdIntent(this, JZApp.getCurrentUser().getMobileNo()));
                }
                break;
            case R.id.use_other_account:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.cancel:
                // In fingerprint-only mode there is no pattern to fall back to, so cancel goes to
                // account login; elsewhere it just closes.
                if (mode == MODE_FINGER_FALLBACK) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onPwdInput(int input, String view, String result) {
        //密码长度不对
        boolean validInput = true;
        // A null result or an input count below 3 is rejected before any mode logic, and no try is
        // used up.
        if (result == null || input < 3) {
            showThrottledToast("密码长度过短！");
            validInput = false;
        } else {
            // Modify mode and any other mode fall through to the final else branch, which uses
            // step to verify the old pattern, then take a new one and confirm it.
            if (mode == MODE_VERIFY) {

                validInput = verifyPwd(result);
                if (validInput) {
                    showThrottledToast("解锁成功！");
                    //验证完成，继续之前的操作
                    Intent afterSetup = getIntent().getParcelableExtra(KEY_AFTER_SETUP);
                    if (afterSetup != null) {
                        startActivity(afterSetup);
                    }
                    finish();
                } else {
                    // The check uses > 1 before decrementing, so the attempt that would bring
                    // remainingTries to 0 logs out instead.
                    if (remainingTries > 1) {
                        showThrottledToast("密码错误！");
                        remainingTries--;
                        hintText.setTextColor(getResources().getColor(R.color.c_error_color));
                        hintText.setText("密码错误，您还可以输入" + remainingTries + "次");
                    } else {
                        showThrottledToast("密码错误！,已退出登录");
                        forceLogout();
                    }
                }
            } else if (mode == MODE_SET_NEW) {
                // The first drawing is only stored, never checked against the old pattern; the
                // second drawing goes to confirmNewPwd.
                if (step == STEP_DRAW_NEW) {
                    firstPwd = result;
                    step = STEP_CONFIRM_NEW;
                    initHintText();
                } else {
                    validInput = confirmNewPwd(result);
                }
            } else if (mode == MODE_CLOSE) {
                // Closing clears the pattern hash and resets show-path and the pattern flag, but
                // leaves the fingerprint flag as it is; saveUserExtra with false just finishes.
                validInput = verifyPwd(result);
                if (validInput) {
                    showThrottledToast("手势密码已关闭");
                    UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                    userExtra.setLockPwd("");
                    userExtra.setLockPwdShowPath(1);
                    userExtra.setLockPwdState(0);
                    saveUserExtra(userExtra, false);
                } else {
                    if (remainingTries > 1) {
                        remainingTries--;
                        hintText.setTextColor(getResources().getColor(R.color.c_error_color));
                        hintText.setText("密码错误，您还可以输入" + remainingTries + "次");
                    } else {
                        forceLogout();
                    }

                    showThrottledToast("密码错误！");
                }
            } else {
                // Modify flow: a correct old pattern unlocks STEP_DRAW_NEW, and after that the
                // steps are the same as in set-new mode.
                if (step == STEP_VERIFY_OLD) {
                    validInput = verifyPwd(result);
                    if (validInput) {
                        showThrottledToast("绘制新的解锁图案");
                        step = STEP_DRAW_NEW;
                        initHintText();
                    } else {
                        if (remainingTries > 1) {
                            remainingTries--;
                            hintText.setTextColor(getResources().getColor(R.color.c_error_color));
                            hintText.setText("密码错误，您还可以输入" + remainingTries + "次");
                        } else {
                            forceLogout();
                        }

                        showThrottledToast("密码错误！");
                    }
                } else if (step == STEP_DRAW_NEW) {
                    //第一次绘制新密码
                    firstPwd = result;
                    step = STEP_CONFIRM_NEW;
                    initHintText();
                } else {
                    validInput = confirmNewPwd(result);
                }

            }
        }
        return validInput;

    }

    /**
     * Runs when the retry or fingerprint budget is used up. It asks SyncService to log out, clears
     * both lock flags and the stored hash, and saves with back=true so the login screen opens.
     */
    private void forceLogout() {
        showProgressDialog();
        setProgressCancelable(false);


        // Only the request is made here; the progress dialog is dismissed right after, without
        // waiting for a result.
        SyncService.requestLogout(this);

        dismissProgressDialog();

        // show-path is reset to 1, so a later new pattern starts with its path visible.
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        userExtra.setLockPwd("");
        userExtra.setLockFingerState(0);
        userExtra.setLockPwdShowPath(1);
        userExtra.setLockPwdState(0);
        saveUserExtra(userExtra, true);

    }

    /**
     * Saves on JZApp's worker scheduler. On completion it finishes, and opens LoginActivity first
     * when back is true.
     */
    private void saveUserExtra(UserExtra userExtra, final boolean back) {
        ServiceFactory.getInstance()
                .getUserExtraService()
                .saveUserExtra(getApplicationContext(), userExtra)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                        if (back) {
                            Intent intent = new Intent(LockPwdActivity.this, LoginActivity.class);
                            startActivity(intent);

                            finish();
                        } else {
                            finish();
                        }
                    }

                    // A failed save is ignored, so neither branch runs and the screen stays open.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Integer integer) {
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Only verify mode needs the double press to leave the app. Other modes post the current
        // UserState on the event bus before the normal back handling.
        if (mode == MODE_VERIFY) {
            long currentBackTime = System.currentTimeMillis();
            if (currentBackTime - lastBackPressTime < DOUBLE_BACK_INTERVAL_MS) {
                finishStack();
            } else {
                showThrottledToast("再按一次退出");
                lastBackPressTime = currentBackTime;
            }
        } else {
            //更新用户数据
            JZApp.getEBus().post(new UserState(JZApp.getCurrentUser()));
            super.onBackPressed();
        }
    }

    private boolean confirmNewPwd(String result) {

        boolean validInput = true;
        // If no first drawing is held, this input becomes the first drawing and the user is asked
        // to draw again.
        if (TextUtils.isEmpty(firstPwd)) {
            logger.d("SETUP_TYPE_NEW_SET  SHOW_TYPE_RE_NEW_PWD  mNewPwd = null !");
            firstPwd = result;
            step = STEP_CONFIRM_NEW;
            initHintText();
        } else {
            //二次验证密码，两次一致则保存
            if (firstPwd.equals(result)) {
                // Only an exact string match saves; savePwd hashes the pattern before storing it.
                savePwd(result);
            } else {
                // On a mismatch the step goes back to STEP_DRAW_NEW, so the next drawing
                // overwrites firstPwd and the pair is entered again.
                validInput = false;
                showThrottledToast("绘制解锁图案不匹配，请重新输入");
                //验证重置初始状态
                step = STEP_DRAW_NEW;
                initHintText();
            }
        }
        return validInput;
    }

    private boolean verifyPwd(String result) {
        boolean validInput;
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        // With no stored hash, the screen finishes and any drawing counts as correct.
        if (TextUtils.isEmpty(userExtra.getLockPwd())) {
            finish();
            logger.d("checkUserPwd null pwd!");
            validInput = true;
        } else {
            // Both sides use the same hashPwd transform that savePwd applied before storing, so
            // only the hashes are compared.
            validInput = hashPwd(result).equals(userExtra.getLockPwd());
        }
        return validInput;
    }

    /**
     * The pattern is hashed, written into the current user's UserExtra with the pattern flag set
     * to 1, and saved in one Rx chain. Its subscription goes to addSubscription.
     */
    private void savePwd(final String result) {
        //存储之后cancel界面
        //密码存储
        addSubscription(Observable.just(result)
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String val) {
                        return hashPwd(val);
                    }
                })
                .map(new Func1<String, UserExtra>() {
                    @Override
                    public UserExtra call(String pwdStr) {
                        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                        // This changes the in-memory UserExtra object of the current user before
                        // the save call runs.
                        userExtra.setLockPwdState(1);
                        userExtra.setLockPwd(pwdStr);
                        return userExtra;
                    }
                })
                .flatMap(new Func1<UserExtra, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(UserExtra userExtra) {
                        return ServiceFactory.getInstance()
                                .getUserExtraService()
                                .saveUserExtra(getApplicationContext(), userExtra);
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    // After a successful save the event bus gets a fresh UserState. Only set-new
                    // mode then starts KEY_AFTER_SETUP; both branches finish.
                    @Override
                    public void onCompleted() {
                        JZApp.getEBus().post(new UserState(JZApp.getCurrentUser()));
                        if (mode == MODE_SET_NEW) {
                            Intent afterSetup = getIntent().getParcelableExtra(KEY_AFTER_SETUP);
                            if (afterSetup != null) {
                                startActivity(afterSetup);
                            }
                            finish();
                        } else
                            finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger logger = new Logger();
                        logger.d("设置密码失败！", e);
                        showThrottledToast("设置密码失败！");
                    }

                    // The toast is shown once for each value the save emits.
                    @Override
                    public void onNext(Integer r) {
                        showThrottledToast("密码设置成功");
                    }
                }));

    }

    /**
     * The fixed suffix is appended before AppUtils.hash, so changing it would make every stored
     * pattern hash stop matching.
     */
    private String hashPwd(String result) {

        return AppUtils.hash(result + "SALT_PLACEHOLDER", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when no fingerprint mode ever created the helper.
        if (fingerprintHelper != null)
            fingerprintHelper.a((Object) this);
    }
}
