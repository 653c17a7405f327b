/*
 * Lists one day's charges under a summary row: position 0 shows the date, income, expense and net,
 * and each later position p shows items.get(p - 1). setData replaces the list, date and totals
 * together and refreshes everything. Tapping a charge row opens ChargeDetailActivity for that
 * charge's id.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 显示某一天的收支统计和账单列表
 */

public class DayChargeAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<ChargeItemData> items = new ArrayList<>();
    /**
     * Month and day only, formatted with the default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
    private Date date = new Date();
    private double incomeTotal;
    private double expenseTotal;

    public DayChargeAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list leaves the old list, date and totals all unchanged and triggers no refresh.
     */
    public void setData(List<ChargeItemData> items, Date date, double incomeTotal, double
            expenseTotal) {
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            this.date = date;
            this.incomeTotal = incomeTotal;
            this.expenseTotal = expenseTotal;
            notifyDataSetChanged();
        }
    }

    public Date getDate() {
        return date;
    }

    public double getIncomeTotal() {
        return incomeTotal;
    }

    public double getExpenseTotal() {
        return expenseTotal;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the summary row and 1 is a charge row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {   // 第一个位置显示一天的收入和支出统计
            View view = LayoutInflater.from(context).inflate(R.layout.list_fund_account_date_money,
                    parent, false);
            viewHolder = new DaySummaryViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_day_charge_record,
                    parent, false);
            final ChargeRecordViewHolder viewHolder2 = new ChargeRecordViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips taps while the holder has no adapter position; the 1 is subtracted for
                    // the summary row.
                    if (viewHolder2.getAdapterPosition() >= 0) {
                        context.startActivity(ChargeDetailActivity.createIntent(context,
                                items.get(viewHolder2.getAdapterPosition() - 1).getChargeId()));
                    }
                }
            });
            viewHolder = viewHolder2;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            bindSummary((DaySummaryViewHolder) holder, position);
        } else {
            bindRecord((ChargeRecordViewHolder) holder, position);
        }
    }

    private void bindSummary(DaySummaryViewHolder holder, int position) {
        holder.dayIn.setText("收入: " + AppUtils.formatMoney(incomeTotal, false, false));
        holder.dayOut.setText("支出: " + AppUtils.formatMoney(expenseTotal, false, false));
        holder.date.setText(dateFormat.format(date));
        // Net for the day, e.g. income 200 and expense 350 give -150; the net and per-record
        // amounts pass true as the second formatMoney argument, the plain totals false.
        double day_total = incomeTotal - expenseTotal;
        holder.dayTotal.setText(AppUtils.formatMoney(day_total, true, false));
    }

    private void bindRecord(ChargeRecordViewHolder holder, int position) {
        ChargeItemData record = items.get(position - 1);
        holder.chargeImage.setImageName(record.getTypeIcon());
        holder.chargeImage.setImageColor(AppUtils.parseColor(record.getColor()));
        holder.typeName.setText(record.getTypeName());
        // Type 0 is shown as positive and any other type negated, so a charge of 30 with type 1
        // shows -30.
        double ja = record.getType() == 0 ? record.getMoney() : -record.getMoney();
        holder.chargeMoney.setText(AppUtils.formatMoney(ja, true, false));
    }

    @Override
    public int getItemCount() {
        // Plus one for the summary row, which shows even when the day has no charges.
        return items.size() + 1;
    }

    private static class DaySummaryViewHolder extends RecyclerView.ViewHolder {
        private TextView date;
        private TextView dayTotal;
        private TextView dayIn;
        private TextView dayOut;

        DaySummaryViewHolder(View itemview) {
            super(itemview);
            date = (TextView) itemview.findViewById(R.id.date);
            dayTotal = (TextView) itemview.findViewById(R.id.day_total);
            dayIn = (TextView) itemview.findViewById(R.id.day_in);
            dayOut = (TextView) itemview.findViewById(R.id.day_out);
        }
    }

    private static class ChargeRecordViewHolder extends RecyclerView.ViewHolder {
        JZImageView chargeImage;
        TextView typeName;
        TextView chargeMoney;

        ChargeRecordViewHolder(View itemview) {
            super(itemview);
            chargeImage = (JZImageView) itemview.findViewById(R.id.charge_image);
            typeName = (TextView) itemview.findViewById(R.id.type_name);
            chargeMoney = (TextView) itemview.findViewById(R.id.charge_money);
        }
    }
}
