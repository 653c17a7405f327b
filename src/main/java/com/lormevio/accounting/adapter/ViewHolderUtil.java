/*
 * Caches child-view lookups on a view: a SparseArray stored in the view's tag under
 * ViewHolderTagId maps view ids to found children, so repeated calls on a recycled view skip
 * findViewById.
 */
package com.lormevio.accounting.adapter;

import android.util.SparseArray;
import android.view.View;

import com.lormevio.accounting.R;

public final class ViewHolderUtil {
    private ViewHolderUtil() {

    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View itemView, int id) {
        SparseArray<View> views = (SparseArray<View>) itemView.getTag(R.id.ViewHolderTagId);
        if (views == null) {
            views = new SparseArray<>();
            itemView.setTag(R.id.ViewHolderTagId, views);
        }
        // The cast to T is unchecked; asking for the wrong view type fails with ClassCastException
        // where the caller assigns the result. A child that is not found is stored as null and
        // searched for again on the next call.
        T v = (T) views.get(id);
        if (v == null) {
            v = (T) itemView.findViewById(id);
            views.put(id, v);
        }
        return v;
    }
}
