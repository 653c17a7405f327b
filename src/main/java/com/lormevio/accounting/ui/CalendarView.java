/*
 * Draws a vertically scrolling list of month grids under a fixed weekday header and lets the user
 * pick either one date or a start/end range. The scroll position is a pixel offset measured from
 * the top of an anchor month: onDraw sums month heights from that anchor to find the first visible
 * month, and drawMonths stacks each month's recorded Pictures until the view is filled. Month
 * layouts are kept in monthCache, keyed by year*100+month+1. A change to the selection or the
 * marks sets a month's dirty flag, so renderMonth records it again on the next draw. Touch goes
 * through a GestureDetector whose scroll, fling and tap callbacks move scrollOffset, feed nested
 * scrolling and hit-test taps against the month last drawn at the top.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements NestedScrollingChild by passing every call on to nestedHelper, which init creates.
 */
public class CalendarView extends View implements NestedScrollingChild {

    /**
     * Column labels, with index 0 in the leftmost column. This matches the grid layout, where
     * DAY_OF_WEEK - 1 puts Sunday in column 0 and Saturday in column 6.
     */
    private static final String[] WEEK_DAYS = new String[]{"日", "一", "二", "三", "四", "五", "六",};

    /**
     * Height of the weekday strip. onDraw moves all month content below it, and onSingleTapUp
     * subtracts it from the tap y.
     */
    private int weekHeaderHeight;

    private int monthTitleHeight;

    /**
     * Height of one week row inside a month. It also sets circleRadius and, together with
     * monthTitleHeight, every month's height.
     */
    private int rowHeight;

    private float weekTextSize;

    private float titleTextSize;

    private float dayTextSize;

    /**
     * Radius of the selection and today circles, derived in init from rowHeight.
     */
    private int circleRadius;

    private int textColor;

    private int selectedColor;

    private int markColor;

    private int dividerColor;

    private float markRadius;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RangeSelectListener rangeListener;

    private MonthChangeListener monthChangeListener;

    /**
     * Set by setModePickFragment and cleared by setModePickDate. It bounds scrolling to a month
     * range and switches taps to two-tap range picking.
     */
    private boolean rangeMode = false;

    /**
     * Earliest allowed month, as a month key; it only matters while rangeMode is true.
     */
    private int minMonthKey;

    /**
     * Latest allowed month, as a month key. In range mode drawing stops after this month and taps
     * on later months are ignored.
     */
    private int maxMonthKey;

    /**
     * The picked day in single mode, or the range start in range mode. It is kept at midnight when
     * set by taps or setPickedDate, and null means nothing is picked.
     */
    private Calendar selectedStart;

    /**
     * Range end. It is set by the second tap in range mode or by setSelectRange, and onSingleTapUp
     * clears it together with the start on the next tap.
     */
    private Calendar selectedEnd;

    private DateSelectListener dateListener;

    /**
     * Lower scroll bound. In range mode it stays 0 when the anchor is the first allowed month; in
     * single mode it is Integer.MIN_VALUE. When both bounds are 0, scroll and fling are turned
     * off.
     */
    private int minScrollOffset;

    /**
     * Upper scroll bound, set by updateScrollRange so that the last allowed month's bottom can
     * reach the view's bottom edge.
     */
    private int maxScrollOffset;

    private int titlePadding;

    private boolean pinMonthTitle = true;

    private ScrollerCompat scroller;

    private GestureDetectorCompat gestureDetector;

    /**
     * Month whose top edge sits at scrollOffset 0. It is the current month in single mode and the
     * earliest month in range mode.
     */
    private int anchorMonthKey;

    /**
     * Pixels the content has moved up from the anchor month's top. A negative value shows months
     * before the anchor.
     */
    private int scrollOffset = 0;

    /**
     * Read only in renderMonth and not updated afterwards, so the today ring marks the day on
     * which the view was created.
     */
    private Calendar todayCalendar = Calendar.getInstance();

    /**
     * Shared scratch calendar. Helpers such as measureMonthHeight and toMonthKey(Date) overwrite
     * it, so its value only holds until the next helper call.
     */
    private Calendar workCalendar = Calendar.getInstance();

    private Rect cellRect = new Rect();

    /**
     * Entries are added by obtainMonth and never removed, so the cache grows with every month
     * scrolled past.
     */
    private SparseArray<MonthInfo> monthCache = new SparseArray<>();

    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();


    /**
     * Year of the first month in the last drawMonths call. Together with topMonth and topOffset it
     * lets onSingleTapUp map a tap back to a month, and lets drawMonths detect when the top month
     * changes.
     */
    private int topYear;

    private int topMonth;

    /**
     * Y of that first month's top edge in content coordinates. It is usually 0 or negative,
     * because the month is partly scrolled off.
     */
    private float topOffset;


    public CalendarView(Context context) {
        super(context);
        init(context, null);
    }

    public CalendarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CalendarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Reads six dimensions by index from the CalendarView styleable, each with a dp-scaled
     * default, and reads colours from app resources. It ends by switching to single-date mode
     * anchored on the current month.
     */
    private void init(Context context, AttributeSet attrs) {
        // Applies only from ICE_CREAM_SANDWICH up to, but not including, M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //关闭硬件加速，因为需要使用drawPicture
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        // Must exist before any NestedScrollingChild method runs, because they all call through
        // it.
        nestedHelper = new NestedScrollingChildHelper(this);

        paint.setTextAlign(Align.CENTER);

        scroller = ScrollerCompat.create(context);
        // Long press is turned off, so the listener only reacts to down, scroll, fling and single
        // tap.
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);

        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.CalendarView);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        // At density 2 the defaults give a 40 px header, an 80 px title and 100 px rows.
        weekHeaderHeight = t.getDimensionPixelSize(1, (int) (density * 20));
        monthTitleHeight = t.getDimensionPixelSize(2, (int) (density * 40));
        rowHeight = t.getDimensionPixelSize(3, (int) (density * 50));
        weekTextSize = t.getDimension(4, density * 13);
        titleTextSize = t.getDimension(5, density * 15);
        dayTextSize = t.getDimension(6, density * 13);
        textColor = ContextCompat.getColor(context, R.color.c_text_primary);
        selectedColor = ContextCompat.getColor(context, R.color.c_primary);
        dividerColor = ContextCompat.getColor(context, R.color.c_divider);

        // rowHeight / 2 is integer division before the dp subtraction. Example: rows of 100 px at
        // density 2 give 50 - 6 = 44 px, leaving 3 dp of space above and below the circle.
        circleRadius = (int) (rowHeight / 2 - 3 * density);
        markColor = 0xffc9caca;
        markRadius = density * 2;
        titlePadding = (int) (density * 15);

        t.recycle();

        // Sets single-date mode with no listener, which anchors the view on the current month.
        setModePickDate(null);
    }

    /**
     * When enabled, the first visible month's title stays stuck at the top, and taps on that strip
     * are ignored.
     */
    public void setPinedMonthTitleEnable(boolean enable) {
        pinMonthTitle = enable;
        postInvalidate();
    }

    /**
     * Example at density 2: 40 + 80 + 100 = 220 px unless the superclass asks for more.
     */
    @Override
    public int getMinimumHeight() {
        //至少会显示一行
        return Math.max(super.getMinimumHeight(), weekHeaderHeight + monthTitleHeight + rowHeight);
    }

    /**
     * Turns the two dates into month keys, orders them and anchors the view on the earlier month.
     * Only whole months are bounded; every day inside a boundary month stays tappable. The date
     * listener is dropped, but any existing selection is kept.
     */
    public void setModePickFragment(@NonNull Date start, @NonNull Date end, RangeSelectListener listener) {
        rangeMode = true;
        int startKey = toMonthKey(start);
        int endKey = toMonthKey(end);
        if (startKey < endKey) {
            minMonthKey = startKey;
            maxMonthKey = endKey;

            anchorMonthKey = minMonthKey;
        } else {
            minMonthKey = endKey;
            maxMonthKey = startKey;

            anchorMonthKey = minMonthKey;
        }

        rangeListener = listener;
        dateListener = null;

        // The offset is reset before updateScrollRange clamps it. That call does nothing until the
        // view has a height, and onSizeChanged repeats it once the view is measured.
        scrollOffset = 0;
        updateScrollRange();
        invalidateCache();
    }

    /**
     * True only when setMonthMarks stored a non-null array for that month; a month never cached
     * returns false.
     */
    public boolean hasMonthMarks(int year, int month) {
        MonthInfo monthInfo = monthCache.get(monthKey(year, month));
        return monthInfo != null && monthInfo.marks != null;
    }

    /**
     * Anchors on the current month and resets the scroll. Once measured, the scroll range is
     * unbounded in this mode. Any existing selection is left as it is.
     */
    public void setModePickDate(DateSelectListener listener) {
        rangeMode = false;
        dateListener = listener;
        rangeListener = null;

        anchorMonthKey = toMonthKey(new Date());
        scrollOffset = 0;
        updateScrollRange();
        invalidateCache();
    }

    public void setMonthChangeListener(MonthChangeListener listener) {
        monthChangeListener = listener;
    }

    /**
     * The work is posted so it runs on the UI thread later, when the view may already be measured;
     * scrollToSelected depends on getHeight. It is ignored entirely in range mode.
     */
    public void setPickedDate(final Date date, final boolean needShow, final boolean smooth) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!rangeMode) {
                    // This local shadows the shared field, so selectedStart gets its own calendar
                    // instead of the scratch one that other helpers overwrite.
                    Calendar workCalendar = Calendar.getInstance();
                    workCalendar.setTime(date);
                    clearTime(workCalendar);
                    selectedStart = workCalendar;
                    updateSelectionState(date, null);
                    if (needShow) {
                        scrollToSelected(smooth);
                    } else {
                        postInvalidate();
                    }
                }
            }
        });
    }

    /**
     * Builds the target offset in two parts. First it sums the heights of the months between the
     * anchor and the selected month, then computeDateOffset adds extra scroll inside that month.
     * The result is clamped in range mode, then applied at once or animated by the scroller.
     */
    public void scrollToSelected(boolean smooth) {
        if (selectedStart != null) {
            Date date = selectedStart.getTime();
            int dateKey = toMonthKey(date);
            //从anchorMonth逐月累加高度，得到选中日期所在月份的起始偏移量
            int baseOffset = 0;
            int[] temp = splitMonthKey(anchorMonthKey);
            workCalendar.set(temp[0], temp[1], 1);
            MonthInfo monthInfo = null;
            //从选中的日期往上累加，得到0到选中日期的高度
            if (dateKey > anchorMonthKey) {
                // Walks forward and adds each month's height only if the month after it is not
                // past the target. Example: anchor Jan, target Mar adds Jan and Feb, then stops
                // with monthInfo = Mar.
                do {
                    monthInfo = obtainMonth(workCalendar.get(Calendar.YEAR), workCalendar.get(Calendar.MONTH));
                    workCalendar.add(Calendar.MONTH, 1);
                    if (toMonthKey(workCalendar) > dateKey) {
                        break;
                    }
                    baseOffset += monthInfo.height;
                } while (true);
            } else if (dateKey < anchorMonthKey) {
                // Walks backward and subtracts each earlier month down to the target. Example:
                // anchor Mar, target Jan subtracts Feb and Jan, leaving monthInfo = Jan. When the
                // target is the anchor itself, monthInfo stays null and computeDateOffset looks
                // the month up.
                do {
                    workCalendar.add(Calendar.MONTH, -1);
                    if (toMonthKey(workCalendar) < dateKey) {
                        break;
                    }
                    monthInfo = obtainMonth(workCalendar.get(Calendar.YEAR), workCalendar.get(Calendar.MONTH));
                    baseOffset -= monthInfo.height;
                } while (true);
            }

            //计算选中日期在当前月份内的偏移量
            float dateOffset = baseOffset + computeDateOffset(date, monthInfo);
            int finalOffset = (int) (dateOffset);
            // Clamping needs measured bounds, so it is skipped until the view has a height. Single
            // mode needs no clamp because its bounds are the int extremes.
            if (rangeMode && getHeight() > 0) {
                finalOffset = Math.max(minScrollOffset, Math.min(finalOffset, maxScrollOffset));
            }
            // startScroll takes a start and a delta, and computeScroll then copies the animated
            // value into scrollOffset on each frame.
            if (smooth) {
                //相对
                this.scroller.startScroll(0, this.scrollOffset, 0, finalOffset - this.scrollOffset);
            } else {
                this.scrollOffset = finalOffset;
            }
            postInvalidate();
        }
    }

    /**
     * 计算給定日期在当前月中的偏移量
     */
    private float computeDateOffset(Date date, @Nullable MonthInfo monthHint) {
        if (monthHint == null) {
            workCalendar.setTime(date);
            monthHint = obtainMonth(workCalendar.get(Calendar.YEAR), workCalendar.get(Calendar.MONTH));
        }
        if (getHeight() <= monthHint.height) {
            //只有月份高度超过了View高度时才需要计算选中的日期偏移量
            //首先查找月份的首个日期为星期几
            workCalendar.set(monthHint.year, monthHint.month, 1);
            // Column of the month's first day: 0 for Sunday through 6 for Saturday.
            int firstDay = workCalendar.get(Calendar.DAY_OF_WEEK) - 1;
            //选中的日期为当前月的第几天
            workCalendar.setTime(date);
            // Zero-based cell index of the date. Example: a month that starts on Wednesday (3),
            // day 10 gives 12, which is row 12/7+1 = 2.
            int absDay = firstDay + workCalendar.get(Calendar.DAY_OF_MONTH) - 1;
            //得到日期所在的行数
            int dayRow = absDay / 7 + 1;
            int minOffset = weekHeaderHeight + monthTitleHeight;
            int msgOffset = dayRow * rowHeight - getHeight() + minOffset;
            return Math.max(0, msgOffset);
        }
        return 0;
    }

    /**
     * 更新滚动范围。
     */
    private void updateScrollRange() {
        // Before the first layout getHeight is 0, so nothing is computed; onSizeChanged calls this
        // again later.
        if (getHeight() > 0) {
            if (rangeMode) {
                //确保anchorMonthKey在最大值和最小值区间内，否则视图不一致
                anchorMonthKey = Math.max(minMonthKey, Math.min(maxMonthKey, anchorMonthKey));
                minScrollOffset = 0;
                // Starts from header minus view height, so that adding every month height places
                // the last month's bottom at the view's bottom edge.
                maxScrollOffset = weekHeaderHeight - getHeight();

                //minScrollOffset表示从anchorMonth开始向前累加到minMonth的月份高度
                //maxScrollOffset表示从anchorMonth开始向后累加到maxMonth的月份高度
                int[] temp = splitMonthKey(anchorMonthKey);
                workCalendar.set(temp[0], temp[1], 1);
                clearTime(workCalendar);
                do {
                    MonthInfo monthInfo = obtainMonth(workCalendar.get(Calendar.YEAR), workCalendar.get(Calendar.MONTH));
                    workCalendar.add(Calendar.MONTH, -1);
                    if (toMonthKey(workCalendar) <= minMonthKey) {
                        break;
                    }
                    minScrollOffset -= monthInfo.height;
                } while (true);

                workCalendar.set(temp[0], temp[1], 1);
                // Adds the anchor month through maxMonthKey. Example: header 40, view 600, months
                // of 580 and 480 give 40 - 600 + 1060 = 500.
                do {
                    MonthInfo monthInfo = obtainMonth(workCalendar.get(Calendar.YEAR), workCalendar.get(Calendar.MONTH));
                    maxScrollOffset += monthInfo.height;
                    workCalendar.add(Calendar.MONTH, 1);
                } while (toMonthKey(workCalendar) <= maxMonthKey);

                // Content shorter than the view gives max below min. Both bounds are then set to
                // 0, which also turns off scroll and fling.
                if (minScrollOffset > maxScrollOffset) {
                    minScrollOffset = maxScrollOffset = 0;
                }
                // Pulls the current offset back inside the new range, for example after the view
                // shrinks.
                scrollOffset = Math.max(minScrollOffset, Math.min(scrollOffset, maxScrollOffset));
                invalidate();
            } else {
                // Single mode scrolls without limit in both directions.
                minScrollOffset = Integer.MIN_VALUE;
                maxScrollOffset = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Marks every cached month dirty, so drawMonths records it again at the current width and with
     * the current selection.
     */
    private void invalidateCache() {
        MonthInfo temp;
        for (int i = 0, size = monthCache.size(); i < size; i++) {
            temp = monthCache.valueAt(i);
            temp.dirty = true;
        }
        invalidate();
    }

    /**
     * Stores the dates as given, the start cleared to midnight, then posts a smooth scroll to the
     * start.
     */
    public void setSelectRange(Date start, Date end) {
        if (selectedEnd == null) {
            selectedEnd = Calendar.getInstance();
        }
        if (selectedStart == null) {
            selectedStart = Calendar.getInstance();
        }
        selectedStart.setTime(start);
        clearTime(selectedStart);
        // The end keeps its time of day. renderMonth compares each day's midnight against it, so
        // any time on the end day still puts that day in the range.
        selectedEnd.setTime(end);

        updateSelectionState(start, end);

        post(new Runnable() {
            @Override
            public void run() {
                scrollToSelected(true);
            }
        });
    }

    /**
     * Moves both dates to midnight, treating a missing end or the same instant as a one-day range.
     * It then checks each cached month and flags months dirty, and invalidates only if at least
     * one was flagged.
     */
    private void updateSelectionState(Date selectedStart, @Nullable Date selectedEnd) {
        workCalendar.setTime(selectedStart);
        clearTime(workCalendar);
        long start = workCalendar.getTimeInMillis();
        long end;
        if (selectedEnd == null || selectedEnd.getTime() == selectedStart.getTime()) {
            end = start;
        } else {
            workCalendar.setTime(selectedEnd);
            clearTime(workCalendar);
            end = workCalendar.getTimeInMillis();
        }
        boolean needUpdate = false;
        MonthInfo mi;
        for (int i = 0, len = monthCache.size(); i < len; i++) {
            mi = monthCache.valueAt(i);
            // Builds the first day at midnight. roll(DAY_OF_MONTH, -1) then wraps within the same
            // month to the last day; for example, Feb 1 2024 rolls to Feb 29.
            workCalendar.set(mi.year, mi.month, 1, 0, 0, 0);
            workCalendar.set(Calendar.MILLISECOND, 0);
            long mStart = workCalendar.getTimeInMillis();
            workCalendar.roll(Calendar.DAY_OF_MONTH, -1);
            long mEnd = workCalendar.getTimeInMillis();
            if (mEnd >= start || mStart <= end) {
                mi.dirty = true;
                needUpdate = true;
            }
        }
        if (needUpdate) {
            invalidate();
        }
    }

    /**
     * Does nothing for null. Otherwise it sets the calendar to midnight in its own time zone.
     */
    private void clearTime(Calendar calendar) {
        if (calendar != null) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
    }

    /**
     * Stores the array for this month, keyed by day of month starting at 1, as renderMonth reads
     * it. It then reuses updateSelectionState with the first of the month to flag months dirty and
     * redraw.
     */
    public void setMonthMarks(int year, int month, SparseBooleanArray dates) {
        MonthInfo monthInfo = obtainMonth(year, month);
        monthInfo.marks = dates;
        workCalendar.set(year, month, 1);
        updateSelectionState(workCalendar.getTime(), null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Height is known now, so the scroll range can be built. The cached Pictures were recorded
        // at the old width, so they are marked dirty as well.
        super.onSizeChanged(w, h, oldw, oldh);
        updateScrollRange();
        invalidateCache();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector. onDown returns true, so the rest of the gesture keeps
        // arriving here.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * 滚动动画进行中时，更新滚动偏移量
     */
    @Override
    public void computeScroll() {
        // The framework calls this while drawing. It keeps copying the scroller's Y into
        // scrollOffset and asks for another frame until the animation ends.
        if (this.scroller.computeScrollOffset()) {
            this.scrollOffset = this.scroller.getCurrY();
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the header first. The content is then translated below it and clipped, so months
        // that scroll up disappear under the header strip.
        if (getWidth() > 0) {
            drawWeekHeader(canvas);

            int temp = canvas.save();
            canvas.translate(0, weekHeaderHeight);
            canvas.clipRect(0, 0, getWidth(), getHeight());
            int[] temps = splitMonthKey(anchorMonthKey);
            workCalendar.set(temps[0], temps[1], 1);
            //绘制月份内容,默认会从anchorMonth的1日开始绘制逐月向下绘制
            //offset表示从上往下绘制月份
            if (scrollOffset == 0) {
                drawMonths(canvas, workCalendar.get(Calendar.YEAR), workCalendar.get(Calendar.MONTH), 0);
            } else if (scrollOffset >= 0) {
                //从父控件顶部不断累加月份高度，直到发现appendOffset小于某个月累加的高度，
                // 就把这个月当作首个月，后续计算top坐标时  top-(高度-累加高度)
                MonthInfo monthInfo;
                // Adds month heights from the anchor until they pass scrollOffset; that month is
                // the first one visible. Example: heights 580 and 480 with offset 700 draw the
                // second month at 1060 - 480 - 700 = -120.
                int appendOffset = 0;
                do {
                    monthInfo = obtainMonth(workCalendar.get(Calendar.YEAR), workCalendar.get(Calendar.MONTH));
                    appendOffset += monthInfo.height;
                    if (appendOffset > scrollOffset) {
                        drawMonths(canvas, monthInfo.year, monthInfo.month,
                                appendOffset + (-monthInfo.height - scrollOffset));
                        break;
                    }
                    workCalendar.add(Calendar.MONTH, 1);
                } while (true);
            } else {
                //自定义控件顶部向下滚动，逐月累加月份高度
                MonthInfo monthInfo;
                // Steps back one month at a time until their total height covers the negative
                // offset. Example: offset -300 and a previous month of 480 draw it at -480 + 300 =
                // -180, so its bottom meets the anchor's top at 300.
                int appendOffset = 0;
                do {
                    workCalendar.add(Calendar.MONTH, -1);
                    monthInfo = obtainMonth(workCalendar.get(Calendar.YEAR), workCalendar.get(Calendar.MONTH));
                    appendOffset -= monthInfo.height;
                } while (appendOffset >= scrollOffset);
                drawMonths(canvas, monthInfo.year, monthInfo.month, appendOffset - scrollOffset);

            }
            canvas.restoreToCount(temp);
        }
    }

    private void drawWeekHeader(Canvas canvas) {
        // Integer column width, so when the width is not a multiple of 7 the leftover pixels stay
        // empty at the right.
        int colWidth = getWidth() / 7;
        paint.setColor(Color.WHITE);
        paint.setStyle(Style.FILL);
        cellRect.set(0, 0, getWidth(), weekHeaderHeight);
        canvas.drawRect(cellRect, paint);

        paint.setTextSize(weekTextSize);
        paint.setColor(textColor);
        for (int i = 0; i < WEEK_DAYS.length; i++) {
            cellRect.set(colWidth * i, 0, colWidth * (i + 1), weekHeaderHeight);
            drawAlignedText(WEEK_DAYS[i], canvas, cellRect, paint, Align.CENTER);
        }

        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(dividerColor);
        canvas.drawLine(0, cellRect.bottom, getWidth(), cellRect.bottom, paint);
    }

    private void drawMonths(Canvas canvas, int year, int month, float offset) {
        MonthInfo monthInfo;
        //记录顶部年月，用于检查顶部年月是否更改
        boolean changed = topYear != year || topMonth != month;
        topMonth = month;
        topYear = year;
        topOffset = offset;
        monthInfo = obtainMonth(year, month);

        int boundHeight = getHeight();
        // Uses its own calendar, because obtainMonth and renderMonth overwrite workCalendar during
        // the loop.
        Calendar temp = Calendar.getInstance();
        temp.set(year, month, 1);
        clearTime(temp);
        int monthCount = 1;
        do {
            // Months are recorded on first use or after being marked dirty; otherwise the saved
            // Pictures are replayed.
            if (monthInfo.contentPicture == null || monthInfo.dirty) {
                renderMonth(monthInfo);
            }
            //渲染数据到画布上
            canvas.save();
            //月数据累加高度
            canvas.translate(0, offset);

            //绘制日历内容
            canvas.drawPicture(monthInfo.contentPicture);

            if (pinMonthTitle && monthCount == 1) {
                canvas.save();
                // Normally -offset cancels the month's shift, pinning the title at the top. Once
                // the month's bottom rises above the title height, the title follows that bottom
                // up. Example: title 80, height 480, offset -420 gives a title drawn at -20.
                if (monthInfo.height + offset < monthTitleHeight) {
                    canvas.translate(0, monthInfo.height - monthTitleHeight);
                } else {
                    canvas.translate(0, -offset);
                }
                canvas.drawPicture(monthInfo.titlePicture);
                canvas.restore();
            } else {
                canvas.drawPicture(monthInfo.titlePicture);
            }
            canvas.restore();
            offset += monthInfo.height;
            // Stops once the next month would start at or below the view's height.
            if (offset >= boundHeight) {
                break;
            }
            monthCount++;
            temp.add(Calendar.MONTH, 1);
            // In range mode nothing past the last allowed month is drawn, which leaves the space
            // below it empty.
            if (rangeMode && toMonthKey(temp) > maxMonthKey) {
                break;
            }
            monthInfo = obtainMonth(temp.get(Calendar.YEAR), temp.get(Calendar.MONTH));
        } while (true);

        if (monthChangeListener != null && changed) {
            monthChangeListener.onMonthChanged(year, month, monthCount);
        }
    }

    /**
     * 查找给定年月的MonthInfo，如果为null，则创建
     */
    private MonthInfo obtainMonth(int year, int month) {
        MonthInfo monthInfo;
        int key = monthKey(year, month);
        //去缓存中查找月数据
        monthInfo = monthCache.get(key);
        if (monthInfo == null) {
            monthInfo = new MonthInfo();
            monthInfo.year = year;
            monthInfo.month = month;
            monthInfo.height = measureMonthHeight(monthInfo.year, monthInfo.month);
            monthCache.put(key, monthInfo);
        }
        monthInfo.width = getWidth();
        return monthInfo;
    }

    /**
     * Month is the 0-based Calendar month. Example: 2024, month 0 gives 202401; the keys sort in
     * date order.
     */
    private int monthKey(int year, @IntRange(from = 0, to = 11) int month) {
        return year * 100 + month + 1;
    }

    private int toMonthKey(Date date) {
        workCalendar.setTime(date);
        return monthKey(workCalendar.get(Calendar.YEAR), workCalendar.get(Calendar.MONTH));
    }

    private int toMonthKey(Calendar calendar) {
        return monthKey(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    /**
     * Reverses monthKey: 202401 gives {2024, 0}.
     */
    private int[] splitMonthKey(int monthKey) {
        return new int[]{monthKey / 100, monthKey % 100 - 1};
    }

    /**
     * The row count covers the empty cells before day 1. Example: a 31-day month that starts on
     * Friday (5) needs ceil(36/7) = 6 rows, so its height is 6 * rowHeight + monthTitleHeight.
     */
    private int measureMonthHeight(int year, int month) {
        workCalendar.set(year, month, 1);
        int dayOfWeek = workCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        workCalendar.roll(Calendar.DAY_OF_MONTH, -1);
        int dayCount = workCalendar.get(Calendar.DAY_OF_MONTH);
        int weekCount = (int) Math.ceil((dayCount + dayOfWeek) / 7f);
        return weekCount * rowHeight + monthTitleHeight;
    }

    /**
     * Records two Pictures: a white title band with the left-padded month title, and the day grid
     * with selection, today ring and marks. Both are drawn at info.width, and the dirty flag is
     * cleared at the end.
     */
    private void renderMonth(MonthInfo info) {
        int colWidth = info.width / 7;
        //结构 上边月历头，下边日历表
        info.titlePicture = new Picture();
        Canvas canvas = info.titlePicture.beginRecording(info.width, monthTitleHeight);
        int temp = canvas.save();
        canvas.clipRect(0, 0, info.width, monthTitleHeight);
        canvas.drawColor(Color.WHITE);
        canvas.restoreToCount(temp);
        paint.setTextSize(titleTextSize);
        paint.setStyle(Style.FILL);
        paint.setColor(textColor);
        cellRect.set(titlePadding, 0, info.width, monthTitleHeight);
        drawAlignedText(formatTitle(info.year, info.month), canvas, cellRect, paint, Align.LEFT);
        info.titlePicture.endRecording();

        info.contentPicture = new Picture();
        canvas = info.contentPicture.beginRecording(info.width, info.height);
        paint.setTextSize(dayTextSize);
        workCalendar.set(info.year, info.month, 1);
        clearTime(workCalendar);
        int dayOfWeek = workCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        int daysOfMonth = workCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Walks the month one day at a time and stops once adding a day moves the calendar into
        // the next month.
        while (workCalendar.get(Calendar.MONTH) == info.month) {
            boolean isToday = compareDay(workCalendar, todayCalendar) == 0;
            boolean isStart = selectedStart != null && isSameDay(workCalendar, selectedStart);
            boolean isEnd = selectedEnd != null && isSameDay(workCalendar, selectedEnd);
            boolean inRange = selectedStart != null && selectedEnd != null && (workCalendar.getTimeInMillis() >= selectedStart.getTimeInMillis()
                    && workCalendar.getTimeInMillis() <= selectedEnd.getTimeInMillis());

            // Example: a first day on Wednesday (3) and day 10 give cell 12, which is row 2,
            // column 5.
            int dayOfMonth = workCalendar.get(Calendar.DAY_OF_MONTH) + dayOfWeek - 1;
            int rowNum = dayOfMonth / 7 + 1;
            int col = dayOfMonth % 7;

            int left = colWidth * col;
            int top = monthTitleHeight + rowHeight * (rowNum - 1);

            // Shrinks the cell vertically to the circle's diameter, so range bands and circles
            // share the same top and bottom.
            int offset = rowHeight / 2 - circleRadius;
            cellRect.set(left, top + offset, left + colWidth, top + rowHeight - offset);

            paint.setStyle(Style.FILL);
            paint.setColor(selectedColor);
            // Range days get a band. The start cell fills its right half and the end cell its left
            // half. A band reaches the view edge on Saturdays and at month boundaries, so it looks
            // continuous across rows and months.
            if (inRange) {
                //绘制范围选择背景
                //根据不同的条件填充不同的矩形
                int monthDay = workCalendar.get(Calendar.DAY_OF_MONTH);
                if (isSameDay(selectedStart, selectedEnd)) {
                    //选中了相同的日期
                    canvas.drawCircle(cellRect.centerX(), cellRect.centerY(), circleRadius, paint);
                } else if (isStart) {
                    if (monthDay == daysOfMonth) {
                        //起始日位于月份最后一天
                        canvas.drawRect(cellRect.centerX(), cellRect.top, getWidth(), cellRect.bottom, paint);
                    }
                    //起始日
                    canvas.drawCircle(cellRect.centerX(), cellRect.centerY(), circleRadius, paint);
                    //一周的最后一天
                    if (workCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        canvas.drawRect(cellRect.centerX(), cellRect.top, getWidth(), cellRect.bottom, paint);
                    } else {
                        canvas.drawRect(cellRect.centerX(), cellRect.top, cellRect.right, cellRect.bottom, paint);
                    }
                } else if (isEnd) {
                    if (monthDay == 1) {
                        //结束日位于月份第一天
                        canvas.drawRect(0, cellRect.top, cellRect.centerX(), cellRect.bottom, paint);
                    }
                    canvas.drawCircle(cellRect.centerX(), cellRect.centerY(), circleRadius, paint);
                    canvas.drawRect(cellRect.left, cellRect.top, cellRect.centerX(), cellRect.bottom, paint);
                } else {
                    if (monthDay == 1) {
                        canvas.drawRect(0, cellRect.top, cellRect.right, cellRect.bottom, paint);
                    } else if (monthDay == daysOfMonth) {
                        canvas.drawRect(cellRect.left, cellRect.top, getWidth(), cellRect.bottom, paint);
                    } else if (workCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        canvas.drawRect(cellRect.left, cellRect.top, getWidth(), cellRect.bottom, paint);
                    } else {
                        canvas.drawRect(cellRect, paint);
                    }
                }
            } else if (isStart) {
                //非范围状态下选中项
                canvas.drawCircle(cellRect.centerX(), cellRect.centerY(), circleRadius, paint);
            } else if (isToday) {
                paint.setStyle(Style.STROKE);
                canvas.drawCircle(cellRect.centerX(), cellRect.centerY(), circleRadius, paint);
            }
            paint.setStyle(Style.FILL);
            // White text on filled backgrounds (range or selected start), otherwise the normal
            // text colour.
            paint.setColor(inRange ? Color.WHITE : (isStart ? Color.WHITE : textColor));
            drawAlignedText(String.valueOf(workCalendar.get(Calendar.DAY_OF_MONTH)), canvas, cellRect, paint, Align.CENTER);

            // The mark dot sits just above the cell's bottom and turns white when it is drawn over
            // selection colour.
            if (info.marks != null && info.marks.get(workCalendar.get(Calendar.DAY_OF_MONTH), false)) {
                if (isStart || inRange) {
                    paint.setColor(Color.WHITE);
                } else {
                    paint.setColor(markColor);
                }
                //绘制标记
                canvas.drawCircle(cellRect.centerX(), cellRect.bottom - markRadius - 10, markRadius, paint);
            }

            workCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        info.contentPicture.endRecording();
        info.dirty = false;
    }

    private String formatTitle(int year, int month) {
        // month + 1 is evaluated as an int before the string concatenation. Example: month 0 shows
        // as 1, followed by the year.
        return month + 1 + "月  " + year;
    }

    /**
     * Centers the glyph box vertically inside the rect. Example: rect 0–40, metrics top -30 and
     * bottom 8 give y = 0 + (40 - 8 - 30)/2 + 30 = 31. Note that it leaves the paint's text
     * alignment changed.
     */
    protected void drawAlignedText(String text, Canvas canvas, Rect rect, Paint paint, Align alignment) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        paint.getFontMetrics(fontMetrics);
        paint.setTextAlign(alignment);
        float x = rect.left;
        switch (alignment) {
            case LEFT:
                x = rect.left;
                break;
            case RIGHT:
                x = rect.right;
                break;
            case CENTER:
                x = rect.centerX();
                break;
        }
        float y = rect.top + (rect.bottom - rect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Compares year, then month, then day of month, ignoring time of day.
     */
    private int compareDay(Calendar c1, Calendar c2) {
        if (c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR)) {
            return 1;
        } else if (c1.get(Calendar.YEAR) < c2.get(Calendar.YEAR)) {
            return -1;
        } else if (c1.get(Calendar.MONTH) > c2.get(Calendar.MONTH)) {
            return 1;
        } else if (c1.get(Calendar.MONTH) < c2.get(Calendar.MONTH)) {
            return -1;
        }
        if (c1.get(Calendar.DAY_OF_MONTH) > c2.get(Calendar.DAY_OF_MONTH)) {
            return 1;
        } else if (c1.get(Calendar.DAY_OF_MONTH) < c2.get(Calendar.DAY_OF_MONTH)) {
            return -1;
        }
        return 0;
    }

    private boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 根据点击的行列确定点击的日期并更新选中状态
     */
    private boolean onDayClicked(MonthInfo monthInfo, int row, int col) {
        int absDate = row * 7 + col + 1;
        workCalendar.set(monthInfo.year, monthInfo.month, 1);
        //月份起始日期为星期几
        int lastDay = workCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        //月份总天数
        workCalendar.roll(Calendar.DAY_OF_MONTH, -1);
        int lastDate = workCalendar.get(Calendar.DAY_OF_MONTH);
        if (absDate - lastDay > 0 && absDate - lastDay <= lastDate) {
            workCalendar.set(Calendar.DAY_OF_MONTH, 1);
            //点击的日期  absDate - lastDay，附加上当前星期几就是其真实日期
            workCalendar.add(Calendar.DAY_OF_MONTH, absDate - lastDay - 1);

            if (rangeMode) {
                //片段模式日期选择
                if (selectedStart == null) {
                    //未选择日期
                    selectedStart = Calendar.getInstance();
                    clearTime(selectedStart);
                    selectedStart.setTimeInMillis(workCalendar.getTimeInMillis());
                    updateSelectionState(selectedStart.getTime(), null);
                } else if (selectedEnd == null) {
                    //已经选择了起始日期
                    long disabled = selectedStart.getTimeInMillis() - workCalendar.getTimeInMillis();
                    if (disabled > 0) {
                        //选择了日期比之前的日期更早,需要调换一下
                        selectedEnd = selectedStart;
                        selectedStart = Calendar.getInstance();
                        clearTime(selectedStart);
                        selectedStart.setTimeInMillis(workCalendar.getTimeInMillis());
                    } else {
                        selectedEnd = Calendar.getInstance();
                        clearTime(selectedEnd);
                        selectedEnd.setTimeInMillis(workCalendar.getTimeInMillis());
                    }
                    updateSelectionState(selectedStart.getTime(), selectedEnd.getTime());
                } else {
                    //这一轮已经全部选择了,需要复位
                    selectedStart = selectedEnd = null;
                    invalidateCache();
                }
                // Reports the current pair after every range tap; the end is null after the first
                // tap.
                if (rangeListener != null) {
                    rangeListener.onRangeSelected(selectedStart == null ? null : selectedStart.getTime(),
                            selectedEnd == null ? null : selectedEnd.getTime());
                }
            } else {
                //单个日期选择
                if (selectedStart == null) {
                    //创建时分秒毫秒全为0的Calendar;
                    selectedStart = Calendar.getInstance();
                    clearTime(selectedStart);
                }
                // Single mode reuses the existing calendar and replaces the picked day on every
                // valid tap.
                selectedStart.setTimeInMillis(workCalendar.getTimeInMillis());
                Date date = selectedStart.getTime();
                updateSelectionState(date, null);
                if (dateListener != null) {
                    dateListener.onDateSelected(date);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 日期选择回调接口
     */
    public interface DateSelectListener {
        /**
         * Called only in single-date mode, with the tapped day at midnight.
         */
        void onDateSelected(Date date);
    }

    /**
     * 日期范围选择回调接口
     */
    public interface RangeSelectListener {
        /**
         * Either argument may be null. onSingleTapUp sends (null, null) when it clears a finished
         * range.
         */
        void onRangeSelected(Date start, Date end);
    }

    /**
     * 月跳转监听
     */
    public interface MonthChangeListener {
        /**
         * 月数据发生变化
         *
         * @param topYear  当前顶部可见的年份
         * @param topMonth 当前顶部可见的月份
         * @param count    当前可见月的个数
         */
        void onMonthChanged(int topYear, int topMonth, int count);
    }

    /**
     * 日历月信息
     */
    private static class MonthInfo {
        /**
         * Day of month (starting at 1) mapped to whether that day gets a dot.
         */
        SparseBooleanArray marks;
        int year;
        int month;
        int width;

        /**
         * Title height plus one rowHeight per week row, set once when the entry is created.
         */
        int height;

        /**
         * Starts true so the first draw records the month; renderMonth sets it back to false.
         */
        boolean dirty = true;
        Picture contentPicture;
        Picture titlePicture;
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Reused for every scroll callback instead of allocating arrays per event.
        int[] consumed = new int[2];

        int[] offsetInWindow = new int[2];

        @Override
        public boolean onDown(MotionEvent e) {
            // Stops any fling, so touching the view holds the content still.
            scroller.abortAnimation();
            postInvalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean result = false;
            //X轴不滚动
            if (minScrollOffset != 0 || maxScrollOffset != 0) {
                result = true;
                //滚动控制在合适范围
                consumed[0] = 0;
                consumed[1] = 0;

                int dxTemp = (int) distanceX;
                int dyTemp = (int) distanceY;
                if (rangeMode) {
                    // distanceY is positive when the finger moves up, which raises the offset.
                    // Example: bounds 0–500, offset 480, dy 50 give 20 consumed, offset 500, and
                    // 30 passed on as unconsumed.
                    int offset = scrollOffset + dyTemp;
                    if (offset < minScrollOffset) {
                        consumed[1] = minScrollOffset - offset;
                        scrollOffset = minScrollOffset;
                    } else if (offset > maxScrollOffset) {
                        consumed[1] = maxScrollOffset - scrollOffset;
                        scrollOffset = maxScrollOffset;
                    } else {
                        consumed[1] = dyTemp;
                        scrollOffset = offset;
                    }
                } else {
                    consumed[1] = dyTemp;
                    scrollOffset += dyTemp;
                }

                //如果支持嵌套滚动，需要询问父元素是否可以消费
                if (dispatchNestedScroll(consumed[0], consumed[1],
                        dxTemp - consumed[0], dyTemp - consumed[1], offsetInWindow)) {
                    e2.offsetLocation(offsetInWindow[0], offsetInWindow[1]);
                }

                postInvalidate();
            }
            return result;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            if (minScrollOffset != 0 || maxScrollOffset != 0) {//X轴不滚动
                result = true;
                // The velocity is negated because an upward fling reports a negative velocityY but
                // should increase the offset. The fling is limited to the current bounds.
                scroller.fling(0, scrollOffset, 0, -(int) velocityY,
                        0, 0, minScrollOffset, maxScrollOffset);
                postInvalidate();
            }
            return result;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean result = false;
            // Any tap clears a finished range first, so the next tap in range mode starts a new
            // range.
            if (rangeMode && selectedStart != null && selectedEnd != null) {
                //当点击日期时，先抛出日期范围选择
                Date oldStart = selectedStart.getTime();
                Date oldEnd = selectedEnd.getTime();

                selectedStart = selectedEnd = null;
                updateSelectionState(oldStart, oldEnd);
                if (rangeListener != null) {
                    rangeListener.onRangeSelected(null, null);
                }
            }
            int x = (int) e.getX();
            int y = (int) (e.getY() - weekHeaderHeight);

            // The pinned title strip covers the month content, so taps on it select nothing.
            if (pinMonthTitle && y < monthTitleHeight) {
                return result;
            }

            // Tap y in coordinates of the top month. Example: topOffset -120 and y 300 give 420;
            // with a 480 px month, the tap lands there at 420 - 80 = 340 below its title, which is
            // row 3 with 100 px rows.
            int absY = (int) (y - topOffset);
            workCalendar.set(topYear, topMonth, 1);
            int orientedOffset;
            int baseOffset = 0;
            MonthInfo monthInfo;

            do {
                monthInfo = obtainMonth(workCalendar.get(Calendar.YEAR), workCalendar.get(Calendar.MONTH));
                baseOffset += monthInfo.height;
                if (baseOffset > absY) {
                    break;
                }
                workCalendar.add(Calendar.MONTH, 1);
            } while (true);
            //将此坐标按照起始坐标处理
            orientedOffset = absY - baseOffset + monthInfo.height;
            // A tap on a month's own title band returns without picking a day.
            if (orientedOffset <= monthTitleHeight || (baseOffset == monthInfo.height && topOffset + orientedOffset <= 0)) {
                return result;
            }
            orientedOffset = orientedOffset - monthTitleHeight;
            if (rangeMode) {
                int monthKey = monthKey(monthInfo.year, monthInfo.month);
                // In range mode, months outside the allowed range cannot be picked.
                if (monthKey > maxMonthKey || monthKey < minMonthKey) {
                    return result;
                }
            }
            int row = orientedOffset / rowHeight;
            // Column from the horizontal position. Example: x 500 on a 1080 px view gives 3500 /
            // 1080 = 3.
            int col = x * 7 / getWidth();
            result = onDayClicked(monthInfo, row, col);
            return result;
        }

    };

    //region NestedScrollingChild
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * Assigned in init, which every constructor calls.
     */
    private NestedScrollingChildHelper nestedHelper;

    //endregion
}
