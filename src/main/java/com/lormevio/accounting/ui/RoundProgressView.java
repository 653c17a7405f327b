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
 * Small ring showing a percent: the arc grows clockwise from the top in the progress colour, with
 * the number in the middle.
 */
public class RoundProgressView extends View {

    private int progress;

    private int proColor = 0xff777777;

    private int ringColor;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF oval = new RectF();

    public RoundProgressView(Context context) {
        super(context);
        init(context);
    }

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ringColor = ContextCompat.getColor(context, R.color.c_divider);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * percent from 0 to 100.
     */
    public void setProgress(int percent) {
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public void setProColor(int color) {
        proColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawRing(canvas, progress / 100f, proColor, progress + "%", proColor, 0.28f);
    }

    /**
     * Draws the ring with the arc of the given fraction (0 to 1) from the top, and the text in the
     * middle at textScale of the ring's size.
     */
    protected void drawRing(Canvas canvas, float fraction, int arcColor, String text, int textColor,
                            float textScale) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size * 0.08f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2 - stroke / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(ringColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(arcColor);
        canvas.drawArc(oval, -90, 360f * fraction, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(size * textScale);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2, paint);
    }
}
