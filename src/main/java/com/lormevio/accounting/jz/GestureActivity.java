/*
 * Runs the lock settings screen. It has a lock-password switch, a fingerprint switch, a
 * gesture-path switch and a change-password button, and all of them read from and write to the
 * current user's UserExtra. applyToolbarStyle binds the views and sets the switches from
 * UserExtra, and it runs again on every UserState event. onResume re-reads the password state when
 * the screen returns from LockPwdActivity. Taps reach onCheckedChanged, which either opens
 * LockPwdActivity or updates UserExtra and saves it on the worker scheduler.
 */
package com.lormevio.accounting.jz;

import android.os.Build;
import android.os.Bundle;
import android.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.manager.ServiceFactory;

import rx.functions.Action1;
import rx.Subscriber;

import f.a.a.e_2;

public class GestureActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture);
        applyToolbarStyle();
        // On each UserState event on the app bus, UserExtra is read again and the switch states
        // are set again.
        addSubscription(JZApp.getEBus().observe(UserState.class)
                .subscribe(new Action1<UserState>() {
                    @Override
                    public void call(UserState userState) {
                        applyToolbarStyle();
                    }
                }));
    }

    private LinearLayout pwdLayout;
    private Switch lockPwdSwitch, fingerSwitch;

    /**
     * The password switch is on only when the lock state is non-zero and a non-empty password is
     * stored, so state 1 with an empty password leaves it off. The fingerprint row shows only on
     * API 24 and above.
     */
    private void applyToolbarStyle() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        pwdLayout = (LinearLayout) findViewById(R.id.ly_showPWD);
        lockPwdSwitch = (Switch) findViewById(R.id.lock_pwd_switch);
        fingerSwitch = (Switch) findViewById(R.id.finger_switch);
        // Detaching the listener first stops setChecked from reaching onCheckedChanged, which
        // would open LockPwdActivity during a re-run.
        lockPwdSwitch.setOnCheckedChangeListener(null);
        boolean hasPwd;
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        // The fingerprint switch counts as on only when the stored state is exactly 1; any other
        // value leaves it off.
        fingerEnabled = userExtra.getLockFingerState() == 1;
        hasPwd = userExtra.getLockPwdState() != 0 && !TextUtils.isEmpty(userExtra.getLockPwd());
        lockPwdSwitch.setChecked(hasPwd);
        lockPwdSwitch.setOnCheckedChangeListener(this);
        fingerSwitch.setChecked(fingerEnabled);
        fingerSwitch.setOnCheckedChangeListener(this);
        FrameLayout fingerLayout = (FrameLayout) findViewById(R.id.ly_finger);
        if (Build.VERSION.SDK_INT >= 24) {
            fingerLayout.setVisibility(View.VISIBLE);
        } else {
            fingerLayout.setVisibility(View.GONE);
        }
        Switch showPathSwitch = (Switch) findViewById(R.id.show_gesture_path);
        showPathSwitch.setOnCheckedChangeListener(null);
        showPathSwitch.setChecked(userExtra.getLockPwdShowPath() == 1);
        showPathSwitch.setOnCheckedChangeListener(this);
        findViewById(R.id.change_gesture_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LockPwdActivity.modifyIntent(GestureActivity.this));
            }
        });
    }

    /**
     * Runs after onCreate, so the views bound by applyToolbarStyle exist here. pwdLayout is shown
     * only while a password exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean hasPwd;
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        hasPwd = userExtra.getLockPwdState() != 0 && !TextUtils.isEmpty(userExtra.getLockPwd());
        lockPwdSwitch.setOnCheckedChangeListener(null);
        lockPwdSwitch.setChecked(hasPwd);
        pwdLayout.setVisibility(hasPwd ? View.VISIBLE : View.GONE);
        lockPwdSwitch.setOnCheckedChangeListener(this);
    }

    private boolean fingerEnabled;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        switch (compoundButton.getId()) {
            case R.id.lock_pwd_switch:
            {
                // Turning the switch on is undone at once and the set-password screen opens
                // instead; onResume checks the switch later if a password was stored.
                if (b) {
                    compoundButton.setChecked(false);
                    startActivity(LockPwdActivity.newSetIntent(this));
                } else {
                    startActivity(LockPwdActivity.closeIntent(this));
                }
                break;
            }
            case R.id.show_gesture_path://显示手势轨迹
            {
                // Stored as 1 or 0, the same encoding applyToolbarStyle reads back.
                userExtra.setLockPwdShowPath(b ? 1 : 0);
                saveUserExtra(userExtra);
                break;
            }
            case R.id.finger_switch: {
                // The new state is stored only when e_2.b returns true. Otherwise the switch flips
                // back off after 300 ms with its listener detached, so the reset saves nothing.
                if (e_2.b(JZApp.getAppContext())) {
                    if (b) {
                        userExtra.setLockFingerState(1);
                        saveUserExtra(userExtra);
                    } else {
                        userExtra.setLockFingerState(0);
                        saveUserExtra(userExtra);
                    }
                } else {
                    fingerSwitch.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fingerSwitch.setOnCheckedChangeListener(null);
                            fingerSwitch.setChecked(false);
                            fingerSwitch.setOnCheckedChangeListener(GestureActivity.this);
                        }
                    },300);
                }
                break;
            }
            default:

        }
    }

    /**
     * The save runs on the worker scheduler, and every callback is empty, so the screen never
     * learns the outcome.
     */
    private void saveUserExtra(final UserExtra userExtra) {
        ServiceFactory.getInstance().getUserExtraService()
                .saveUserExtra(getApplicationContext(), userExtra)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Integer integer) {
                    }
                });
    }
}
