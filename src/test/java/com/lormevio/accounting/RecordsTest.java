/*
 * Drives the accounting app through its screens to add, edit, delete and browse records, then
 * checks what the main list, totals, day calendar, detail and photo screens show. Each test
 * launches the main screen into the shared `main` field, which `addRecord`, `openAdd`,
 * `finishWithResult` and `assertTotals` then use. Because the add screen's result is not handed
 * back on its own, each save has to go through `type` and then `finishWithResult`. After that, the
 * test polls with `waitFor` while `settle` advances the main looper clock by 500 ms each time.
 */
package com.lormevio.accounting;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.ChargeImageActivity;
import com.lormevio.accounting.jz.DayChargeActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.ui.CalendarView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Records added, edited, deleted and browsed through the screens, from the launcher, on a phone-sized screen. */
@Config(qualifiers = "w360dp-h640dp")
public class RecordsTest extends AppTestSupport {

    /**
     * The main screen of the current test; the helpers read it, so each test sets it first.
     */
    private MainActivity main;

    /** Two records typed in appear under today in the records tab, with the month's totals. */
    @Test
    public void typedRecordsShowUnderTodayWithMonthTotals() throws Exception {
        main = launch();
        addRecord(false, "12+3.5", "餐饮");
        addRecord(true, "200", "工资");
        ListView list = main.findViewById(R.id.account_list);
        // The day header shows a two-digit day of the month, for example "07" on the 7th.
        View day = findText(list, String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        // Both records must sit below today's header row, so their row indexes are compared with
        // the header's index.
        int dayRow = list.indexOfChild(rowOf(day));
        // The keys "12+3.5" add up to 15.50, which the row shows as an expense with a minus sign.
        assertTrue(list.indexOfChild(rowOf(text(main, "餐饮-15.50"))) > dayRow);
        assertTrue(list.indexOfChild(rowOf(text(main, "工资+200.00"))) > dayRow);
        assertTotals("200.00", "15.50");
    }

    /** A negative amount is refused with the app's message and nothing is saved. */
    @Test
    public void negativeAmountIsRefused() throws Exception {
        main = launch();
        AddRecordActivity add = openAdd(main.findViewById(R.id.take_account));
        type(add, "3-5", "餐饮");
        assertEquals("金额不能为负数", lastToast());
        // After the clock runs on, the refused screen must still be open, which shows nothing was
        // saved.
        settle();
        assertFalse(add.isFinishing());
    }

    /** The date sheet dragged back one month: the day tapped there is the saved record's date. */
    @Test
    public void recordDatedInLastMonthThroughTheDateSheet() throws Exception {
        main = launch();
        AddRecordActivity add = openAdd(main.findViewById(R.id.take_account));
        add.findViewById(R.id.account_date_click).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // The calendar starts on the 1st of last month so it names the month the sheet is dragged
        // to.
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        dragMonth(sheet, lastMonth, 1);
        tapDay((CalendarView) sheet.findViewById(R.id.calendar_view), lastMonth, 15);
        assertFalse(sheet.isShowing());
        type(add, "8", "餐饮");
        finishWithResult(add);
        // The expected date is the tapped 15th, and `%tF` compares only year, month and day, so
        // the time of day does not matter.
        lastMonth.set(Calendar.DAY_OF_MONTH, 15);
        // This test saves only one record, so `queryForAll().get(0)` is that record.
        assertEquals(String.format("%tF", lastMonth),
                String.format("%tF", DBHelper.getInstance(app).getUserChargeDao().queryForAll().get(0).getDate()));
    }

    /** A record edited to another amount and category shows the change in the list and the detail. */
    @Test
    public void editedRecordShowsChangeInListAndDetail() throws Exception {
        main = launch();
        addRecord(false, "12+3.5", "餐饮");
        View row = rowOf(text(main, "餐饮-15.50"));
        // The click opens the row so its edit button can be reached, and `settle` lets the row lay
        // out before that button is clicked.
        row.performClick();
        settle();
        AddRecordActivity edit = openAdd(row.findViewById(R.id.charge_edit));
        // In `type`, each "删除" is one key press of two characters, so this is five delete presses
        // followed by 2 and 0, which gives 20.00.
        type(edit, "删除删除删除删除删除20", "交通");
        finishWithResult(edit);
        waitFor(showing("交通-20.00"));
        assertFalse(shows(main.getWindow().getDecorView(), "餐饮"));
        // The only record is now an expense of 20, so income is back to 0.00.
        assertTotals("0.00", "20.00");

        main.findViewById(R.id.main_rili_container).performClick();
        DayChargeActivity days = next(main);
        waitFor(showing(days, "交通"));
        rowOf(text(days, "交通")).performClick();
        ChargeDetailActivity detail = next(days);
        waitFor(showing(detail, "20.00"));
        assertEquals("交通", ((TextView) detail.findViewById(R.id.type_name)).getText().toString());
    }

    /** A record deleted from the list leaves the list and the month's totals. */
    @Test
    public void deletedRecordLeavesListAndTotals() throws Exception {
        main = launch();
        addRecord(false, "12+3.5", "餐饮");
        addRecord(true, "200", "工资");
        View row = rowOf(text(main, "餐饮-15.50"));
        row.performClick();
        settle();
        row.findViewById(R.id.charge_delete).performClick();
        // The wait settles on each poll until the spend total reads 0.00, which means the delete
        // has reached the totals.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                settle();
                return "0.00".equals(((TextView) main.findViewById(R.id.spend_money)).getText().toString());
            }
        });
        assertFalse(shows(main.getWindow().getDecorView(), "餐饮"));
        assertTrue(shows(main.getWindow().getDecorView(), "工资+200.00"));
        assertTotals("200.00", "0.00");
    }

    /** The day calendar marks today and lists both of today's records with the day's totals. */
    @Test
    public void dayCalendarMarksTodayAndListsBoth() throws Exception {
        main = launch();
        addRecord(false, "12+3.5", "餐饮");
        addRecord(true, "200", "工资");
        main.findViewById(R.id.main_rili_container).performClick();
        DayChargeActivity days = next(main);
        final CalendarView calendar = days.findViewById(R.id.calendar_view);
        final Calendar today = Calendar.getInstance();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // On each poll the calendar is drawn into a throwaway bitmap of its own size, so
                // `hasMonthMarks` is checked after a draw pass.
                calendar.draw(new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888)));
                return calendar.hasMonthMarks(today.get(Calendar.YEAR), today.get(Calendar.MONTH));
            }
        });
        waitFor(showing(days, "工资"));
        assertTrue(shows(days.getWindow().getDecorView(), "餐饮"));
        assertTrue(shows(days.getWindow().getDecorView(), "-15.50"));
        assertTrue(shows(days.getWindow().getDecorView(), "+200.00"));
        // The day's spend line counts only the 15.50 expense, not the 200 income.
        assertTrue(shows(days.getWindow().getDecorView(), "支出: 15.50"));
    }

    /** A memo (cut at 500 characters), a member and a photo from the album (asked for once after a refusal) go with the record into its detail and full-size photo. */
    @Test
    public void memoMemberAndAlbumPhotoShowInDetailAndFullSize() throws Exception {
        main = launch();
        final AddRecordActivity add = openAdd(main.findViewById(R.id.take_account));
        add.findViewById(R.id.account_memo).performClick();
        TextView memo = add.findViewById(R.id.memo_input);
        // A new char array holds 501 '\0' characters, and replacing them gives 501 copies of "字",
        // one more than the limit.
        memo.setText(new String(new char[501]).replace('\0', '字'));
        assertEquals(500, memo.length());
        assertEquals(add.getString(R.string.length_limit_500), lastToast());
        memo.setText("午饭");
        add.findViewById(R.id.account_member).performClick();
        settle();
        rowOf(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "爱人")).performClick();
        settle();
        // Storage refused for good: the album is not asked for again.
        add.findViewById(R.id.account_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        // Both requested permissions are answered as denied. The next line then checks that no new
        // request replaced this one.
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(add).getLastRequestedPermission());
        // Read-storage is granted on the application, so the second tap on the album goes straight
        // on to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        add.findViewById(R.id.account_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        // A 40×30 PNG is written to the cache directory to act as the picked album image.
        File photo = new File(add.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's result is fed back for the intent the screen started, with the file's Uri
        // as its data.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The camera label turning white is the sign this test waits for before saving.
                return ((TextView) add.findViewById(R.id.account_camera)).getCurrentTextColor() == Color.WHITE;
            }
        });
        type(add, "8", "餐饮");
        finishWithResult(add);

        main.findViewById(R.id.main_rili_container).performClick();
        DayChargeActivity days = next(main);
        waitFor(showing(days, "餐饮"));
        rowOf(text(days, "餐饮")).performClick();
        ChargeDetailActivity detail = next(days);
        waitFor(showing(detail, "午饭"));
        assertEquals("爱人", ((TextView) detail.findViewById(R.id.member_val)).getText().toString());
        assertTrue(detail.findViewById(R.id.image_container).isShown());
        detail.findViewById(R.id.image_val).performClick();
        // Tapping the detail's image opens the full-size screen, which also shows the memo,
        // category and amount.
        final ChargeImageActivity image = next(detail);
        waitFor(showing(image, "备注：午饭"));
        assertTrue(shows(image.getWindow().getDecorView(), "餐饮："));
        assertTrue(shows(image.getWindow().getDecorView(), "-8.00"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                settle(); // Picasso hands its loads to the screen in batches 200 ms apart on Robolectric's clock.
                return ((ImageView) image.findViewById(R.id.charge_image)).getDrawable() != null;
            }
        });
    }

    /** Adds a record from the records tab: the add button, the type, the amount keys, a category, confirm. */
    private void addRecord(boolean income, String keys, String category) throws Exception {
        AddRecordActivity add = openAdd(main.findViewById(R.id.take_account));
        // Without this click the record is saved with the add screen's default type; the tests use
        // that path for expenses.
        if (income) {
            add.findViewById(R.id.recordType_in).performClick();
        }
        type(add, keys, category);
        finishWithResult(add);
        // The main screen showing the category means the saved record has reached the list.
        waitFor(showing(category));
    }

    private AddRecordActivity openAdd(View button) throws Exception {
        button.performClick();
        AddRecordActivity add = next(main);
        // The default category label appearing means the add screen's category grid has loaded.
        waitFor(showing(add, "餐饮"));
        return add;
    }

    /** Presses the keys (digits, '.', '+', '-', 删除) on the app's keyboard, picks the category and confirms. */
    private void type(final AddRecordActivity add, String keys, String category) {
        View keyboard = add.findViewById(R.id.numKeyboard);
        for (int i = 0; i < keys.length(); i++) {
            // When "删除" starts at index i, the whole two-character key is pressed; otherwise one
            // character is pressed. The step after the click skips the rest of the key.
            String key = keys.startsWith("删除", i) ? "删除" : keys.substring(i, i + 1);
            findText(keyboard, key).performClick();
            i += key.length() - 1;
        }
        View grid = add.findViewById(R.id.charge_types);
        waitFor(showing(add, category));
        ((View) findText(grid, category).getParent().getParent()).performClick();
        idle();
        // Clearing old toasts means `lastToast` after confirming reflects only this press.
        ShadowToast.reset();
        findText(keyboard, "确定").performClick();
        // Confirming ends either in a refusal toast or in the screen finishing, so the wait
        // accepts either result.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lastToast() != null || add.isFinishing();
            }
        });
    }

    /** Hands the finished add screen's result back to the main screen, as Android does. */
    private void finishWithResult(Activity add) {
        assertTrue(add.isFinishing());
        // The add screen's own intent is used as the request, and its result code and data go back
        // to `main`, just as a real return would.
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        settle();
    }

    /**
     * Takes the expected income and then the expected spend, both as formatted text.
     */
    private void assertTotals(String income, String spend) {
        assertEquals(income, ((TextView) main.findViewById(R.id.income_money)).getText().toString());
        assertEquals(spend, ((TextView) main.findViewById(R.id.spend_money)).getText().toString());
    }

    private Callable<Boolean> showing(String text) {
        return showing(main, text);
    }

    /**
     * Returns a poll that settles the clock and then checks whether any view in the window shows
     * the text.
     */
    private static Callable<Boolean> showing(final Activity activity, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                settle();
                return shows(activity.getWindow().getDecorView(), text);
            }
        };
    }

    /** Lets the screen lay out and its short animations run. */
    private static void settle() {
        // The main looper is advanced by 500 ms of Robolectric's clock, and the tasks that come
        // due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
