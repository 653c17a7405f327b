/*
 * EditText that shows a clear icon as its right compound drawable while it has focus and text, and
 * empties the field when a touch is released over that icon. Text changes and focus changes both
 * call updateClearIcon, which adds or removes the icon and keeps the other three compound
 * drawables.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lormevio.accounting.R;

/**
 * EditText with a clear icon at its end, shown while it has focus and text; a tap on the icon
 * empties the field.
 */
public class ClearEditText extends AppCompatEditText {

    private Drawable clearIcon;

    public ClearEditText(Context context) {
        super(context);
        init(context);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Bounds must be set here, because setCompoundDrawables uses the drawable's current bounds
        // as they are.
        clearIcon = ContextCompat.getDrawable(context, R.drawable.nic_edit_clear);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // Sets the first state, since any text given during the super constructor came before the
        // icon existed.
        updateClearIcon();
    }

    private void updateClearIcon() {
        // Called from the super constructor through onTextChanged, before init has run.
        if (clearIcon == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        // Index 2 of the compound drawables is the right one.
        Drawable end = hasFocus() && length() > 0 ? clearIcon : null;
        setCompoundDrawables(drawables[0], drawables[1], end, drawables[3]);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the end of a tap counts, and only while the icon is shown.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // The hit area is the icon's width left of the right padding, at any height; e.g.
            // width 300, padding 16 and a 48 px icon give x from 236 to 284.
            float iconLeft = getWidth() - getPaddingRight() - clearIcon.getBounds().width();
            if (event.getX() >= iconLeft && event.getX() <= getWidth() - getPaddingRight()) {
                setText("");
                // Returning true keeps super from handling this release as a normal tap.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
