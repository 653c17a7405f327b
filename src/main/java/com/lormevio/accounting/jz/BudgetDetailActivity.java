/*
 * Shows one budget in detail: its period, spent, left and planned amounts, a progress bar and,
 * when money was spent, a pie chart and a per-category spending list. loadBudget fetches the
 * budget by id and then the amount spent in its date range, wraps both in BudgetOutData and hands
 * them to showBudgetDetail on the main thread. showBudgetDetail picks the layout: static panels
 * when nothing was spent, or list headers over a category list otherwise. bindBudgetInfo fills
 * whichever panel was chosen. Events on the app bus reload the budget, and the budget field keeps
 * the last loaded budget for clicks on the edit button and on list rows.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.StatisticsAdapter;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.data.ExpenseCategory;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.BudgetChangeEvent;
import com.lormevio.accounting.event.ChargeSelection;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.ui.BudgetProgressHView;
import com.lormevio.accounting.ui.BudgetProgressView;
import com.lormevio.accounting.ui.PieView;
import com.lormevio.accounting.util.AppUtils;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class BudgetDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which createIntent stores the budget id and onCreate reads it back.
     */
    private static final String BUDGET_ID_PARAM = "PARAM_BUDGET_ID";
    /**
     * Bill-type value that marks a budget covering every category; any other value is a
     * comma-separated list of bill ids.
     */
    public static final String ALL_BILL_TYPE = "all";

    /**
     * Id of the budget on screen; a BudgetChangeEvent of type 1 can replace it.
     */
    String budgetId;
    private View rootView;
    private ListView spendListView;
    private StatisticsAdapter spendAdapter;
    /**
     * Header views are inflated lazily once and then reused across reloads, so later reloads only
     * detach and reattach them.
     */
    private View totalHeaderView;
    private View partHeaderView;
    private View listHeaderView;
    /**
     * Two fixed decimals, so 12.5 is shown as "12.50".
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");


    /**
     * Callers must pass a non-empty id, since loadBudget finishes the activity when the id is
     * empty.
     */
    public static Intent createIntent(Context context, String budgetId) {
        Intent intent = new Intent(context, BudgetDetailActivity.class);
        intent.putExtra(BUDGET_ID_PARAM, budgetId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_budget);
        applyToolbarStyle();
        // Loading starts only after applyToolbarStyle has found rootView and the list, because
        // showBudgetDetail uses both.
        budgetId = getIntent().getStringExtra(BUDGET_ID_PARAM);
        loadBudget(budgetId);
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // A type-1 BudgetChangeEvent switches to the id it carries; a ChargeSelection
                // reloads the current id, since recorded charges change the spent total.
                if (o instanceof BudgetChangeEvent) {
                    BudgetChangeEvent event = (BudgetChangeEvent) o;
                    if (event.type == 1) {
                        budgetId = event.budgetId;
                        loadBudget(budgetId);
                    }
                } else if (o instanceof ChargeSelection) {
                    loadBudget(budgetId);
                }
            }
        }));
    }

    /**
     * With no id there is nothing to show, so the screen closes instead of querying.
     */
    private void loadBudget(String budgetId) {
        if (TextUtils.isEmpty(budgetId)) {
            finish();
        } else {
            final User user = JZApp.getCurrentUser();
            // The budget query is chained through flatMap so the spent total is computed only once
            // the budget's dates and bill types are known.
            addSubscription(ServiceFactory.getInstance().getBudgetService().getBudgetById(this, user, budgetId)
                    .flatMap(new Func1<Budget, Observable<BudgetOutData>>() {
                        @Override
                        public Observable<BudgetOutData> call(final Budget budget) {
                            return toBudgetOutData(budget);
                        }

                        public Observable<BudgetOutData> toBudgetOutData(final Budget budget) {
                            return Observable.create(new Observable.OnSubscribe<BudgetOutData>() {
                                @Override
                                public void call(Subscriber<? super BudgetOutData> subscriber) {
                                    // Collects the total emitted by getBudgetSpent so it can be
                                    // passed into BudgetOutData once that subscribe call returns.
                                    final AtomicReference<Double> costMoneyReference = new AtomicReference<>();
                                    subscriber.add(ServiceFactory.getInstance().getStatisticsService()
                                            .getBudgetSpent(BudgetDetailActivity.this, user, user.getBooksType(), budget.getStartDate(), budget.getEndDate(), budget.getBillType())
                                            .subscribe(new Action1<Double>() {
                                                @Override
                                                public void call(Double totalMoney) {
                                                    costMoneyReference.set(totalMoney);
                                                }
                                            }));
                                    // Emits exactly one BudgetOutData and completes, pairing the
                                    // budget with the total held in the reference at this point.
                                    subscriber.onNext(new BudgetOutData(budget, costMoneyReference.get()));
                                    subscriber.onCompleted();
                                }
                            });


                        }
                    }).compose(JZApp.workerThreadChange()).subscribe(new Action1<BudgetOutData>() {

                @Override
                public void call(BudgetOutData outData) {
                    // The budget field is set before showBudgetDetail runs, because that method
                    // and setBudgetProgress read the field, not the argument.
                    if (null != outData) {
                        budget = outData.budget;
                        showBudgetDetail(outData);
                    }
                }
            }));
        }
    }

    /**
     * Last loaded budget; the row-click and edit-button handlers read it, so they rely on a load
     * having finished.
     */
    private Budget budget;

    private void applyToolbarStyle() {

        rootView = findViewById(R.id.ll_budget_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ViewHolderUtil.findView(rootView, R.id.edit_budget).setOnClickListener(this);
        spendListView = (ListView) ViewHolderUtil.findView(rootView, R.id.spend_list);
        spendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header views first, so rows above the header count are
                // headers and are ignored.
                int headerCount = spendListView.getHeaderViewsCount();
                if (position >= headerCount) {
                    // Converts the list position to an adapter index; with two headers, position 3
                    // maps to item 1.
                    ExpenseCategory category = (ExpenseCategory) spendAdapter.getItems().get(position - headerCount);
                    String color = AppUtils.colorToString(category.getColor());

                    String name = category.getName();
                    // Opens the bill flow for the tapped category, from the budget's start date up
                    // to now, using the category colour as a string and its name.
                    Intent intent = FormBillFlowActivity.createIntent(BudgetDetailActivity.this, color, name, 3, budget.getStartDate(), new Date(), false);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Type 0 selects the weekly title, 1 the monthly title and any other value the yearly one; the
     * total or category variant depends on the bill type.
     */
    private String getBudgetTitle(BudgetOutData result) {
        if (isAllBillType(result.budget)) {
            return result.budget.getType() == 0 ? "周总预算" : (1 == result.budget.getType() ? "月总预算" : "年总预算");
        } else {
            return result.budget.getType() == 0 ? "周分类预算" : (1 == result.budget.getType() ? "月分类预算" : "年分类预算");
        }
    }

    /**
     * Fills one budget panel; allBillType decides whether the category names and the over-budget
     * row are used, and expenseBudget whether the list header's caption is also set.
     */
    private void bindBudgetInfo(BudgetOutData budgetOutData, ViewGroup layout, boolean allBillType, final boolean expenseBudget) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

        TextView budgetType = (TextView) layout.findViewById(R.id.budget_type);
        TextView budgetTime = (TextView) layout.findViewById(R.id.budget_time);

        TextView costMoneyView = (TextView) layout.findViewById(R.id.cost_money);
        TextView leftMoney = (TextView) layout.findViewById(R.id.left_money);
        TextView budgetMoney = (TextView) layout.findViewById(R.id.budget_money);

        // A category budget resolves its comma-separated bill ids to names asynchronously, so the
        // name label is filled after the rest of the panel.
        if (!allBillType) {
            final TextView BudgetBT = (TextView) layout.findViewById(R.id.budget_bt);

            List<String> List = Arrays.asList(budgetOutData.budget.getBillType().split(","));
            addSubscription(ServiceFactory.getInstance().getUserBillService().getUserBillsByIds(this, List).compose(JZApp.workerThreadChange()).subscribe(new Action1<java.util.List<UserBill>>() {
                @Override
                public void call(java.util.List<UserBill> bills) {
                    // With five bills A to E, at i == 3 the text is "A,B,C,D," and the trailing
                    // comma becomes "等"; with exactly four it is "A,B,C,D" and the last comma
                    // becomes "和", giving "A,B,C和D". Fewer than four are just joined by commas,
                    // and no bills give an empty label.
                    StringBuilder stringBuilder = new StringBuilder();
                    //最多列出四个分类名称,超出时以"等"结尾
                    for (int i = 0; i < bills.size(); i++) {
                        stringBuilder.append(bills.get(i).getName());
                        if (i < bills.size() - 1) {
                            stringBuilder.append(",");
                        }
                        if (i == 3) {
                            if (stringBuilder.charAt(stringBuilder.length() - 1) == ',') {
                                int lastIndex = stringBuilder.lastIndexOf(",");
                                stringBuilder.replace(lastIndex, lastIndex + 1, "等");
                            } else {
                                int lastIndex = stringBuilder.lastIndexOf(",");
                                stringBuilder.replace(lastIndex, lastIndex + 1, "和");
                            }
                            break;
                        }
                    }
                    BudgetBT.setText(stringBuilder.toString());
                    if (expenseBudget) {
                        // These views are looked up in the list header, not on the passed layout, and
                        // only when this header belongs to the expense list.
                        TextView costBT = (TextView) listHeaderView.findViewById(R.id.type_spend_detail);
                        costBT.setText("预算分类:" + stringBuilder.toString());
                    }
                }
            }));

        } else if (expenseBudget) {
            // A total budget has no category names, so the list caption uses the period name
            // chosen by type the same way as getBudgetTitle.
            TextView costBT = (TextView) listHeaderView.findViewById(R.id.type_spend_detail);
            String title = budgetOutData.budget.getType() == 0 ? "周预算消费明细" : (1 == budgetOutData.budget.getType() ? "月预算消费明细" : "年预算消费明细");
            costBT.setText(title);
        }

        budgetTime.setText(sdf.format(budgetOutData.budget.getStartDate()) + " - " + sdf.format(budgetOutData.budget.getEndDate()));
        budgetType.setText(getBudgetTitle(budgetOutData));
        costMoneyView.setText(moneyFormat.format(budgetOutData.spendMoney));
        // Remaining money can go negative: a budget of 100 with 120 spent shows "-20.00".
        leftMoney.setText(moneyFormat.format(budgetOutData.budget.getBudgetMoney() - budgetOutData.spendMoney));
        if (allBillType) {
            // Only the total-budget panel has the over-budget row; in the example above it shows
            // "¥20.00" and is hidden otherwise.
            if (budgetOutData.budget.getBudgetMoney() - budgetOutData.spendMoney < 0) {
                layout.findViewById(R.id.budget_over).setVisibility(View.VISIBLE);
                TextView over_cost = (TextView) layout.findViewById(R.id.budget_over_num);
                over_cost.setText("¥" + moneyFormat.format(budgetOutData.spendMoney - budgetOutData.budget.getBudgetMoney()));
            } else {
                layout.findViewById(R.id.budget_over).setVisibility(View.GONE);
            }
        }
        budgetMoney.setText(moneyFormat.format(budgetOutData.budget.getBudgetMoney()));
        setBudgetProgress(budgetOutData, layout);
    }

    private void setBudgetProgress(BudgetOutData budgetOutData, ViewGroup totalHeaderView) {
        double budgetMoney = budgetOutData.budget.getBudgetMoney();
        // Ratio of spent to planned, so 30 of 120 gives 0.25; a zero budget yields Infinity, or
        // NaN when spent is also zero, under Java double division.
        float progress = (float) (budgetOutData.spendMoney / budgetMoney);
        // The total panel shows a ratio view, while the category panel gets the raw spent and
        // budget amounts and must be refreshed to redraw.
        if (isAllBillType(budget)) {
            BudgetProgressView budgetProgressView = (BudgetProgressView) totalHeaderView.findViewById(R.id.budget_ratio);
            budgetProgressView.setProgress(progress);
        } else {
            BudgetProgressHView budgetProgressHView = (BudgetProgressHView) totalHeaderView.findViewById(R.id.budget_ratio1);
            budgetProgressHView.setProgress((float) budgetOutData.spendMoney, (float) budgetOutData.budget.getBudgetMoney());
            budgetProgressHView.refresh();
        }
    }

    private void showBudgetDetail(BudgetOutData result) {
        // With nothing spent there is no category list, so the static panel matching the budget
        // kind is shown over an empty-list view and the other panel is hidden.
        if (result.spendMoney == 0) {
            ViewGroup budgetview;
            if (isAllBillType(budget)) {
                budgetview = (ViewGroup) ViewHolderUtil.findView(rootView, R.id.include_total_budget_spend);
                budgetview.setVisibility(View.VISIBLE);
                bindBudgetInfo(result, budgetview, true, false);
                ViewHolderUtil.findView(rootView, R.id.include_part_budget_spend).setVisibility(View.GONE);
            } else {
                budgetview = (ViewGroup) ViewHolderUtil.findView(rootView, R.id.include_part_budget_spend);
                budgetview.setVisibility(View.VISIBLE);
                bindBudgetInfo(result, budgetview, false, false);
                ViewHolderUtil.findView(rootView, R.id.include_total_budget_spend).setVisibility(View.GONE);
            }

            //添加空视图
            ViewHolderUtil.findView(rootView, R.id.detail_empty_list).setVisibility(View.VISIBLE);
            //隐藏列表
            ViewHolderUtil.findView(rootView, R.id.spend_list).setVisibility(View.GONE);
        } else {
            // Once money was spent, both static panels and the empty view are hidden and the
            // budget info moves into list headers so it scrolls with the rows.
            ViewHolderUtil.findView(rootView, R.id.include_total_budget_spend).setVisibility(View.GONE);
            ViewHolderUtil.findView(rootView, R.id.include_part_budget_spend).setVisibility(View.GONE);
            ViewHolderUtil.findView(rootView, R.id.detail_empty_list).setVisibility(View.GONE);
            spendListView = (ListView) ViewHolderUtil.findView(rootView, R.id.spend_list);
            spendListView.setVisibility(View.VISIBLE);
            if (this.isAllBillType(budget)) {
                if (null == totalHeaderView) {
                    totalHeaderView = LayoutInflater.from(this).inflate(R.layout.view_total_budget_spend, spendListView, false);
                }
            } else {
                if (null == partHeaderView) {
                    partHeaderView = LayoutInflater.from(this).inflate(R.layout.view_part_budget_spend, spendListView, false);
                }
            }
            if (null == listHeaderView) {
                listHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.view_spend_list_header, spendListView, false);
            }

            // Headers are detached before being added again, otherwise every reload would stack
            // another copy above the list.
            if (spendListView.getHeaderViewsCount() > 0) {
                spendListView.removeHeaderView(totalHeaderView);
                spendListView.removeHeaderView(partHeaderView);
                spendListView.removeHeaderView(listHeaderView);
            }

            ViewGroup budgetinfoview;
            boolean allBillType;
            if (isAllBillType(budget)) {
                // The budget panel header goes first and the spend-list header second, matching
                // the header count used by the row-click handler.
                spendListView.addHeaderView(totalHeaderView);
                budgetinfoview = (ViewGroup) totalHeaderView;
                allBillType = true;
            } else {
                spendListView.addHeaderView(partHeaderView);
                budgetinfoview = (ViewGroup) partHeaderView;
                allBillType = false;
            }
            spendListView.addHeaderView(listHeaderView);

            // Binding happens after the headers are attached, and expenseBudget is true so the
            // list header's caption is filled too.
            bindBudgetInfo(result, budgetinfoview, allBillType, true);

            TextView totalMoney = (TextView) ViewHolderUtil.findView(listHeaderView, R.id.total_in_out);
            totalMoney.setText(AppUtils.formatMoney(result.spendMoney, false, true));

            // A new adapter is set after the headers are added, which ListView required before API
            // 19; rows are filled later by the statistics query.
            spendAdapter = new StatisticsAdapter(this);
            spendAdapter.setCompact(true);
            spendListView.setAdapter(spendAdapter);

            // Local copy taken from the result, shadowing the field, used for the range and bill
            // types of the category query.
            Budget budget = result.budget;
            final User user = JZApp.getCurrentUser();

            addSubscription(ServiceFactory.getInstance().getStatisticsService()
                    .getBillTypeStatisticsInRange(this, user, budget.getStartDate(), budget.getEndDate(), budget.getBillType(), user.getBooksType().getBooksId())
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Subscriber<List<ExpenseCategory>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            logger.d("setDetailSpend failed ->", throwable);
                            showThrottledToast("统计支出数据失败");
                        }

                        @Override
                        public void onNext(List<ExpenseCategory> expenseCategories) {
                            bindSpendList(expenseCategories);
                        }

                        public void bindSpendList(List<ExpenseCategory> categories) {
                            // An empty result leaves the pie chart and the list untouched, so the
                            // previous or empty state stays; each receives its own copy of the
                            // categories.
                            if (categories.size() > 0) {
                                PieView pieView = (PieView) listHeaderView.findViewById(R.id.spend_detail_pie);
                                pieView.setData(new ArrayList<>(categories), true);
                                spendAdapter.updateItems(new ArrayList<>(categories), true);
                            }
                        }
                    }));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_budget:
                // Opens the budget editor for the loaded budget; any change comes back as a
                // BudgetChangeEvent on the bus.
                Intent intent1 = AddBudgetActivity.createIntent(BudgetDetailActivity.this, budget.getBudgetId());
                startActivity(intent1);
                break;
        }
    }

    /**
     * Compares the whole bill-type string, so only exactly "all" counts as a total budget.
     */
    private boolean isAllBillType(Budget budget) {
        return budget.getBillType().equals(ALL_BILL_TYPE);
    }
}
