package com.lormevio.accounting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.DataExportActivity;
import com.lormevio.accounting.jz.DataExportSegmentPickActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.RegisterPhoneActivity;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.ui.CalendarView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Export of a date range of records by e-mail, from the me tab, to the server stand-in. */
public class ExportTest extends AppTestSupport {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A registered user with synced records in two months mails last month's; the address is offered next time. */
    @Test
    public void registeredUserExportsOneMonthByMail() throws Exception {
        final File server = startServer();
        MainActivity main = open(new Intent(app, MainActivity.class));
        register("13900139000");
        final User user = JZApp.getCurrentUser();
        assertTrue(user.isUserRegistered());
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 15);
        final String old = charge(user, 12.5, lastMonth.getTime());
        final String recent = charge(user, 30, new Date());
        // As after a record is saved: the delayed sync uploads both to the server.
        JZApp.doDelaySync();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        final File rows = new File(server, "rows/" + user.getUserId() + ".json");
        waitFor(() -> rows.exists() && read(rows).contains(old) && read(rows).contains(recent));

        final DataExportActivity export = openExport(main);
        final String firstRecord = String.format("%tY.%<tm.%<td", lastMonth);
        waitFor(() -> text(export, R.id.start_time).equals(firstRecord));
        export.findViewById(R.id.container_start_time).performClick();
        Intent pickIntent = shadowOf(export).peekNextStartedActivity();
        DataExportSegmentPickActivity pick = next(export);
        Calendar first = (Calendar) lastMonth.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        tapDay(pick, first, 1);
        tapDay(pick, first, first.getActualMaximum(Calendar.DAY_OF_MONTH));
        pick.findViewById(R.id.save).performClick();
        assertTrue(pick.isFinishing());
        shadowOf(export).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        assertEquals(String.format("%tY.%<tm.01", lastMonth), text(export, R.id.start_time));

        ((EditText) export.findViewById(R.id.email_address)).setText("me@example.com");
        export.findViewById(R.id.commit).performClick();
        final File mails = new File(server, "mails");
        waitFor(() -> export.isFinishing() && mails.list() != null && mails.list().length == 1);
        assertEquals("数据已导出，请稍后检查您的邮箱！", lastToast());
        String mail = read(mails.listFiles()[0]);
        assertTrue(mail, mail.startsWith("To: me@example.com\n"));
        assertTrue(mail, mail.contains(String.format("%tF,", lastMonth)));
        assertFalse(mail, mail.contains(String.format("%tF,", new Date())));
        assertTrue(mail, mail.contains("共1条记录"));

        DataExportActivity again = openExport(main);
        assertEquals("me@example.com", text(again, R.id.email_address));
    }

    /** A malformed address is refused with the app's message, and nothing is sent. */
    @Test
    public void malformedAddressIsRefused() throws Exception {
        File server = startServer();
        MainActivity main = open(new Intent(app, MainActivity.class));
        user();
        DataExportActivity export = openExport(main);
        EditText email = (EditText) export.findViewById(R.id.email_address);
        email.setText("me@example");
        export.findViewById(R.id.commit).performClick();
        idle();
        assertEquals("邮箱格式不正确", lastToast());
        assertEquals("邮箱格式不正确", email.getError().toString());
        assertFalse(export.isFinishing());
        assertNull(new File(server, "mails").list());
    }

    private DataExportActivity openExport(MainActivity main) throws Exception {
        main.findViewById(R.id.me_layout).performClick();
        idle();
        main.findViewById(R.id.mine_export).performClick();
        return next(main);
    }

    private void register(final String phone) throws Exception {
        final RegisterPhoneActivity reg = open(new Intent(app, RegisterPhoneActivity.class));
        ((EditText) reg.findViewById(R.id.reg_phone)).setText(phone);
        reg.findViewById(R.id.resend_btn).performClick();
        waitFor(() -> AppServer.lastCode(phone) != null);
        ((EditText) reg.findViewById(R.id.register_yzm)).setText(AppServer.lastCode(phone));
        ((EditText) reg.findViewById(R.id.register_pwd)).setText("abc123");
        reg.findViewById(R.id.reg_submit).performClick();
        waitFor(() -> JZApp.getCurrentUser().isUserRegistered() && shadowOf(reg).peekNextStartedActivity() != null);
    }

    private String charge(User user, double money, Date date) {
        UserBill bill = ServiceFactory.getInstance().getUserBillService()
                .getUserBills(app, user, 1, user.getBooksType()).toBlocking().first().get(0);
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUser(user);
        charge.setBooksType(user.getBooksType());
        charge.setUserBill(bill);
        charge.setMoney(money);
        charge.setDate(date);
        charge.setClientAddDate(new Date());
        ServiceFactory.getInstance().getUserChargeService().addOrModifyCharge(app, charge, true).toBlocking().single();
        return charge.getChargeId();
    }

    /** Taps a day of the first month shown, at CalendarView's default sizes: week header 20dp, title 40dp, rows 50dp. */
    private static void tapDay(Activity pick, Calendar month, int day) {
        CalendarView calendar = (CalendarView) pick.findViewById(R.id.calendar_view);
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

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
