/*
 * Common read-only view of a spending or income category for charts and lists: amount, share, icon
 * and color.
 */
package com.lormevio.accounting.data;

import android.graphics.drawable.Drawable;

public interface CategoryItem extends Comparable {
    String getIconUrl();

    double getAmount();

    float getPercent();

    float getRatio();

    int getType();

    Drawable getIcon();

    int getColor();

    String getIconPath();
}
