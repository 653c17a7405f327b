package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lormevio.accounting.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker: the items scroll past a middle row, and the item resting there is the pick.
 * Items come from setData, or from android:entries in the layout.
 */
public class WheelView extends View {

    private static final int VISIBLE_COUNT = 5;

    private List<String> data = new ArrayList<>();

    private int currentPos = 0;

    /**
     * Offset of the middle row from the top of the first item; at rest it is currentPos * itemHeight.
     */
    private float scrollY = 0;

    private int itemHeight;

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int textColor;

    private float downY;

    private float lastY;

    private boolean dragging;

    private int touchSlop;

    private ValueAnimator animator;

    private OnDateSelectListener listener;

    public WheelView(Context context) {
        super(context);
        init(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelView);
        CharSequence[] entries = a.getTextArray(R.styleable.WheelView_android_entries);
        a.recycle();
        if (entries != null) {
            for (CharSequence entry : entries) {
                data.add(entry.toString());
            }
        }
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        itemHeight = (int) (textSize * 2.2f);
        textColor = ContextCompat.getColor(context, R.color.c_text_primary);
        linePaint.setColor(ContextCompat.getColor(context, R.color.c_divider));
        linePaint.setStrokeWidth(Math.max(1, context.getResources().getDisplayMetrics().density));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setData(List<String> items) {
        data = new ArrayList<>(items);
        // The pick stays where it was when the new list still has that item.
        currentPos = clamp(currentPos);
        stopScroll();
        scrollY = currentPos * itemHeight;
        invalidate();
    }

    public List<String> getWhellData() {
        return data;
    }

    public int getCurrentPos() {
        return currentPos;
    }

    public void setCurrentPos(int pos) {
        setCurrentPos(pos, false);
    }

    /**
     * Picks the item at pos (kept within the list) and tells the listener when the pick changed.
     */
    public void setCurrentPos(int pos, boolean smooth) {
        int newPos = clamp(pos);
        stopScroll();
        if (smooth && getWindowToken() != null) {
            animator = ValueAnimator.ofFloat(scrollY, newPos * itemHeight);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollY = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            scrollY = newPos * itemHeight;
            invalidate();
        }
        if (newPos != currentPos) {
            currentPos = newPos;
            if (listener != null) {
                listener.onDateSelect();
            }
        }
    }

    public void setOnDateSelectListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    private int clamp(int pos) {
        return Math.max(0, Math.min(pos, data.size() - 1));
    }

    private void stopScroll() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(itemHeight * VISIBLE_COUNT + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = -(metrics.ascent + metrics.descent) / 2;
        int nearest = Math.round(scrollY / itemHeight);
        for (int i = 0, size = data.size(); i < size; i++) {
            float y = centerY + i * itemHeight - scrollY;
            if (y < -itemHeight || y > getHeight() + itemHeight) {
                continue;
            }
            // Items fade with their distance from the middle row.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (VISIBLE_COUNT / 2f)));
            textPaint.setColor(textColor);
            textPaint.setAlpha(i == nearest ? 255 : (int) (200 * (1f - distance * 0.7f)));
            canvas.drawText(data.get(i), centerX, y + baseline, textPaint);
        }
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScroll();
                downY = lastY = event.getY();
                dragging = false;
                // The wheel keeps the gesture, so a bottom sheet around it does not move instead.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scrollY -= event.getY() - lastY;
                    scrollY = Math.max(0, Math.min(scrollY, (data.size() - 1) * itemHeight));
                    invalidate();
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // The wheel settles on the item nearest the middle row.
                    setCurrentPos(Math.round(scrollY / itemHeight), true);
                } else {
                    // A tap picks the tapped row.
                    int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                    setCurrentPos(currentPos + rows, true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setCurrentPos(Math.round(scrollY / itemHeight), true);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopScroll();
        scrollY = currentPos * itemHeight;
        super.onDetachedFromWindow();
    }

    /**
     * Told when the picked item changes.
     */
    public interface OnDateSelectListener {
        void onDateSelect();
    }
}
