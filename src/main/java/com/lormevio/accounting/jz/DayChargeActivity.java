/*
 * Shows a calendar in single-date mode together with a list of the charges recorded on the picked
 * day and two daily totals, and the add button opens AddRecordActivity for that day. Picking a
 * date stores it in selectedDate and reloads the list. Whenever the calendar reports its visible
 * months, loadMonthMarks fetches the days holding charges for months not yet marked. Event-bus
 * messages keep both in step: a ChargeSelection reloads the list if the charge is on the shown day
 * and re-marks its month, and a UserMarker with current set reloads the selected day and its
 * month.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.DayChargeAdapter;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.manager.StatisticsService;
import com.lormevio.accounting.event.ChargeSelection;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.ui.CalendarView;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.Observable;
import rx.Subscriber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DayChargeActivity extends BaseActivity implements View.OnClickListener, CalendarView.DateSelectListener {
    private View rootView;
    private DayChargeAdapter adapter;
    /**
     * Starts at the current moment, matching the date pre-picked on the calendar, so the add
     * button and refreshes have a day before any tap.
     */
    private Date selectedDate = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_charge);
        applyToolbarStyle();
        // Registered through addSubscription; bus objects of any other type are ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof ChargeSelection) {
                    onChargeChanged((ChargeSelection) o);
                } else if (o instanceof UserMarker) {
                    onRefreshRequested((UserMarker) o);
                }
            }
        }));
        // Loads today's list directly for the first display.
        loadDayCharges(new Date());
    }

    private void applyToolbarStyle() {
        // rootView must be set first, because showEmptyState and applyMonthMarks look up views
        // through it.
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(null);
        final CalendarView calendarView = (CalendarView) ViewHolderUtil.findView(rootView, R.id.calendar_view);
        calendarView.setModePickDate(this);
        calendarView.setPickedDate(new Date(), true, false);
        // One Calendar is reused across callbacks. Each call resets it to day 1 of the reported
        // month, and day 1 keeps add(MONTH) from clamping into a shorter month.
        final Calendar calendar = Calendar.getInstance();
        calendarView.setMonthChangeListener(new CalendarView.MonthChangeListener() {
            @Override
            public void onMonthChanged(int year, int month, int count) {
                calendar.set(year, month, 1);
                Log.e("---", String.format("onMonthChange ->from=%d.%d, count=%d", year, month, count));
                // Walks count months forward, and Calendar handles the year wrap: year Y, month
                // 11, count 3 gives (Y,11), (Y+1,0), (Y+1,1). loadMonthMarks expects a one-based
                // month, hence the +1.
                for (int i = 0; i < count; i++) {
                    int ms_year = calendar.get(Calendar.YEAR);
                    int ms_month = calendar.get(Calendar.MONTH);
                    if (!calendarView.hasMonthMarks(ms_year, ms_month)) {
                        loadMonthMarks(ms_year, ms_month + 1);
                    }
                    calendar.add(Calendar.MONTH, 1);
                }
            }
        });

        RecyclerView dayChargeList = (RecyclerView) findViewById(R.id.day_charge_list);
        dayChargeList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DayChargeAdapter(this);
        dayChargeList.setAdapter(adapter);
        findViewById(R.id.add_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_account:
                // Opens AddRecordActivity with the selected day's time in milliseconds.
                startActivity(AddRecordActivity.createIntentForDate(this, selectedDate.getTime()));
                break;
        }
    }

    /**
     * month is one-based here: it goes to the service unchanged and is turned back to zero-based
     * for setMonthMarks.
     */
    private void loadMonthMarks(final int year, final int month) {
        final User user = JZApp.getCurrentUser();
        addSubscription(ServiceFactory.getInstance().getStatisticsService()
                .getChargeDatesOfMonth(this, user, year, month, user.getBooksType().getBooksId())
                .map(new Func1<List<String>, SparseBooleanArray>() {
                    @Override
                    public SparseBooleanArray call(List<String> monthRecordDate) {
                        // An empty month or an unparsable date string yields null, which onNext
                        // hands on to setMonthMarks unchanged.
                        if (monthRecordDate.size() == 0) {
                            return null;
                        }
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        // Keys are days of month (Calendar.DATE is the same field as
                        // DAY_OF_MONTH), each set to true.
                        SparseBooleanArray recordDays = new SparseBooleanArray(monthRecordDate.size());
                        try {
                            Calendar calendar = Calendar.getInstance();
                            for (String date : monthRecordDate) {
                                calendar.setTime(dateFormat.parse(date));
                                recordDays.put(calendar.get(Calendar.DATE), true);
                            }
                            return recordDays;
                        } catch (ParseException e) {
                            new Logger().d("parse charge date failed!");
                        }
                        return null;
                    }
                }).compose(JZApp.<SparseBooleanArray>workerThreadChange()).subscribe(new Subscriber<SparseBooleanArray>() {
                    @Override
                    public void onNext(SparseBooleanArray markedDays) {
                        applyMonthMarks(markedDays);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    private void applyMonthMarks(SparseBooleanArray markedDays) {
                        // The calendar view is looked up again through rootView when the result
                        // arrives.
                        CalendarView calendarView = (CalendarView) ViewHolderUtil.findView(rootView, R.id.calendar_view);
                        calendarView.setMonthMarks(year, month - 1, markedDays);
                    }
                }));
    }

    private void onChargeChanged(ChargeSelection event) {
        // Events without a charge are ignored. The list is reloaded only if the changed charge
        // falls on the displayed day, but its month is always re-marked, since that day's mark may
        // change.
        if (event.charge != null) {
            if (isSameDay(selectedDate, event.charge.getDate())) {
                loadDayCharges(selectedDate);//当前显示当天的
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(event.charge.getDate());
            loadMonthMarks(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        }
    }

    /**
     * Compares calendar year, month and day in the default time zone, so two times on the same
     * local day match whatever their hour.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar2.setTime(date2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }

    private void loadDayCharges(final Date date) {
        final StatisticsService service = ServiceFactory.getInstance().getStatisticsService();
        final User user = JZApp.getCurrentUser();
        Observable<List<ChargeItemData>> chargeItems = service.getUserDayChargeHistory(getApplicationContext(), user, date, user.getBooksType().getBooksId());
        Observable<double[]> dayTotal = service.getDayInOutTotals(getApplicationContext(), user, date, user.getBooksType().getBooksId());
        // zipWith pairs the item list with the totals array; dailyTotals[0] and [1] go to the
        // adapter in that order.
        addSubscription(chargeItems.zipWith(dayTotal, new Func2<List<ChargeItemData>, double[], DayChargeData>() {
            @Override
            public DayChargeData call(List<ChargeItemData> chargeItemData, double[] totalDouble) {
                return new DayChargeData(chargeItemData, totalDouble);
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Action1<DayChargeData>() {
            @Override
            public void call(DayChargeData data) {
                // A null or empty list shows the empty container and hides the list, and the
                // adapter keeps its old data.
                if (data.items == null || data.items.size() == 0) {
                    showEmptyState(true);
                    return;
                }
                showEmptyState(false);
                adapter.setData(data.items, date, data.dailyTotals[0], data.dailyTotals[1]);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // A failure from either source ends in the same generic read-failure toast.
                showThrottledToast("读取失败！");
            }
        }));
    }

    private void onRefreshRequested(UserMarker event) {
        // Only events flagged current reload the selected day and mark its month, passed
        // one-based.
        if (event.current) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedDate);
            loadDayCharges(selectedDate);
            loadMonthMarks(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        }
    }

    private void showEmptyState(boolean isEmpty) {
        if (isEmpty) {
            ViewHolderUtil.findView(rootView, R.id.day_empty_container).setVisibility(View.VISIBLE);
            ViewHolderUtil.findView(rootView, R.id.day_charge_list).setVisibility(View.GONE);
        } else {
            ViewHolderUtil.findView(rootView, R.id.day_empty_container).setVisibility(View.GONE);
            ViewHolderUtil.findView(rootView, R.id.day_charge_list).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDateSelected(Date date) {
        // Stores the picked date for the add button and later refreshes, then loads its charges.
        selectedDate = date;
        loadDayCharges(date);
    }

    /**
     * Pairs the day's items with its totals array for one zip result.
     */
    private static class DayChargeData {
        final List<ChargeItemData> items;
        final double[] dailyTotals;

        public DayChargeData(List<ChargeItemData> items, double[] dailyTotals) {
            this.items = items;
            this.dailyTotals = dailyTotals;
        }
    }
}
