/*
 * Draws a colour swatch: a filled circle of the set colour, centred in the view, and a white tick
 * on top when it is checked. Both setters invalidate, so a change shows on the next frame.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Colour swatch: a round spot of the colour, with a white tick when it is the chosen one.
 */
public class CardColorView extends View {

    /**
     * The swatch is this grey until setColor is called.
     */
    private int color = 0xff777777;

    private boolean checked;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Path path = new Path();

    public CardColorView(Context context) {
        super(context);
    }

    public CardColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius fits the smaller padded side; e.g. 48 by 40 with padding 4 on each side gives
        // min(40, 32) / 2 = 16.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        if (radius <= 0) {
            return;
        }
        // The paint is shared with the tick's stroke, so fill style and colour are set again on
        // every draw.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
        if (checked) {
            paint.setStyle(Paint.Style.STROKE);
            // Stroke width and tick points scale with the radius: from left of centre, down to
            // just left of the middle, then up to the right, so the tick fits any size.
            paint.setStrokeWidth(radius * 0.15f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.WHITE);
            path.reset();
            path.moveTo(cx - radius * 0.4f, cy);
            path.lineTo(cx - radius * 0.1f, cy + radius * 0.3f);
            path.lineTo(cx + radius * 0.45f, cy - radius * 0.3f);
            canvas.drawPath(path, paint);
        }
    }
}
