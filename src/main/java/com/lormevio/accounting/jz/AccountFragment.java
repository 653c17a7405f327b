/*
 * Runs the main ledger screen: a list of charges grouped by month and day, this month's income and
 * spend totals, one budget line, and a possible budget reminder dialog. Each part is loaded from
 * the statistics or budget service and reloaded when app event-bus events or activity results
 * arrive. Add and edit go through startActivityForResult; on success the returned charge becomes a
 * pending record, and loadCharges(true) then scrolls to it and swipes its row open. mIsToAddRecord
 * marks that the add or edit screen is open. While it is set, ChargeSelection events reload only
 * when their index is 2.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeListAdapter;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.dialog.BudgetRemindDialog;
import com.lormevio.accounting.event.AccountSortEvent;
import com.lormevio.accounting.event.BookColorChangeEvent;
import com.lormevio.accounting.event.BudgetChangeEvent;
import com.lormevio.accounting.event.ChargeRefreshEvent;
import com.lormevio.accounting.event.ChargeSelection;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.event.TextHolder;
import com.lormevio.accounting.event.UserItem;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.data.ChargeEditEvent;
import com.lormevio.accounting.data.ChargeGroupConverter;
import com.lormevio.accounting.data.ChargeGroups;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.ui.MainPullView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AccountFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes tell add results from edit results; onActivityResult maps add to pending type
     * 0 and edit to type 1.
     */
    private static final int addRecordRequest = 0x111;
    private static final int editRecordRequest = 0x112;

    private View mRootView;
    private ChargeListAdapter mAdapter;

    /**
     * Set when the add or edit screen is launched and cleared when its result arrives; kept in the
     * saved instance state so it survives recreation.
     */
    private boolean mIsToAddRecord = false;
    private Logger mLogger = new Logger("AccountFragment");
    /**
     * Once true, no further reminder dialog is shown by this fragment instance, because nothing
     * here sets it back to false.
     */
    private boolean mBudgetDialogShown = false;

    /**
     * Fade duration in milliseconds for showing and hiding the add button.
     */
    private static final int animDuration = 250;

    /**
     * Holds the charge returned by the add or edit screen and its origin, 0 for added and 1 for
     * edited; scrollToSelectedDate uses the type to choose a left or right swipe.
     */
    private static class PendingRecord {
        final UserCharge charge;
        final int type;

        PendingRecord(UserCharge charge, int type) {
            this.charge = charge;
            this.type = type;
        }
    }

    /**
     * Set only on a RESULT_OK from the add or edit screen and not cleared in this class, so a
     * later scroll request targets the most recent returned charge.
     */
    private PendingRecord mPendingRecord;
    /**
     * Set in onActivityResult, which runs before onResume when returning from the add or edit
     * screen; this lets onResume keep the row selection for that one resume.
     */
    boolean mResultPending;

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews must run before any loader, because the loaders bind results into mAdapter and
        // views that it creates and wires.
        mRootView = inflater.inflate(R.layout.fragment_main, container, false);
        initViews();
        if (savedInstanceState != null) {
            mIsToAddRecord = savedInstanceState.getBoolean("mIsToAddRecord");
        }

        loadBudgets();
        loadCharges(false);
        loadMonthSummary(new Date());
        // The intro popup is anchored on the root view.
        new MainIntroPopup().show(mRootView);

        //加入生命周期管理
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // Every bus event shows the add button first, whatever its type, and is then
                // dispatched by class; objects of other classes only show the button.
                showAddButton();
                if (o instanceof ChargeSelection) {
                    onRecordSaved((ChargeSelection) o);
                } else if (o instanceof ChargeEditEvent) {
                    onEditRecordEvent((ChargeEditEvent) o);
                } else if (o instanceof BudgetChangeEvent) {
                    onBudgetEvent((BudgetChangeEvent) o);
                } else if (o instanceof UserMarker) {
                    onBookSwitched((UserMarker) o);
                } else if (o instanceof BookColorChangeEvent) {
                    onChargeUpdated((BookColorChangeEvent) o);
                } else if (o instanceof ChargeRefreshEvent) {
                    onRefreshEvent();
                } else if (o instanceof UserItem) {
                    onBookReset();
                } else if (o instanceof RefreshEvent) {
                    adjustTitlePadding();
                } else if (o instanceof TextHolder) {
                    // The holder's text is passed as the month key for the day groups to replace,
                    // with no scrolling afterwards.
                    loadChargesByDate(((TextHolder) o).text, false);
                }
            }
        }));

        return mRootView;
    }

    private void onRefreshEvent() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mIsToAddRecord", mIsToAddRecord);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume clears the row selection (-1 means none), except the resume right after an
        // add or edit result; the flag is then reset for later resumes.
        if (!mResultPending)
            mAdapter.selectPosition(-1);
        mResultPending = false;
    }

    private void adjustTitlePadding() {
        final View titleRoot = ViewHolderUtil.findView(mRootView, R.id.title_container);
        // When the activity reports status bar tinting, the title gets top padding equal to the
        // status bar height; otherwise the padding is reset to zero. Both branches post the change
        // to the title view's queue instead of applying it at once.
        if (((BaseActivity) getActivity()).supportsStatusBarTint()) {
            titleRoot.post(new Runnable() {
                @Override
                public void run() {
                    titleRoot.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
                }
            });
        } else {
            titleRoot.post(new Runnable() {
                @Override
                public void run() {
                    titleRoot.setPadding(0, 0, 0, 0);
                }
            });
        }
    }

    private void initViews() {
        adjustTitlePadding();
        final ListView listView = (ListView) ViewHolderUtil.findView(mRootView, R.id.account_list);

        // These four views route their taps to onClick.
        ViewHolderUtil.findView(mRootView, R.id.take_account).setOnClickListener(this);
        ViewHolderUtil.findView(mRootView, R.id.budget_btn).setOnClickListener(this);
        ViewHolderUtil.findView(mRootView, R.id.account_books).setOnClickListener(this);
        ViewHolderUtil.findView(mRootView, R.id.main_rili_container).setOnClickListener(this);

        mAdapter = new ChargeListAdapter(getContext());
        listView.setAdapter(mAdapter);
        setTodayText();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstVisible;
            private int lastTop;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change, whether a scroll starts, a fling begins or scrolling
                // stops, clears the row selection.
                mAdapter.selectPosition(-1);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list has no child to measure, so the stored positions are left
                // unchanged.
                if (view.getChildCount() == 0)
                    return;
                View child = view.getChildAt(0);
                int newTop = child.getTop();
                // The direction is read from the first visible index first, and from the first
                // child's top offset when the index is unchanged. For example, if the index stays
                // 4 and the top moves from -10 to -30, the content moved up and the button hides;
                // if the index drops from 4 to 3, it shows.
                if (firstVisibleItem > lastFirstVisible)
                    hideAddButton();
                else if (firstVisibleItem < lastFirstVisible)
                    showAddButton();
                else if (newTop < lastTop)
                    hideAddButton();
                else if (newTop > lastTop)
                    showAddButton();
                // Both values are stored after every measured callback, so each comparison is
                // against the previous callback.
                lastTop = newTop;
                lastFirstVisible = firstVisibleItem;
            }
        });

        // onDown returns true so the detector keeps receiving the rest of the gesture. A single
        // tap clears the selection and returns false, so the tap itself is not consumed.
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mAdapter.selectPosition(-1);
                return false;
            }
        });

        // Touches on the root, outside views that consume them, are fed to the detector; its
        // return value decides whether the touch is consumed.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        MainPullView pullView = (MainPullView) ViewHolderUtil.findView(mRootView, R.id.account_content);
        pullView.setPullListener(new MainPullView.PullListener() {
            @Override
            public void onPull(boolean overFlow) {
                // A pull that reports overflow acts as a tap on the add button. That tap runs
                // onClick, so the main_add_record event is logged after pull_add_record.
                if (overFlow) {
                    Analytics.onEvent(JZApp.getAppContext(), "pull_add_record", "下拉记一笔");
                    // callOnClick is available from API 15 on; older platforms use performClick,
                    // which also invokes the click listener.
                    if (Build.VERSION.SDK_INT >= 15) {
                        ViewHolderUtil.findView(mRootView, R.id.take_account).callOnClick();
                    } else {
                        ViewHolderUtil.findView(mRootView, R.id.take_account).performClick();
                    }
                }
            }
        });

        // The root must be focusable and focused to receive key events such as back.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
        mRootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Back is consumed only on key up and only while the adapter reports a selected
                // position above 0; the selection is then cleared. In every other case false is
                // returned so the back key passes on.
                if (mAdapter.getSelectedPosition() > 0) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            mAdapter.selectPosition(-1);
                            handled = true;
                        }
                    }
                }
                return handled;
            }
        });
    }

    private void showAddButton() {
        View button = ViewHolderUtil.findView(mRootView, R.id.take_account);
        // Animates whenever the button is not fully shown, so a running hide fade is reversed.
        if (button.getAlpha() < 1) {
            button.animate().alpha(1.0f).setDuration(animDuration).start();
        }
    }

    private void hideAddButton() {
        View button = ViewHolderUtil.findView(mRootView, R.id.take_account);
        // A hide starts only from alpha exactly 1, so repeated scroll callbacks during a running
        // fade-out do not restart it.
        if (button.getAlpha() == 1) {
            button.animate().alpha(0.0f).setDuration(animDuration).start();
        }
    }

    private void setTodayText() {
        TextView day = (TextView) ViewHolderUtil.findView(mRootView, R.id.main_rili);
        Calendar cal = Calendar.getInstance();
        int dayInMonth = cal.get(Calendar.DAY_OF_MONTH);
        // Pads the day of the month to two digits, so day 5 shows "05" and day 12 shows "12".
        day.setText(dayInMonth <= 9 ? "0" + dayInMonth : "" + dayInMonth);
    }

    private void showBudget(BudgetOutData budget) {
        TextView leftBudgetText = (TextView) ViewHolderUtil.findView(mRootView, R.id.budget_desc);
        TextView leftBudgetMoney = (TextView) ViewHolderUtil.findView(mRootView, R.id.budget_money);
        ImageView addBudget = (ImageView) ViewHolderUtil.findView(mRootView, R.id.budget_add);
        ImageView arrow = (ImageView) ViewHolderUtil.findView(mRootView, R.id.budget_arrow);
        // A null budget turns the line into an add-budget prompt and clears the tag that onClick
        // reads to decide where the budget button goes.
        if (budget == null) {
            leftBudgetText.setText(R.string.add_budget);
            leftBudgetText.setTag(null);
            leftBudgetMoney.setVisibility(View.INVISIBLE);
            addBudget.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.GONE);
        } else {
            // The shown amount is budget minus spending and can be negative; for example, 1000
            // budgeted and 1250 spent shows -250.
            double leftBudget = budget.budget.getBudgetMoney() - budget.spendMoney;
            leftBudgetText.setText(R.string.left_budget);
            // The tag keeps the shown budget so onClick can open the budget list instead of the
            // add screen.
            leftBudgetText.setTag(budget);
            leftBudgetMoney.setText(AppUtils.formatMoney(leftBudget, false, false));
            leftBudgetMoney.setVisibility(View.VISIBLE);
            addBudget.setVisibility(View.GONE);
            arrow.setVisibility(View.VISIBLE);
        }
    }

    private void onRecordSaved(ChargeSelection event) {
        // While the add or edit screen is open, a saved-record event reloads only when its index
        // is 2; otherwise every such event reloads the list, budgets and this month's totals
        // without scrolling.
        if (!mIsToAddRecord || event.index == 2) {
            loadCharges(false);
            loadBudgets();
            loadMonthSummary(new Date());
        }
    }

    /**
     * 读取收支纪录
     */
    private void loadCharges(final boolean focusPending) {
        // Fetches the month-grouped charges of the current user's current book. The result and
        // focusPending go to bindCharges; a failure is only logged, and the list keeps its
        // previous content.
        User user = JZApp.getCurrentUser();
        addSubscription(ServiceFactory.getInstance().getStatisticsService()
                .getChargeMonthIndex(getContext(), user, user.getBooksType().getBooksId())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<ChargeGroups>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        new Logger().d("main loadUserCharge failed!", e);
                    }

                    @Override
                    public void onNext(ChargeGroups chargeGroups) {
                        bindCharges(chargeGroups, focusPending);
                    }
                }));
    }

    /**
     * Fetches the day groups of one month, identified by the month string in date, and replaces
     * that month's days in the adapter.
     */
    private void loadChargesByDate(final String date, final boolean focusPending) {
        User user = JZApp.getCurrentUser();
        addSubscription(ServiceFactory.getInstance().getStatisticsService()
                .getDaySummariesOfMonth(getContext(), user, date, user.getBooksType().getBooksId())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<List<ChargeGroups.DayGroup>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.d("loadChargesByDate failed->", e);
                    }

                    @Override
                    public void onNext(List<ChargeGroups.DayGroup> dayGroupList) {
                        mAdapter.replaceDays(date, dayGroupList);
                        // When a scroll is pending, scrollToSelectedDate is posted to the root
                        // view's queue, so it runs after this callback returns and not inside it.
                        if (focusPending) {
                            mRootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollToSelectedDate();
                                }
                            });
                        }
                    }
                }));
    }

    private void bindCharges(ChargeGroups chargeGroups, boolean focusPending) {
        View emptyView = ViewHolderUtil.findView(mRootView, R.id.empty_list_main);
        MainPullView contentView = (MainPullView) ViewHolderUtil.findView(mRootView, R.id.account_content);
        // A null result, null month groups or an empty month list all count as empty: the empty
        // view is shown, the divider line is turned off and the adapter data is cleared. A pending
        // scroll runs only when data was bound.
        if (chargeGroups == null || chargeGroups.getMonthGroups() == null || chargeGroups.getMonthGroups().size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            contentView.setDrawLine(false);
            mAdapter.setData((ChargeGroups) null);
        } else {
            emptyView.setVisibility(View.GONE);
            mAdapter.setData(chargeGroups);
            contentView.setDrawLine(true);
            if (focusPending) {
                scrollToSelectedDate();
            }
        }
    }

    private void scrollToSelectedDate() {
        // Nothing happens unless a pending record exists. The record is copied to a final local so
        // the posted swipe uses the record that was current at this call.
        if (mPendingRecord != null) {
            final ListView view = (ListView) ViewHolderUtil.findView(mRootView, R.id.account_list);
            final PendingRecord record = mPendingRecord;
            String month = ChargeGroupConverter.MONTH_FORMAT.format(record.charge.getDate());
            // If the adapter has no charges for the record's month, that month's days are loaded
            // first. loadChargesByDate(month, true) then calls back into this method.
            if (!mAdapter.hasCharges(month)) {
                loadChargesByDate(month, true);
            } else {
                final int pos = mAdapter.findPosition(record.charge, true);
                // A negative position means the charge was not found in the adapter, and nothing
                // is scrolled or swiped.
                if (pos >= 0) {
                    // The adapter is refreshed before the visible range is read and the selection
                    // is moved.
                    mAdapter.notifyDataSetChanged();
                    int firstShow = view.getFirstVisiblePosition();
                    int lastShow = view.getLastVisiblePosition();
                    // A row above the view is selected three rows early, clamped at 0, so position
                    // 2 selects 0 and position 10 selects 7. A row below the view with at least
                    // three rows after it selects pos + 2; otherwise it selects pos itself. With
                    // 20 rows, pos 12 selects 14 and pos 18 selects 18. A row that is already
                    // visible is not scrolled.
                    if (pos < firstShow) {
                        view.setSelection(Math.max(0, pos - 3));
                    } else if (pos > lastShow) {
                        if (pos < mAdapter.getCount() - 3)
                            view.setSelection(pos + 2);
                        else
                            view.setSelection(pos);
                    }
                    // The swipe is posted so it runs after the selection change above has been
                    // queued on the list; type 0, added, swipes left and any other type, edited,
                    // swipes right.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            if (record.type == 0)
                                mAdapter.setSwipeLeftPosition(pos);
                            else
                                mAdapter.setSwipeRightPosition(pos);
                        }
                    });
                }
            }
        }
    }

    private boolean isAllBudget(Budget budget) {
        // A budget whose bill type is "all" covers every bill of its type.
        return budget.getBillType().equals("all");
    }

    private void loadBudgets() {
        // No context means the fragment is not attached, so nothing is loaded.
        if (getContext() == null)
            return;
        final User user = JZApp.getCurrentUser();
        addSubscription(ServiceFactory.getInstance().getBudgetService()
                .getBudgetsWithDate(getContext(), user, user.getBooksType(), new Date())
                .flatMap(new Func1<List<Budget>, Observable<List<Budget>>>() {
                    @Override
                    public Observable<List<Budget>> call(List<Budget> budgets) {
                        List<Budget> results = new LinkedList<>();
                        // The insert indexes count the income and spend budgets seen so far, so
                        // the "all" budgets land at the head of each group only when income
                        // budgets arrive before spend budgets, and spend budgets before the rest.
                        // Example: income food, income all, spend food, spend all gives income
                        // all, income food, spend all, spend food.
                        if (budgets.size() > 0) {
                            Budget budget;
                            int incomeCount = 0;
                            int spendCount = 0;
                            // within each type group, the "all" budget is moved to the front of its group
                            for (Budget budget1 : budgets) {
                                results.add(budget1);
                                // This is the element just appended, the same object as budget1.
                                budget = results.get(results.size() - 1);
                                if (budget.getType() == 0) {
                                    incomeCount++;
                                    if (isAllBudget(budget)) {
                                        results.remove(budget);
                                        results.add(0, budget);
                                    }
                                } else if (budget.getType() == 1) {
                                    spendCount++;
                                    if (isAllBudget(budget)) {
                                        results.remove(budget);
                                        results.add(incomeCount, budget);
                                    }
                                } else {
                                    if (isAllBudget(budget)) {
                                        results.remove(budget);
                                        results.add(incomeCount + spendCount, budget);
                                    }
                                }
                            }
                        }
                        return Observable.just(results);
                    }
                })
                .flatMap(new Func1<List<Budget>, Observable<Budget>>() {
                    @Override
                    public Observable<Budget> call(List<Budget> budgets) {
                        return Observable.from(budgets);
                    }
                })
                .flatMap(new Func1<Budget, Observable<BudgetOutData>>() {
                    @Override
                    public Observable<BudgetOutData> call(final Budget budget) {
                        Observable<Double> spendMoney = ServiceFactory.getInstance().getStatisticsService()
                                .getBudgetSpent(getContext(), user, user.getBooksType(), budget.getStartDate(), budget.getEndDate(), budget.getBillType());
                        return Observable.just(budget).zipWith(spendMoney, new Func2<Budget, Double, BudgetOutData>() {
                            @Override
                            public BudgetOutData call(Budget budget, Double aDouble) {
                                return new BudgetOutData(budget, aDouble);
                            }
                        });
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<BudgetOutData>() {
                    // Results are gathered here, and both the display choice and the reminder
                    // choice are made in onCompleted from the full list. After an error
                    // onCompleted is not called, so neither choice is made and the budget line
                    // keeps its previous state.
                    List<BudgetOutData> budgets = new ArrayList<>();

                    @Override
                    public void onCompleted() {
                        pickDisplayBudget(budgets);
                        pickRemindBudget(budgets);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.d("getBudgetWithDate failed->", e);
                        Toast.makeText(getContext(), "读取预算支出数据失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(BudgetOutData budgetOutData) {
                        addBudget(budgetOutData);
                    }

                    public void addBudget(BudgetOutData budget) {
                        // Null results are skipped and do not reach the display or reminder
                        // choices.
                        if (budget != null)
                            budgets.add(budget);
                    }
                }));
    }

    private void pickRemindBudget(List<BudgetOutData> budgets) {
        // Picks the first budget whose remaining amount is at or below its remind amount and whose
        // reminder has not been shown (hasRemind 0). Example: budget 1000, spent 850, remind 200
        // gives 1000 - 850 - 200 = -50, which qualifies. With no match, null is passed on and no
        // dialog appears.
        BudgetOutData remindBudget = null;
        if (budgets.size() > 0) {
            for (BudgetOutData budget : budgets) {
                if (((budget.budget.getBudgetMoney() - budget.spendMoney - budget.budget.getRemindMoney()) <= 0)) {
                    if (budget.budget.getHasRemind() == 0) {
                        remindBudget = budget;
                        break;
                    }
                }
            }
        }
        showRemindDialog(remindBudget);
    }

    private void pickDisplayBudget(List<BudgetOutData> budgets) {
        // Prefers the first budget that is strictly overspent, where spending equal to the budget
        // does not count, and otherwise the first in the list. An empty list passes null, which
        // shows the add-budget prompt.
        BudgetOutData displayBudget = null;
        if (budgets.size() > 0) {
            for (BudgetOutData budget : budgets) {
                if (budget.budget.getBudgetMoney() < budget.spendMoney) {
                    displayBudget = budget;
                    break;
                }
            }
            if (displayBudget == null)
                displayBudget = budgets.get(0);
        }
        showBudget(displayBudget);
    }

    /**
     * 读取收支总览
     */
    private void loadMonthSummary(Date requestDate) {
        // No context means the fragment is detached; the callback checks again because the
        // fragment may detach before the totals arrive.
        if (getContext() == null)
            return;
        final User user = JZApp.getCurrentUser();
        addSubscription(
                ServiceFactory.getInstance().getStatisticsService().getMonthInOutTotals(getContext(), user, user.getBooksType().getBooksId(), requestDate)
                        .compose(JZApp.workerThreadChange())
                        .subscribe(new Action1<double[]>() {
                            @Override
                            public void call(double[] doubles) {
                                if (getContext() != null) {
                                    TextView income = (TextView) ViewHolderUtil.findView(mRootView, R.id.income_money);
                                    TextView spend = (TextView) ViewHolderUtil.findView(mRootView, R.id.spend_money);
                                    // Index 0 of the totals array is this month's income and index
                                    // 1 is its spending.
                                    income.setText(AppUtils.formatMoney(doubles[0], false, false));
                                    spend.setText(AppUtils.formatMoney(doubles[1], false, false));
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Toast.makeText(JZApp.getAppContext(), "读取收入支出数据失败", Toast.LENGTH_SHORT).show();
                            }
                        }));
    }

    private void updateBudget(Budget budget) {
        // The update is subscribed on the worker scheduler; the returned integer is only logged
        // and failures are only logged.
        addSubscription(ServiceFactory.getInstance().getBudgetService().updateBudget(getContext(), budget)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        new Logger().info("integer ->" + integer);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        new Logger().d("updateBudget failed ->", throwable);
                    }
                }));
    }

    private void showRemindDialog(final BudgetOutData data) {
        // A null choice from pickRemindBudget shows nothing.
        if (data != null) {
            BudgetRemindDialog dialog = new BudgetRemindDialog(getActivity());
            dialog.showRemind(data);
            // Dismissing the dialog sets hasRemind to 1 and saves the budget, so pickRemindBudget
            // skips it on later loads.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Budget budget = data.budget;
                    budget.setHasRemind(1);
                    updateBudget(budget);
                }
            });
            // At most one reminder dialog is shown per fragment instance, because the flag is set
            // on the first show.
            if (!dialog.isShowing() && !mBudgetDialogShown) {
                dialog.show();
                mBudgetDialogShown = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.take_account:
                Analytics.onEvent(getContext(), "main_add_record", "首页-记一笔");
                Intent intent = new Intent(getContext(), AddRecordActivity.class);
                // The result comes back to onActivityResult under addRecordRequest.
                startActivityForResult(intent, addRecordRequest);
                getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
                mIsToAddRecord = true;
                break;
            case R.id.account_books:
                Analytics.onEvent(getContext(), "open_account_books", "首页-打开账本");
                // The books button only posts an AccountSortEvent on the bus; this fragment opens
                // no screen for it.
                JZApp.getEBus().post(new AccountSortEvent());
                break;
            case R.id.main_rili_container:
                Analytics.onEvent(getContext(), "main_calendar", "首页-日历");
                startActivity(new Intent(getContext(), DayChargeActivity.class));
                break;
            case R.id.budget_btn:
                Analytics.onEvent(getContext(), "tab_budget", "首页-预算");
                // The tag set by showBudget decides the target: the budget list when a budget is
                // shown, otherwise the add-budget screen with no budget.
                BudgetOutData budgetOutData = (BudgetOutData) ((TextView) ViewHolderUtil.findView(mRootView, R.id.budget_desc)).getTag();
                if (budgetOutData != null) {
                    startActivity(new Intent(getContext(), BudgetActivity.class));
                } else {
                    startActivity(AddBudgetActivity.createIntent(getContext(), null));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for either request, including a cancel, clears the open-screen flag and marks
        // a result as pending for onResume. Only RESULT_OK reads the returned charge, taken from
        // the same extra for add and edit.
        if (requestCode == addRecordRequest || requestCode == editRecordRequest) {
            mIsToAddRecord = false;
            mResultPending = true;
            if (resultCode == Activity.RESULT_OK) {
                int type = requestCode == addRecordRequest ? 0 : 1;
                final UserCharge charge = data.getParcelableExtra("RESULT_ADD_RECORD");
                mPendingRecord = new PendingRecord(charge, type);

                //更新预算和总览
                loadBudgets();
                loadMonthSummary(new Date());
                // Passing true makes bindCharges scroll to the returned charge and swipe its row
                // once the list is bound.
                loadCharges(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onEditRecordEvent(ChargeEditEvent event) {
        // The flag is set before launching the edit screen, so saved-record events during the edit
        // are filtered in onRecordSaved.
        mIsToAddRecord = true;
        Intent intent = AddRecordActivity.createIntentForCharge(getContext(), event.item.getChargeId());
        // The result comes back under editRecordRequest and is handled as pending type 1.
        startActivityForResult(intent, editRecordRequest);
    }

    private void onBudgetEvent(BudgetChangeEvent event) {
        loadBudgets();
    }

    private void onBookSwitched(UserMarker marker) {
        // Only a marker whose current flag is set refreshes the screen: the day text, charges,
        // budgets and this month's totals.
        if (marker.current) {
            onBookReset();
            setTodayText();
            loadCharges(false);
            loadBudgets();
            loadMonthSummary(new Date());
        }
    }

    private void onBookReset() {

    }

    private void onChargeUpdated(BookColorChangeEvent e) {
        // Only events of type 2 reload the screen; other types are ignored.
        if (e.type == 2) {
            loadBudgets();
            loadMonthSummary(new Date());
            loadCharges(false);
            View addButton = ViewHolderUtil.findView(mRootView, R.id.take_account);
            // Cancelling any running fade and forcing alpha 1 leaves the button fully shown.
            // hideAddButton relies on this because it tests for exactly 1.
            addButton.animate().cancel();
            if (addButton.getAlpha() != 1) {
                addButton.setAlpha(1);
            }
        }
    }
}
