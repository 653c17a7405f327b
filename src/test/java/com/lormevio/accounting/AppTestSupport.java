package com.lormevio.accounting;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.ApiUrls;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the app as Robolectric hosts it, the server stand-in, the started services that
 * Robolectric records and this hands on, and the app's process-wide state, cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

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
        server.AppServer.stop();
        JZApp.setCurrentUser(null);
        setStatic(JZApp.class, "mPendingUri", null);
        setStatic(JZApp.class, "eventBus", new com.lormevio.accounting.util.EventBus());
        setStatic(DBHelper.class, "mHelper", null);
        setStatic(Class.forName("com.lormevio.accounting.util.TimeUtils"), "startedActivities", 0);
        ((java.util.List<?>) getStatic(Class.forName("com.lormevio.accounting.jz.BaseActivity"), "activityStack")).clear();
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
}
