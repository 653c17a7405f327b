package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lormevio.accounting.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * ImageView for the icons that the data names (category, book and member icons): a name is the
 * name of a drawable of this package. The icon can be tinted with a colour, and an avatar can get
 * a ring around it.
 */
public class JZImageView extends AppCompatImageView {

    /**
     * Icons already looked up, by name, shared by all views; emptied when memory runs low.
     */
    private static final Map<String, Drawable.ConstantState> iconCache = new HashMap<>();

    private int strokeColor = Color.TRANSPARENT;

    private Paint strokePaint;

    public JZImageView(Context context) {
        super(context);
    }

    public JZImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JZImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the drawable named iconName; an unknown or empty name leaves the view empty. The tint
     * is kept.
     */
    public void setImageName(String iconName) {
        setImageDrawable(loadIcon(getContext(), iconName));
    }

    /**
     * Shows the drawable named iconName tinted with colorString.
     */
    public void setImageName(String iconName, String colorString) {
        setImageName(iconName);
        setImageColor(AppUtils.parseColor(colorString));
    }

    public void setImageColor(@ColorInt int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void clearImageColor() {
        clearColorFilter();
    }

    public void resetImageColor() {
        clearColorFilter();
    }

    /**
     * Clears image and tint, for a view that is reused for another item.
     */
    public void resetImage() {
        setImageDrawable(null);
        clearColorFilter();
    }

    /**
     * Draws a ring of this colour around the round image.
     */
    public void setStroke(int color) {
        strokeColor = color;
        invalidate();
    }

    public static void clearMemoryCache() {
        synchronized (iconCache) {
            iconCache.clear();
        }
    }

    private static Drawable loadIcon(Context context, String iconName) {
        if (TextUtils.isEmpty(iconName)) {
            return null;
        }
        Drawable.ConstantState state;
        synchronized (iconCache) {
            state = iconCache.get(iconName);
        }
        if (state == null) {
            int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            if (id == 0) {
                return null;
            }
            Drawable drawable = ContextCompat.getDrawable(context, id);
            state = drawable == null ? null : drawable.getConstantState();
            if (state == null) {
                return drawable;
            }
            synchronized (iconCache) {
                iconCache.put(iconName, state);
            }
        }
        // Each view gets its own copy, so a tint or alpha on one view leaves the others alone.
        return state.newDrawable(context.getResources()).mutate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokeColor != Color.TRANSPARENT) {
            if (strokePaint == null) {
                strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            }
            strokePaint.setColor(strokeColor);
            float half = strokePaint.getStrokeWidth() / 2;
            float radius = Math.min(getWidth(), getHeight()) / 2f - half;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, strokePaint);
        }
    }
}
