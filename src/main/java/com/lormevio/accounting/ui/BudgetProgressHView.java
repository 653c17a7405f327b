/*
 * Horizontal budget bar for a category. setProgress stores the spent and budget amounts, and
 * refresh invalidates the view. onDraw paints a rounded track in the divider colour, then over it
 * a fill whose width is the spent share of the budget. When cost is above budget the whole bar
 * fills in the overspend colour.
 */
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
 * Bar of a category budget: filled from the left by the spent part, in the overspend colour when
 * more was spent than budgeted. setProgress stores the amounts and refresh draws them.
 */
public class BudgetProgressHView extends View {

    /**
     * Fill colour used when cost is above budget.
     */
    private static final int OVER_COLOR = 0xffff5252;

    private float cost;

    private float budget;

    private int barColor;

    private int progressColor;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF rect = new RectF();

    public BudgetProgressHView(Context context) {
        super(context);
        init(context);
    }

    public BudgetProgressHView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BudgetProgressHView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        barColor = ContextCompat.getColor(context, R.color.c_divider);
        progressColor = ContextCompat.getColor(context, R.color.c_primary);
    }

    public void setProgress(float cost, float budget) {
        this.cost = cost;
        this.budget = budget;
    }

    public void refresh() {
        // setProgress does not invalidate, so this call is what makes new amounts appear.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Nothing is drawn until the view has room inside its padding.
        if (right <= left || bottom <= top) {
            return;
        }
        // A corner radius of half the height gives the bar round ends.
        float radius = (bottom - top) / 2;
        paint.setColor(barColor);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);

        boolean over = cost > budget;
        // Example: cost 30 and budget 120 give 0.25, a quarter of the width. Any overspend gives
        // 1. A budget of 0 or less without overspend gives 0, and a negative cost clamps to 0.
        float ratio = over ? 1f : (budget > 0 ? Math.max(0f, cost / budget) : 0f);
        // At zero share only the track is drawn.
        if (ratio > 0) {
            paint.setColor(over ? OVER_COLOR : progressColor);
            rect.set(left, top, left + (right - left) * ratio, bottom);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
