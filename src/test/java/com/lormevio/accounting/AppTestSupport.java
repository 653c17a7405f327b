package com.lormevio.accounting;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.RegisterPhoneActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.ui.CalendarView;
import com.lormevio.accounting.util.ApiUrls;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the app as Robolectric hosts it, the server stand-in, the started services that
 * Robolectric records and this hands on, and the app's process-wide state, cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /** The app as Robolectric hosts it. */
    protected final Application app = RuntimeEnvironment.getApplication();

    /** Starts the server stand-in on a free port with an empty data folder and points the app at it. */
    protected File startServer() throws Exception {
        server.AppServer.stop();
        File dir = Files.createTempDirectory("server").toFile();
        int port = server.AppServer.start(0, dir);
        ApiUrls.updateDomain("http://localhost:" + port);
        return dir;
    }

    /** Clears what the app keeps in static fields, since Robolectric reuses its class loader between tests. */
    @After
    public void resetApp() throws Exception {
        long end = System.nanoTime() + 5_000_000_000L;
        do {
            idle();
            Thread.sleep(20);
        } while (appThreadsBusy() && System.nanoTime() < end);
        idle();
        // The code countdowns run on for a minute: what they change then must not lay out the next test's screens.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            windows.removeView(windows.getRootView(name), true);
        }
        server.AppServer.stop();
        JZApp.setCurrentUser(null);
        setStatic(JZApp.class, "mPendingUri", null);
        setStatic(JZApp.class, "eventBus", new com.lormevio.accounting.util.EventBus());
        setStatic(DBHelper.class, "mHelper", null);
        setStatic(Class.forName("com.lormevio.accounting.util.TimeUtils"), "startedActivities", 0);
        ((java.util.List<?>) getStatic(Class.forName("com.lormevio.accounting.jz.BaseActivity"), "activityStack")).clear();
    }

    /** Whether the app's worker threads still run, so that what they post would reach the next test. */
    private static boolean appThreadsBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (thread.getState() == Thread.State.RUNNABLE && (name.startsWith("Rx") || name.startsWith("OkHttp")
                    || name.startsWith("Picasso") || name.startsWith("jz-worker"))) {
                return true;
            }
        }
        return false;
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The current user, created with its default data as the app does on its first start. */
    protected User user() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return JZApp.getCurrentUser() != null;
            }
        });
        return JZApp.getCurrentUser();
    }

    /** Runs the main looper's tasks. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the services the app started until the condition holds (10 s at most). */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        try {
            while (!condition.call()) {
                if (System.nanoTime() > end) {
                    throw new AssertionError("timed out waiting");
                }
                idle();
                runServices();
                Thread.sleep(10);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    /** Hands the services that the app started on, as Android would: an IntentService handles its intent. */
    @SuppressWarnings("unchecked")
    protected void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, 1);
            }
            idle();
        }
    }

    /** Opens an activity for the intent, as startActivity would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the activity that the given one started last. */
    protected <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
        }
        return open(intent);
    }

    /** The shown view whose text is the given text, under the activity's window. */
    protected static View text(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        return view;
    }

    protected static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether any shown text under the view contains the given text. */
    protected static boolean shows(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- steps and helpers that several job tests share ----

    /** Opens the app from its launcher, through the first-run guide, to the main screen of the current user. */
    protected MainActivity launch() throws Exception {
        StartActivity start = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ViewPager gallery = start.findViewById(R.id.gallery);
        gallery.setCurrentItem(gallery.getAdapter().getCount() - 1, false);
        idle();
        start.findViewById(R.id.intro_begin).performClick();
        MainActivity main = next(start);
        user();
        return main;
    }

    /** Opens the main screen once the current user exists. */
    protected MainActivity openMainScreen() throws Exception {
        user();
        return open(new Intent(app, MainActivity.class));
    }

    /** Opens the add-record screen once the current user exists, and waits for its category grid. */
    protected AddRecordActivity openAddRecord() throws Exception {
        user();
        AddRecordActivity add = open(new Intent(app, AddRecordActivity.class));
        row((ViewGroup) add.findViewById(R.id.charge_types), "餐饮");
        return add;
    }

    /** The me tab, then its entry of the id: the screen that the entry opens. */
    protected <T extends Activity> T meTab(MainActivity main, int entry) throws Exception {
        main.findViewById(R.id.me_layout).performClick();
        idle();
        main.findViewById(entry).performClick();
        return next(main);
    }

    /** Registers the phone on the register screen with the code the server stand-in printed; returns the screen once done. */
    protected RegisterPhoneActivity register(final String phone, String pwd) throws Exception {
        final RegisterPhoneActivity reg = open(new Intent(app, RegisterPhoneActivity.class));
        type(reg, R.id.reg_phone, phone);
        reg.findViewById(R.id.resend_btn).performClick();
        waitFor(() -> !reg.findViewById(R.id.resend_btn).isClickable());
        type(reg, R.id.register_yzm, server.AppServer.lastCode(phone));
        type(reg, R.id.register_pwd, pwd);
        reg.findViewById(R.id.reg_submit).performClick();
        waitFor(() -> user().isUserRegistered() && shadowOf(reg).peekNextStartedActivity() != null);
        return reg;
    }

    /** Types the phone and password on the log-in screen and submits them. */
    protected static void logIn(LoginActivity login, String phone, String pwd) {
        type(login, R.id.reg_phone, phone);
        type(login, R.id.login_pwd, pwd);
        login.findViewById(R.id.login_submit).performClick();
    }

    /** Types the text into the screen's field of the id. */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses a key of the add-record screen's keyboard. */
    protected static void key(Activity add, String key) {
        findText(add.findViewById(R.id.numKeyboard), key).performClick();
        idle();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog, an AlertDialog. */
    protected static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Whether the screen is finishing, as a condition to wait for. */
    protected static Callable<Boolean> finished(final Activity activity) {
        return activity::isFinishing;
    }

    /** Waits for the child screen to finish and hands its result back as Android would. */
    protected void finishInto(Activity parent, Activity child, Intent started) {
        waitFor(finished(child));
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Waits until a shown text under the view contains the text. */
    protected void waitShows(final View view, final String text) {
        waitFor(() -> shows(view, text));
    }

    /** Waits until the latest toast says the text. */
    protected void waitToast(final String text) {
        waitFor(() -> text.equals(lastToast()));
    }

    /** The row of the list or grid that shows the text, scrolled into view as a user would. */
    protected View row(final ViewGroup list, final String text) {
        waitFor(() -> {
            if (list instanceof RecyclerView) {
                for (int i = 0; i < ((RecyclerView) list).getAdapter().getItemCount() && findText(list, text) == null; i++) {
                    ((RecyclerView) list).scrollToPosition(i);
                    relayout(list);
                }
            }
            return findText(list, text) != null;
        });
        return rowOf(findText(list, text));
    }

    /** The row (the child of a RecyclerView or AdapterView) that holds the view. */
    protected static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView || view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The text of the view of the id in the list's row at the adapter position. */
    protected static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Measures and lays the view out again within its present bounds. */
    protected static void relayout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Lays the view out 480 px wide and 3000 px tall, so that a list shows all its rows. */
    protected static void layoutTall(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 3000);
    }

    /** Drags a row or cell over another as a finger would: press and hold, move past its edge, lift. */
    protected static void drag(RecyclerView list, View from, View to) {
        long down = SystemClock.uptimeMillis();
        float x = from.getLeft() + from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        float toX = to.getLeft() < from.getLeft() ? to.getLeft() : to.getLeft() > from.getLeft() ? to.getRight() : x;
        float toY = to.getTop() < from.getTop() ? to.getTop() : to.getTop() > from.getTop() ? to.getBottom() : y;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        relayout(list);
        for (int i = 1; i <= 10; i++) {
            // No looper run while the finger is down: at the list's edge the helper keeps scrolling.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
            relayout(list);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
        relayout(list);
    }

    /** Drags the calendar of a date sheet, as a finger would in two strokes on its shown part, by the height of the month
     * (from its 1st) at CalendarView's default sizes: down (1) brings the month to the top, up (-1) the month after it.
     * Each stroke is held still before lifting, so it does not fling. */
    protected static void dragMonth(Dialog sheet, Calendar month, int direction) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View calendar = sheet.findViewById(R.id.calendar_view);
        View window = sheet.getWindow().getDecorView();
        float density = calendar.getResources().getDisplayMetrics().density;
        int weeks = (month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + month.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        int dy = direction * ((int) (density * 40) + weeks * (int) (density * 50));
        int[] at = new int[2];
        calendar.getLocationInWindow(at);
        int x = at[0] + calendar.getWidth() / 2;
        int middle = (Math.max(at[1], 0) + Math.min(at[1] + calendar.getHeight(), window.getHeight())) / 2;
        for (int stroke : new int[]{dy / 2, dy - dy / 2}) {
            int y = middle - stroke / 2;
            long down = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) {
                window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * i, MotionEvent.ACTION_MOVE, x, y + stroke * i / 10, 0));
            }
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, x, y + stroke, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y + stroke, 0));
            idle();
        }
    }

    /** Taps a day of the first month the screen's calendar shows, at CalendarView's default sizes: week header 20dp, title 40dp, rows 50dp. */
    protected static void tapDay(Activity screen, Calendar month, int day) {
        tapDay((CalendarView) screen.findViewById(R.id.calendar_view), month, day);
    }

    protected static void tapDay(CalendarView calendar, Calendar month, int day) {
        calendar.draw(new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888)));
        float density = calendar.getResources().getDisplayMetrics().density;
        int cell = day - 1 + month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7;
        float y = density * (20 + 40 + 50 * (cell / 7 + 0.5f));
        long now = SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The categories of the current user's book: type 1 for expenses, 0 for income. */
    protected List<UserBill> bills(int type) {
        User user = user();
        return ServiceFactory.getInstance().getUserBillService().getUserBills(app, user, type, user.getBooksType()).toBlocking().first();
    }

    /** Saves a record of the money in the category on the date, in the current user's book, as the add screen does. */
    protected UserCharge charge(UserBill bill, double money, Date date) {
        return charge(new UserCharge(UUID.randomUUID().toString()), bill, money, date);
    }

    /** The same for a record that carries more (a member, a memo). */
    protected UserCharge charge(UserCharge charge, UserBill bill, double money, Date date) {
        User user = user();
        charge.setUser(user);
        charge.setBooksType(user.getBooksType());
        charge.setUserBill(bill);
        charge.setMoney(money);
        charge.setDate(date);
        charge.setClientAddDate(new Date());
        ServiceFactory.getInstance().getUserChargeService().addOrModifyCharge(app, charge, true).toBlocking().single();
        return charge;
    }
}
