/*
 * Shows bill categories in a RecyclerView as alternating rows: for each group of UserBill entries,
 * a header row with the group key, then a grid row of that group's categories. setGroups fills an
 * insertion-ordered map, and each map entry takes two adapter positions (2i for the header, 2i+1
 * for the grid), so a position is divided by two to find its group. In summary mode every group is
 * merged under the key "all" and a single grid row is shown. A tap in a grid sends its group key
 * and cell index back to the adapter, which stores them as the selection and posts a BillHolder
 * with the chosen bill on the app event bus.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.BillHolder;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillTypeAdapter2 extends RecyclerView.Adapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private Context context;
    /**
     * Iteration order of this map decides which group sits at each adapter position, so it must
     * keep insertion order.
     */
    private LinkedHashMap<String, List<UserBill>> groups = new LinkedHashMap<>();
    /**
     * Index into the list of the selected group, not an adapter position; it is only meaningful
     * together with selectedKey.
     */
    private int selectedIndex = 0;
    private String selectedKey;
    /**
     * When true the adapter shows exactly one grid row and no header, whatever the map holds.
     */
    private boolean summaryMode = false;

    public BillTypeAdapter2(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Two rows per group, so 3 groups give 6 rows; in summary mode the count is 1, and that
        // row shows the first key in the map.
        return summaryMode ? 1 : groups.size() * 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        RecyclerView.ViewHolder holder;
        // The view type decides the holder: headers get a plain text holder, every other row gets
        // a grid holder.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_billtype_type, parent, false);
            holder = new TypeViewHolder(view);
            viewHolder = holder;
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_billtype_item_list, parent, false);
            // The listener is created once per grid holder and outlives rebinding, so it checks
            // the reported key against the current map before accepting it.
            holder = new CategoryGroupViewHolder(view, new OnCategorySelectListener() {
                @Override
                public void onSelected(String key, int position) {
                    // An empty key, or a key whose group has since been removed, leaves the
                    // current selection untouched and posts nothing.
                    if (!TextUtils.isEmpty(key) && groups.containsKey(key)) {
                        selectedKey = key;
                        selectedIndex = position;
                        // getSelectedBill can still return null here when the index lies outside
                        // the group's list, and that null is what gets posted.
                        JZApp.getEBus().post(new BillHolder(getSelectedBill()));
                    }
                }
            });
            viewHolder = holder;
        }
        return viewHolder;
    }

    /**
     * Null data is ignored. Without append the map is cleared first; with mergeAll all lists of
     * data are concatenated, in data's order, into one list under "all". For an append the
     * inserted range starts after the old rows: with 2 groups present and 3 new keys, the map
     * grows to 5, so 6 rows are inserted from position 4.
     */
    public void setGroups(Map<String, List<UserBill>> data, boolean append, boolean mergeAll) {
        if (data != null) {
            if (!append)
                groups.clear();
            // Set on every non-null call, including appends, so an append also switches the
            // display mode.
            this.summaryMode = mergeAll;
            if (mergeAll) {
                List<UserBill> all = new ArrayList<>();
                for (List<UserBill> list : data.values()) {
                    all.addAll(list);
                }
                data = new LinkedHashMap<>(1);
                data.put("all", all);
            }
            groups.putAll(data);
            if (append)
                notifyItemRangeInserted((groups.size() - data.size()) * 2, data.size() * 2);
            else
                notifyDataSetChanged();
        }
    }

    /**
     * Returns null when no key is selected, the key has no group, or the index falls outside the
     * group's list.
     */
    public UserBill getSelectedBill() {
        List<UserBill> groupBills = groups.get(this.selectedKey);
        if (groupBills != null && selectedIndex >= 0 && selectedIndex < groupBills.size())
            return groupBills.get(selectedIndex);
        return null;
    }

    /**
     * Linear walk over the keys: position 5 gives index 2, the third key. Positions past the last
     * group give null.
     */
    private String getKeyAt(int position) {
        int index = position / 2;
        Iterator<String> keys = groups.keySet().iterator();
        int pos = 0;
        while (keys.hasNext()) {
            String key = keys.next();
            if (pos == index) {
                return key;
            }
            pos++;
        }
        return null;
    }

    /**
     * Maps a key to the position of its grid row: the second key (pos 1) gives 1 * 2 + 1 = 3. An
     * empty or absent key gives -1.
     */
    private int indexOfKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            Iterator<String> keys = groups.keySet().iterator();
            int pos = 0;
            while (keys.hasNext()) {
                String k = keys.next();
                if (k.equals(key)) {
                    return pos * 2 + 1;
                }
                pos++;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both branches look up the key with the same divide-by-two rule, so a header and the grid
        // right after it always show the same group.
        int type = getItemViewType(position);
        if (type == TYPE_ITEM) {
            CategoryGroupViewHolder viewHolder = (CategoryGroupViewHolder) holder;
            String key = getKeyAt(position);
            viewHolder.bindGroup(key, groups.get(key));
        } else {
            TypeViewHolder typeViewHolder = (TypeViewHolder) holder;
            String key = getKeyAt(position);
            typeViewHolder.textView.setText(key);
            // The header for this fixed key always uses the secondary text color instead of a
            // category color.
            if ("其它".equals(key)) {
                typeViewHolder.textView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.c_text_second));
            } else {
                List<UserBill> groupBills = groups.get(key);
                // A non-empty group colors its header with its first bill's color; an empty or
                // missing group falls back to the secondary text color.
                if (groupBills != null && groupBills.size() > 0) {
                    typeViewHolder.textView.setTextColor(AppUtils.parseColor(groupBills.get(0).getColor()));
                } else {
                    typeViewHolder.textView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.c_text_second));
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Odd positions are grids and even ones headers; summary mode forces the grid type for its
        // single row at position 0.
        return summaryMode || position % 2 != 0 ? TYPE_ITEM : TYPE_HEADER;
    }

    /**
     * The header layout's root view is cast to TextView, so that layout must be a bare TextView.
     */
    private static class TypeViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        TypeViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }

    private interface OnCategorySelectListener {
        void onSelected(String key, int position);
    }

    /**
     * Grid cell adapter: each cell shows a bill's icon and name in the bill's color, with the
     * delete marker hidden.
     */
    private static class CategoryAdapter extends BaseListAdapter<UserBill> {

        AdapterView.OnItemClickListener itemClickListener;

        CategoryAdapter(Context context, AdapterView.OnItemClickListener listener) {
            super(context);
            this.itemClickListener = listener;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.list_charge_category_item, parent, false);
            }
            // ViewHolderUtil caches these lookups on the recycled cell view, so rebinding does not
            // search the view tree again.
            JZImageView icon = ViewHolderUtil.findView(convertView, R.id.category_img);
            TextView name = ViewHolderUtil.findView(convertView, R.id.category_name);
            ViewHolderUtil.findView(convertView, R.id.category_delete).setVisibility(View.GONE);
            UserBill b = getItems().get(position);
            icon.setImageName(b.getIcon(), b.getColor());
            name.setText(b.getName());
            name.setTextColor(AppUtils.parseColor(b.getColor()));
            // A fresh listener is set on every bind so the captured position always matches the
            // bill now shown in the cell; the position is passed as both position and id, with a
            // null AdapterView.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(null, view, position, position);
                }
            });
            return convertView;
        }
    }

    /**
     * Holds one group's grid; the key field is replaced on each bind so the listener, built once,
     * reports the group currently shown.
     */
    private static class CategoryGroupViewHolder extends RecyclerView.ViewHolder {

        CategoryAdapter adapter;
        String key;

        CategoryGroupViewHolder(View itemView, final OnCategorySelectListener listener) {
            super(itemView);
            // The item layout's root must itself be the GridView, since it is cast directly.
            GridView gridView = (GridView) itemView;
            adapter = new CategoryAdapter(itemView.getContext(), new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (listener != null) {
                        listener.onSelected(key, i);
                    }
                }
            });
            gridView.setAdapter(adapter);
        }

        void bindGroup(String key, List<UserBill> billList) {
            this.key = key;
            adapter.updateItems(billList, false);
        }
    }
}
