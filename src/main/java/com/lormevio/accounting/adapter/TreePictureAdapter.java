package com.lormevio.accounting.adapter;

import android.content.Context;

import com.lormevio.accounting.R;

import java.util.Arrays;

/**
 * The account tree's pictures in growth order, each with the login days it takes (row i shows
 * string i of R.array.treeDays beside the same picture as rank i).
 */
public class TreePictureAdapter extends TreeRankAdapter {

    public TreePictureAdapter(Context context) {
        super(context);
        updateItems(Arrays.asList(context.getResources().getStringArray(R.array.treeDays)), false);
    }
}
