/*
 * Feeds an ExpandableListView with one group per month and, under an opened month, the day and
 * charge rows that MonthListAdapter.toRows builds. setGroups replaces the months; setMonthData
 * caches a month's charges and its built rows in two maps keyed by the month string, then asks for
 * a redraw only when a group with that month is expanded, as the GroupExpandChecker reports. A
 * month with nothing loaded has no children, so it can be opened before its data arrives. Child
 * rows come from MonthListAdapter's static helpers, so both adapters draw days and charges alike.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BillGroup;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeSummary;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Months of a category's or member's charges: each group is a month with its income and expense;
 * its children, once loaded through setMonthData, are the month's days and charges as
 * MonthListAdapter shows them.
 */
public class BillGroupAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final GroupExpandChecker expandChecker;
    /**
     * Copied in setGroups, so later changes to the caller's list only show after another setGroups
     * call.
     */
    private List<BillGroup> groups = new ArrayList<>();
    /**
     * Keyed by the exact month string given to setMonthData; entries stay after setGroups, so a
     * month that comes back keeps its loaded charges.
     */
    private final Map<String, List<ChargeItemData>> monthItems = new HashMap<>();
    /**
     * The flattened day and charge rows of each month, built once in setMonthData and read by
     * every child call.
     */
    private final Map<String, List<Object>> monthRows = new HashMap<>();

    public BillGroupAdapter(Context context, GroupExpandChecker expandChecker) {
        this.context = context;
        this.expandChecker = expandChecker;
    }

    public void setGroups(List<BillGroup> groups) {
        this.groups = new ArrayList<>(groups);
        notifyDataSetChanged();
    }

    public BillGroup getBillGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * The charges loaded for a month ("yyyy-MM-01"), or null before they are loaded.
     */
    public List<ChargeItemData> getChargeItems(String month) {
        return monthItems.get(month);
    }

    /**
     * Stores a month's charges and day totals; the list is redrawn when that month is open.
     */
    public void setMonthData(String month, List<ChargeItemData> items, Map<String, ChargeSummary> days) {
        monthItems.put(month, items);
        // Days appear in the iteration order of the passed map's values, each followed by its
        // charges.
        monthRows.put(month, MonthListAdapter.toRows(items, days.values()));
        for (int i = 0; i < groups.size(); i++) {
            // The match uses equals, so the month must be written exactly as the group's, such as
            // "2024-05-01"; a closed month is stored but not redrawn until it is opened.
            if (groups.get(i).getMonth().equals(month) && expandChecker.isGroupExpanded(i)) {
                notifyDataSetChanged();
            }
        }
    }

    private List<Object> getRows(int groupPosition) {
        List<Object> rows = monthRows.get(groups.get(groupPosition).getMonth());
        // An unloaded month yields a fresh empty list, so getChildrenCount is 0 and the list asks
        // for no children.
        return rows == null ? new ArrayList<>() : rows;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getRows(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getRows(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_bill_group, parent, false);
        }
        BillGroup group = groups.get(groupPosition);
        TextView month = ViewHolderUtil.findView(convertView, R.id.month_date);
        TextView income = ViewHolderUtil.findView(convertView, R.id.month_in);
        TextView expense = ViewHolderUtil.findView(convertView, R.id.month_out);
        // "2024-05-01" shows as "2024年05月".
        month.setText(group.getMonth().substring(0, 4) + "年" + group.getMonth().substring(5, 7) + "月");
        income.setText("收入: " + AppUtils.formatMoney(group.getIncome(), false, false));
        expense.setText("支出: " + AppUtils.formatMoney(group.getExpense(), false, false));
        return convertView;
    }

    @Override
    public int getChildTypeCount() {
        // Two types, matching MonthListAdapter's TYPE_DAY 0 and TYPE_CHARGE 1, so a recycled child
        // view is always of the row's own kind.
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return MonthListAdapter.getRowType(getChild(groupPosition, childPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        // A charge row's tap handler, which opens its detail, is set inside getRowView.
        return MonthListAdapter.getRowView(context, getChild(groupPosition, childPosition), convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Lets setMonthData ask whether a group is open without holding the list view itself.
     */
    public interface GroupExpandChecker {
        boolean isGroupExpanded(int groupPosition);
    }
}
