/*
 * Drives the category grid of the record-entry screen, where the bills sit in the inherited list
 * and one extra "add" cell always trails them (getItemCount returns size + 1). The current choice
 * is kept as an index, selectedPosition, and every change to it posts a BillSelection on the event
 * bus and repaints the old and new cells. A long press switches mode to 1, in which cells show
 * delete icons and taps delete rather than select, and clearSelection(0) leaves that state. Drags
 * reorder the list through onItemMove, which moves selectedPosition with its bill and schedules a
 * delayed save of the new order.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.BillSelection;
import com.lormevio.accounting.event.ChargeCategoryEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.UserBillListActivity;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * 记一笔中类别列表的Adapter，支持拖动排序和长按删除
 */

public class ChargeCategoryAdapter extends ReorderableAdapter<UserBill,
        ChargeCategoryAdapter.CategoryViewHolder> {
    private Context context;
    private Logger logger = new Logger();
    /**
     * These two constants also serve as view types: getItemViewType returns TYPE_INCOME for every
     * bill cell and TYPE_EXPENSE for the trailing add cell, so TYPE_EXPENSE checks below mean "is
     * the add cell".
     */
    public static final int TYPE_INCOME = 0;
    public static final int TYPE_EXPENSE = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface SelectionMode {

    }

    /**
     * Compared with TYPE_INCOME to pick the analytics event for the add cell, and passed to
     * UserBillListActivity.createIntent.
     */
    private int type;
    // 0: 普通选择状态, 1: 长按编辑(删除)状态
    private int mode;
    /**
     * Renumbers orders from 1 in the current list order (three bills get 1, 2, 3), then hands the
     * saver a copy of the list. It runs on the UI handler, so it never overlaps a drag
     * that is changing items.
     */
    private Runnable saveOrderTask = new Runnable() {
        @Override
        public void run() {
            int i = 1;
            for (UserBill item : items) {
                item.setOrder(i++);
            }
            saveOrder(new ArrayList<UserBill>(items));
        }
    };

    /**
     * Index into items, or -1 for no selection; as an int field it starts at 0, so the first bill
     * counts as selected before any select call.
     */
    private int selectedPosition;

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        bindCategoryViewHolder(holder, position);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryViewHolder(parent, viewType);
    }

    @Override
    public void onViewDetachedFromWindow(CategoryViewHolder holder) {
        recycleCategoryViewHolder(holder);
    }

    /**
     * context is later cast to Activity to start UserBillListActivity, so the RecyclerView must
     * live in an Activity context.
     */
    public ChargeCategoryAdapter(RecyclerView recyclerView) {
        super(recyclerView);
        context = recyclerView.getContext();
    }

    /**
     * A null bill is ignored; the new bill goes after the last bill, and the add cell stays last
     * because it is not stored in items.
     */
    public void addBill(UserBill bill) {
        if (bill != null) {
            items.add(bill);
            notifyItemInserted(items.size() - 1);
        }
    }

    /**
     * Matches by bill id through equals, so the passed bill and stored bills need non-null ids;
     * with items [A, B], selectBill(C) appends C at 2 and selects 2.
     */
    public void selectBill(UserBill bill) {
        int pos = -1;
        for (int i = 0, size = items.size(); i < size; i++) {
            if (items.get(i).getBillId().equals(bill.getBillId())) {
                pos = i;
                break;
            }
        }
        if (pos == -1) {
            items.add(bill);
            pos = items.size() - 1;
            notifyItemInserted(pos);
        }
        selectPosition(pos);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void selectPosition(int position) {
        selectPositionAt(position, null);
    }

    /**
     * The event goes out before the repaint; imageLocation is the icon's window position when a
     * tap starts it and null through selectPosition; a negative old or new index is not notified.
     */
    public void selectPositionAt(int position, int[] imageLocation) {
        int oldPos = selectedPosition;
        selectedPosition = position;
        BillSelection evt = new BillSelection(getSelectedBill(), imageLocation);
        JZApp.getEBus().post(evt);
        if (oldPos >= 0)
            notifyItemChanged(oldPos);
        if (selectedPosition >= 0)
            notifyItemChanged(selectedPosition);
    }

    @Nullable
    public UserBill getSelectedBill() {
        // Any index outside the bills, including the add cell at items.size(), yields null.
        return selectedPosition >= 0 && selectedPosition < items.size() ? items.get(selectedPosition)
                : null;
    }

    /**
     * Removes nothing: it selects the first bill with the same id, or clears the selection to -1
     * when none matches, and reports whether a match was found.
     */
    public boolean removeBill(UserBill bill) {
        boolean hasBill = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getBillId().equals(bill.getBillId())) {
                hasBill = true;
                selectPosition(i);
                break;
            }
        }
        if (!hasBill) {
            selectPosition(-1);
        }
        return hasBill;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getMode() {
        return mode;
    }

    public void clearSelection(@SelectionMode int clearMode) {
        setMode(clearMode, -1);
    }

    /**
     * Does nothing unless the mode changes; with a valid offset the cell at that offset is left
     * out of the repaint, so with 5 bills and offset 2 it notifies (0, 2) and (3, 3), which covers
     * cells 0-1 and 3-5.
     */
    public void setMode(@SelectionMode int newMode, int effectOffset) {
        if (mode != newMode) {
            mode = newMode;
            if (effectOffset >= 0 && effectOffset < items.size()) {
                notifyItemRangeChanged(0, effectOffset);
                notifyItemRangeChanged(effectOffset + 1, items.size() - effectOffset);
            } else {
                notifyItemRangeChanged(0, items.size());
            }
        }
    }

    /**
     * Holds the icon, name and delete views of one cell and a typed reference to the adapter for
     * the long-press handling.
     */
    static class CategoryViewHolder extends ReorderableViewHolder {
        final JZImageView icon;
        final TextView name;
        final ImageView deleteIcon;
        private ChargeCategoryAdapter categoryAdapter;

        public CategoryViewHolder(ChargeCategoryAdapter adapter, View itemView) {
            super(adapter, itemView);
            categoryAdapter = adapter;
            icon = (JZImageView) itemView.findViewById(R.id.category_img);
            name = (TextView) itemView.findViewById(R.id.category_name);
            deleteIcon = (ImageView) itemView.findViewById(R.id.category_delete);
        }

        @Override
        public void onItemSelected() {
            // 长按时设置删除按钮，变为编辑状态
            if (getItemViewType() != TYPE_EXPENSE) {   // 只有非添加类别可以滑动和删除
                // Edit mode is entered once, and ChargeCategoryEvent is posted only on that change.
                // The analytics event is sent on every long press.
                if (categoryAdapter.getMode() != 1) {
                    categoryAdapter.setMode(1, getAdapterPosition());
                    JZApp.getEBus().post(new ChargeCategoryEvent());
                }
                Analytics.onEvent(JZApp.getAppContext(), "bill_type_edit", "记一笔长按编辑");
                // The pressed cell was left out of setMode's repaint, so its icon is tinted with
                // its own bill color and its delete icon stays hidden while it is held.
                icon.setImageColor(AppUtils.parseColor(categoryAdapter.items.get
                        (getAdapterPosition()).getColor()));
                deleteIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Listeners are attached once per holder by view type and read holder.getAdapterPosition() at
     * click time, since drags and deletes move cells after creation.
     */
    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_charge_category_item,
                parent, false);
        final CategoryViewHolder holder = new CategoryViewHolder(this, itemView);
        if (viewType == TYPE_EXPENSE) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type == TYPE_INCOME) {
                        Analytics.onEvent(JZApp.getAppContext(), "add_record_bill_in", "记一笔-添加收入类别");
                    } else {
                        Analytics.onEvent(JZApp.getAppContext(), "add_record_bill_out", "记一笔-添加支出类别");
                    }
                    // Leaves edit mode before opening the bill list, which is started for a result
                    // with request code 53.
                    clearSelection(0);
                    JZApp.getEBus().post(new ChargeCategoryEvent());
                    ((Activity) context).startActivityForResult(UserBillListActivity
                            .createIntent(context, type), 53);
                }
            });
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored in edit mode and while the holder has no adapter position.
                    if (mode != 1 && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        int[] loc = new int[2];
                        holder.icon.getLocationInWindow(loc);
                        selectPositionAt(holder.getAdapterPosition(), loc);
                    }
                }
            });
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete icon acts only in edit mode; the position is read at click time.
                    if (mode == 1) {
                        Analytics.onEvent(JZApp.getAppContext(), "bill_type_delete", "记一笔长按删除");
                        deleteBill(holder.getAdapterPosition());
                    }
                }
            });
        }
        return holder;
    }

    /**
     * resetImage runs first because holders are reused between the add cell and bill cells; in
     * edit mode every bill is grey with a delete icon, otherwise only the selected bill takes its
     * own color.
     */
    public void bindCategoryViewHolder(CategoryViewHolder holder, int position) {
        holder.icon.resetImage();
        if (getItemViewType(position) == TYPE_EXPENSE) {
            holder.name.setText("自定义");
            holder.icon.setImageResource(R.drawable.nic_ar_ub_add);
            holder.icon.clearImageColor();
            holder.deleteIcon.setVisibility(View.GONE);
        } else {
            UserBill bill = items.get(position);
            holder.name.setText(bill.getName());
            holder.icon.setImageName(bill.getIcon());

            int iconCol = ContextCompat.getColor(context, R.color.c_bt_icon);
            int textCol = ContextCompat.getColor(context, R.color.c_text_second);
            if (mode == 1) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.icon.setImageColor(iconCol);
                holder.name.setTextColor(textCol);
            } else {
                if (position == selectedPosition) {
                    int col = AppUtils.parseColor(bill.getColor());
                    holder.name.setTextColor(col);
                    holder.icon.setImageColor(col);
                } else {
                    holder.icon.setImageColor(iconCol);
                    holder.name.setTextColor(textCol);
                }
                holder.deleteIcon.setVisibility(View.GONE);
            }
        }
    }

    public void recycleCategoryViewHolder(CategoryViewHolder holder) {
        // Stops any running animation on the item view before the base detach handling.
        holder.itemView.animate().cancel();
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Debounces saving: each move removes the pending task and reposts it, so a drag across five
     * cells saves once, 1.5 s after the last move.
     */
    private void scheduleSaveOrder() {
        Handler h = JZApp.getDefaultUIHandler();
        h.removeCallbacks(saveOrderTask);
        h.postDelayed(saveOrderTask, 1500);
    }

    /**
     * Persists the renumbered copy through the bill service, switched by workerThreadChange; the
     * result is logged as a change count and a failure is only logged, leaving the on-screen order
     * unchanged.
     */
    private void saveOrder(List<UserBill> items) {
        ServiceFactory.getInstance().getUserBillService().saveUserBills(JZApp.getAppContext(), items).compose
                (JZApp.workerThreadChange()).subscribe(new rx.Subscriber() {
            @Override
            public void onNext(Object result) {
                onNext((Integer) result);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.debug("saveOrder failed!", e);
            }

            public void onNext(Integer m) {
                logger.debug("saveOrder ok, change count %d", m);
            }
        });
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both indices must be below items.size(), so the add cell can neither be dragged nor used
        // as a target.
        if (fromPosition < items.size() && toPosition < items.size()
                && super.onItemMove(fromPosition, toPosition)) {
            // Keeps the same bill selected: moving 1 to 3 turns a selection of 1 into 3 and of 2
            // into 1; moving 3 to 1 turns a selection of 1 into 2.
            if (selectedPosition == fromPosition)
                selectedPosition = toPosition;
            else if (fromPosition < toPosition && selectedPosition > fromPosition
                    && selectedPosition <= toPosition)
                selectedPosition--;
            else if (fromPosition > toPosition && selectedPosition >= toPosition
                    && selectedPosition < fromPosition)
                selectedPosition++;
            scheduleSaveOrder();
            return true;
        }
        return false;
    }

    /**
     * The bill leaves the list and the view at once while the service removal runs on the worker
     * scheduler; a failure is only logged and the bill stays out of the list.
     */
    private void deleteBill(final int position) {
        if (position >= 0 && position < items.size()) {
            UserBill bill = items.remove(position);
            ServiceFactory.getInstance().getUserBillService().removeUserBill(context, bill).subscribeOn(JZApp
                    .workerScheduler()).subscribe(new rx.Subscriber() {
                @Override
                public void onNext(Object result) {
                    onNext((Void) result);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    logger.debug("deleteItem failed!", e);
                }

                public void onNext(Void aVoid) {
                    logger.debug("deleteItem ok");
                }
            });
            notifyItemRemoved(position);
            // 删除选中的项目
            if (selectedPosition == position) {
                // Reset to -1 first so selectPosition does not notify the removed row; the first
                // remaining bill is then selected, or nothing when the list is empty.
                selectedPosition = -1;
                if (items.size() > 0)
                    selectPosition(0);
                else
                    selectPosition(-1);
            } else if (selectedPosition > position) {
                // Cells after the removed one shift down, so a selection at 4 becomes 3 after
                // deleting 2.
                selectedPosition--;
            }
        } else {
            logger.warn("deleteItem with illegal position->%d", position);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the bills for the trailing add cell, so an empty list still shows it.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_INCOME : TYPE_EXPENSE;
    }

}
