/*
 * ExpandableListView with only the three standard constructors, so layouts can name it by its own
 * class and it behaves as the base list.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The expandable list of the bill flow screen.
 */
public class ExpandXListView extends ExpandableListView {

    public ExpandXListView(Context context) {
        super(context);
    }

    public ExpandXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandXListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
