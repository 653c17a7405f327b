/*
 * Shows a RecyclerView of budgets, where each BudgetOutData pairs a Budget with its spent amount.
 * Budgets whose bill type is "all" use the total layout, which has a BudgetProgressView fed a
 * ratio and an over-budget row. Every other bill type uses the part layout, whose name comes from
 * the map given to setBillTypeNames. Tapping a row opens BudgetDetailActivity for that budget's
 * id. setBillTypeNames does not refresh the list, so names show only on rows bound after it is
 * called.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.jz.BudgetDetailActivity;
import com.lormevio.accounting.ui.BudgetProgressHView;
import com.lormevio.accounting.ui.BudgetProgressView;
import com.lormevio.accounting.util.Analytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BudgetAdapter extends RecyclerView.Adapter {

    /**
     * Returned by getItemViewType for the "all" bill type. VIEW_TYPE_PART covers every other type.
     */
    public static final int VIEW_TYPE_TOTAL = 1;
    public static final int VIEW_TYPE_PART = 2;

    private List<BudgetOutData> budgets = new ArrayList<>();
    /**
     * Maps a budget's bill type to the name shown on part rows.
     */
    private Map<String, String> billTypeNames = new HashMap<String, String>();
    Map<String, String> extraNames = new HashMap<>();
    /**
     * Start and end dates use this pattern and are joined with "- ".
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CANADA);
    /**
     * Always two decimals. For example, 1234.5 becomes "1234.50" and -50 becomes "-50.00".
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");

    private Context context;

    public BudgetAdapter(Context context) {
        this.context = context;
    }

    public void setBudgets(List<BudgetOutData> budgetAndCost) {
        // A null list is ignored, so the previous budgets stay on screen; an empty one clears them.
        if (budgetAndCost == null) return;
        if (budgets.size() > 0) {
            budgets.clear();
        }
        budgets.addAll(budgetAndCost);
        notifyDataSetChanged();
    }

    /**
     * A null or empty map is ignored, so names cannot be cleared this way.
     */
    public void setBillTypeNames(Map<String, String> billNames) {
        if (billNames == null || billNames.size() == 0) return;
        if (billTypeNames.size() > 0) {
            billTypeNames.clear();
        }
        billTypeNames.putAll(billNames);
    }

    /**
     * Same input rules as setBillTypeNames: null or empty input is ignored.
     */
    public void setExtraNames(Map<String, String> extraNames) {
        if (extraNames == null || extraNames.size() == 0) return;
        if (this.extraNames.size() > 0) {
            this.extraNames.clear();
        }
        this.extraNames.putAll(extraNames);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TYPE_TOTAL) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_total_budget_item, parent, false);
            holder = new TotalBudgetViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_part_budget_item, parent, false);
            holder = new PartBudgetViewHolder(itemView);
        }
        final RecyclerView.ViewHolder viewHolder = holder;
        // One listener per holder, created here rather than in onBindViewHolder. It reads the
        // position at click time, so a recycled holder opens the budget it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewHolder.getAdapterPosition();
                // NO_POSITION appears when the item was removed or the list is waiting for layout,
                // and the click is then dropped.
                if (position == RecyclerView.NO_POSITION) return;
                Budget b = budgets.get(position).budget;
                // Only part budgets log the analytics event. Total budgets open their detail
                // without it.
                if (!"all".equals(b.getBillType())) {
                    Analytics.onEvent(v.getContext(), "budget_part_detail", "分类预算详情");
                }
                String budgetId = b.getBudgetId();
                context.startActivity(BudgetDetailActivity.createIntent(context, budgetId));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Looks up the row by the holder's adapter position rather than the position argument.
        BudgetOutData budget = budgets.get(holder.getAdapterPosition());
        if (holder instanceof TotalBudgetViewHolder) {
            TotalBudgetViewHolder totalBudgetVh = (TotalBudgetViewHolder) holder;
            // Types 0 and 1 choose the first two labels, and any other value falls to the third.
            if (budget.budget.getType() == 0) {
                totalBudgetVh.typeView.setText("周总预算");
            } else if (budget.budget.getType() == 1) {
                totalBudgetVh.typeView.setText("月总预算");
            } else {
                totalBudgetVh.typeView.setText("年总预算");
            }
            String time = dateFormat.format(budget.budget.getStartDate()) + "- " + dateFormat.format(budget.budget.getEndDate());
            totalBudgetVh.timeView.setText(time);
            // Fraction spent, e.g. 150 spent of 200 gives 0.75. Spending past the budget gives a
            // value above 1.
            totalBudgetVh.progressView.setProgress((float) (budget.spendMoney / budget.budget.getBudgetMoney()));
            // The remainder can go negative, e.g. 250 spent of 200 shows "-50.00".
            totalBudgetVh.leftView.setText(moneyFormat.format(budget.budget.getBudgetMoney() - budget.spendMoney));
            totalBudgetVh.costView.setText(moneyFormat.format(budget.spendMoney));
            totalBudgetVh.budgetView.setText(moneyFormat.format(budget.budget.getBudgetMoney()));
            // Hidden first because holders are reused, so a row that was over budget would
            // otherwise keep the banner. With 250 spent of 200, the banner then shows ¥50.00.
            totalBudgetVh.overView.setVisibility(View.GONE);
            if (budget.spendMoney > budget.budget.getBudgetMoney()) {
                totalBudgetVh.overView.setVisibility(View.VISIBLE);
                totalBudgetVh.overNumView.setText("¥" + moneyFormat.format(budget.spendMoney - budget.budget.getBudgetMoney()));
            }
        } else {
            PartBudgetViewHolder partBudgetVh = (PartBudgetViewHolder) holder;
            if (budget.budget.getType() == 0) {
                partBudgetVh.typeView.setText("周分类预算");
            } else if (budget.budget.getType() == 1) {
                partBudgetVh.typeView.setText("月分类预算");
            } else {
                partBudgetVh.typeView.setText("年分类预算");
            }
            // The budget's bill type is the key into billTypeNames.
            partBudgetVh.nameView.setText(billTypeNames.get(budget.budget.getBillType()));
            String time = dateFormat.format(budget.budget.getStartDate()) + "- " + dateFormat.format(budget.budget.getEndDate());
            partBudgetVh.timeView.setText(time);
            // Unlike the total row, this view takes spent and budget amounts separately and needs
            // refresh() after them.
            partBudgetVh.progressView.setProgress((float) budget.spendMoney, (float) budget.budget.getBudgetMoney());
            partBudgetVh.progressView.refresh();
            partBudgetVh.costView.setText(moneyFormat.format(budget.spendMoney));
            partBudgetVh.budgetView.setText(moneyFormat.format(budget.budget.getBudgetMoney()));
            partBudgetVh.leftView.setText(moneyFormat.format(budget.budget.getBudgetMoney() - budget.spendMoney));
        }

    }

    @Override
    public int getItemCount() {
        return budgets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with the "all" test in the click listener, which decides whether the
        // analytics event is logged.
        return budgets.get(position).budget.getBillType().equals("all") ? VIEW_TYPE_TOTAL : VIEW_TYPE_PART;
    }

    /**
     * Looks up the total row's views once when the holder is created, so binding only sets values.
     */
    static class TotalBudgetViewHolder extends RecyclerView.ViewHolder {

        TextView typeView;
        TextView timeView;
        BudgetProgressView progressView;
        TextView leftView;
        TextView costView;
        TextView budgetView;
        LinearLayout overView;
        TextView overNumView;

        public TotalBudgetViewHolder(View itemView) {
            super(itemView);
            typeView = (TextView) itemView.findViewById(R.id.budget_type);
            timeView = (TextView) itemView.findViewById(R.id.budget_time);
            progressView = (BudgetProgressView) itemView.findViewById(R.id.budget_ratio);
            leftView = (TextView) itemView.findViewById(R.id.left_money);
            costView = (TextView) itemView.findViewById(R.id.cost_money);
            budgetView = (TextView) itemView.findViewById(R.id.budget_money);
            overView = (LinearLayout) itemView.findViewById(R.id.budget_over);
            overNumView = (TextView) itemView.findViewById(R.id.budget_over_num);
        }
    }

    /**
     * Its progress view is a BudgetProgressHView, not the BudgetProgressView of the total row.
     */
    static class PartBudgetViewHolder extends RecyclerView.ViewHolder {

        TextView typeView;
        TextView nameView;
        TextView timeView;
        BudgetProgressHView progressView;
        TextView costView;
        TextView budgetView;
        TextView leftView;

        public PartBudgetViewHolder(View itemView) {
            super(itemView);
            typeView = (TextView) itemView.findViewById(R.id.budget_type);
            nameView = (TextView) itemView.findViewById(R.id.budget_bt);
            timeView = (TextView) itemView.findViewById(R.id.budget_time);
            progressView = (BudgetProgressHView) itemView.findViewById(R.id.budget_ratio);
            costView = (TextView) itemView.findViewById(R.id.cost_money);
            budgetView = (TextView) itemView.findViewById(R.id.budget_money);
            leftView = (TextView) itemView.findViewById(R.id.left_money);

        }
    }
}
