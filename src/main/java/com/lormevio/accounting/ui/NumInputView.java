package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The amount field. It takes its input only from NumKeyboardView, which writes the amount here as
 * a plain number, so the system keyboard does not open for it.
 */
public class NumInputView extends AppCompatEditText {

    public NumInputView(Context context) {
        super(context);
        init();
    }

    public NumInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setShowSoftInputOnFocus(false);
    }

    /**
     * Puts the cursor after the amount, where the keyboard goes on typing; called after the text
     * was set.
     */
    public void refresh() {
        setSelection(length());
    }
}
