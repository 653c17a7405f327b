/*
 * Wraps the record list and lets it be dragged down once the list is already at its top.
 * onInterceptTouchEvent watches for a downward move past the touch slop while no visible child can
 * scroll up, then takes the gesture. onTouchEvent then moves the children by half the finger
 * distance. On up or cancel it animates them back and tells the listener whether the pull reached
 * the threshold. dispatchDraw can draw a vertical line behind the children.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.lormevio.accounting.R;

/**
 * Container of the main record list. Pulled down while its content is at the top, the content
 * follows the finger; on release the listener is told whether the pull went past the threshold.
 * It can draw the time line down its middle behind the records.
 */
public class MainPullView extends FrameLayout {

    private PullListener pullListener;

    private boolean drawLine;

    /**
     * Stroke is the screen density in pixels but never under 1 px.
     */
    private Paint linePaint = new Paint();

    /**
     * Y of the last down, seen either by onInterceptTouchEvent or by onTouchEvent; every pull
     * distance is measured from it.
     */
    private float downY;

    private boolean pulling;

    /**
     * Current content offset, already halved from the finger distance; it is compared with
     * threshold on release.
     */
    private float pullDistance;

    private int touchSlop;

    /**
     * 80 dp converted to pixels; on a density of 2 this is 160 px of content offset, so 320 px of
     * finger travel.
     */
    private float threshold;

    public MainPullView(Context context) {
        super(context);
        init(context);
    }

    public MainPullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MainPullView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setColor(ContextCompat.getColor(context, R.color.c_divider));
        linePaint.setStrokeWidth(Math.max(1, density));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 80 * density;
    }

    public void setPullListener(PullListener listener) {
        pullListener = listener;
    }

    public void setDrawLine(boolean drawLine) {
        this.drawLine = drawLine;
        invalidate();
    }

    /**
     * Whether a visible child can still scroll its content down.
     */
    private boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // canScrollVertically(-1) is true while the content is not at its top, and a pull must
            // not start then.
            if (child.getVisibility() == VISIBLE && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull needs a downward move past the slop, so small jitters and upward moves
                // still reach the list.
                if (!pulling && ev.getY() - downY > touchSlop && !canChildScrollUp()) {
                    pulling = true;
                }
                break;
        }
        // Once true, the rest of the gesture goes to onTouchEvent instead of the children.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                // Taken so the moves still arrive when no child took the down, for example over an
                // empty area.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Repeated here for gestures that came straight to this view without passing
                // through the intercept.
                if (!pulling && event.getY() - downY > touchSlop && !canChildScrollUp()) {
                    pulling = true;
                }
                if (pulling) {
                    // The content moves half as far as the finger.
                    pullDistance = Math.max(0, event.getY() - downY) / 2;
                    moveContent(pullDistance, false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    // A cancel never counts as far enough, whatever the distance.
                    boolean overFlow = event.getActionMasked() == MotionEvent.ACTION_UP && pullDistance >= threshold;
                    pulling = false;
                    pullDistance = 0;
                    moveContent(0, true);
                    if (pullListener != null) {
                        // The listener is told on every release of a pull, including short ones,
                        // with false for those.
                        pullListener.onPull(overFlow);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveContent(float y, boolean animate) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (animate) {
                // On release each child slides back over 200 ms.
                child.animate().translationY(y).setDuration(200).start();
            } else {
                // A slide-back still running would overwrite the offset set by hand, so it is
                // cancelled first.
                child.animate().cancel();
                child.setTranslationY(y);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (drawLine) {
            float x = getWidth() / 2f;
            // The line is drawn before the children, so records cover it.
            canvas.drawLine(x, 0, x, getHeight(), linePaint);
        }
        super.dispatchDraw(canvas);
    }

    public interface PullListener {
        /**
         * Called when a pull is let go; overFlow tells whether it went far enough.
         */
        void onPull(boolean overFlow);
    }
}
