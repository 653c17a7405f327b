/*
 * Progress bar whose hide() keeps it visible until MIN_SHOW_TIME ms after it was attached to the
 * window. If that time has not passed, it posts a delayed hide for the rest; detaching cancels a
 * pending hide.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Loading bar that, once shown, stays at least MIN_SHOW_TIME before hide() takes it away, so a
 * quick load does not just flash it.
 */
public class ContentLoadingSmoothProgressBar extends ProgressBar {

    /**
     * In milliseconds, compared against SystemClock.uptimeMillis.
     */
    private static final long MIN_SHOW_TIME = 500;

    /**
     * -1 means never attached; hide then removes the bar at once.
     */
    private long startTime = -1;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public ContentLoadingSmoothProgressBar(Context context) {
        super(context);
    }

    public ContentLoadingSmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentLoadingSmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The time is counted from attachment, not from becoming visible.
        startTime = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending hide so the runnable does not run after the view has left the window.
        removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }

    public void hide() {
        // A new hide replaces any earlier pending one, so only one delayed hide is queued.
        removeCallbacks(hideRunnable);
        long shown = SystemClock.uptimeMillis() - startTime;
        if (startTime == -1 || shown >= MIN_SHOW_TIME) {
            setVisibility(GONE);
        } else {
            // Example: shown for 200 ms, the bar goes after 300 ms more.
            postDelayed(hideRunnable, MIN_SHOW_TIME - shown);
        }
    }
}
