/*
 * Lists the tree ranks: row i draws string i of its item list beside the picture of the same
 * index, and every row is disabled so taps do nothing. A subclass may load other strings through
 * updateItems and keep the same pictures.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.Arrays;
import java.util.List;

/**
 * A display-only list: row i shows string i of R.array.treeRank with picture i. The array must
 * have no more than the 9 pictures.
 */
public class TreeRankAdapter extends BaseListAdapter<String> {

    /**
     * Indexed by row position; a tenth row throws ArrayIndexOutOfBoundsException in getView.
     */
    Integer[] treePictures = new Integer[]{R.drawable.nic_tree_zhongzi, R.drawable.nic_tree_shumiao,
            R.drawable.nic_tree_xiaoshu, R.drawable.nic_tree_zhuangshu, R.drawable.nic_tree_dashu
            , R.drawable.nic_tree_yinshu, R.drawable.nic_tree_jinshu, R.drawable.nic_tree_zuanshishu,
            R.drawable.nic_tree_huangguan};

    public TreeRankAdapter(Context context) {
        super(context);
        List<String> trees = Arrays.asList(context.getResources().getStringArray(R.array.treeRank));
        updateItems(trees, false);
    }

    /**
     * No row can be selected or clicked.
     */
    @Override
    public boolean isEnabled(int position) {
        // Together with areAllItemsEnabled returning false, the list treats every row as disabled.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        if (itemView == null) {
            // One view type only, so any recycled view can be refilled.
            itemView = getInflater().inflate(R.layout.list_tree_picture, parent, false);
        }
        ((ImageView) itemView.findViewById(R.id.tree_picture)).setImageResource(treePictures[position]);
        ((TextView) itemView.findViewById(R.id.tree_rank)).setText(getItems().get(position));
        return itemView;
    }
}
