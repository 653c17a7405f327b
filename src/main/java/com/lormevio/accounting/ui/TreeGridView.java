package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView as tall as all its rows, for a grid inside a scrolling page.
 */
public class TreeGridView extends GridView {

    public TreeGridView(Context context) {
        super(context);
    }

    public TreeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest height a measure spec can carry, AT_MOST, makes the grid measure every row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
