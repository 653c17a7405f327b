/*
 * Lets the user pick a start day and an end day on a CalendarView limited by a minimum date and an
 * end date, and shows both days in two text views. When Save is pressed with both days set, it
 * returns them as millisecond extras with RESULT_OK. Callers build the launch Intent with
 * createIntent. A start of -1 means no start is preset; any other value is preselected and kept in
 * pendingStartMillis, which switches the range listener into a mode where later taps only set or
 * swap the end. Separately, loadMonthsWithRecords walks each month of the allowed span backwards,
 * asks StatisticsService which days hold charges, and marks those days on the calendar.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.manager.StatisticsService;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.ui.CalendarView;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataExportSegmentPickActivity extends BaseActivity {

    //选取的时间段
    public static final String EXTRA_RESULT_START_DATE = "RESULT_START_DATE";
    public static final String EXTRA_RESULT_END_DATE = "RESULT_END_DATE";

    //Intent参数，开始时间为-1表示未选取
    private static final String EXTRA_START_DATE = "PARAM_START_DATE";
    /**
     * onCreate reads these extras with defaults: a missing minimum falls back to the current time,
     * and a missing end falls back to -1, which makes the calendar end at today.
     */
    private static final String EXTRA_MIN_DATE = "PARAM_MIN_DATE";
    private static final String EXTRA_END_DATE = "PARAM_END_DATE";
    private static final String EXTRA_TITLE = "PARAM_TITLE";
    private Logger logger = new Logger();
    private View rootView;
    /**
     * Shows the month and day, then the weekday on a second line, with Chinese labels; both the
     * start_time and end_time texts use it.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日\nEEEE", Locale.CHINA);
    private Date selectedStartDate;
    private Date selectedEndDate;
    /**
     * Start passed in by the caller, or -1. While it is not -1, the range listener treats each tap
     * as an end pick and applyToolbarStyle keeps the existing end; it is reset to -1 only when a
     * tap falls before the preset start.
     */
    private long pendingStartMillis;

    /**
     * 创建该Activity的Intent
     *
     * @param context     上下文
     * @param minDateTime 最小时间戳
     * @param startDate   起点日期 选取过程中的开始时间为空时传-1
     * @param endDate     终点日期  选取过程中的结束时间为空时传-1
     * @return Intent
     */
    public static Intent createIntent(Context context, long minDateTime, long startDate, long endDate) {
        // Passes a null title, so applyToolBar leaves the layout's own title text in place.
        return createIntent(context, minDateTime, startDate, endDate, null);
    }

    public static Intent createIntent(Context context, long minDateTime, long startDate, long endDate, String title) {
        Intent intent = new Intent(context, DataExportSegmentPickActivity.class);
        intent.putExtra(EXTRA_START_DATE, startDate);
        intent.putExtra(EXTRA_MIN_DATE, minDateTime);
        intent.putExtra(EXTRA_END_DATE, endDate);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_export_segment);
        rootView = findViewById(R.id.rootView);
        applyToolBar();

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ends must be set, and the result carries epoch milliseconds under the two
                // EXTRA_RESULT keys; otherwise a toast names the missing end, checking the start
                // first.
                if (selectedStartDate != null && selectedEndDate != null) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_RESULT_START_DATE, selectedStartDate.getTime());
                    data.putExtra(EXTRA_RESULT_END_DATE, selectedEndDate.getTime());
                    setResult(RESULT_OK, data);
                    finish();
                } else if (selectedStartDate == null) {
                    showThrottledToast("您还没有选择起始日期！");
                } else {
                    showThrottledToast("您还没有选择结束日期！");
                }

            }
        });

        // With no end extra the range ends at the current moment; loadMonthsWithRecords below
        // repeats this fallback, so both cover the same months.
        final long minDate = getIntent().getLongExtra(EXTRA_MIN_DATE, System.currentTimeMillis());
        pendingStartMillis = getIntent().getLongExtra(EXTRA_START_DATE, -1);
        final long endDate = getIntent().getLongExtra(EXTRA_END_DATE, -1);
        final CalendarView calendarView = (CalendarView) findViewById(R.id.calendar_view);
        calendarView.setModePickFragment(new Date(minDate), endDate == -1 ? new Date() : new Date(endDate), new CalendarView.RangeSelectListener() {
            @Override
            public void onRangeSelected(Date startTime, Date endTime) {
                // Preset-start mode. Example: preset start on the 10th, tap the 5th: the start is
                // after the tap, so the range becomes 5th to 10th, the 10th becomes the end and
                // pending is cleared. Tap the 15th instead: the else branch keeps the 10th as
                // start and sets the 15th as end; pending stays set, so a further tap only moves
                // the end again.
                if (pendingStartMillis != -1) {
                    if (startTime != null) {
                        if (selectedStartDate != null && selectedStartDate.after(startTime)) {
                            calendarView.setSelectRange(startTime, selectedStartDate);
                            selectedEndDate = selectedStartDate;
                            selectedStartDate = startTime;
                            // applyToolbarStyle runs while pendingStartMillis is still not -1, so
                            // it does not clear the end just assigned; the reset to -1 must come
                            // after it.
                            applyToolbarStyle();
                            setWindowBackground();
                            pendingStartMillis = -1;
                        } else {
                            selectedEndDate = startTime;
                            calendarView.setSelectRange(selectedStartDate, startTime);
                            setWindowBackground();
                        }
                    }
                } else {
                    // Normal mode: a callback with only a start begins a new selection, and
                    // applyToolbarStyle clears any earlier end.
                    if (startTime != null && endTime == null) {
                        selectedStartDate = startTime;
                        applyToolbarStyle();
                    } else if (endTime != null) {
                        // If the callback's start is earlier than the stored start, it replaces
                        // it. That applyToolbarStyle call may clear selectedEndDate, which is why
                        // the end is assigned only afterwards.
                        if (selectedStartDate.after(startTime)) {
                            selectedStartDate = startTime;
                            applyToolbarStyle();
                        }
                        selectedEndDate = endTime;
                        setWindowBackground();
                    }
                }
            }
        });
        // A preset start is shown as a one-day range and written into the start text; this runs
        // after the listener is registered.
        if (pendingStartMillis != -1) {
            selectedStartDate = new Date(pendingStartMillis);
            calendarView.setSelectRange(selectedStartDate, selectedStartDate);
            applyToolbarStyle();
        }
        loadMonthsWithRecords(new Date(minDate), endDate == -1 ? new Date() : new Date(endDate));

    }

    /**
     * Writes the formatted start into start_time. Outside preset-start mode a new start makes the
     * old end invalid, so the end is cleared and its text reset to the placeholder.
     */
    private void applyToolbarStyle() {
        if (selectedStartDate != null) {
            ((TextView) ViewHolderUtil.findView(rootView, R.id.start_time)).setText(dateFormat.format(selectedStartDate));
            if (pendingStartMillis == -1 && selectedEndDate != null) {
                selectedEndDate = null;
                setWindowBackground();
            }
        }
    }

    /**
     * Shows the formatted end in end_time, or the two-line placeholder when no end is chosen; it
     * is called after each change to selectedEndDate.
     */
    private void setWindowBackground() {
        TextView endTimeText = (TextView) ViewHolderUtil.findView(rootView, R.id.end_time);
        if (selectedEndDate != null) {
            endTimeText.setText(dateFormat.format(selectedEndDate));
        } else {
            endTimeText.setText("结束\n日期");
        }
    }

    /**
     * Installs the toolbar as the action bar with an empty default title; a non-empty title extra
     * goes into the layout's title view instead.
     */
    private void applyToolBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (!TextUtils.isEmpty(title)) {
            TextView titleText = (TextView) findViewById(R.id.title);
            titleText.setText(title);
        }
    }

    //加载有记录的日期
    private void loadMonthsWithRecords(final Date minDate, final Date maxDate) {
        // Captured as finals for the anonymous stream stages; the current user's books id selects
        // which records are counted.
        final StatisticsService statisticsService = ServiceFactory.getInstance().getStatisticsService();
        final Context applicationContext = getApplicationContext();
        final User currentUser = JZApp.getCurrentUser();
        final CalendarView calendarView = (CalendarView) findViewById(R.id.calendar_view);
        addSubscription(Observable.create(new Observable.OnSubscribe<int[]>() {
            @Override
            public void call(Subscriber<? super int[]> subscriber) {
                // Emits year and zero-based month pairs from the max month back to the min month,
                // both inclusive, and skips months the calendar already has marks for. Example:
                // min in November, max in February of the next year: emits (next year, 1), (next
                // year, 0), (year, 11), (year, 10).
                Calendar maxCalendar = Calendar.getInstance();
                Calendar minCalendar = Calendar.getInstance();
                minCalendar.setTime(minDate);
                maxCalendar.setTime(maxDate);
                int year = maxCalendar.get(Calendar.YEAR);
                int month = maxCalendar.get(Calendar.MONTH);
                int minYear = minCalendar.get(Calendar.YEAR);
                int minMonth = minCalendar.get(Calendar.MONTH);
                while (year > minYear || (year == minYear && month >= minMonth)) {
                    if (!calendarView.hasMonthMarks(year, month)) {
                        subscriber.onNext(new int[]{year, month});
                    }
                    // Stepping below January wraps to December of the previous year.
                    month--;
                    if (month < 0) {
                        month = 11;
                        year--;
                    }
                }
            }
        }).flatMap(new Func1<int[], Observable<List<String>>>() {
            @Override
            public Observable<List<String>> call(int[] yearMonth) {
                // The service takes a one-based month, hence the +1.
                return statisticsService.getChargeDatesOfMonth(applicationContext, currentUser, yearMonth[0], yearMonth[1] + 1, currentUser.getBooksType().getBooksId());
            }
        }).map(new Func1<List<String>, MonthRecordDays>() {
            @Override
            public MonthRecordDays call(List<String> monthRecordDate) {
                // An empty month maps to null, which applyMonthRecords ignores.
                if (monthRecordDate.size() == 0) {
                    return null;
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                SparseBooleanArray recordDays = new SparseBooleanArray(monthRecordDate.size());
                // Each parsed date flags its day of month, and year and month are taken from the
                // first date; year 0 means not read yet and is also rejected in applyMonthRecords.
                // Example: dates on days 3 and 17 of one month give flags for 3 and 17 and that
                // month's zero-based index.
                int year = 0, month = 0;
                try {
                    Calendar calendar = Calendar.getInstance();
                    for (String date : monthRecordDate) {
                        calendar.setTime(dateFormat.parse(date));
                        recordDays.put(calendar.get(Calendar.DAY_OF_MONTH), true);
                        if (year == 0) {
                            year = calendar.get(Calendar.YEAR);
                            month = calendar.get(Calendar.MONTH);
                        }
                    }
                    return new MonthRecordDays(year, month, recordDays);
                } catch (ParseException e) {
                    new Logger().d("parse charge date failed!");
                }
                return null;
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Subscriber<MonthRecordDays>() {
            @Override
            public void onNext(MonthRecordDays monthRecordDays) {
                applyMonthRecords(monthRecordDays);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.d("loadMonthHasRecords failed !", e);
            }

            private void applyMonthRecords(MonthRecordDays monthRecordDays) {
                // Skips null months (empty or unparsable) and months whose year was never set.
                if (monthRecordDays != null && monthRecordDays.year != 0) {
                    calendarView.setMonthMarks(monthRecordDays.year, monthRecordDays.month, monthRecordDays.recordDays);
                }
            }
        }));
    }

    /**
     * Days with charges in one month: month is zero-based as in Calendar, and recordDays maps each
     * day of month to true.
     */
    static class MonthRecordDays {
        final int year, month;
        final SparseBooleanArray recordDays;

        public MonthRecordDays(int thisYear, int thisMonth, SparseBooleanArray recordDays) {
            this.year = thisYear;
            month = thisMonth;
            this.recordDays = recordDays;
        }
    }
}
