/*
 * Base activity that keeps one static, process-wide list of live activities and gives helpers to
 * finish groups of them. Each instance adds itself to the list in onCreate and removes itself in
 * onDestroy, so the list tracks created, not-yet-destroyed activities in push order. It also
 * shares toast helpers, a lazily built progress dialog, toolbar and status-bar setup, and
 * lifecycle hooks. onStart may open the lock-password screen or post a user event, and onDestroy
 * dismisses the dialog and unsubscribes every Rx subscription registered through addSubscription.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.StatusBarUtils;
import com.lormevio.accounting.util.TimeUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
    Logger logger = new Logger();
    /**
     * Shared by every instance; the most recently pushed activity sits at the end, which is what
     * getTopActivity reads.
     */
    private static LinkedList<Activity> activityStack = new LinkedList();
    private rx.subscriptions.CompositeSubscription subscriptions;
    private Dialog progressDialog;
    private boolean stopped = false;
    private boolean destroyed = false;
    private Toolbar toolbar;
    protected boolean allowsNavigation() {
        return true;
    }

    /**
     * LinkedList.getLast throws NoSuchElementException when the list is empty.
     */
    public static Activity getTopActivity() {
        return activityStack.getLast();
    }

    public static List<Activity> getActivities() {
        return Collections.unmodifiableList(activityStack);
    }
    
    public static synchronized void pushActivity(Activity activity) {
        // Removing first keeps one entry per activity and moves a re-pushed one to the end, e.g.
        // pushing A, B, then A again gives [B, A].
        activityStack.remove(activity);
        activityStack.add(activity);
    }

    public static int getActivityCount() {
        return activityStack.size();
    }
    
    public boolean hasActivity(String name) {
        // Substring test against the list's string form, which joins each activity's toString(),
        // so any fragment of those strings matches.
        return activityStack.toString().contains(name) ? true : false;
    }

    public static synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * With searchSubclass false only an exact class-name match is finished; with true, isInstance
     * also matches subclasses. Activities already finishing are skipped, and entries stay listed
     * until their own onDestroy removes them.
     */
    public static void finishActivities(@NonNull Class cls, boolean searchSubclass) {
        for (Activity t: activityStack) {
            if (!t.isFinishing()) {
                if (!searchSubclass && t.getClass().getName().equals(cls.getName()) || searchSubclass && cls.isInstance(t)) {
                    t.finish();
                }
            }
        }
    }

    /**
     * Walks from the oldest entry; every activity after ac is finished and dropped from the list
     * at once, while ac stays. For [A, B, C] and ac = B, only C is finished; if ac is not listed,
     * nothing is.
     */
    public static void finishActivitiesAbove(Activity ac) {
        Iterator it = activityStack.iterator();
        boolean finish = false;
        while(it.hasNext()) {
            Activity t = (Activity) it.next();
            if (finish) {
                t.finish();
                it.remove();
            } else if (t == ac) {
                finish = true;
            }
        }
    }
    
    public static synchronized void finishAllExceptMain() {
        // Entries are not removed here; each leaves the list through its own onDestroy.
        for (Activity activity: activityStack) {
            if (!(activity instanceof MainActivity)) {
                activity.finish();
            }
        }
    }
    
    public static synchronized void finishAll() {
        for (Activity activity: activityStack) {
            activity.finish();
        }
    }

    public static synchronized void finishOthers(Activity activity) {
        for (Activity other: activityStack) {
            if (other != activity) {
                other.finish();
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A long press of the menu key is consumed by returning true; every other key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.isLongPress())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void finishStack() {
        // finish() does not remove entries here (removal happens in onDestroy), so the size stays
        // fixed while the index walks the list.
        for (int i = 0; i < activityStack.size();++i) {
            Activity activity = activityStack.get(i);
            activity.finish();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isDestroyed() {
        // A finishing activity is reported as destroyed too, so callers can skip UI work on it.
        return destroyed||isFinishing();
    }


    /**
     * Static, so the throttle below applies across all activities, not per screen.
     */
    private static long lastToastTime;
    private static String lastToastMessage;

    /**
     * 如果message和上次的message都一样，那么间隔2秒以内不显示
     * @param message 内容
     */
    protected void showThrottledToast(String message) {
        // A message equal to the previous one is shown only if more than 2000 ms passed since the
        // last shown toast; e.g. "x" at 0 ms shows, "x" at 1500 ms is skipped, "x" at 2500 ms
        // shows. The time only advances when a toast is shown.
        if (!TextUtils.isEmpty(message)) {
            if (!TextUtils.equals(message, lastToastMessage)) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                lastToastTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastToastTime > 2000) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                lastToastTime = System.currentTimeMillis();
            }
            lastToastMessage = message;
        }
    }

    protected void showCenteredToast(String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    protected void showToastResource(@StringRes int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * One Toast built from the application context is reused, so quick calls replace its text
     * instead of queueing new toasts.
     */
    private Toast toast;
    protected void showToastMessage(String msg) {

        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        }
        toast.setText(msg);
        toast.show();
    }

    protected void showToastFromResource(@StringRes int resId) {
        showToastMessage(getString(resId));
    }
    
    protected void showProgressDialog() {
        // Posted to the UI thread so background code can call it; the dialog is built once and
        // then reused.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new Dialog(BaseActivity.this, R.style.progressDialog);
                    progressDialog.setCancelable(true);
                    progressDialog.setContentView(R.layout.progress_dialog_content);
                }
                progressDialog.show();
            }
        });
    }
    
    /**
     * Has no effect before the first showProgressDialog call creates the dialog.
     */
    protected void setProgressCancelable(boolean canCancel) {
        if (progressDialog != null)
            progressDialog.setCancelable(canCancel);
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
    
    protected boolean checkNetwork() {

        boolean netWorkConnected = AppUtils.isNetworkConnected(this);
        if (netWorkConnected)
            return true;

        // Uses the throttled toast so repeated failed checks within 2 s show one message.
        showThrottledToast(getString(R.string.network_not_connected));
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        JZImageView.clearMemoryCache();
    }

    public int getColorCompat(@ColorRes int colorId) {
        return ContextCompat.getColor(this, colorId);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        this.toolbar = toolbar;
        ActionBar actionBar = getSupportActionBar();

        if (this.toolbar != null) {
            this.toolbar.setNavigationIcon(R.drawable.nic_action_back);
        }

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            applyToolbarStyle();
        }
    }

    private void applyToolbarStyle() {
        // Subclasses can override isToolbarEnabled to keep the default icon and title colour.
        if (toolbar != null && isToolbarEnabled()) {
            toolbar.setNavigationIcon(R.drawable.nic_action_back);
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.c_title_primary));
        }
    }
    protected boolean isToolbarEnabled() {
        return true;
    }

    public void setToolbarNavigationIcon(@DrawableRes int resId) {
        if (toolbar != null) {
            toolbar.setNavigationIcon(resId);
        }
    }

    public Context getContext() {
        return this;
    }

    public BaseActivity getBaseActivity() {
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Only the action bar title is set; without an action bar the call does nothing.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        // Lock and user-event checks run before super.onStart, so a lock screen is launched before
        // this screen becomes visible.
        checkLockScreen();
        postUserEvent();
        super.onStart();
        stopped = false;
    }
    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBackground();
        destroyed = false;
        // Registration happens here and is undone in onDestroy.
        pushActivity(this);
        applyStatusBar();
    }

    protected boolean isFullScreen() {
        return false;
    }

    public boolean supportsStatusBarTint() {
        // Returns true on KITKAT and above whatever StatusBarUtils reports.
        return StatusBarUtils.isTintSupported(this) || Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT;
    }

    protected void applyStatusBar() {
        setStatusBarTinted(true);
    }

    protected void setStatusBarTinted(boolean isTinted) {
        // Below KITKAT the window is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (supportsStatusBarTint()) {
                StatusBarUtils.applyTint(getWindow(), isTinted);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    private void setWindowBackground() {
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.color.c_bg);
    }

    /**
     * The verify screen opens only when a user is logged in, the lock state equals 1, a lock
     * password is stored, and TimeUtils.elapsedMillis() exceeds 60000 ms.
     */
    protected void checkLockScreen() {
        User user = JZApp.getCurrentUser();
        if (user != null) {
            UserExtra extra = user.getUserExtra();
            if (extra.getLockPwdState() == 1) {
                if (!TextUtils.isEmpty(extra.getLockPwd())) {
                    long time = TimeUtils.elapsedMillis();
                    if (time > 60000) {
                        Intent intent = LockPwdActivity.verifyIntent(this);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    protected void postUserEvent() {
        // 5 * 60 * 1000 = 300000 ms is the threshold before a UserMarker for the current user is
        // posted on the app event bus.
        if (TimeUtils.elapsedMillis() > 5 * 60 * 1000)
            JZApp.getEBus().post(new UserMarker(JZApp.getCurrentUser()));
    }

    @Override
    protected void onDestroy() {
        // The flag is set and the activity unlisted before super.onDestroy runs, so list walks no
        // longer see it.
        destroyed = true;
        removeActivity(this);
        dismissProgressDialog();
        releaseSubscriptions();
        super.onDestroy();
    }

    protected void addSubscription(rx.Subscription subscription) {
        // Created lazily on the first subscription; everything added here is unsubscribed in
        // onDestroy.
        if (subscriptions == null)
            subscriptions = new rx.subscriptions.CompositeSubscription();
        subscriptions.add(subscription);
    }

    private void releaseSubscriptions() {
        if (subscriptions != null)
            subscriptions.unsubscribe();
    }
}
