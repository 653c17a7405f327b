/*
 * Base adapter that keeps its rows in a LinkedList and, in the constructor, attaches an
 * ItemTouchHelper driven by SimpleItemTouchHelperCallback to the RecyclerView. The helper calls
 * onItemMove while dragging and onItemDismiss on swipe, and the view holders' onItemSelected and
 * onItemClear at the start and end of a gesture. Subclasses read and change items directly and may
 * override these hooks.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.helper.ItemTouchHelperViewHolder;
import android.support.v7.helper.SimpleItemTouchHelperCallback;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public abstract class ReorderableAdapter<T, VH extends ReorderableAdapter.ReorderableViewHolder>
        extends RecyclerView.Adapter<VH> implements ItemTouchHelperAdapter {

    /**
     * A linked list, so index access is linear; getItems returns this live list rather than a
     * copy.
     */
    protected final List<T> items = new LinkedList<>();
    private ItemTouchHelper itemTouchHelper;
    private SimpleItemTouchHelperCallback callback;
    private Context context;
    protected RecyclerView recyclerView;

    public ReorderableAdapter(RecyclerView recyclerView) {
        context = recyclerView.getContext();
        callback = new SimpleItemTouchHelperCallback(this);
        ItemTouchHelper t = new ItemTouchHelper(callback);
        t.attachToRecyclerView(recyclerView);
        itemTouchHelper = t;

        this.recyclerView = recyclerView;
    }

    /**
     * With more true the new items are appended and announced as a range at the old size, e.g. 3
     * existing plus 2 gives an insert at 3 of 2; with more false the list is replaced, and a null
     * list then simply clears it.
     */
    public void setItems(List<T> items, boolean more) {
        int before = this.items.size();
        if (!more) {
            this.items.clear();
        }
        if (items != null) {
            this.items.addAll(items);
            if (more)
                notifyItemRangeInserted(before, items.size());
            else
                notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
        }
    }

    public Context getContext() {
        return context;
    }

    public ItemTouchHelper getItemTouchHelper() {
        return itemTouchHelper;
    }

    public List<T> getItems() {
        return items;
    }

    public SimpleItemTouchHelperCallback getTouchCallback() {
        return callback;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        int max_idx = items.size() - 1;
        // Both indices are clamped into the list, so with 4 items a target of 7 becomes 3.
        fromPosition = Math.max(0, Math.min(max_idx, fromPosition));
        toPosition = Math.max(0, Math.min(max_idx, toPosition));
        T item = items.remove(fromPosition);
        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemDismiss(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public static class ReorderableViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder {
        protected ReorderableAdapter adapter;

        public ReorderableViewHolder(ReorderableAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }

        @Override
        public void onItemSelected() {

        }

        /**
         * Rebinds the row when a drag or swipe ends so it returns to its normal look; skipped when
         * the holder has no adapter position.
         */
        @Override
        public void onItemClear() {
            if (getAdapterPosition() >= 0)
                adapter.notifyItemChanged(getAdapterPosition());
        }
    }
}
