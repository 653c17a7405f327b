/*
 * Robolectric tests drive the budget screens the way a user would: they add budgets through the
 * list's popup menu, charge money against categories, and then read the amounts, periods and
 * reminders the screens show. Most tests start with addBudgets, which leaves the monthly total
 * budget of 1000 at row 0 and the category budget of 100 at row 1. Row-indexed helpers such as
 * openDetail and editFromDetail rely on that order. Budgets live in the service from
 * ServiceFactory, and budgets() reads them back for the current user, book and date. reopen
 * finishes the list and waits for a fresh one, so each assertion sees newly stored charges.
 */
package com.lormevio.accounting;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.BudgetRemindDialog;
import com.lormevio.accounting.jz.AddBudgetActivity;
import com.lormevio.accounting.jz.BudgetActivity;
import com.lormevio.accounting.jz.BudgetDetailActivity;
import com.lormevio.accounting.jz.FormBillFlowActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.sync.SyncService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BudgetsTest extends AppTestSupport {

    /** From the budget list's menu: a monthly total budget of 1000, then a budget of 100 for the first expense category;
     * spent past the total, the list shows the overspend in money format. */
    @Test
    public void addsTotalAndCategoryBudgetsAndListsSpentAndLeft() throws Exception {
        BudgetActivity list = addBudgets();
        assertTrue(shows(list, "月总预算") && shows(list, "月分类预算") && shows(list, bills(1).get(0).getName()));
        assertTrue(shows(list, "1000.00") && shows(list, "100.00"));

        // 120 against the category budget of 100 leaves the total at 1000 - 120 = 880 and the
        // category at 100 - 120 = -20.
        charge(bills(1).get(0), 120, new Date());
        list = reopen(list);
        assertTrue(shows(list, "880.00"));
        assertTrue(shows(list, "-20.00"));

        // Total spending becomes 120 + 903.45 = 1023.45, so the total is overspent by 23.45, shown
        // in money format as ¥23.45.
        charge(bills(1).get(1), 903.45, new Date());
        list = reopen(list);
        assertTrue(findText(list.getWindow().getDecorView(), "¥23.45") != null);
    }

    /** The detail of a category budget: period, spent, left, the categories spent in, and a category's records. */
    @Test
    public void detailShowsPeriodSpentAndOpensCategoryRecords() throws Exception {
        BudgetActivity list = addBudgets();
        charge(bills(1).get(0), 120, new Date());
        list = reopen(list);
        // Row 1 is the category budget; the wait ends when its detail names the category.
        BudgetDetailActivity detail = openDetail(list, 1, "预算分类:" + bills(1).get(0).getName());
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM", java.util.Locale.CHINA);
        assertTrue(shows(detail, "月分类预算"));
        // A monthly period starts on the 1st, so the month as yyyy.MM plus ".01" must appear.
        assertTrue(shows(detail, fmt.format(new Date()) + ".01"));
        assertTrue(shows(detail, "120.00") && shows(detail, "-20.00"));

        android.widget.ListView spend = detail.findViewById(R.id.spend_list);
        // Rows arrive asynchronously, so the list is laid out again on each poll; position 2 is
        // clicked below, so more than two children are needed.
        waitFor(() -> {
            layoutTall(spend);
            return spend.getChildCount() > 2;
        });
        spend.performItemClick(spend.getChildAt(2), 2, 2);
        FormBillFlowActivity flow = next(detail);
        View records = flow.findViewById(R.id.list_month);
        // The month's record list fills later; the 120 expense shows as -120.00.
        waitFor(() -> {
            layoutTall(records);
            return shows(records, "-120.00");
        });
        assertTrue(shows(records, bills(1).get(0).getName()));
    }

    /** Editing the overspent total to 2000 clears its detail's overspend; that and deleting the category budget, then the
     * total, through the detail screen, show in the list. */
    @Test
    public void editsAndDeletesBudgets() throws Exception {
        BudgetActivity list = addBudgets();
        // 1500 against the total of 1000 overspends it by 500, so row 0's detail shows 已超支.
        charge(bills(1).get(1), 1500, new Date());
        list = reopen(list);
        BudgetDetailActivity detail = openDetail(list, 0, "已超支");
        detail.findViewById(R.id.edit_budget).performClick();
        AddBudgetActivity edit = next(detail);
        EditText money = edit.findViewById(R.id.budget_money);
        // The edit screen fills the amount asynchronously; reading it before the wait could see an
        // empty field.
        waitFor(() -> money.length() > 0);
        assertEquals("1000", money.getText().toString());
        money.setText("2000");
        edit.findViewById(R.id.budget_save).performClick();
        waitFor(finished(edit));
        // The open detail updates itself without a reopen; at 2000 the 1500 spent no longer
        // overspends.
        waitFor(() -> shows(detail, "2000.00"));
        assertFalse(shows(detail, "已超支"));
        list = reopen(list);
        assertTrue(shows(list, "2000.00"));

        edit = editFromDetail(list, 1, "月分类预算");
        edit.findViewById(R.id.budget_delete).performClick();
        // The delete button asks for confirmation, and the positive button carries it out.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(finished(edit));
        list = reopen(list);
        assertFalse(shows(list, "月分类预算"));
        assertTrue(shows(list, "月总预算"));

        // With the category budget gone, the total is the only row, at position 0.
        edit = editFromDetail(list, 0, "月总预算");
        edit.findViewById(R.id.budget_delete).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(finished(edit));
        RecyclerView rows = list.findViewById(R.id.budget_list);
        // No reopen here: listed() waits for at least one row, so it would never finish on an
        // empty list.
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
    }

    /** The records tab shows the first overspent budget and reminds of it once. */
    @Test
    public void recordsTabShowsOverspentBudgetAndRemindsOnce() throws Exception {
        addBudgets();
        charge(bills(1).get(0), 120, new Date());
        // Opening the records tab with the category overspent by 20 raises a BudgetRemindDialog,
        // which the wait polls for.
        MainActivity main = open(new Intent(app, MainActivity.class));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof BudgetRemindDialog;
            }
        });
        final Dialog remind = ShadowDialog.getLatestDialog();
        assertTrue(remind.isShowing());
        waitFor(() -> shows(remind.getWindow().getDecorView(), "月分类预算--" + bills(1).get(0).getName() + "已超支20.00元"));
        assertTrue(shows(main, "-20.00"));
        // Closing the reminder must mark a budget with hasRemind 1; the wait polls the stored
        // budgets until one is marked.
        remind.findViewById(R.id.remind_close).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Budget budget : budgets()) {
                    if (budget.getHasRemind() == 1) {
                        return true;
                    }
                }
                return false;
            }
        });

        final MainActivity again = open(new Intent(app, MainActivity.class));
        waitFor(() -> shows(again, "-20.00"));
        // The latest dialog is still the first one, so the second opening raised no new reminder.
        assertEquals(remind, ShadowDialog.getLatestDialog());
    }

    /** A weekly budget picked in the cycle dialog covers Monday to Sunday, and reminds once its left money reaches the remind amount. */
    @Test
    public void weeklyBudgetCoversMondayToSundayAndRemindsAtItsRemindAmount() throws Exception {
        user();
        AddBudgetActivity add = open(AddBudgetActivity.createIntent(app, null));
        add.findViewById(R.id.budget_cycle_group).performClick();
        Dialog cycle = ShadowDialog.getLatestDialog();
        // A row tapped and then cancelled is forgotten: OK keeps the cycle shown.
        cycle.findViewById(R.id.ll_year).performClick();
        cycle.findViewById(R.id.budget_cycle_cancel).performClick();
        add.findViewById(R.id.budget_cycle_group).performClick();
        // The cancelled year choice is dropped, so OK keeps the default 每月.
        cycle.findViewById(R.id.budget_cycle_ok).performClick();
        assertEquals("每月", ((android.widget.TextView) add.findViewById(R.id.budget_cycle)).getText().toString());
        add.findViewById(R.id.budget_cycle_group).performClick();
        cycle.findViewById(R.id.ll_week).performClick();
        cycle.findViewById(R.id.budget_cycle_ok).performClick();
        assertEquals("每周", ((android.widget.TextView) add.findViewById(R.id.budget_cycle)).getText().toString());
        // With a budget of 100, a remind amount of 50 and 60 spent, 40 is left; 40 is at most 50,
        // so the reminder fires.
        type(add, R.id.budget_remind_money, "50");
        save(add, "100");
        charge(bills(1).get(0), 60, new Date());

        BudgetActivity list = open(new Intent(app, BudgetActivity.class));
        waitFor(listed(list));
        Calendar monday = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (day + 5) % 7 counts days since
        // Monday: Monday 2 gives 0, Wednesday 4 gives 2, Sunday 1 gives 6.
        monday.add(Calendar.DAY_OF_MONTH, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        Calendar sunday = (Calendar) monday.clone();
        sunday.add(Calendar.DAY_OF_MONTH, 6);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd", java.util.Locale.CHINA);
        // The period shows as two yyyy.MM.dd dates joined by "- ", with a space after the dash.
        assertTrue(shows(list, "周总预算") && shows(list, fmt.format(monday.getTime()) + "- " + fmt.format(sunday.getTime())));
        assertTrue(shows(list, "40.00"));

        open(new Intent(app, MainActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BudgetRemindDialog);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "本周预算只剩下40.00元"));
    }

    /** A monthly budget of last month is carried into this month when the app checks for sync, though a category
     * budget of this month was deleted; the deleted one is not, nor is the carried one once deleted. */
    @Test
    public void rollsLastMonthBudgetIntoThisMonth() throws Exception {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        // A total budget ("all") for last month, dated on that month's 1st.
        monthBudget("all", lastMonth.getTime());
        lastMonth.add(Calendar.MONTH, 1);
        // The calendar moves on to the 1st of this month; this category budget is deleted at once,
        // so it must not come back.
        Budget deleted = monthBudget(bills(1).get(0).getBillId(), lastMonth.getTime());
        ServiceFactory.getInstance().getBudgetService().deleteBudget(app, deleted).toBlocking().first();

        // runServices runs the queued sync work, during which last month's budget should carry
        // over.
        SyncService.requestSync(app, false, user().getUserId(), false);
        runServices();
        BudgetActivity list = open(new Intent(app, BudgetActivity.class));
        waitFor(listed(list));
        Calendar now = Calendar.getInstance();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd", java.util.Locale.CHINA);
        now.set(Calendar.DAY_OF_MONTH, 1);
        String start = fmt.format(now.getTime());
        // The end date is the month's last day from getActualMaximum, for example .30 in a 30-day
        // month.
        now.set(Calendar.DAY_OF_MONTH, now.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertTrue(shows(list, start + "- " + fmt.format(now.getTime())));
        // The carried budget keeps the 500 set in monthBudget.
        assertTrue(shows(list, "500.00"));
        assertFalse(shows(list, "月分类预算"));

        // After the carried budget is deleted, another sync must not carry it again, so nothing is
        // left.
        ServiceFactory.getInstance().getBudgetService().deleteBudget(app, budgets().get(0)).toBlocking().first();
        SyncService.requestSync(app, false, user().getUserId(), false);
        runServices();
        assertTrue(budgets().isEmpty());
    }

    /** Saves a monthly budget of 500 for the bill type, for the month that begins on the date's 1st. */
    private Budget monthBudget(String billType, Date month) {
        // Each budget gets a fresh random UUID as its id, so repeated calls never collide.
        Budget budget = new Budget(UUID.randomUUID().toString());
        budget.setUser(user());
        budget.setBooksType(user().getBooksType());
        budget.setBudgetMoney(500);
        budget.setBillType(billType);
        budget.setType(Budget.TYPE_MONTH);
        budget.setIsLastDay(1);
        // toBlocking().first() waits for the RxJava result, so the budget is stored before the
        // method returns.
        ServiceFactory.getInstance().getBudgetService().addFixedDateBudget(app, budget, month, false).toBlocking().first();
        return budget;
    }

    /** Adds the two budgets through the list's menu and returns the list showing them. */
    private BudgetActivity addBudgets() throws Exception {
        user();
        BudgetActivity list = open(new Intent(app, BudgetActivity.class));
        list.findViewById(R.id.add_new_budget).performClick();
        // The add button opens a popup; its total entry starts AddBudgetActivity for a total
        // budget.
        clickInPopup(R.id.tv_budget_total);
        save(this.<AddBudgetActivity>next(list), "1000");

        list.findViewById(R.id.add_new_budget).performClick();
        clickInPopup(R.id.tv_budget_classify);
        Activity select = next(list);
        final RecyclerView bills = select.findViewById(R.id.bill_type_list);
        // The category picker loads bill types asynchronously; it is laid out only once the
        // adapter has items, so row 0 exists to click.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bills.getAdapter().getItemCount() > 0;
            }
        });
        layoutTall(bills);
        bills.getChildAt(0).performClick();
        select.findViewById(R.id.bill_type_ok).performClick();
        save(this.<AddBudgetActivity>next(select), "100");
        // Reopening yields a list that has read both saved budgets.
        return reopen(list);
    }

    private void save(AddBudgetActivity add, String money) {
        type(add, R.id.budget_money, money);
        add.findViewById(R.id.budget_save).performClick();
        // Saving finishes the add screen; the wait lets the store complete before the caller goes
        // on.
        waitFor(finished(add));
    }

    private BudgetActivity reopen(BudgetActivity list) throws Exception {
        list.finish();
        BudgetActivity again = open(new Intent(app, BudgetActivity.class));
        waitFor(listed(again));
        return again;
    }

    /** Opens the budget of the list's row and waits until its detail shows the text. */
    private BudgetDetailActivity openDetail(BudgetActivity list, int row, final String text) throws Exception {
        RecyclerView budgets = list.findViewById(R.id.budget_list);
        // Without a layout pass the RecyclerView has no child views, so getChildAt(row) would find
        // nothing to click.
        layoutTall(budgets);
        budgets.getChildAt(row).performClick();
        final BudgetDetailActivity detail = next(list);
        waitFor(() -> shows(detail, text));
        return detail;
    }

    private AddBudgetActivity editFromDetail(BudgetActivity list, int row, String type) throws Exception {
        BudgetDetailActivity detail = openDetail(list, row, type);
        detail.findViewById(R.id.edit_budget).performClick();
        AddBudgetActivity edit = next(detail);
        waitFor(() -> ((EditText) edit.findViewById(R.id.budget_money)).length() > 0);
        return edit;
    }

    private Callable<Boolean> listed(final BudgetActivity list) {
        return new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView budgets = list.findViewById(R.id.budget_list);
                layoutTall(budgets);
                // Both counts are required: the data has loaded and rows have been laid out for
                // the row-indexed helpers.
                return budgets.getAdapter().getItemCount() > 0 && budgets.getChildCount() > 0;
            }
        };
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private List<Budget> budgets() {
        User user = user();
        return ServiceFactory.getInstance().getBudgetService().getBudgetsWithDate(app, user, user.getBooksType(), new Date()).toBlocking().first();
    }

    /** Clicks a view in the popup window that the app shows last. */
    private void clickInPopup(int id) {
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Asserting the popup is showing makes a missing menu fail here, not in findViewById.
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        idle();
    }
}
