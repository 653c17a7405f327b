/*
 * Draws a ring whose arcs split the full circle by each item's share of the positive total.
 * setData turns the items into two parallel arrays of shares and colours. It can start an animator
 * that moves animProgress from 0 to 1. onDraw scales every arc by that progress and lays the arcs
 * end to end from the top.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.data.CategoryItem;

import java.util.List;

/**
 * Ring chart of a report: each category takes an arc in its colour, sized by its share of the
 * total amount, starting at the top and going clockwise.
 */
public class PieView extends View {

    /**
     * Shares by item index, in step with colors; with a positive total, they add up to 1.
     */
    private float[] shares = new float[0];

    private int[] colors = new int[0];

    /**
     * How much of the ring is drawn, from 0 to 1.
     */
    private float animProgress = 1f;

    /**
     * Set only while a grow animation from setData may run; stopAnimation cancels it and nulls it.
     */
    private ValueAnimator animator;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused on each draw, so onDraw allocates no rectangle.
     */
    private RectF oval = new RectF();

    public PieView(Context context) {
        super(context);
        init();
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Shares are each item's amount over the sum of the amounts; with animate the ring grows from
     * nothing.
     */
    public void setData(List<CategoryItem> items, boolean animate) {
        double total = 0;
        for (CategoryItem item : items) {
            // Amounts of 0 or less are left out of the total and get no arc. Amounts 30, 10 and -5
            // give a total of 40 and shares of 0.75, 0.25 and 0.
            if (item.getAmount() > 0) {
                total += item.getAmount();
            }
        }
        shares = new float[items.size()];
        colors = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            CategoryItem item = items.get(i);
            shares[i] = total > 0 && item.getAmount() > 0 ? (float) (item.getAmount() / total) : 0f;
            colors[i] = item.getColor();
        }
        // Cancels any running animation first, so an older one cannot keep moving the progress of
        // the new data.
        stopAnimation();
        if (animate) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(600);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setAnimProgress((Float) animation.getAnimatedValue());
                }
            });
            // Set before start so a draw before the first update shows an empty ring and not the
            // full one.
            animProgress = 0f;
            animator.start();
        } else {
            setAnimProgress(1f);
        }
    }

    public void setAnimProgress(float progress) {
        // Clamped to 0 to 1, so an outside value never sweeps past a full circle.
        animProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The ring is a square of the smaller content side, centred; before layout this is 0 and
        // nothing is drawn.
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        float ringWidth = size * 0.18f;
        paint.setStrokeWidth(ringWidth);
        // The oval is inset by half the stroke, because a stroke is centred on its path and would
        // otherwise spill past the square.
        float left = getPaddingLeft() + (width - size) / 2 + ringWidth / 2;
        float top = getPaddingTop() + (height - size) / 2 + ringWidth / 2;
        oval.set(left, top, left + size - ringWidth, top + size - ringWidth);
        // -90 degrees is the top, as canvas angles start at 3 o'clock and grow clockwise.
        float start = -90f;
        for (int i = 0; i < shares.length; i++) {
            // Every arc is scaled by the same progress, so at 0.5 a share of 0.75 sweeps 135
            // degrees and the whole ring reaches the bottom.
            float sweep = 360f * shares[i] * animProgress;
            if (sweep > 0) {
                paint.setColor(colors[i]);
                canvas.drawArc(oval, start, sweep, false, paint);
            }
            // The start advances even for a zero sweep, which adds nothing, so the next arc begins
            // where the last one ended.
            start += sweep;
        }
    }
}
