/*
 * Lists the current user's budgets, each with the amount spent against it and the names of the
 * bill categories it covers, and offers a popup for adding a total or a category budget.
 * loadBudgets fetches the budgets for the user's book type and today's date, reorders them, pairs
 * each with its spent amount and collects the results into budgetOutDatas. When every budget has a
 * result it calls loadBillTypes. That method looks up category names for budgets whose bill type
 * is not ALL_BILL_ID and fills billTypeNames. Once all those lookups have arrived, the adapter
 * gets the names and the data, and the list scrolls to selectedBudgetId. Event-bus messages start
 * the whole load again.
 */
package com.lormevio.accounting.jz;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BudgetAdapter;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.event.BudgetChangeEvent;
import com.lormevio.accounting.event.ChargeSelection;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.Observable;
import rx.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BudgetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bill-type value that means a budget covers every category. It is also the id of the
     * one-element list that loadBillTypes emits for such budgets, so that they skip the name
     * lookup.
     */
    public static final String ALL_BILL_ID = "all";
    RecyclerView budgetList;
    /**
     * Gets one item per budget as spent amounts arrive; cleared at the start of each load and
     * passed to the adapter once the names are ready.
     */
    List<BudgetOutData> budgetOutDatas = new ArrayList<>();
    //    根据bill_id查name
    Map<String, String> billTypeNames = new HashMap<>();
    private User user;
    /**
     * The reordered list from the current load; its size tells the collector when every spent
     * amount has arrived.
     */
    private List<Budget> budgets;
    private BudgetAdapter adapter;
    /**
     * Number of category name lookups received in the current load; it is compared with
     * countNonAll to decide when the adapter can be filled.
     */
    private int readCount;
    private View llBudget;
    /**
     * Set from a BudgetChangeEvent so the reloaded list scrolls to that budget.
     */
    private String selectedBudgetId;
    private View shadow;
    private View popupView;
    private PopupWindow popupWindow;
    /**
     * Lets the add button toggle the popup; the dismiss listener sets it back to false.
     */
    private boolean popupShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget);
        user = JZApp.getCurrentUser();
        initViews();
        loadBudgets();
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // A budget change records the budget's id before reloading; a ChargeSelection
                // reload keeps the previous id.
                if (o instanceof BudgetChangeEvent) {
                    BudgetChangeEvent event = (BudgetChangeEvent) o;
                    selectedBudgetId = event.budgetId;
                    loadBudgets();
                } else if (o instanceof ChargeSelection) {
                    loadBudgets();
                }
            }
        }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        llBudget = findViewById(R.id.ll_budget);
        budgetList = (RecyclerView) ViewHolderUtil.findView(llBudget, R.id.budget_list);
        budgetList.setLayoutManager(new LinearLayoutManager(this));
        // Puts an 8dp gap below every list item.
        final int spacing = AppUtils.dip2px(this, 8);
        budgetList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = spacing;
            }
        });
        adapter = new BudgetAdapter(this);
        budgetList.setAdapter(adapter);
        View addBudgetView = ViewHolderUtil.findView(llBudget, R.id.add_new_budget);
        addBudgetView.setOnClickListener(this);
        shadow = findViewById(R.id.shadow);
        popupView = LayoutInflater.from(this).inflate(R.layout.pop_buget_classify, null, false);
        popupView.findViewById(R.id.tv_budget_total).setOnClickListener(this);
        popupView.findViewById(R.id.tv_budget_classify).setOnClickListener(this);
        // The popup is focusable and accepts outside touches, so a touch outside it can dismiss
        // it, which fires the listener that removes the dim.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShowing = false;
                shadow.setAlpha(0f);
            }
        });
    }

    /**
     * Synchronized on the activity. The old results are cleared and readCount is reset first, so
     * the completion checks below start from zero for this load.
     */
    private synchronized void loadBudgets() {
        if (budgets != null) {
            budgets.clear();
        }
        if (budgetOutDatas != null) {
            budgetOutDatas.clear();
        }
        if (readCount > 0) {
            readCount = 0;
        }
        addSubscription(ServiceFactory.getInstance().getBudgetService()
                .getBudgetsWithDate(this, user, user.getBooksType(), new Date())
                .flatMap(new Func1<List<Budget>, Observable<List<Budget>>>() {
                    @Override
                    public Observable<List<Budget>> call(List<Budget> budgetList) {
//                        类别为全部的预算按类型移到前面
                        List<Budget> newList = new LinkedList<>();
                        // totalIndex and classifyIndex count the type-0 and type-1 budgets seen so
                        // far, so an ALL_BILL_ID budget moves to the front of its own type's
                        // block: type 0 to index 0, type 1 to just after the type-0 budgets, other
                        // types after both. Example with input grouped by type, [A0, all0, B1,
                        // all1]: A0 gives [A0]; all0 gives [all0, A0]; B1 gives [all0, A0, B1];
                        // all1 is inserted at index 2, giving [all0, A0, all1, B1].
                        int totalIndex = 0;
                        int classifyIndex = 0;
                        for (Budget budget : budgetList) {
                            newList.add(budget);
                            Budget newBudget = newList.get(newList.size() - 1);
                            if (newBudget.getType() == 0) {
                                totalIndex++;
//                                检查是否是总预算
                                if (isAllBillType(newBudget)) {
                                    newList.remove(newBudget);
                                    newList.add(0, newBudget);
                                }
                            } else if (newBudget.getType() == 1) {
                                classifyIndex++;
                                if (isAllBillType(newBudget)) {
                                    newList.remove(newBudget);
                                    newList.add(totalIndex, newBudget);
                                }
                            } else {
                                if (isAllBillType(newBudget)) {
                                    newList.remove(newBudget);
                                    newList.add(totalIndex + classifyIndex, newBudget);
                                }
                            }
                        }
                        return Observable.just(newList);
                    }
                }).flatMap(new Func1<List<Budget>, Observable<Budget>>() {
            @Override
            public Observable<Budget> call(List<Budget> budgets1) {
                // Kept so the collector can compare sizes; the next load clears this same list.
                budgets = budgets1;
                return Observable.from(budgets1);
            }
        }).flatMap(new Func1<Budget, Observable<BudgetOutData>>() {
            @Override
            public Observable<BudgetOutData> call(Budget budget) {
                // Pairs each budget with the spending in its own date range and bill types; the
                // zip yields an item only after the spent-amount observable has emitted.
                return Observable.just(budget).zipWith(ServiceFactory.getInstance().getStatisticsService()
                                .getBudgetSpent(getContext(), user, user.getBooksType(),
                                        budget.getStartDate(), budget.getEndDate(),
                                        budget.getBillType()),
                        new Func2<Budget, Double, BudgetOutData>() {
                            @Override
                            public BudgetOutData call(Budget budget, Double outMoney) {
                                return new BudgetOutData(budget, outMoney);
                            }
                        });
            }
        }).compose(JZApp.workerThreadChange())
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // With no budget left nothing is emitted, so the list is emptied here.
                        if (budgetOutDatas.isEmpty()) {
                            adapter.setBudgets(budgetOutDatas);
                        }
                    }
                })
                .subscribe(new Action1<BudgetOutData>() {
                    @Override
                    public void call(BudgetOutData item) {
                        if (item != null) {
                            budgetOutDatas.add(item);
                        }
                        // Items arrive one at a time, and only a matching count means every spent
                        // amount is present; with three budgets, for example, loadBillTypes starts
                        // on the third item.
                        if (budgets.size() == budgetOutDatas.size()) {
                            loadBillTypes(budgets);
                        }
                    }
                }));
    }

    private void loadBillTypes(final List<Budget> budgets2) {
        addSubscription(Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                subscriber.onNext(budgets2);
            }
        }).flatMap(new Func1<List<Budget>, Observable<Budget>>() {

            @Override
            public Observable<Budget> call(final List<Budget> budgets1) {
                return Observable.create(new Observable.OnSubscribe<Budget>() {
                    @Override
                    public void call(Subscriber<? super Budget> subscriber) {
                        for (Budget budget : budgets1) {
                            subscriber.onNext(budget);
                        }

                        subscriber.onCompleted();
                    }
                });
            }
        }).flatMap(new Func1<Budget, Observable<List<UserBill>>>() {
            @Override
            public Observable<List<UserBill>> call(Budget budget) {
                Observable<List<UserBill>> billTypeObs;
                // A budget that covers every category needs no lookup. A one-element list holding
                // a UserBill with ALL_BILL_ID is emitted instead, so the subscriber can tell these
                // budgets apart.
                if (isAllBillType(budget)) {
                    List<UserBill> allList = new ArrayList<>(1);
                    allList.add(new UserBill(ALL_BILL_ID));
                    billTypeObs = Observable.just(allList);
                } else {
                    // A category budget stores its bill ids as one comma-separated string; for
                    // example "a,b" gives the ids a and b to look up.
                    String[] billTypeIds = budget.getBillType().split(",");
                    billTypeObs = ServiceFactory.getInstance().getUserBillService()
                            .getUserBillsByIds(BudgetActivity.this, Arrays.asList(billTypeIds));
                }
                return billTypeObs;
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Action1<List<UserBill>>() {
            @Override
            public void call(List<UserBill> bills) {
                // The first element decides the branch; an empty lookup counts as a category list.
                // Placeholder lists are not counted in readCount.
                if (bills.isEmpty() || !bills.get(0).getBillId().equals(ALL_BILL_ID)) {
                    readCount++;
                    if (bills.size() == 1) {
                        billTypeNames.put(bills.get(0).getBillId(), bills.get(0).getName());
                    } else {
//                        多个billId/billName拼成一个串
                        StringBuilder sb = new StringBuilder();
                        StringBuilder nameBuilder = new StringBuilder();
//                        逗号间隔显示，最多显示4个billname
                        for (int i = 0; i < bills.size(); i++) {
                            sb.append(bills.get(i).getBillId());
                            if (i < 4) {
                                nameBuilder.append(bills.get(i).getName());
                            } else if (i == 4) {
                                nameBuilder.append("等");
                            }
                            if (i < bills.size() - 1) {
                                sb.append(",");
                                if (i < 3) {
                                    nameBuilder.append(",");
                                }
                            }
                        }
                        billTypeNames.put(sb.toString(), nameBuilder.toString());
                    }
                }

                // Only lists from real lookups raise readCount, so the target is the number of
                // category budgets. With budgets [all, X], one lookup is needed. If X arrives
                // before the ALL_BILL_ID list, the adapter is filled then, and filled again when
                // that list arrives with the count unchanged. If every budget is ALL_BILL_ID, the
                // target is 0, so the first arriving list fills the adapter.
                if (readCount == countNonAll(budgets2)) {
                    adapter.setBillTypeNames(billTypeNames);
                    adapter.setBudgets(budgetOutDatas);
                    scrollToBudget(budgetOutDatas);
                }

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // An error ends this subscription before the adapter is filled from it; the user
                // gets a throttled toast.
                logger.d("readBillTypeFromBudget failed ->", throwable);
                showThrottledToast("读取类型失败");
            }
        }));

    }

    private void scrollToBudget(List<BudgetOutData> list) {
        // Nothing happens until a BudgetChangeEvent has set an id; the first budget with a
        // matching id gives the scroll position.
        if (!TextUtils.isEmpty(selectedBudgetId)) {
            for (BudgetOutData budgetData : list) {
                String budgetId = budgetData.budget.getBudgetId();
                if (selectedBudgetId.equals(budgetId)) {
                    int position = list.indexOf(budgetData);
                    budgetList.scrollToPosition(position);
                    break;
                }
            }
        }
    }

    /**
     * Counts the budgets that need a real name lookup; readCount must reach this number.
     */
    private int countNonAll(List<Budget> budgets2) {
        int count = 0;
        for (Budget budget : budgets2) {
            if (!isAllBillType(budget)) {
                count++;
            }
        }
        return count;
    }

    private boolean isAllBillType(Budget budget) {
        // Compares the whole bill-type string, so only a bill type that is exactly ALL_BILL_ID
        // counts; a string such as "all,x" does not.
        return budget.getBillType().equals(ALL_BILL_ID);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_new_budget:
                // The add button toggles the popup; showing it also dims the screen through the
                // shadow view, and the dismiss listener clears the dim.
                if (popupShowing) {
                    popupWindow.dismiss();
                } else {
                    // The popup opens below the button, shifted 76dp to the left of the button's
                    // left edge.
                    popupWindow.showAsDropDown(v, AppUtils.dip2px(this, -76), 0);
                    shadow.setAlpha(0.6f);
                    popupShowing = true;
                }
                break;
            case R.id.tv_budget_total:
                Analytics.onEvent( this, "budget_total", "添加预算-总预算" );
                // The popup is dismissed before the new screen opens, so the dismiss listener
                // resets popupShowing and the shadow.
                popupWindow.dismiss();
                startActivity(AddBudgetActivity.createIntent(this, null));
                break;
            case R.id.tv_budget_classify:
                Analytics.onEvent( this, "budget_classify", "添加预算-分类预算" );
                popupWindow.dismiss();
                startActivity(SelectBillTypeActivity.getStartIntent(this, "", false));
                break;
        }
    }
}
