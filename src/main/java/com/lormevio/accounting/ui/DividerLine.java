/*
 * Draws a horizontal divider along the bottom edge of the padded content area, with a small upward
 * triangular notch at its centre whose inside is then painted with the background colour. Stroke
 * width and colour come from styled attributes, which the constructors read once. onDraw reuses
 * one Path and one Paint, rebuilding the path and restoring the paint settings on every pass.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

/**
 * Description:
 * 分割线
 **/

public class DividerLine extends View {

    /**
     * Line colour; falls back to the c_divider colour resource when the attribute is absent.
     */
    private int color;

    /**
     * Line width in pixels; 1 when the attribute is unset.
     */
    private float strokeWidth;

    private Paint paint;

    private Path path;

    public DividerLine(Context context) {
        super(context);
        loadAttributes(null, 0);
    }

    public DividerLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0);
    }

    public DividerLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs, defStyleAttr);
    }

    private void loadAttributes(AttributeSet attrs, int defStyle) {
        // Indices 0 and 1 below are the first and second entries of the DividerLine styleable; the
        // TypedArray is recycled once both reads are done.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.DividerLine, defStyle, 0);
        strokeWidth = a.getDimension(0, 1f);
        color = a.getColor(1, getResources().getColor(R.color
                .c_divider));
        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        float center = paddingLeft + contentWidth / 2f;
        // The line sits on the bottom content edge, and the notch apex touches the top content
        // edge.
        float baseY = paddingTop + contentHeight;

        path.reset();
        // Example: 200px wide, no padding, 10px tall, with 5dp taken as 10px, gives the points
        // (0,10), (90,10), (100,0), (110,10) and (200,10).
        path.moveTo(paddingLeft, baseY);
        path.lineTo(center - AppUtils.dpToPx(getContext(), 5.0F), baseY);
        path.lineTo(center, paddingTop);
        path.lineTo(center + AppUtils.dpToPx(getContext(), 5.0F), baseY);
        path.lineTo(paddingLeft + contentWidth, baseY);

        // Set again on every draw because the fill pass below leaves the paint at 1px,
        // FILL_AND_STROKE, in the background colour.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(center - AppUtils.dpToPx(getContext(), 5.0F), baseY);
        path.lineTo(center, paddingTop);
        path.lineTo(center + AppUtils.dpToPx(getContext(), 5.0F), baseY);
        path.close();

        // The closed triangle is painted in c_bg over the first pass, covering the divider colour
        // inside the notch.
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(getResources().getColor(R.color.c_bg));
        //fill the notch with the background colour
        canvas.drawPath(path, paint);
    }

}
