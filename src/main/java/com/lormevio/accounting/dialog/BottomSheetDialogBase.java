/*
 * Base for these bottom-sheet dialogs: it keeps the sheet's BottomSheetBehavior from
 * setContentView(int), and on show expands a sheet left hidden and schedules one delayed
 * re-layout. Subclasses set the hidden state right after setContentView, so the sheet expands once
 * it is on screen. Dismiss cancels the pending re-layout.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

import com.lormevio.accounting.R;

public class BottomSheetDialogBase extends BottomSheetDialog {

    /**
     * Set only by setContentView(int), and null if the layout has no design_bottom_sheet view or
     * another setContentView overload is used.
     */
    BottomSheetBehavior behavior;

    public BottomSheetDialogBase(Context context) {
        super(context);
    }

    public BottomSheetDialogBase(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Looked up on the first show and then reused for later shows.
     */
    View bottomSheet;
    private Runnable layoutRunnable;

    @Override
    public void setContentView(@LayoutRes int layoutResId) {
        super.setContentView(layoutResId);
        View sheet = findViewById(R.id.design_bottom_sheet);
        behavior = sheet != null ? BottomSheetBehavior.from(sheet) : null;
        // One-shot re-layout that clears itself only when it ran while the dialog was showing. A
        // run after dismissal leaves it in place, so it is posted again on the next show.
        layoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (bottomSheet != null && isShowing()) {
                    bottomSheet.requestLayout();
                    layoutRunnable = null;
                }
            }
        };
    }

    @Nullable
    public BottomSheetBehavior getBehavior() {
        return behavior;
    }

    @Override
    public void show() {
        super.show();
        if (bottomSheet == null) {
            bottomSheet = findViewById(R.id.design_bottom_sheet);
        }

        if (bottomSheet != null) {
            // Posted so it runs after the sheet's layout pass; the behavior is fetched again here
            // rather than taken from the field.
            bottomSheet.post(new Runnable() {
                @Override
                public void run() {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    // expand when hidden (5 hidden, 3 expanded)
                    if (behavior.getState() == 5) {
                        behavior.setState(3);
                    }
                }
            });

            if (layoutRunnable != null) {
                // The sheet is laid out once more 500 ms after showing.
                bottomSheet.postDelayed(layoutRunnable, 500);
            }
        }
    }

    @Override
    public void dismiss() {
        if (layoutRunnable != null && bottomSheet != null) {
            bottomSheet.removeCallbacks(layoutRunnable);
        }
        super.dismiss();
    }
}
