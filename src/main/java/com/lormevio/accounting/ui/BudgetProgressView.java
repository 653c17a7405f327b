package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * Ring of a total budget: the arc is the spent part, the number in the middle the spent percent.
 * Over budget the whole ring turns to the overspend colour.
 */
public class BudgetProgressView extends View {

    private static final int OVER_COLOR = 0xffff5252;

    /**
     * Spent over budget; may be above 1, Infinity (nothing budgeted) or NaN (nothing at all).
     */
    private float ratio;

    private int ringColor;

    private int progressColor;

    private int textColor;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF oval = new RectF();

    public BudgetProgressView(Context context) {
        super(context);
        init(context);
    }

    public BudgetProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BudgetProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ringColor = ContextCompat.getColor(context, R.color.c_divider);
        progressColor = ContextCompat.getColor(context, R.color.c_primary);
        textColor = ContextCompat.getColor(context, R.color.c_text_primary);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(float ratio) {
        this.ratio = Float.isNaN(ratio) ? 0f : ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        boolean over = ratio > 1f;
        float stroke = size * 0.08f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2 - stroke / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(ringColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(over ? OVER_COLOR : progressColor);
        canvas.drawArc(oval, -90, 360f * Math.max(0f, Math.min(1f, ratio)), false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(over ? OVER_COLOR : textColor);
        paint.setTextSize(size * 0.16f);
        String text = Float.isInfinite(ratio) ? "超支" : Math.round(ratio * 100) + "%";
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2, paint);
    }
}
