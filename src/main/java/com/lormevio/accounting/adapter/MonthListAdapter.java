/*
 * Flattens one month's charges into a list of mixed rows: each ChargeSummary day, then every
 * charge whose date formats to that day's name. The static helpers toRows, getRowType and
 * getRowView are shared with BillGroupAdapter, which shows the same rows inside its expanded
 * months; this adapter's getView goes through the same helper. Rows are plain Objects told apart
 * by instanceof, and the reported view type follows the row kind so recycled views match.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeSummary;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * One month's charges by day: a row per day (its date, net amount and number of charges)
 * followed by that day's charges. A tap on a charge opens its detail.
 */
public class MonthListAdapter extends BaseListAdapter<Object> {

    /**
     * Must stay 0 and 1, below getViewTypeCount's 2, as ListView requires.
     */
    static final int TYPE_DAY = 0;
    static final int TYPE_CHARGE = 1;

    public MonthListAdapter(Context context) {
        super(context);
    }

    /**
     * days are the day totals, named "yyyy-MM-dd", in the order they are shown.
     */
    public void setData(List<ChargeItemData> items, List<ChargeSummary> days, boolean append) {
        updateItems(toRows(items, days), append);
    }

    /**
     * Each day followed by the charges whose date falls on it.
     */
    static List<Object> toRows(List<ChargeItemData> items, Collection<ChargeSummary> days) {
        // Formats in the device's default time zone, so a charge's Date lands on the day of that
        // zone.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        List<Object> rows = new ArrayList<>();
        for (ChargeSummary day : days) {
            rows.add(day);
            // Every charge is checked against every day: 30 days and 200 charges mean 6000 format
            // calls. A charge whose day has no summary appears in no row, and two summaries with
            // the same name list its charges twice.
            for (ChargeItemData item : items) {
                if (day.getName().equals(dayFormat.format(item.getDate()))) {
                    rows.add(item);
                }
            }
        }
        return rows;
    }

    static int getRowType(Object row) {
        // Anything that is not a ChargeSummary is treated as a charge and cast to ChargeItemData.
        return row instanceof ChargeSummary ? TYPE_DAY : TYPE_CHARGE;
    }

    static View getRowView(final Context context, Object row, View convertView, ViewGroup parent) {
        if (getRowType(row) == TYPE_DAY) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_bill_flow_day, parent, false);
            }
            ChargeSummary day = (ChargeSummary) row;
            TextView date = ViewHolderUtil.findView(convertView, R.id.day_date);
            TextView total = ViewHolderUtil.findView(convertView, R.id.day_total);
            // "2024-05-03" shows as "05月03日".
            date.setText(day.getName().substring(5, 7) + "月" + day.getName().substring(8, 10) + "日");
            // The day's amount with its sign, two spaces, then the count followed by 笔, such as 3
            // charges giving "…  3笔".
            total.setText(AppUtils.formatMoney(day.getAmount(), true, false) + "  " + day.getCount() + "笔");
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_day_charge_record, parent, false);
            }
            final ChargeItemData record = (ChargeItemData) row;
            JZImageView chargeImage = ViewHolderUtil.findView(convertView, R.id.charge_image);
            TextView typeName = ViewHolderUtil.findView(convertView, R.id.type_name);
            TextView chargeMoney = ViewHolderUtil.findView(convertView, R.id.charge_money);
            chargeImage.setImageName(record.getTypeIcon());
            chargeImage.setImageColor(AppUtils.parseColor(record.getColor()));
            typeName.setText(record.getTypeName());
            // Incomes (type 0) are positive, expenses negative.
            double money = record.getType() == 0 ? record.getMoney() : -record.getMoney();
            chargeMoney.setText(AppUtils.formatMoney(money, true, false));
            // Set on every bind, so a recycled view opens the charge it now shows rather than the
            // one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(ChargeDetailActivity.createIntent(context, record.getChargeId()));
                }
            });
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // getRowType here and getRowView in getView read the same row, so the type and the
        // inflated layout always agree.
        return getRowType(getItems().get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(getContext(), getItems().get(position), convertView, parent);
    }
}
