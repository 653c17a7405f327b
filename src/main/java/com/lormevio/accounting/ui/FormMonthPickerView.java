/*
 * Draws a horizontal strip of month labels that the user drags, flings or taps, and snaps it so
 * one item sits in a centre slot drawn in the selected colour; the settled item is reported to a
 * DateSelectListener. setMinAndMaxDate fixes the range and calls buildDates, which fills dates
 * oldest first: months, a year item after each December and after the newest month, then a
 * trailing total item. scrollToDefault then jumps to the position encoded by defaultPos. The one
 * piece of scroll state is scrollOffset, zero or negative, where the item index is -scrollOffset /
 * itemWidth. Touch input moves scrollOffset directly or through the scroller; computeScroll steps
 * the scroller and, once both finger and scroller are idle, settleScroll snaps to the nearest
 * item, after which checkSelectionChanged notifies the listener once per new index.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 横向滑动的月份选择控件
 */
public class FormMonthPickerView extends View implements GestureDetector.OnGestureListener {


    /**
     * One strip item: month is 0-11 for a month item and -1 for year and total items, and year is
     * -1 only for the total item; these two values are what the listener receives.
     */
    public static class MDate {
        public final String label;
        public final int month, year;

        public MDate(String label, int month, int year) {
            this.label = label;
            this.month = month;
            this.year = year;
        }

        @Override
        public String toString() {
            return "MDate{" +
                    "y=" + year +
                    ", m=" + month +
                    ", t='" + label + '\'' +
                    '}';
        }
    }

    public interface DateSelectListener {
        public void onDateSelected(int year, int month);
    }

    /**
     * itemWidth is the view width divided by this, so six slots span the view.
     */
    private static final int VISIBLE_COUNT = 6;
    /**
     * Duration in milliseconds of the snap animation started by settleScroll.
     */
    private static final int FLING_DURATION = 300;

    /**
     * Extra pixels added to the view width when centring and laying out items, so the centre slot
     * and side items shift right by half this amount.
     */
    private float edgeOffset;
    private float textSize;
    private int gap;
    private int itemWidth;
    private int itemHeight;
    private int itemPadding;

    private int textColor;
    private int selectedColor;

    private DateSelectListener listener;

    private int selectedPos = -1;
    /**
     * Horizontal scroll in pixels, zero or negative; 0 shows the first item in the centre and
     * -itemWidth * (dates.size() - 1) shows the last.
     */
    private int scrollOffset;

    /**
     * defaultPos 的表示方法：
     * 为负时从末尾倒数：-1 为合计，-2 为年份，-3 为当前月；
     * 为非负时从头开始计算。
     *
     * @see #setDefaultPos(int) 查看defaultPos
     */
    private int defaultPos = -3;
    private Logger logger = new Logger();
    private int startYear = -1;
    private int startMonth = -1;

    /**
     * 最小日期
     *
     * @see #setMinAndMaxDate(int, int, int, int)
     */
    private int maxYear;
    /**
     * 最小日期
     *
     * @see #setMinAndMaxDate(int, int, int, int)
     */
    private int maxMonth;
    /**
     * Rebuilt by buildDates and ordered oldest first, so index 0 is the earliest month and the
     * last index is the total item.
     */
    private List<MDate> dates = new ArrayList<>();

    private GestureDetectorCompat gestureDetector;
    private ScrollerCompat scroller;
    /**
     * Set from onDown until ACTION_UP so settleScroll does not snap while the finger is still
     * down.
     */
    private boolean isTouching = false;
    /**
     * 0 until the first onScroll of a gesture decides it, 1 when this view owns a horizontal drag,
     * -1 when the gesture was handed back to the parent.
     */
    int scrollState;
    /**
     * Reused for every label rectangle so onDraw allocates nothing per frame.
     */
    private Rect tempRect = new Rect();

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


    public FormMonthPickerView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public FormMonthPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public FormMonthPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FormMonthPickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    /**
     * 初始化属性值
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by index 0, 1 and 3 of the styleable array, with 50 px as the edge
        // offset fallback.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FormMonthPickerView);

        selectedColor = typedArray.getColor(1, ContextCompat.getColor(context, R.color.c_primary));
        textColor = typedArray.getColor(0, ContextCompat.getColor(context, R.color.c_text_primary));
        edgeOffset = typedArray.getDimensionPixelOffset(3, 50);
        typedArray.recycle();

        float density = context.getResources().getDisplayMetrics().density;

        textSize = density * 12;
        itemPadding = (int) (density * 11);
        gap = (int) density;

        textPaint.setTextSize(textSize);

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Needs the text size set just above; the item height is twice the font's line height, and
        // labels are laid out in a band this tall at the bottom of the view.
        itemHeight = (int) (metrics.bottom - metrics.top) * 2;

        textPaint.setTextAlign(Paint.Align.CENTER); // config painting to draw text in center

        gestureDetector = new GestureDetectorCompat(context, this);
        scroller = ScrollerCompat.create(context);

        // Default range with no explicit start: the list runs from the current month back to
        // December 2015.
        setMinAndMaxDate(2015, 11, -1, -1);
    }


    /**
     * Only stores the colour; it shows on the next redraw.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    //月使用0-11
    public void setMinAndMaxDate(int maxYear, int maxMonth, int newstartYear, int newstartMonth) {
        // Clamps the start and end of the range, recomputes defaultPos so it still points at the
        // current month when the start lies in the future, then rebuilds the list.
        final Calendar calendar = Calendar.getInstance();
        final int curYear = calendar.get(Calendar.YEAR);
        final int curMonth = calendar.get(Calendar.MONTH);

        // Every call resets the default to the current month's slot counted from the end, three
        // from the end when the list ends at the current month.
        defaultPos = -3;
        if (newstartYear != -1 && newstartMonth != -1) {
            // A start year in the past becomes the current year.
            startYear = Math.max(newstartYear, curYear);
            // A start before the current month falls back to the current month, so the list
            // never ends before today.
            startMonth = Math.max(0, Math.min(11, newstartYear < curYear
                    || (newstartYear == curYear && newstartMonth < curMonth) ? curMonth : newstartMonth));
            // Same year but later month: each extra month pushes the current month one slot
            // further from the end; April with start July gives -3 - 3 = -6.
            if (startYear == curYear && startMonth != curMonth) {
                defaultPos -= startMonth - curMonth;
            } else if (startYear != curYear) {
                // Example: current April 2024, start February 2025 gives -3 - 8 - 2 - 0 - 1 = -14,
                // which skips May to December, January and February, and the 2024 year label.
                defaultPos -= (11 - curMonth);//当年剩余的月份
                defaultPos -= startMonth + 1;//到最前面一年的最前面一月
                if (startYear - curYear > 1) {//要是中间有整年
                    defaultPos -= ((startYear - curYear - 1) * 12);//计算整年的月
                }
                defaultPos -= (startYear - curYear);//年份项
            }
        }

        //最小年份和月份
        this.maxMonth = Math.max(0, Math.min(maxMonth, curYear > maxYear ? 11 : curMonth));
        // The oldest bound is never later than the current year; the month bound above becomes the
        // current month's index when the year bound is this year or later.
        this.maxYear = Math.min(maxYear, curYear);

        buildDates();
    }

    /**
     * Walks backwards month by month from the start (or today), then reverses, so the list is
     * ascending with the total item last.
     */
    private void buildDates() {
        dates.clear();
        final Calendar calendar = Calendar.getInstance();
        if (startYear != -1 && startMonth != -1) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.YEAR, startYear);
            calendar.set(Calendar.MONTH, startMonth);
        }
        dates.add(new MDate("合计", -1, -1));
        // The newest year item uses the bare year number, while year items added in the loop carry
        // a 年 suffix.
        dates.add(new MDate(String.valueOf(calendar.get(Calendar.YEAR)), -1, calendar.get(Calendar.YEAR)));
        do {
            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH);
            dates.add(new MDate((month + 1) + "月", month, year));
            // The month that first reaches the oldest bound is still added before the loop stops,
            // so the list always has at least one month.
            if (year < this.maxYear || (year == this.maxYear && month <= this.maxMonth)) {
                break;
            }
            //当前月份为一月时添加上一年的年份项
            if (month == Calendar.JANUARY) {
                // Added while walking backwards, so after the reverse this label lands right after
                // that year's December; it is skipped when the loop stops at a January.
                dates.add(new MDate((year - 1) + "年", -1, year - 1));
            }
            calendar.add(Calendar.MONTH, -1);
        } while (true);
        Collections.reverse(dates);
        // Resetting makes the next settle report a selection even if the index number is
        // unchanged.
        selectedPos = -1;

        scrollToDefault();
    }

    /**
     * Jumps without animation to defaultPos; it is skipped in the layout editor.
     */
    public void scrollToDefault() {
        if (!isInEditMode()) {

            // Deferred with post; if itemWidth is still zero when it runs, every index maps to
            // offset 0.
            post(new Runnable() {
                @Override
                public void run() {
                    // A non-negative default is one-based (1 means index 0); a negative one counts
                    // from the end, so -1 is the total and -3 with a 20-item list is index 17.
                    final int newPos = defaultPos >= 0 ? defaultPos - 1 : dates.size() + defaultPos;
                    setCurrentPos(newPos, false);
                }
            });

        }
    }

    /**
     * Only stores the value; it is used at the next scrollToDefault, and setMinAndMaxDate
     * overwrites it.
     */
    public void setDefaultPos(int defaultPos) {
        this.defaultPos = defaultPos;
    }

    /**
     * Converts a year and month to a from-the-end defaultPos, assuming the list ends at the
     * current month; a future date is logged and ignored, and a year of -1 selects the total item.
     */
    public void setDefaultPos(int mYear, int mMonth) {
        //参看 defaultPos 的表示方法
        int defaultPos = -1;
        final Calendar calendar = Calendar.getInstance();
        final int curYear = calendar.get(Calendar.YEAR);
        final int curMonth = calendar.get(Calendar.MONTH);
        final long curTime = calendar.getTimeInMillis();

        if (mYear > curYear || (mYear == curYear && mMonth > curMonth)) {
            logger.d("时间大于当前时间？？？？？");
            return;
        }

        if (mMonth == -1 && mYear != -1) {
            // Each full year back adds 13 slots, 12 months plus its label; current April 2024 and
            // year 2023 give -(0 + 3 + 4) = -7, the 2023 label.
            defaultPos = (curYear == mYear) ? -2 : -(13 * (curYear - mYear - 1) + curMonth + 4);
        } else if (mYear != -1) {
            // Current April 2024 and December 2023 give -(13 - 8 + 3) = -8.
            defaultPos = (curYear == mYear && curMonth == mMonth) ? -3 : -(13 * (curYear - mYear) + (curMonth - mMonth) + 3);
        }
        setDefaultPos(defaultPos);
    }

    @Nullable
    public MDate getCurrentDate() {
        MDate curDate = null;
        if (itemWidth > 0) {
            // Index is the centred item, clamped to the list; null is returned before the first
            // size change.
            final int pos = Math.max(0, Math.min(-scrollOffset / itemWidth, dates.size() - 1));
            if (pos >= 0 && pos < dates.size()) {
                curDate = dates.get(pos);
            }
        }
        return curDate;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Set on every resize, but scrollOffset is left unchanged, so a width change can leave the
        // strip between items until the next settle.
        itemWidth = w / VISIBLE_COUNT;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dates.size() == 0) {
            return;
        }
        // Layout width includes the edge offset; minX is the left edge of the centre slot, (600 +
        // 0 - 100) / 2 = 250 for a 600 px view.
        final int edgedWidth = (int) (getWidth() + edgeOffset);
        final int mViewHeight = getHeight();
        final int minX = (edgedWidth - itemWidth) >> 1;

        final int scrollValue = -scrollOffset;

        // cp is the item under the centre slot and offset is how far the strip has moved past its
        // left edge, within 0 to itemWidth - 1 while scrollOffset is not positive.
        final int cp = Math.max(0, Math.min(scrollValue / itemWidth, dates.size() - 1));
        final int offset = scrollValue % itemWidth;

        textPaint.setTextSize(textSize);
        textPaint.setColor(selectedColor);
        textPaint.setStyle(Paint.Style.FILL);

        {
            // draw selected field
            canvas.save();
            // Everything drawn in this block is clipped to the centre slot, so only the parts of
            // labels inside it appear in the selected colour.
            canvas.clipRect(minX, 0, minX + itemWidth, mViewHeight);
            MDate date = dates.get(cp);
            // Top is given as the view height and bottom as height minus itemHeight; drawLabel
            // only uses the midpoint, so the baseline sits itemHeight / 2 above the bottom.
            tempRect.set(minX - offset, mViewHeight, minX - offset + itemWidth, mViewHeight - itemHeight);
            textPaint.setStyle(Paint.Style.FILL);
            drawLabel(date.label, canvas, tempRect, textPaint);

            if (offset < 0) {
                tempRect.set(minX - offset - itemWidth, mViewHeight, minX - offset, mViewHeight - itemHeight);
                drawLabel(dates.get(cp - 1).label, canvas, tempRect, textPaint);
            } else if (offset > 0) {
                tempRect.set(minX - offset + itemWidth, mViewHeight, minX - offset + itemWidth * 2, mViewHeight - itemHeight);
                drawLabel(dates.get(cp + 1).label, canvas, tempRect, textPaint);
            }

            // draw the directly previous / next field
            if (offset < 0 && cp > 0) {
                // draw previous field
                date = dates.get(cp - 1);

                textPaint.setColor(textColor);

                tempRect.set(tempRect.left - itemWidth, mViewHeight, tempRect.left, mViewHeight - itemHeight);
                textPaint.setStyle(Paint.Style.FILL);
                drawLabel(date.label, canvas, tempRect, textPaint);
            } else if (offset > 0 && cp < dates.size() - 1) {
                // draw next field
                date = dates.get(cp + 1);

                tempRect.set(tempRect.right, mViewHeight, tempRect.right + itemWidth, mViewHeight - itemHeight);
                textPaint.setColor(textColor);
                textPaint.setStyle(Paint.Style.FILL);
                drawLabel(date.label, canvas, tempRect, textPaint);
            }
            canvas.restore();
        }

         {
        // draw others fields
        canvas.save();
        // Side items are first clipped to the area left of the centre slot, then to the area right
        // of it.
        canvas.clipRect(0, 0, minX, mViewHeight);

        // Items drawn on each side of cp: 600 px width, no edge offset and itemWidth 100 give 500
        // / 200 + 1 = 3.
        final int directCount = (edgedWidth - itemWidth) / (itemWidth * 2) + 1;
        // Left edge of item cp - directCount; with the numbers above it is 250 - 300 - offset.
        final int basicLeft = minX - directCount * itemWidth - offset;
        textPaint.setTextSize(textSize);
        boolean drawRect = false;
        // 绘制当前项两侧可见的项
        for (int i = cp - directCount, index = 0; i < cp + directCount + 1; i++, index++) {
            if (i < 0 || i >= dates.size()) {
                continue;
            }
            // Indexes past either end are skipped, but index still advances so the rest stay in
            // their slots.
            int left = basicLeft + itemWidth * index;
            MDate date = dates.get(i);
            tempRect.set(left, mViewHeight, left + itemWidth, mViewHeight - itemHeight);
            textPaint.setColor(textColor);
            textPaint.setStyle(Paint.Style.FILL);

            drawLabel(date.label, canvas, tempRect, textPaint);

            // The first item whose right edge passes minX marks the end of the left side; the clip
            // switches once, to the area right of the centre slot.
            if (!drawRect && left + itemWidth > minX) {
                drawRect = true;
                // The left clip is dropped by restoring, as a REPLACE clip throws from Android 9 on.
                canvas.restore();
                canvas.save();
                canvas.clipRect(itemWidth + minX, 0, edgedWidth, mViewHeight);
            }
        }
            canvas.restore();
        }
    } // onDraw

    public DateSelectListener getListener() {
        return listener;
    }

    public void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Clamps pos to the list and either animates there or jumps; the jump reports the selection
     * now, while the animated path reports it after computeScroll settles.
     */
    public void setCurrentPos(int pos, boolean animate) {

        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }

        final int idx = Math.max(0, Math.min(pos, dates.size() - 1));
        // With itemWidth still zero every index gives offset 0.
        final int newOffset = -idx * itemWidth;
        if (animate) {
            scroller.startScroll(scrollOffset, 0, newOffset - scrollOffset, 0);
        } else {
            scrollOffset = newOffset;
            checkSelectionChanged();
        }
        postInvalidate();
    }

    /**
     * Index under the centre, not clamped; it needs a non-zero itemWidth.
     */
    public int getCurrentPos() {
        return -scrollOffset / itemWidth;
    }

    /**
     * Draws the text centered in the given rect.
     *
     * @param text  The text to display
     * @param draw  The canvas to draw on
     * @param rect  The rect in which  text displaying
     * @param paint The paint object used to draw
     */
    protected void drawLabel(String text, Canvas draw, Rect rect, Paint paint) {
        // Null or empty labels are skipped; the text is centred horizontally by the paint's CENTER
        // alignment set in initAttributes.
        if (!TextUtils.isEmpty(text)) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            draw.drawText(text, rect.centerX(), (rect.top + (rect.bottom - rect.top) / 2), paint);
        }
    }

    /**
     * Snaps to the nearest item once the finger is up and the scroller is idle; computeScroll
     * calls it again when the snap ends, and that call finds no remainder and reports the
     * selection.
     */
    private void settleScroll() {
        if (!isTouching && scroller.isFinished()) {

            // mod is how many pixels the strip is past the previous item; itemWidth 100 and
            // scrollOffset -230 give 30.
            int mod = -scrollOffset % (itemWidth * dates.size()) % itemWidth;

            if (mod == 0) { // just check selection is changed
                checkSelectionChanged();
            } else {
                // Up to half an item scrolls back (-230 + 30 = -200, index 2); more than half
                // scrolls forward (-270 gives 70 - 100 = -30, reaching -300, index 3).
                int edgeWidth = itemWidth / 2;
                if (mod > 0 && mod <= edgeWidth) {
                    mod = mod; // left offset
                } else if (mod > edgeWidth) {
                    mod += -itemWidth; // right offset
                } else if (mod < 0 && mod >= -edgeWidth) {
                    mod = mod; // right offset
                } else {
                    mod += itemWidth; // left offset
                }
                // settle
                scroller.startScroll(scrollOffset, 0, mod, 0, FLING_DURATION);
                invalidate();
            }
        }
    }

    /**
     * Called during drawing: while the scroller runs it copies its position and redraws, and once
     * it stops it tries to settle.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();
            invalidate();
        } else { // scroll finished, check settle
            settleScroll();
        }
        super.computeScroll();
    }

    /**
     * Notifies only when the scroller is idle and the centred index differs from the last reported
     * one, so repeated settles report once.
     */
    void checkSelectionChanged() {
        if (scroller.isFinished() && itemWidth > 0) {
            int newPos = -scrollOffset / itemWidth;
            if (selectedPos != newPos) {
                selectedPos = newPos;
                notifyDateSelected();
            }
        }
    }

    private void notifyDateSelected() {
        if (listener != null && dates != null && selectedPos >= 0 && selectedPos <= dates.size() - 1) {

            MDate date = dates.get(selectedPos);
            // A year item reports month -1 and the total item reports year and month -1.
            listener.onDateSelected(date.year, date.month);
        }
    }


    /**
     * The release is handled before the detector sees ACTION_UP; a snap started here is replaced
     * when the detector then flings or scrolls to a tapped item.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onTouchRelease();
        }
        return gestureDetector.onTouchEvent(event);
    }

    public void onTouchRelease() {
        isTouching = false;
        if (scroller.isFinished()) {
            settleScroll();
        }
    }

    /**
     * Stops any running animation, resets the gesture direction, and stops the parent from
     * intercepting until onScroll decides.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        isTouching = true;
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
            postInvalidate();
        }
        scrollState = 0;
        getParent().requestDisallowInterceptTouchEvent(true);
        // Returning true lets the detector deliver the later scroll, fling and tap callbacks.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Animates to the tapped item, counted in whole slots from the centre slot and clamped to the
     * list.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        float x = e.getX();
        final int scrollValue = -scrollOffset;
        final int cp = Math.max(0, Math.min(scrollValue / itemWidth, dates.size() - 1));
        final int offset = scrollValue % itemWidth;

        // This counts the items between the tap and the centred one. Example: width 600, no edge
        // offset, itemWidth 100, offset 0 and a tap at 420 give floor(1.7) = 1, the next item.
        final int minX = ((int) (getWidth() + edgeOffset) - itemWidth) >> 1;
        int count = (int) Math.floor((x - minX + offset) / itemWidth);

        setCurrentPos(Math.max(0, Math.min(dates.size() - 1, count + cp)), true);
        return true;
    }

    /**
     * The first scroll of a gesture decides ownership; later calls move the strip or keep
     * returning false.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        if (scrollState == 0) {
            int currentOffset = scrollOffset - (int) distanceX;//偏移量

            // Clamped offset for this move; a difference means the drag would pass the first or
            // last item.
            int validOffset = -Math.max(0, Math.min(itemWidth * (dates.size() - 1), -currentOffset));

            boolean isOnEdge = (currentOffset != validOffset); // 超出可滚动范围
            if (Math.abs(distanceX) > Math.abs(distanceY) &&       // 横向移动
                    !isOnEdge) {                                       // 并且当前没有达到顶点的话
                scrollState = 1;
            } else {    // 垂直滑动，或者已经达到左右顶点，交还父视图处理
                // Vertical drags, or drags pushing past an end, go back to the parent for the rest
                // of the gesture.
                getParent().requestDisallowInterceptTouchEvent(false);
                scrollState = -1;
                return false;
            }
        } else if (scrollState == -1) {
            return false;
        }

        // A positive distanceX (finger moving left) makes the offset more negative, moving to
        // later items; it is then kept within -itemWidth * (dates.size() - 1) to 0.
        scrollOffset -= (int) distanceX;
        scrollOffset = -Math.max(0, Math.min(itemWidth * (dates.size() - 1), -scrollOffset));


        postInvalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Fling from the current offset within the same bounds as dragging; when it stops,
     * computeScroll snaps to the nearest item.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (scrollState != -1) {

            int minX = -itemWidth * (dates.size() - 1);
            scroller.fling(scrollOffset, 0,
                    (int) velocityX,
                    0, minX, 0,
                    0, 0);
            postInvalidate();
            return true;
        }
        return false;
    }
}
