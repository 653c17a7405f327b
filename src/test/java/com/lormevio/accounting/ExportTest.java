/*
 * Tests e-mail export of a date range of records, driving MainActivity under Robolectric against
 * the server started by startServer(), which writes what it receives as files under the returned
 * directory. The first test registers, saves two charges a month apart, triggers the delayed sync
 * and waits for both ids in the user's rows file. It then picks all of last month in the segment
 * picker, mails it, checks the written mail's address, dates and record count, and sees the
 * address offered again. The second test checks that a malformed address is refused before
 * anything reaches the mails folder.
 */
package com.lormevio.accounting;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.DataExportActivity;
import com.lormevio.accounting.jz.DataExportSegmentPickActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Export of a date range of records by e-mail, from the me tab, to the server stand-in. */
public class ExportTest extends AppTestSupport {

    /** A registered user with synced records in two months mails last month's; the address is offered next time. */
    @Test
    public void registeredUserExportsOneMonthByMail() throws Exception {
        // Directory under which the server writes the synced rows and the sent mails.
        final File server = startServer();
        MainActivity main = open(new Intent(app, MainActivity.class));
        register("13900139000", "abc123");
        final User user = JZApp.getCurrentUser();
        assertTrue(user.isUserRegistered());
        // Day 15 of the previous month is always inside that month; for example, on 31 March, add
        // gives 28 or 29 February and set moves it to 15 February.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 15);
        // Both charges use the first expense category, and only their ids are kept, for matching
        // in the synced rows.
        final String old = charge(bills(1).get(0), 12.5, lastMonth.getTime()).getChargeId();
        final String recent = charge(bills(1).get(0), 30, new Date()).getChargeId();
        // As after a record is saved: the delayed sync uploads both to the server.
        JZApp.doDelaySync();
        // Advances the main looper's clock by 6 s so that the delayed sync gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        final File rows = new File(server, "rows/" + user.getUserId() + ".json");
        // Polls until the user's rows file holds both charge ids, so the export below sees server
        // data for both months.
        waitFor(() -> rows.exists() && read(rows).contains(old) && read(rows).contains(recent));

        final DataExportActivity export = meTab(main, R.id.mine_export);
        // The start field shows the earliest record's date, formatted as year.month.day; for a
        // record on 15 February this is YYYY.02.15.
        final String firstRecord = String.format("%tY.%<tm.%<td", lastMonth);
        waitFor(() -> text(export, R.id.start_time).equals(firstRecord));
        export.findViewById(R.id.container_start_time).performClick();
        Intent pickIntent = shadowOf(export).peekNextStartedActivity();
        DataExportSegmentPickActivity pick = next(export);
        Calendar first = (Calendar) lastMonth.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        tapDay(pick, first, 1);
        // getActualMaximum gives the month's last day (28 to 31), so the range spans the whole
        // month.
        tapDay(pick, first, first.getActualMaximum(Calendar.DAY_OF_MONTH));
        pick.findViewById(R.id.save).performClick();
        assertTrue(pick.isFinishing());
        // The picker's result intent is fed back to export as the answer to pickIntent, which does
        // not happen on its own when the picker finishes here.
        shadowOf(export).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        assertEquals(String.format("%tY.%<tm.01", lastMonth), text(export, R.id.start_time));

        type(export, R.id.email_address, "me@example.com");
        export.findViewById(R.id.commit).performClick();
        final File mails = new File(server, "mails");
        // Export must both finish and leave exactly one mail file; mails.list() is null until the
        // directory exists.
        waitFor(() -> export.isFinishing() && mails.list() != null && mails.list().length == 1);
        assertEquals("数据已导出，请稍后检查您的邮箱！", lastToast());
        String mail = read(mails.listFiles()[0]);
        assertTrue(mail, mail.startsWith("To: me@example.com\n"));
        // %tF gives yyyy-MM-dd; a comma follows each record's date, so last month's record must be
        // present and today's must not, and the count line must say one record.
        assertTrue(mail, mail.contains(String.format("%tF,", lastMonth)));
        assertFalse(mail, mail.contains(String.format("%tF,", new Date())));
        assertTrue(mail, mail.contains("共1条记录"));

        DataExportActivity again = meTab(main, R.id.mine_export);
        // Reopening export prefills the address used last time.
        assertEquals("me@example.com", text(again, R.id.email_address));
    }

    /** A malformed address is refused with the app's message, and nothing is sent. */
    @Test
    public void malformedAddressIsRefused() throws Exception {
        File server = startServer();
        MainActivity main = open(new Intent(app, MainActivity.class));
        user();
        DataExportActivity export = meTab(main, R.id.mine_export);
        EditText email = (EditText) export.findViewById(R.id.email_address);
        // Set directly on the field so the app's format check handles it on commit.
        email.setText("me@example");
        export.findViewById(R.id.commit).performClick();
        idle();
        assertEquals("邮箱格式不正确", lastToast());
        assertEquals("邮箱格式不正确", email.getError().toString());
        assertFalse(export.isFinishing());
        // File.list returns null for a missing directory, so null proves no mail was ever written.
        assertNull(new File(server, "mails").list());
    }

    /**
     * Current text of a TextView found by id, as a String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Whole file decoded as UTF-8.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
