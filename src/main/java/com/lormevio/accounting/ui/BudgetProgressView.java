package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.lormevio.accounting.R;

/**
 * Ring of a total budget: the arc is the spent part, the number in the middle the spent percent.
 * Over budget the whole ring turns to the overspend colour.
 */
public class BudgetProgressView extends RoundProgressView {

    private static final int OVER_COLOR = 0xffff5252;

    /**
     * Spent over budget; may be above 1, Infinity (nothing budgeted) or NaN (nothing at all).
     */
    private float ratio;

    private int progressColor;

    private int textColor;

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
        progressColor = ContextCompat.getColor(context, R.color.c_primary);
        textColor = ContextCompat.getColor(context, R.color.c_text_primary);
    }

    public void setProgress(float ratio) {
        this.ratio = Float.isNaN(ratio) ? 0f : ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean over = ratio > 1f;
        String text = Float.isInfinite(ratio) ? "超支" : Math.round(ratio * 100) + "%";
        drawRing(canvas, Math.max(0f, Math.min(1f, ratio)), over ? OVER_COLOR : progressColor, text,
                over ? OVER_COLOR : textColor, 0.16f);
    }
}
