/*
 * Draws a 3 x 3 grid of dots and turns a finger stroke over them into a pattern string. Touch
 * events feed positions to linkPointAt, which maps a position to a dot with pointAt and appends
 * it, plus any dot it jumps over, to the shared points list. onDraw reads the same list to draw
 * the lines and the enlarged dots. On lift, finishPattern builds the strings and asks the
 * listener; a refusal sets the error flag, and a posted clearRunnable wipes the pattern later. A
 * new touch or a detach cancels that pending clear.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Gesture pad of 3 x 3 points, numbered 1 to 9 row by row. A finger drawn over the points links
 * them; when it lifts, the listener gets the points in the order they were linked, e.g. "1235".
 * A pattern the listener refuses stays shown in the error colour for a moment.
 */
public class LockPwdView extends View {

    /**
     * Colour of the lines and linked dots while a refused pattern is shown.
     */
    private static final int ERROR_COLOR = 0xffff5252;

    /**
     * Delay in milliseconds given to postDelayed before a refused pattern is cleared.
     */
    private static final long ERROR_SHOW_TIME = 1000;

    /**
     * Dot indexes from 0 to 8 in link order; linkPointAt never adds one twice, so the list holds
     * at most 9 entries.
     */
    private final List<Integer> points = new ArrayList<>();

    private boolean showPath = true;

    /**
     * True from a refusal until clearPattern runs; while true, the pattern is drawn even when
     * showPath is false.
     */
    private boolean error;

    /**
     * True between a down and an up or cancel; onDraw draws the line to the finger only then, and
     * move and up events are ignored otherwise.
     */
    private boolean drawing;

    /**
     * Last finger position, kept for the loose line that onDraw draws from the last linked dot.
     */
    private float touchX;

    private float touchY;

    private int normalColor;

    private int selectedColor;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private PwdInputListener callback;

    /**
     * Posted by finishPattern after a refusal, and removed on the next down and on detach, so a
     * new stroke or a detached view is never cleared by a stale post.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    public LockPwdView(Context context) {
        super(context);
        init(context);
    }

    public LockPwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LockPwdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        normalColor = ContextCompat.getColor(context, R.color.c_divider);
        selectedColor = ContextCompat.getColor(context, R.color.c_primary);
    }

    /**
     * With false, the points linked and the lines between them are not shown.
     */
    public void setIsShowPath(boolean showPath) {
        this.showPath = showPath;
        invalidate();
    }

    public void setPwdCallback(PwdInputListener callback) {
        this.callback = callback;
    }

    /**
     * Side of one square cell: the smaller content side divided by 3, so the grid stays square.
     * For example, content of 300 x 360 px gives 100 px cells.
     */
    private float cellSize() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int index) {
        float size = cellSize();
        // Spare width is split evenly on both sides, which centres the grid. The column is index %
        // 3, so index 5 sits in column 2.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size * 3) / 2;
        return left + size * (index % 3) + size / 2;
    }

    private float centerY(int index) {
        float size = cellSize();
        // The row is index / 3, so index 5 sits in row 1; spare height is split evenly above and
        // below.
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size * 3) / 2;
        return top + size * (index / 3) + size / 2;
    }

    /**
     * The point (0 to 8) under x, y, or -1.
     */
    private int pointAt(float x, float y) {
        // Hit radius is 0.35 of a cell while centres are a whole cell apart, so two hit circles
        // never overlap and at most one dot matches.
        float radius = cellSize() * 0.35f;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    private void linkPointAt(float x, float y) {
        int point = pointAt(x, y);
        // Positions between dots and dots already linked are ignored, so one dot is never linked
        // twice.
        if (point < 0 || points.contains(point)) {
            return;
        }
        if (!points.isEmpty()) {
            // A line passing straight over a point not linked yet links it too, e.g. 1 to 3
            // takes 2 on the way.
            int last = points.get(points.size() - 1);
            // Both sums are even only when the two dots share a row, column or diagonal with
            // exactly one dot between them. For example, 0 and 2 give column sum 2 and row sum 0,
            // so the middle dot is 1; 2 and 6 give sums 2 and 2, so the middle is 4; 0 and 1 give
            // an odd column sum, so nothing is added.
            if ((last % 3 + point % 3) % 2 == 0 && (last / 3 + point / 3) % 2 == 0) {
                // Indexes are row * 3 + column, so their average is the index of the cell halfway
                // between them.
                int middle = (last + point) / 2;
                if (!points.contains(middle)) {
                    points.add(middle);
                }
            }
        }
        points.add(point);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled pad does not take the gesture at all.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The pending clear of a refused pattern is dropped so it cannot wipe the stroke
                // now starting.
                removeCallbacks(clearRunnable);
                clearPattern();
                drawing = true;
                touchX = event.getX();
                touchY = event.getY();
                linkPointAt(touchX, touchY);
                if (getParent() != null) {
                    // Keeps a scrolling parent from stealing the move events while the stroke is
                    // drawn.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                // Taking the down is what makes the view receive the moves and the up that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    // Points between two reported positions are linked too, so a fast move
                    // misses none.
                    for (int h = 0; h < event.getHistorySize(); h++) {
                        linkPointAt(event.getHistoricalX(h), event.getHistoricalY(h));
                    }
                    touchX = event.getX();
                    touchY = event.getY();
                    linkPointAt(touchX, touchY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    // The lift position can land on one more dot, so it is linked before the
                    // pattern is finished.
                    linkPointAt(event.getX(), event.getY());
                    drawing = false;
                    finishPattern();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is discarded without telling the listener.
                drawing = false;
                clearPattern();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void finishPattern() {
        // A stroke that touched no dot reports nothing; the redraw removes the loose line, since
        // drawing is already false.
        if (points.isEmpty()) {
            invalidate();
            return;
        }
        StringBuilder result = new StringBuilder();
        StringBuilder path = new StringBuilder();
        for (int point : points) {
            // Indexes 0 to 8 are shown as the numbers 1 to 9; for indexes [0, 1, 2, 4], result
            // becomes "1235" and path becomes "1-2-3-5".
            result.append(point + 1);
            if (path.length() > 0) {
                path.append('-');
            }
            path.append(point + 1);
        }
        // With no listener set, every pattern counts as accepted and is cleared at once.
        boolean accepted = callback == null || callback.onPwdInput(points.size(), path.toString(), result.toString());
        if (accepted) {
            clearPattern();
        } else {
            error = true;
            invalidate();
            postDelayed(clearRunnable, ERROR_SHOW_TIME);
        }
    }

    private void clearPattern() {
        points.clear();
        error = false;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(clearRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        // Before layout the size is 0, and nothing is drawn.
        if (size <= 0) {
            return;
        }
        float dotRadius = size * 0.12f;
        int pathColor = error ? ERROR_COLOR : selectedColor;
        // A refused pattern is shown even when showPath is false, so the error colour is always
        // seen.
        boolean visible = showPath || error;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.04f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(pathColor);
        if (visible && !points.isEmpty()) {
            // Lines join each pair of consecutive dots in link order, so n dots give n - 1 lines.
            for (int i = 1; i < points.size(); i++) {
                canvas.drawLine(centerX(points.get(i - 1)), centerY(points.get(i - 1)),
                        centerX(points.get(i)), centerY(points.get(i)), paint);
            }
            if (drawing) {
                int last = points.get(points.size() - 1);
                canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 9; i++) {
            boolean linked = visible && points.contains(i);
            paint.setColor(linked ? pathColor : normalColor);
            // Linked dots are drawn 1.4 times the normal radius, in the path colour.
            canvas.drawCircle(centerX(i), centerY(i), linked ? dotRadius * 1.4f : dotRadius, paint);
        }
    }

    public interface PwdInputListener {
        /**
         * @param points how many points were linked
         * @param view   the pattern as shown, e.g. "1-2-3-5"
         * @param result the pattern, the point numbers in order, e.g. "1235"
         * @return whether the pattern was taken; a refused one is shown as an error
         */
        boolean onPwdInput(int points, String view, String result);
    }
}
