/*
 * Drawable of a rounded square filled with one colour, with the first character of a name centred
 * on it in white. It draws the largest square that fits centred in its bounds, so it keeps its
 * shape in any bounds.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * Rounded square in a colour, with the first character of a name on it in white; the icon of an
 * item (a member) that has no picture.
 */
public class ColorSquareDrawable extends Drawable {

    private final String text;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF rect = new RectF();

    public ColorSquareDrawable(String text, int color) {
        // offsetByCodePoints keeps a character made of two chars whole; a null or empty name gives
        // empty text, and then no letter is drawn.
        this.text = TextUtils.isEmpty(text) ? "" : text.substring(0, text.offsetByCodePoints(0, 1));
        paint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) {
            return;
        }
        // Example: bounds of 100 by 60 give a 60-wide square from x 20 to 80.
        rect.set(bounds.exactCenterX() - size / 2, bounds.exactCenterY() - size / 2,
                bounds.exactCenterX() + size / 2, bounds.exactCenterY() + size / 2);
        // The corner radius is one eighth of the side.
        canvas.drawRoundRect(rect, size / 8, size / 8, paint);
        if (text.length() > 0) {
            // The letter height is half the side.
            textPaint.setTextSize(size * 0.5f);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Subtracting the mean of ascent (negative) and descent lowers the baseline so the
            // glyph sits centred vertically, rather than resting on the centre line.
            canvas.drawText(text, rect.centerX(), rect.centerY() - (metrics.ascent + metrics.descent) / 2, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the square's paint takes the filter; the letter stays white.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave parts of the bounds transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
