/*
 * Fills a form with the amount, remind amount, cycle and categories. On save it builds a new
 * Budget or updates the loaded one through the budget service, with the work on a worker thread.
 * The budget field is the shared state: null means adding, and in edit mode it is set once
 * loadBudget returns. Cycle picks come back from BudgetCycleDialog through onBudgetCycleSelected.
 * Category picks come back from SelectBillTypeActivity through onActivityResult. A successful save
 * or delete posts a BudgetChangeEvent, schedules a delayed sync and closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.dialog.BudgetCycleDialog;
import com.lormevio.accounting.event.BudgetChangeEvent;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.AppUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Adds a budget or edits one: amount, cycle (week, month or year), categories ("all" for a total
 * budget) and the remind amount. An edited budget can also be deleted. A new budget covers the
 * current week (from Monday), month or year.
 */
public class AddBudgetActivity extends BaseActivity implements View.OnClickListener,
        BudgetCycleDialog.OnBudgetCycleListener {

    private static final String EXTRA_BUDGET_ID = "PARAM_BUDGET_ID";
    private static final String EXTRA_BILL_TYPE = "PARAM_BILL_TYPE";
    /**
     * Request code that marks the category picker's result in onActivityResult.
     */
    private static final int REQUEST_BILL_TYPE = 1;

    /**
     * The budget being edited; null while adding.
     */
    private Budget budget;
    /**
     * The cycle shown and saved. It starts as monthly and changes only through
     * onBudgetCycleSelected.
     */
    private int cycle = Budget.TYPE_MONTH;
    /**
     * Either BudgetActivity.ALL_BILL_ID or the selected category ids joined by commas;
     * showBillType splits it again.
     */
    private String billType;
    private BudgetCycleDialog cycleDialog;
    private EditText moneyEdit;
    private EditText remindEdit;

    /**
     * @param budgetId the budget to edit, or null to add a total budget
     */
    public static Intent createIntent(Context context, @Nullable String budgetId) {
        return createIntent(context, budgetId, null);
    }

    /**
     * @param billType for a new budget, its comma-separated category ids ("all" or null: total)
     */
    public static Intent createIntent(Context context, @Nullable String budgetId, @Nullable String billType) {
        Intent intent = new Intent(context, AddBudgetActivity.class);
        intent.putExtra(EXTRA_BUDGET_ID, budgetId);
        intent.putExtra(EXTRA_BILL_TYPE, billType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_budget);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        moneyEdit = (EditText) findViewById(R.id.budget_money);
        remindEdit = (EditText) findViewById(R.id.budget_remind_money);
        findViewById(R.id.budget_save).setOnClickListener(this);
        findViewById(R.id.budget_cycle_group).setOnClickListener(this);
        findViewById(R.id.budget_bill_type_group).setOnClickListener(this);
        findViewById(R.id.budget_delete).setOnClickListener(this);

        // An empty id counts the same as null, so the screen is in add mode.
        String budgetId = getIntent().getStringExtra(EXTRA_BUDGET_ID);
        boolean editMode = !TextUtils.isEmpty(budgetId);
        ((TextView) findViewById(R.id.budget_title)).setText(editMode ? "编辑预算" : getString(R.string.add_budget));
        findViewById(R.id.budget_delete).setVisibility(editMode ? View.VISIBLE : View.GONE);
        if (editMode) {
            loadBudget(budgetId);
        } else {
            billType = getIntent().getStringExtra(EXTRA_BILL_TYPE);
            if (TextUtils.isEmpty(billType)) {
                billType = BudgetActivity.ALL_BILL_ID;
            }
            // Only paints the label for the default monthly cycle; no dates are worked out until
            // save.
            onBudgetCycleSelected(cycle);
            showBillType();
        }
    }

    private void loadBudget(String budgetId) {
        addSubscription(ServiceFactory.getInstance().getBudgetService()
                .getBudgetById(this, JZApp.getCurrentUser(), budgetId)
                .compose(JZApp.<Budget>workerThreadChange())
                .subscribe(new Action1<Budget>() {
                    @Override
                    public void call(Budget result) {
                        // The budget no longer exists, so the screen closes instead of showing an
                        // empty form.
                        if (result == null) {
                            finish();
                            return;
                        }
                        budget = result;
                        billType = result.getBillType();
                        moneyEdit.setText(formatMoney(result.getBudgetMoney()));
                        // Puts the cursor after the loaded amount so the user can edit it at once.
                        moneyEdit.setSelection(moneyEdit.length());
                        remindEdit.setText(formatMoney(result.getRemindMoney()));
                        // Sets cycle to the stored type, so a save without a new cycle pick keeps
                        // the budget's start and end dates.
                        onBudgetCycleSelected(result.getType());
                        showBillType();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("load budget failed!", throwable);
                        finish();
                    }
                }));
    }

    private static String formatMoney(double money) {
        // 100.0 is shown as "100", 12.5 as "12.5".
        return money == (long) money ? String.valueOf((long) money) : String.valueOf(money);
    }

    private void showBillType() {
        final TextView billTypeView = (TextView) findViewById(R.id.budget_bill_type);
        // The "all" marker needs no lookup; its label is set directly.
        if (BudgetActivity.ALL_BILL_ID.equals(billType)) {
            billTypeView.setText("全部类别");
            return;
        }
        // For "a,b" the service is asked for ids a and b. The names appear in the order of the
        // returned list. If the lookup fails, the old label stays.
        addSubscription(ServiceFactory.getInstance().getUserBillService()
                .getUserBillsByIds(this, Arrays.asList(billType.split(",")))
                .compose(JZApp.<List<UserBill>>workerThreadChange())
                .subscribe(new Action1<List<UserBill>>() {
                    @Override
                    public void call(List<UserBill> bills) {
                        StringBuilder names = new StringBuilder();
                        for (UserBill bill : bills) {
                            if (names.length() > 0) {
                                names.append(",");
                            }
                            names.append(bill.getName());
                        }
                        billTypeView.setText(names.toString());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("load budget bill types failed!", throwable);
                    }
                }));
    }

    @Override
    public void onBudgetCycleSelected(int cycle) {
        // Any value other than week or month gets the yearly label.
        this.cycle = cycle;
        TextView cycleView = (TextView) findViewById(R.id.budget_cycle);
        cycleView.setText(cycle == Budget.TYPE_WEEK ? "每周" : (cycle == Budget.TYPE_MONTH ? "每月" : "每年"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.budget_save:
                saveBudget();
                break;
            case R.id.budget_cycle_group:
                // The dialog is built once and reused; showCycle marks the current cycle before it
                // opens.
                if (cycleDialog == null) {
                    cycleDialog = new BudgetCycleDialog(this, this);
                }
                cycleDialog.showCycle(cycle);
                cycleDialog.show();
                break;
            case R.id.budget_bill_type_group:
                // The current selection is passed in, so the picker opens with it; the result
                // replaces billType completely.
                startActivityForResult(SelectBillTypeActivity.getStartIntent(this, billType, true),
                        REQUEST_BILL_TYPE);
                break;
            case R.id.budget_delete:
                confirmDelete();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the previous categories in place.
        if (requestCode == REQUEST_BILL_TYPE && resultCode == RESULT_OK) {
            billType = data.getStringExtra(SelectBillTypeActivity.RESULT_BILL_TYPE);
            showBillType();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveBudget() {
        double money;
        double remindMoney;
        try {
            // An empty or non-numeric amount throws and shows the toast; an empty remind field
            // counts as 0.
            money = Double.parseDouble(moneyEdit.getText().toString().trim());
            String remind = remindEdit.getText().toString().trim();
            remindMoney = TextUtils.isEmpty(remind) ? 0 : Double.parseDouble(remind);
        } catch (NumberFormatException e) {
            showToastResource(R.string.money_illegal);
            return;
        }
        // An amount of "0" or a negative remind amount is rejected just like unparsable input.
        if (money <= 0 || remindMoney < 0) {
            showToastResource(R.string.money_illegal);
            return;
        }
        Observable<Integer> saving;
        // Taken before budget is assigned below, because the callbacks use it to undo the
        // assignment after a failed add.
        final boolean adding = budget == null;
        if (budget == null) {
            User user = JZApp.getCurrentUser();
            // A new random id; the budget belongs to the user's current book.
            budget = new Budget(UUID.randomUUID().toString());
            budget.setUser(user);
            budget.setBooksType(user.getBooksType());
            applyFields(money, remindMoney);
            // A monthly or yearly period ends on the last day of its month, and so do the periods
            // it is rolled into.
            budget.setIsLastDay(cycle == Budget.TYPE_WEEK ? 0 : 1);
            saving = ServiceFactory.getInstance().getBudgetService()
                    .addFixedDateBudget(this, budget, getPeriodStart(cycle), false);
        } else {
            // Changing the cycle restarts the period from today. For example, switching to weekly
            // sets Monday to Sunday of this week. Without a change, the stored dates are kept.
            if (budget.getType() != cycle) {
                // A new cycle starts a current period of that length.
                Date start = getPeriodStart(cycle);
                budget.setStartDate(start);
                budget.setEndDate(getPeriodEnd(start, cycle));
                budget.setIsLastDay(cycle == Budget.TYPE_WEEK ? 0 : 1);
            }
            applyFields(money, remindMoney);
            saving = ServiceFactory.getInstance().getBudgetService().updateBudget(this, budget);
        }
        // Read into a final local so the callback posts the id of the budget that was saved.
        final String budgetId = budget.getBudgetId();
        addSubscription(saving.compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onNext(Integer result) {
                        if (result > 0) {
                            JZApp.getEBus().post(new BudgetChangeEvent(1, budgetId));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            // Clearing budget makes the next tap create a fresh budget with a new
                            // id, instead of updating a row that was never stored.
                            if (adding) {
                                budget = null;
                            }
                            showToastResource(R.string.save_failed);
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("save budget failed!", e);
                        if (adding) {
                            budget = null;
                        }
                        showToastResource(R.string.save_failed);
                    }
                }));
    }

    private void applyFields(double money, double remindMoney) {
        // Runs after cycle is final, so the stored type always matches the period dates worked out
        // in saveBudget.
        budget.setBudgetMoney(money);
        budget.setRemindMoney(remindMoney);
        budget.setBillType(billType);
        budget.setType(cycle);
    }

    /**
     * The first day of the current week (Monday), month or year.
     */
    private static Date getPeriodStart(int cycle) {
        // Starts from today with the time of day cleared by AppUtils.clearTime, so the period
        // begins at the start of a day.
        Calendar calendar = Calendar.getInstance();
        AppUtils.clearTime(calendar);
        // Wednesday is 4: (4 + 5) % 7 = 2, so the date moves back two days to Monday.
        if (cycle == Budget.TYPE_WEEK) {
            // Monday is 2 and Sunday 1: Monday goes back 0 days, Sunday 6.
            calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        } else if (cycle == Budget.TYPE_MONTH) {
            // Any day of the month becomes the 1st of the same month.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            calendar.set(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTime();
    }

    /**
     * The last day of the period that starts on start, as BudgetService.addFixedDateBudget counts it.
     */
    private static Date getPeriodEnd(Date start, int cycle) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        // Monday plus 6 days gives the Sunday that ends the week.
        if (cycle == Budget.TYPE_WEEK) {
            calendar.add(Calendar.DAY_OF_MONTH, 6);
        } else if (cycle == Budget.TYPE_MONTH) {
            // The 1st of a month plus one month is the next 1st, and one day back from that is the
            // month's last day, whatever its length.
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        } else {
            // The first day of a year plus one year, minus one day, gives that year's last day.
            calendar.add(Calendar.YEAR, 1);
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        return calendar.getTime();
    }

    private void confirmDelete() {
        // In add mode, or before loadBudget returns, there is nothing to delete.
        if (budget == null) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage("确定要删除该预算？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Runs only after the user confirms; the dialog is closed first.
                        deleteBudget();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteBudget() {
        addSubscription(ServiceFactory.getInstance().getBudgetService().deleteBudget(this, budget)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onNext(Integer result) {
                        // A result of 0 or less shows nothing and leaves the screen open.
                        if (result > 0) {
                            // No budget id: the detail screen of the deleted budget closes.
                            JZApp.getEBus().post(new BudgetChangeEvent(1, null));
                            JZApp.doDelaySync();
                            finish();
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("delete budget failed!", e);
                        // Throttled, so repeated failures do not stack toasts.
                        showThrottledToast("删除失败！");
                    }
                }));
    }
}
