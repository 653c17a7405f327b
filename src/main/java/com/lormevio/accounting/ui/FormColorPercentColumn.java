/*
 * Draws a filled rounded bar that spans the full padded content height and grows from the left
 * edge to a fraction of the content width. Colour and fraction come from setters that schedule a
 * redraw, and the corner radius is worked out on the first draw.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.util.AppUtils;

/**
 * Description:
 * 颜色占比柱状图
 **/

public class FormColorPercentColumn extends View {

    /**
     * Opaque grey until setColor is called.
     */
    private int color = 0xff777777;

    /**
     * Share of the content width to fill; only the annotation states 0..1, and the code does not
     * clamp it.
     */
    private float percent = .8f;

    private Paint paint;

    private RectF rect;

    /**
     * -1 marks the radius as not yet computed; the first onDraw replaces it with 3dp in pixels,
     * and that value is kept afterwards.
     */
    private float radius = -1;

    public FormColorPercentColumn(Context context) {
        super(context);
        init();
    }

    public FormColorPercentColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormColorPercentColumn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
        // postInvalidate lets the setters be called off the UI thread as well.
        postInvalidate();
    }

    public void setPercent(@FloatRange(from = 0f, to = 1f) float percent) {
        this.percent = percent;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        if (radius == -1) {
            radius = AppUtils.dpToPx(getContext(), 3.0F);
        }
        // Example: content from left 10 that is 100px wide, with percent 0.8, gives a bar from 10
        // to 90.
        rect.set(left, top, left + (right - left) * percent, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

}
