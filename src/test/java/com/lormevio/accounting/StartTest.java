/*
 * Takes a first launch through the guide to the main screen, then checks that a second launch
 * skips the guide. The launcher intent opens StartActivity. Paging the guide to its end and
 * tapping begin starts MainActivity, whose new user's current book and monthly expense label are
 * then checked.
 */
package com.lormevio.accounting;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestSupport {

    /** From the launcher: the first-run guide, then the main screen with the records tab of the new user's default book. */
    @Test
    public void launcherShowsGuideThenMainScreenOfDefaultBook() throws Exception {
        Intent launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lormevio.accounting");
        StartActivity start = open(launcher);
        ViewPager gallery = start.findViewById(R.id.gallery);
        // Jumps to the guide's last page, where the begin button is tapped.
        gallery.setCurrentItem(gallery.getAdapter().getCount() - 1, false);
        idle();
        start.findViewById(R.id.intro_begin).performClick();
        MainActivity main = next(start);
        assertEquals("日常账本", user().getUserExtra().getCurBooksType().getName());
        assertTrue(shows(main.getWindow().getDecorView(), "本月支出"));

        // The second launch starts MainActivity directly, with no guide.
        StartActivity again = open(launcher);
        assertEquals(MainActivity.class.getName(), org.robolectric.Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
