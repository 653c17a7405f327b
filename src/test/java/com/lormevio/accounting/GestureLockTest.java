package com.lormevio.accounting;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Switch;
import android.widget.TextView;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.GestureActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LockPwdActivity;
import com.lormevio.accounting.jz.LoginActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.RegisterSuccessActivity;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.ui.LockPwdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gesture lock: set from settings, asked for after a minute away, modified, closed, and 4 wrong draws log out.
 * TimeUtils is instrumented so that the time the app spends away reads Robolectric's clock.
 */
@Config(instrumentedPackages = "com.lormevio.accounting.util.TimeUtils")
public class GestureLockTest extends AppTestSupport {

    private ActivityController<MainActivity> main;

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Settings' gesture row: a 2-point draw and a mismatched repeat are refused, then 4 points drawn twice are set. */
    @Test
    public void setsGestureOfFourPoints() throws Exception {
        GestureActivity gesture = gestureScreen();
        Switch lockSwitch = gesture.findViewById(R.id.lock_pwd_switch);
        lockSwitch.performClick();
        assertFalse(lockSwitch.isChecked());
        LockPwdActivity lock = next(gesture);
        draw(lock, 1, 2);
        assertEquals("密码长度过短！", lastToast());
        draw(lock, 1, 2, 3, 6);
        assertEquals("再次绘制解锁图案", hint(lock));
        draw(lock, 1, 2, 3, 5);
        assertEquals("绘制解锁图案不匹配，请重新输入", lastToast());
        assertEquals("绘制解锁图案", hint(lock));
        draw(lock, 1, 2, 3, 6);
        draw(lock, 1, 2, 3, 6);
        waitFor(finished(lock));
        assertEquals(1, user().getUserExtra().getLockPwdState());

        reopen(gesture);
        assertTrue(lockSwitch.isChecked());
        assertTrue(gesture.findViewById(R.id.ly_showPWD).isShown());
    }

    /** Back after 30 s nothing is asked; after 61 s the gesture is, a wrong one is refused and the right one opens. */
    @Test
    public void asksForGestureAfterAMinuteAway() throws Exception {
        setGesture(1, 5, 9, 8);
        assertNull(awayFor(30));
        LockPwdActivity lock = awayFor(61);
        assertEquals("请输入原解锁图案", hint(lock));
        draw(lock, 1, 5, 9, 7);
        assertEquals("密码错误，您还可以输入3次", hint(lock));
        draw(lock, 1, 5, 9, 8);
        assertEquals("解锁成功！", lastToast());
        assertTrue(lock.isFinishing());
    }

    /** Modified after drawing the old gesture: then only the new one opens. */
    @Test
    public void modifiedGestureReplacesTheOld() throws Exception {
        GestureActivity gesture = setGesture(1, 2, 3, 6);
        gesture.findViewById(R.id.change_gesture_pwd).performClick();
        LockPwdActivity lock = next(gesture);
        draw(lock, 1, 2, 3, 6);
        assertEquals("绘制新解锁图案", hint(lock));
        draw(lock, 7, 8, 9, 6);
        draw(lock, 7, 8, 9, 6);
        waitFor(finished(lock));

        lock = awayFor(61);
        draw(lock, 1, 2, 3, 6);
        assertEquals("密码错误，您还可以输入3次", hint(lock));
        draw(lock, 7, 8, 9, 6);
        assertTrue(lock.isFinishing());
    }

    /** Switched off with the old gesture drawn: the app no longer asks when it comes back. */
    @Test
    public void closedGestureStopsTheAsking() throws Exception {
        GestureActivity gesture = setGesture(3, 5, 7, 8);
        ((Switch) gesture.findViewById(R.id.lock_pwd_switch)).performClick();
        LockPwdActivity lock = next(gesture);
        assertEquals("请绘制原解锁图案", hint(lock));
        draw(lock, 3, 5, 7, 8);
        waitFor(finished(lock));
        assertEquals(0, user().getUserExtra().getLockPwdState());
        reopen(gesture);
        assertFalse(((Switch) gesture.findViewById(R.id.lock_pwd_switch)).isChecked());
        assertNull(awayFor(61));
    }

    /** The fourth wrong gesture clears the lock and logs out to the log-in screen; "forgot" leads there too. */
    @Test
    public void fourWrongGesturesLogOut() throws Exception {
        setGesture(1, 2, 3, 6);
        final User registered = user();
        LockPwdActivity lock = awayFor(61);
        lock.findViewById(R.id.forget_lock_pwd).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        for (int i = 0; i < 4; i++) {
            draw(lock, 9, 8, 7);
        }
        waitFor(finished(lock));
        assertEquals(LoginActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, registered.getUserExtra().getLockPwdState());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return JZApp.getCurrentUser() != registered;
            }
        });
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
    }

    /** After registering, "set a gesture" sets one drawn twice and goes on to the main screen. */
    @Test
    public void registrationOffersToSetGesture() throws Exception {
        user();
        RegisterSuccessActivity done = open(new Intent(app, RegisterSuccessActivity.class));
        done.findViewById(R.id.tv_setLockPwd).performClick();
        LockPwdActivity lock = next(done);
        draw(lock, 2, 5, 8, 9);
        draw(lock, 2, 5, 8, 9);
        waitFor(finished(lock));
        assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, user().getUserExtra().getLockPwdState());
    }

    /** With the path switched off in settings, the lock pad draws no path under the finger. */
    @Test
    public void pathHiddenWhenSwitchedOff() throws Exception {
        GestureActivity gesture = setGesture(1, 2, 3, 6);
        gesture.findViewById(R.id.show_gesture_path).performClick();
        assertEquals(0, user().getUserExtra().getLockPwdShowPath());
        LockPwdView pad = awayFor(61).findViewById(R.id.lock_pwd);
        ViewsTest.finger(pad, MotionEvent.ACTION_DOWN, 1);
        ViewsTest.finger(pad, MotionEvent.ACTION_MOVE, 3);
        assertEquals(0, ViewsTest.Recorder.of(pad).lineColors.size());
    }

    /** The fingerprint reader's stand-in reports none, so its switch falls back off. */
    @Test
    public void fingerprintOptionStaysOff() throws Exception {
        GestureActivity gesture = gestureScreen();
        Switch finger = gesture.findViewById(R.id.finger_switch);
        finger.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertFalse(finger.isChecked());
        assertEquals(0, user().getUserExtra().getLockFingerState());
    }

    /** A registered user's main screen, then settings' gesture row. */
    private GestureActivity gestureScreen() throws Exception {
        main = go(new Intent(app, MainActivity.class));
        User user = user();
        user.setMobileNo("13800000000");
        ServiceFactory.getInstance().getUserStatService().saveUser(app, user)
                .toBlocking().single();
        SetupMoreActivity setup = this.<SetupMoreActivity>go(new Intent(main.get(), SetupMoreActivity.class)).get();
        setup.findViewById(R.id.gesture_pwd).performClick();
        return this.<GestureActivity>go(shadowOf(setup).getNextStartedActivity()).get();
    }

    private GestureActivity setGesture(int... points) throws Exception {
        GestureActivity gesture = gestureScreen();
        gesture.findViewById(R.id.lock_pwd_switch).performClick();
        LockPwdActivity lock = next(gesture);
        draw(lock, points);
        draw(lock, points);
        waitFor(finished(lock));
        reopen(gesture);
        return gesture;
    }

    /** Opens an activity, keeping its controller so that it can go to the background. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> go(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        idle();
        return controller;
    }

    @Override
    protected <T extends Activity> T next(Activity from) throws Exception {
        return this.<T>go(shadowOf(from).getNextStartedActivity()).get();
    }

    /** The app in the background for the given seconds, then the main screen back: the lock screen it opens, or null. */
    private LockPwdActivity awayFor(int seconds) throws Exception {
        for (ActivityController<? extends Activity> controller : started) {
            controller.pause().stop();
        }
        started.clear();
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
        main.restart().resume();
        started.add(main);
        idle();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        return intent == null ? null : this.<LockPwdActivity>go(intent).get();
    }

    /** The screen comes back to the front, as when the lock screen over it closes. */
    private void reopen(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
        idle();
    }

    /** Draws the pattern on the lock screen's pad with a finger: points 1 to 9, row by row. */
    private static void draw(LockPwdActivity lock, int... points) {
        LockPwdView pad = lock.findViewById(R.id.lock_pwd);
        for (int i = 0; i < points.length; i++) {
            ViewsTest.finger(pad, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, points[i]);
        }
        ViewsTest.finger(pad, MotionEvent.ACTION_UP, points[points.length - 1]);
    }

    private static String hint(Activity lock) {
        return ((TextView) lock.findViewById(R.id.lock_hint)).getText().toString();
    }
}
