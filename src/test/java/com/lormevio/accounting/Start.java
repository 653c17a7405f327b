/*
 * Points the app's API domain at a local server, then walks from the launcher activity through at
 * most three screens. Each screen is idled and passed to show, which saves its drawing and prints
 * its texts. The next screen is whichever activity the current one started. A screen that started
 * nothing but shows the guide's begin button is paged to its end, saved as a screen of its own,
 * and begun. The walk ends early once a screen starts nothing, and the server is stopped after it.
 */
package com.lormevio.accounting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: runs the app under Robolectric as a user opens it. The server stand-in
 * starts on a local port, Robolectric builds the Application named in the manifest and the
 * MAIN/LAUNCHER activity; each screen that follows is saved as a PNG under target/screens and its
 * visible texts are printed. Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take a free port, and the port it returns goes into the domain
        // below.
        int port = server.AppServer.start(0, new File("target/server-data"));
        com.lormevio.accounting.util.ApiUrls.updateDomain("http://localhost:" + port);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // The guide's last page takes a number too, so a first run saves screen 1 for the
        // launcher, 2 for the guide's end and 3 for the screen begin opens.
        for (int screen = 1; activity != null && screen <= 3; screen++) {
            // Runs pending main-thread work so the screen is drawn and read in its settled state.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            show(activity, screen);
            Intent next = shadowOf(activity).getNextStartedActivity();
            View begin = activity.findViewById(R.id.intro_begin);
            // No started activity together with a begin button means the first-run guide is
            // waiting for the user.
            if (next == null && begin != null) {
                android.support.v4.view.ViewPager gallery = activity.findViewById(R.id.gallery);
                gallery.setCurrentItem(gallery.getAdapter().getCount() - 1, false);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                show(activity, ++screen);
                begin.performClick();
                next = shadowOf(activity).getNextStartedActivity();
            }
            // Builds and sets up the started activity as the next screen, or null to end the walk.
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        server.AppServer.stop();
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so a view that has no size yet gets a 1×1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named by screen number and activity, e.g. target/screens/1-StartActivity.png.
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false if the view or any ancestor is hidden, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses print too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
