/*
 * Watches an activity's content view for layout changes and resizes it to match the window's
 * visible height. When the hidden part is larger than a quarter of the screen, it is treated as
 * the soft keyboard being up. The instance is reachable only through the layout listener it
 * registers.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class WindowResizer {
    public static void attach(Activity activity) {
        new WindowResizer(activity);
    }

    private View contentView;
    private FrameLayout.LayoutParams layoutParams;

    private int lastHeight;
    private WindowResizer(Activity activity) {
        // Uses the first child of the window's content frame, so setContentView must have run
        // before attach.
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustLayout();
            }
        });
        // Its height is set directly on each visible-height change.
        layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * The work runs only when the visible height changes. Because lastHeight starts at 0, the
     * first layout always applies.
     */
    private void adjustLayout(){
        int visibleHeight = getVisibleHeight();
        if (visibleHeight != lastHeight) {
            int totalHeight = contentView.getRootView().getHeight();
            //是否是键盘弹出时
            int gap = totalHeight - visibleHeight;
            // With a root height of 1920 and 1100 pixels visible, the gap of 820 is more than 480,
            // so the height becomes 1100 plus the status bar height.
            if (gap > totalHeight / 4) {
                //压缩contentView大小
                layoutParams.height = (totalHeight - gap + ScreenUtil.getStatusBarHeight(contentView.getContext()));
            } else {
                //键盘收起时
               layoutParams.height = totalHeight;
            }
            contentView.requestLayout();
            lastHeight = visibleHeight;
        }
    }

    /**
     * The height of the window's visible display frame, which shrinks while the soft keyboard
     * covers the window.
     */
    private int getVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }
}
