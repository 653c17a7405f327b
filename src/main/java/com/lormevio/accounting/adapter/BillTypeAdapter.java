/*
 * Shows the user's bill types as a selectable list, with an extra last row that opens the screen
 * for adding a new type. Selection is kept twice: as bill ids in selectedIds and as list positions
 * in selectedPositions. Clicks toggle both, selectByIds rebuilds both from a comma-separated
 * string, and getSelectedIds turns selectedIds back into such a string or "all". Rendering reads
 * only selectedPositions, while the event-bus flag and the returned string come from selectedIds,
 * so the two must be changed together. selectByIds only matches bills already loaded, so setBills
 * has to run first.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.FlagHolder;
import com.lormevio.accounting.jz.AddUserBillActivity;
import com.lormevio.accounting.jz.JZApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BillTypeAdapter extends RecyclerView.Adapter {

    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_FOOTER = 1;
    private Context context;
    private List<UserBill> bills = new ArrayList<>();
    /*保存所有选中类型的id*/
    private List<String> selectedIds = new LinkedList<>();
    /*保存所有选中类型的位置，位置范围在[-1,bills.size()-1]之间。
    * 传入的id为空时，selectedPositions中的值为-1。
    * */
    private Set<Integer> selectedPositions = new HashSet<>();
    /*用于保存取值”全部“时的id*/
    private final static String ALL_SELECTION = "all";

    public BillTypeAdapter(Context context) {
        this.context = context;
    }

    public void setBills(List<UserBill> userBills) {
        // Empty input leaves the current list and selection untouched. Selections are not cleared
        // here, so positions kept from an earlier list still refer to the same indexes.
        if (userBills.size() != 0 && userBills != null) {
            if (bills.size() > 0) {
                bills.clear();
            }
            bills.addAll(userBills);
            notifyDataSetChanged();
        }
    }

    public void addBill(UserBill bill) {
        if (bill != null) {
            bills.add(bill);
            /*新增的类型默认选中*/
            selectedPositions.add(bills.indexOf(bill));
            selectedIds.add(bill.getBillId());
            notifyItemInserted(bills.size() - 1);
        }
    }

    /*根据逗号分隔的id串初始化选中状态*/
    public void selectByIds(String arr) {
        if (selectedPositions.size() > 0) {
            selectedPositions.clear();
        }
        if (selectedIds.size() > 0) {
            selectedIds.clear();
        }
        // An empty or null string stores -1, a position no row has, so nothing is drawn as
        // selected and selectedIds stays empty.
        if (TextUtils.isEmpty(arr)) {
            selectedPositions.add(-1);
        } else {
            if (arr.equals(ALL_SELECTION)) {
                for (int i = 0; i < bills.size(); i++) {
                    selectedPositions.add(i);
                    selectedIds.add(bills.get(i).getBillId());
                }
            } else {
                // Each bill is checked against every split id. For bills [a,b,c] and "c,a" this
                // gives positions {0,2} and ids [a,c], in bill order rather than string order; ids
                // with no matching bill are dropped.
                String[] result = arr.split(",");
                for (int i = 0; i < bills.size(); i++) {
                    for (int j = 0; j < result.length; j++) {
                        if (bills.get(i).getBillId().equals(result[j])) {
                            selectedPositions.add(i);
                            selectedIds.add(bills.get(i).getBillId());
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /*用于返回选中的类型id；
     *返回值可能为null、all或以逗号分隔的id*/
    public String getSelectedIds() {
        String ids = null;
        // When every bill is selected, "all" is returned and selectedIds is left as it is. With no
        // bills and nothing selected, 0 == 0 also returns "all".
        if (selectedIds.size() == bills.size()) {
            /*代表全部选中的情况。*/
            ids = ALL_SELECTION;
        } else if (selectedIds.size() == 0) {
            ids = null;
        } else {
            // Joins ids in list order with commas and no trailing comma, e.g. [a,b,c] gives
            // "a,b,c"; the order is the order in which ids were added.
            ids = "";
            for (int i = 0; i < selectedIds.size(); i++) {
                if (i < (selectedIds.size() - 1)) {
                    ids += selectedIds.get(i) + ",";
                } else {
                    ids += "" + selectedIds.get(i);
                }
            }
        }
        return ids;
    }

    class BillTypeViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView selectIcon;
        ImageView typeIcon;

        public BillTypeViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.type_name);
            selectIcon = (ImageView) itemView.findViewById(R.id.select_ok);
            typeIcon = (ImageView) itemView.findViewById(R.id.type_icon);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BillTypeViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // One extra row follows the bills as the add-type footer, so 3 bills give 4 rows; with no
        // bills there is no footer either.
        return bills.size() == 0 ? 0 : bills.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is the footer, e.g. position 3 when there are 4 rows.
        if (position == getItemCount() - 1) return VIEW_TYPE_FOOTER;
        else return VIEW_TYPE_ITEM;
    }

    public BillTypeViewHolder buildViewHolder(ViewGroup parent, final int viewType) {
        final BillTypeViewHolder viewHolder = new BillTypeViewHolder(LayoutInflater.from(context).inflate(R.layout.list_bill_type_item
                , parent, false));
        /*“新增类型加号”不显示选择ok图标；“类型ok图标”不显示加号图标*/
        viewHolder.selectIcon.setVisibility(viewType == VIEW_TYPE_FOOTER ? View.GONE : View.VISIBLE);
        viewHolder.typeIcon.setVisibility(viewType == VIEW_TYPE_FOOTER ? View.VISIBLE : View.GONE);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // viewType is fixed when the holder is created, and RecyclerView only reuses a
                // holder for rows of the same type, so the captured value stays correct. The
                // footer starts AddUserBillActivity for a result with request code 1, which needs
                // the context to be an Activity.
                if (viewType == VIEW_TYPE_FOOTER) {
                    ((Activity) context).startActivityForResult(AddUserBillActivity.createIntent(context, 1), 1);
                } else {
                    int pos = viewHolder.getAdapterPosition();
                    // NO_POSITION means the row is no longer tied to an adapter position, so the
                    // click is ignored.
                    if (pos == RecyclerView.NO_POSITION) return;
                    String billId = bills.get(pos).getBillId();
                    if (selectedIds.contains(billId)) {
                        selectedIds.remove(billId);
                        // Set has only remove(Object), so pos is boxed and the value pos is
                        // removed, not an index.
                        selectedPositions.remove(pos);
                    } else {
                        selectedIds.add(billId);
                        selectedPositions.add(pos);
                    }
                    notifyItemChanged(pos);
                    // Tells listeners whether every bill is now selected, comparing the id count
                    // with the bill count.
                    if (selectedIds.size() == bills.size()) {
                        JZApp.getEBus().post(new FlagHolder(true));
                    } else {
                        JZApp.getEBus().post(new FlagHolder(false));
                    }
                }
            }
        });
        return viewHolder;
    }

    public void bindHolder(BillTypeViewHolder holder, int position) {
        // Uses the holder's adapter position rather than position. Skips the footer row, whose
        // icons keep the visibility set in buildViewHolder.
        int pos = holder.getAdapterPosition();
        if (pos != getItemCount() - 1) {
            holder.nameView.setText(bills.get(pos).getName());
            holder.selectIcon.setImageResource(selectedPositions.contains(pos) ? R.drawable.nic_book_edit_sel : R.drawable.nic_book_edit_nol);
        }
    }

}
