/*
 * Drives the reports tab of the main screen, checking its totals, its category and member rows,
 * its pie and the record screens a row opens. Each test first calls openReports, or user() and
 * then openTab, which stores the tab's root view in forms. The helpers list(), text(), item() and
 * the waiting conditions all read through that field, so they only work once it is set. Checks are
 * built as Callables and polled by waitFor, because the figures may not show yet when a click
 * returns. assertRows is itself such a wait, so rows that arrive late still pass.
 */
package com.lormevio.accounting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.data.CategoryItem;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.DataExportSegmentPickActivity;
import com.lormevio.accounting.jz.FormBillFlowActivity;
import com.lormevio.accounting.jz.FormsFragment;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.PieView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reports tab over records in two expense categories (A: 30 by me and 20 by my spouse this month; B: 45 by my
 * spouse this month and 7 by me last month) and one income category (C: 500 by me this month).
 */
public class ReportsTest extends AppTestSupport {

    /**
     * Set by openReports: the first two entries bills(1) returns and the first entry bills(0)
     * returns, charged as the class comment describes.
     */
    private UserBill billA, billB, billC;
    /**
     * Day 10 of the previous month at midnight; dating B's 7.00 here keeps it out of this month
     * and, except in January, inside this year.
     */
    private Calendar lastMonth;
    private MainActivity main;
    /**
     * Root view of the FormsFragment, set by openTab once that view holds form_list; null before
     * then.
     */
    private View forms;

    /** The month view: each category's amount and share, and the month's expense total. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void monthShowsEachCategorysShareAndTotal() throws Exception {
        openReports();
        assertEquals("总支出", text(R.id.total_money_desc));
        // 95.00 is A's 30 + 20 plus B's 45; B's 7 belongs to last month and C is income.
        assertEquals("95.00", text(R.id.total_money));
        // Rows run largest first: A at 50.00, then B at 45.00.
        assertRows(billA.getName(), "50.00", billB.getName(), "45.00");
        // Shares are fractions of the expense total: 50 / 95 ≈ 0.526 and 45 / 95 ≈ 0.474.
        assertEquals(50 / 95f, item(0).getPercent(), 0.001);
        assertEquals(45 / 95f, item(1).getPercent(), 0.001);

        // The pie, once its animation ends: the first share runs clockwise from the top past the bottom, the second fills the left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PieView pie = forms.findViewById(R.id.form_pie_view);
        Bitmap drawn = Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888);
        pie.draw(new Canvas(drawn));
        // A point 9% of the width in from the edge, which the test takes to lie on the coloured
        // band; A's share is over half, so its arc runs past six o'clock to about 189°.
        int ring = (int) (pie.getWidth() * 0.09f);
        // Two pixels right of centre keeps the check off the top boundary, where the first share
        // begins.
        assertEquals(item(0).getColor(), drawn.getPixel(pie.getWidth() / 2 + 2, ring));
        assertEquals(item(0).getColor(), drawn.getPixel(pie.getWidth() / 2 + 2, pie.getHeight() - ring));
        // The left middle is at 270°, inside B's arc from about 189° to 360°.
        assertEquals(item(1).getColor(), drawn.getPixel(ring, pie.getHeight() / 2));
    }

    /** Switching to income, then to members, changes the list and the total. */
    @Test
    public void incomeAndMembersChangeTheFigures() throws Exception {
        openReports();
        // The income tab holds only C, at 500.00.
        forms.findViewById(R.id.recordType_in).performClick();
        waitFor(showing("总收入", "500.00"));
        assertRows(billC.getName(), "500.00");
        // The adapter count minus header and footer views is the number of category rows, here
        // exactly one.
        assertEquals(1, list().getAdapter().getCount() - list().getHeaderViewsCount() - list().getFooterViewsCount());

        // Back to expenses before sorting, so the member figures below are expense figures.
        forms.findViewById(R.id.recordType_out).performClick();
        waitFor(showing("总支出", "95.00"));
        forms.findViewById(R.id.image_sort).performClick();
        // The sort button opens a popup; its type_member entry switches the rows from categories
        // to members.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.type_member).performClick();
        waitFor(rowShowing("爱人"));
        assertRows("爱人", "65.00", "我", "30.00");
    }

    /** The year, all time and a custom range of last month each give their own figures; last month's income is 0.00. */
    @Test
    public void yearAllAndCustomRangeChangeTheFigures() throws Exception {
        openReports();
        FormMonthPickerView picker = forms.findViewById(R.id.date_picker);
        // Last month falls in this year except in January, and that decides whether B's 7.00
        // counts in the year figures.
        boolean sameYear = lastMonth.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        assertRows(billA.getName(), "50.00", billB.getName(), "45.00");
        assertEquals(View.VISIBLE, list().getChildAt(list().getHeaderViewsCount()).findViewById(R.id.type_percent).getVisibility());
        // One step from the month reaches the current year's label.
        pick(picker, 1, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        // In the same year the total is 95 + 7 = 102.00, with B at 52.00 ahead of A; in January
        // the year holds only this month's 95.00.
        waitFor(showing("总支出", sameYear ? "102.00" : "95.00"));
        if (sameYear) {
            assertRows(billB.getName(), "52.00", billA.getName(), "50.00");
        } else {
            assertRows(billA.getName(), "50.00", billB.getName(), "45.00");
        }
        // Shares are shown for a single month only.
        assertEquals(View.GONE, list().getChildAt(list().getHeaderViewsCount()).findViewById(R.id.type_percent).getVisibility());

        // One more step reaches the all-time label 合计, which always includes the 7.00.
        pick(picker, 1, "合计");
        waitFor(showing("总支出", "102.00"));
        assertRows(billB.getName(), "52.00", billA.getName(), "50.00");

        forms.findViewById(R.id.date_range_edit).performClick();
        // Peeked rather than taken; this same intent is later handed back with the picker's
        // result.
        Intent pickIntent = shadowOf(main).peekNextStartedActivity();
        DataExportSegmentPickActivity pickRange = next(main);
        Calendar end = (Calendar) lastMonth.clone();
        // The last day of last month, e.g. 28 or 29 for February.
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Tapping the first and then the last day of last month selects that whole month as the
        // range.
        tapDay(pickRange, monthStart(lastMonth), 1);
        tapDay(pickRange, monthStart(lastMonth), end.get(Calendar.DAY_OF_MONTH));
        pickRange.findViewById(R.id.save).performClick();
        // Robolectric does not deliver activity results by itself, so the picker's result intent
        // is passed back to main by hand.
        shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pickRange).getResultIntent());
        // Only B's 7.00 falls in the range; A has nothing there, so no row shows it.
        waitFor(showing("总支出", "7.00"));
        assertRows(billB.getName(), "7.00");
        assertFalse(rowShowing(billA.getName()).call());
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
        assertEquals(fmt.format(monthStart(lastMonth).getTime()) + " - " + fmt.format(end.getTime()), text(R.id.date_range_title));

        forms.findViewById(R.id.recordType_in).performClick();
        // The range holds no income, so the total reads 0.00 and the empty-list view shows.
        waitFor(showing("总收入", "0.00"));
        assertTrue(forms.findViewById(R.id.empty_list).isShown());
    }

    /** A category opens its records day by day from the month view, and month by month from all time. */
    @Test
    public void categoryOpensItsRecordsByDayAndByMonth() throws Exception {
        openReports();
        FormBillFlowActivity flow = openRow(billA.getName());
        ListView days = flow.findViewById(R.id.list_month);
        waitFor(listShowing(days, "30.00"));
        // A's records by day: the 20.00 record, and the day line with the -50.00 total over 2
        // records (30 + 20).
        assertTrue(shows(days, "-20.00") && shows(days, "-50.00  2笔"));

        // The line under the rows opens nothing.
        ListView list = list();
        // The footer is the adapter's last position; clicking it must start no activity.
        int footer = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(footer, null, list), footer, 0);
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Two steps from the month, past the year, reach 合计.
        pick(forms.<FormMonthPickerView>findViewById(R.id.date_picker), 2, "合计");
        waitFor(showing("总支出", "102.00"));
        // Over all time B opens month by month: last month with 支出 7.00 and this month with 支出
        // 45.00.
        flow = openRow(billB.getName());
        ListView months = flow.findViewById(R.id.list);
        SimpleDateFormat month = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
        waitFor(listShowing(months, month.format(lastMonth.getTime())));
        assertTrue(shows(months, month.format(new Date())));
        assertTrue(shows(months, "支出: 45.00") && shows(months, "支出: 7.00"));
        waitFor(listShowing(months, "-45.00"));

        // A custom range that starts 14 months ago, in an earlier year, lists the months of every year in it.
        Calendar earlier = monthStart(Calendar.getInstance());
        earlier.add(Calendar.MONTH, -14);
        // 100.00 to B, with no member, at the start of that month.
        charge(billB, 100, earlier.getTime(), null);
        forms.findViewById(R.id.date_range_edit).performClick();
        // Taken this time, and answered with a hand-made result that holds the range's start and
        // end in milliseconds, without opening the picker screen.
        Intent pickIntent = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, new Intent()
                .putExtra(DataExportSegmentPickActivity.EXTRA_RESULT_START_DATE, earlier.getTimeInMillis())
                .putExtra(DataExportSegmentPickActivity.EXTRA_RESULT_END_DATE, System.currentTimeMillis()));
        // The total is 95 + 7 + 100 = 202.00, and B's 45 + 7 + 100 = 152.00 now leads A's 50.00.
        waitFor(showing("总支出", "202.00"));
        assertRows(billB.getName(), "152.00", billA.getName(), "50.00");
        months = openRow(billB.getName()).findViewById(R.id.list);
        waitFor(listShowing(months, month.format(earlier.getTime())));
        assertTrue(shows(months, "支出: 100.00") && shows(months, "支出: 7.00") && shows(months, "支出: 45.00"));
    }

    /** A member opens the records that member made in the month. */
    @Test
    public void memberOpensItsRecords() throws Exception {
        openReports();
        forms.findViewById(R.id.image_sort).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.type_member).performClick();
        waitFor(rowShowing("爱人"));
        FormBillFlowActivity flow = openRow("爱人");
        assertTrue(shows(flow.getWindow().getDecorView(), "爱人"));
        ListView days = flow.findViewById(R.id.list_month);
        // My spouse's records of the month are A's 20 and B's 45 on one day, shown as -65.00 over
        // 2 records; my 30.00 is absent.
        waitFor(listShowing(days, "-65.00  2笔"));
        assertTrue(shows(days, billA.getName()) && shows(days, billB.getName()));
        assertFalse(shows(days, "-30.00"));
    }

    /** A record typed in without picking a member counts for 我, the member the add screen preselects. */
    @Test
    public void recordWithoutPickedMemberCountsForMe() throws Exception {
        // Only user() is called here, so nothing is seeded and the typed 8.00 is the only record.
        user();
        final AddRecordActivity add = open(new Intent(app, AddRecordActivity.class));
        waitFor(() -> shows(add.getWindow().getDecorView(), "餐饮"));
        View keyboard = add.findViewById(R.id.numKeyboard);
        findText(keyboard, "8").performClick();
        ((View) findText(add.findViewById(R.id.charge_types), "餐饮").getParent().getParent()).performClick();
        findText(keyboard, "确定").performClick();
        // Confirming saves the record and finishes the add screen.
        waitFor(add::isFinishing);

        // The month's expense total is just the 8.00 typed in.
        openTab("8.00");
        forms.findViewById(R.id.image_sort).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.type_member).performClick();
        assertRows("我", "8.00");
    }

    /** Adds the records, opens the main screen and its reports tab, and waits for the month's figures. */
    private void openReports() throws Exception {
        User user = user();
        List<UserBill> out = bills(1);
        billA = out.get(0);
        billB = out.get(1);
        billC = bills(0).get(0);
        Member me = null, spouse = null;
        // Picks out 我 and 爱人 among the user's active members; a name that isn't found leaves its
        // variable null, and those records carry no member.
        for (Member member : ServiceFactory.getInstance().getMemberService().getActiveMembers(app, user).toBlocking().first()) {
            if ("我".equals(member.getName())) {
                me = member;
            } else if ("爱人".equals(member.getName())) {
                spouse = member;
            }
        }
        // Going to the 1st before stepping back a month, then fixing day 10, gives a date inside
        // last month whatever today's day is.
        lastMonth = monthStart(Calendar.getInstance());
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        Date today = new Date();
        charge(billA, 30, today, me);
        charge(billA, 20, today, spouse);
        charge(billB, 45, today, spouse);
        charge(billB, 7, lastMonth.getTime(), me);
        charge(billC, 500, today, me);
        // Seeing 95.00 confirms the seeded figures have loaded.
        openTab("95.00");
    }

    /** Opens the main screen and its reports tab, and waits for the month's expense total. */
    private void openTab(String total) throws Exception {
        main = open(new Intent(app, MainActivity.class));
        // Taps the reports tab.
        main.findViewById(R.id.forms_layout).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The fragment's view comes only after the tab shows, so the wait polls until a
                // FormsFragment view holds form_list.
                for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof FormsFragment && fragment.getView() != null
                            && fragment.getView().findViewById(R.id.form_list) != null) {
                        forms = fragment.getView();
                        return true;
                    }
                }
                return false;
            }
        });
        waitFor(showing("总支出", total));
    }

    /** Moves the month picker by steps from where it stands, as a swipe would, to the given label. */
    private void pick(FormMonthPickerView picker, int steps, String label) {
        picker.setCurrentPos(picker.getCurrentPos() + steps, false);
        // Fails at once if the picker's labels come in another order than the test expects.
        assertEquals(label, picker.getCurrentDate().label);
    }

    private FormBillFlowActivity openRow(String name) throws Exception {
        waitFor(rowShowing(name));
        ListView list = list();
        View row = findText(list, name);
        // Climbs from the text to the list's direct child, so the click and position refer to the
        // row itself.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return next(main);
    }

    /** Waits until the list's rows, in order, show these names and amounts. */
    private void assertRows(final String... namesAndAmounts) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = list();
                layoutTall(list);
                for (int i = 0; i < namesAndAmounts.length / 2; i++) {
                    // Row i follows the header views, and the arguments come in name and amount
                    // pairs, so "A", "50.00", "B", "45.00" checks two rows.
                    View row = list.getChildAt(list.getHeaderViewsCount() + i);
                    // Returning false rather than failing lets waitFor poll again while rows are
                    // missing or still show old figures.
                    if (row == null || row.findViewById(R.id.type_name) == null
                            || !namesAndAmounts[2 * i].equals(((TextView) row.findViewById(R.id.type_name)).getText().toString())
                            || !namesAndAmounts[2 * i + 1].equals(((TextView) row.findViewById(R.id.type_money)).getText().toString())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private CategoryItem item(int index) {
        // Offset by the header count, so index 0 is the first category row.
        return (CategoryItem) list().getAdapter().getItem(list().getHeaderViewsCount() + index);
    }

    private ListView list() {
        return forms.findViewById(R.id.form_list);
    }

    private String text(int id) {
        return ((TextView) forms.findViewById(id)).getText().toString();
    }

    private Callable<Boolean> showing(final String desc, final String total) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return desc.equals(text(R.id.total_money_desc)) && total.equals(text(R.id.total_money));
            }
        };
    }

    private Callable<Boolean> rowShowing(final String text) {
        return listShowing(list(), text);
    }

    private static Callable<Boolean> listShowing(final ListView list, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                layoutTall(list);
                return shows(list, text);
            }
        };
    }

    private static Calendar monthStart(Calendar from) {
        // Cloned so the caller's calendar stays as it was.
        Calendar start = (Calendar) from.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /**
     * member may be null, which gives a record with no member; each record gets a fresh random id.
     */
    private void charge(UserBill bill, double money, Date date, Member member) {
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setMember(member);
        // The record is stored through the inherited charge(charge, bill, money, date).
        charge(charge, bill, money, date);
    }
}
