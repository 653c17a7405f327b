/*
 * Shows the current account book's income and expense statistics for a chosen period, as a pie
 * chart, a ranked list and a total. The period comes from either the month picker (onDateSelected)
 * or a custom range picked in another activity (onActivityResult). Both feed refreshForms, which
 * turns the selection into a period type and start date and hands them to setPeriod and then
 * loadStatistics. loadStatistics runs one query by category or by member plus one query for income
 * and expense totals. Event-bus messages reload the picker's date bounds or repaint the book icon,
 * and the statistics popup dims two background layers while it is open.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.StatisticsAdapter;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.event.AccountSortEvent;
import com.lormevio.accounting.event.BookColorChangeEvent;
import com.lormevio.accounting.event.ChargeSelection;
import com.lormevio.accounting.event.MemberEntry;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.data.CategoryItem;
import com.lormevio.accounting.data.ExpenseCategory;
import com.lormevio.accounting.data.IncomeCategory;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.PieView;

import rx.Subscriber;
import rx.functions.Action1;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormsFragment extends BaseStateFragment
        implements View.OnClickListener, FormMonthPickerView.DateSelectListener {

    private Logger logger = new Logger();

    /**
     * Written to and read from the saved state, defaulting to true when nothing was saved.
     */
    private boolean showPieChart = true;
    /**
     * Start of the period that loadStatistics queries, set only through setPeriod; periodEnd is
     * read only when periodType is 3.
     */
    private Date periodStart;
    private Date periodEnd;
    /**
     * 0 when a month was picked, 1 when only a year was picked (month -1), 2 when the year was -1
     * or nothing was picked, 3 for a custom range; the mapping is set up in onDateSelected and
     * getPeriodType.
     */
    private int periodType;
    private Date pendingDate;
    /**
     * The picker's last choice, with the kind of choice encoded in its day of month (1, 2 or 3) by
     * onDateSelected.
     */
    private Date selectedDate;
    /**
     * Bounds of the account's bills, used as the custom-range picker's limits and as the month
     * picker's min and max; firstChargeDate falls back to 1 December 2015 before the query
     * returns.
     */
    private Date firstChargeDate;
    private Date lastChargeDate;

    /**
     * 收入：1，支出：0
     */
    private int recordType = 0;

    /**
     * 分类：0，成员：1
     */
    private int statisticType = 0;
    private View rootView;
    /**
     * fmBackground belongs to this fragment's layout and mainBackground to the host activity; both
     * are dimmed to 0.6 alpha while the statistics popup is open and faded to 0 when it closes.
     */
    private FrameLayout fmBackground, mainBackground;
    private StatisticsAdapter listAdapter;
    /**
     * A new popup is built on every open, while statsView is inflated once and reused.
     */
    private StatisticsPopup typePopup;
    private View statsView;
    /**
     * The user's custom range; a range counts as active only when both ends are non-null, and it
     * is saved across recreation.
     */
    private Date rangeStart;
    private Date rangeEnd;
    /**
     * Request code passed to startActivityForResult for the range picker and matched again in
     * onActivityResult.
     */
    static final int REQUEST_DATE_RANGE = 34;

    @Override
    int getContentLayout() {
        return R.layout.fragment_forms;
    }

    /**
     * A custom range (type 3) needs both ends; every other type needs only a start.
     */
    private boolean isPeriodReady() {
        if (periodType == 3) {
            return periodStart != null && periodEnd != null;
        } else {
            return periodStart != null;
        }
    }

    private void showPieLoading() {
        if (rootView != null) {
            ViewHolderUtil.findView(rootView, R.id.form_pie_loading).setVisibility(View.VISIBLE);
        }
    }

    private void hidePieLoading() {
        if (rootView != null) {
            ViewHolderUtil.findView(rootView, R.id.form_pie_loading).setVisibility(View.GONE);
        }
    }

    @Override
    void onContentCreated(View rootView, @Nullable Bundle savedInstanceState) {
        this.rootView = rootView;
        fmBackground = (FrameLayout) this.rootView.findViewById(R.id.fm_bg);
        // Looked up in the activity rather than in rootView, so the host layout must contain
        // fm_main_bg.
        mainBackground = (FrameLayout) getActivity().findViewById(R.id.fm_main_bg);
        View header = rootView.findViewById(R.id.form_pie_header);
        View footer = rootView.findViewById(R.id.form_list_bottom_div);
        FormMonthPickerView monthPicker = ViewHolderUtil.findView(rootView, R.id.date_picker);
        monthPicker.setListener(this);
        ViewHolderUtil.findView(rootView, R.id.account_books).setOnClickListener(this);
        ViewHolderUtil.findView(rootView, R.id.date_range_title).setOnClickListener(this);
        ViewHolderUtil.findView(rootView, R.id.date_range_edit).setOnClickListener(this);
        ViewHolderUtil.findView(rootView, R.id.image_sort).setOnClickListener(this);
        final ListView listView = ViewHolderUtil.findView(rootView, R.id.form_list);
        listView.addHeaderView(AppUtils.removeFromParent(header));
        // The two views keep the params of the layout they came from; ListView casts its fixed
        // views' params to its own kind.
        header.setLayoutParams(new AbsListView.LayoutParams(header.getLayoutParams()));
        listAdapter = new StatisticsAdapter(getContext());
        listView.setAdapter(listAdapter);
        listView.addFooterView(AppUtils.removeFromParent(footer));
        footer.setLayoutParams(new AbsListView.LayoutParams(footer.getLayoutParams()));
        ViewHolderUtil.findView(rootView, R.id.recordType_in).setOnClickListener(this);
        ViewHolderUtil.findView(rootView, R.id.recordType_out).setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's positions count the header view, so subtracting headerCount gives the
                // adapter index; taps on the header or footer fall outside the bounds check and do
                // nothing.
                int headerCount = listView.getHeaderViewsCount();
                if (position >= headerCount
                        && position - headerCount < listAdapter.getItems().size()) {
                    List<CategoryItem> items = listAdapter.getItems();
                    CategoryItem item = items.get(position - headerCount);
                    String color = AppUtils.formatColor(item.getColor());
                    Intent intent;
                    // Category rows open the bill flow for that category. Member rows arrive as
                    // IncomeCategory items from the member query, and they also pass recordType so
                    // the flow shows the same direction; any other item type is ignored.
                    if (item instanceof ExpenseCategory) {
                        intent = FormBillFlowActivity.createIntent(getContext(), color,
                                ((ExpenseCategory) item).getName(), periodType, periodStart,
                                periodEnd, false);
                    } else if (item instanceof IncomeCategory) {
                        Analytics.onEvent(getContext().getApplicationContext(), "form_member_detail",
                                "报表成员详情");
                        intent = FormBillFlowActivity.createMemberIntent(getContext(), color,
                                ((IncomeCategory) item).getName(), item.getIconPath(), periodType,
                                periodStart, periodEnd, recordType, false);
                    } else {
                        return;
                    }
                    getContext().startActivity(intent);
                }
            }
        });
        updateTitlePadding();
        // Bundle.getLong returns 0 for a missing key, so the greater-than-zero checks leave any
        // field that was not saved as null.
        if (savedInstanceState != null) {
            long start = savedInstanceState.getLong("mDateRangeStart");
            if (start > 0) {
                rangeStart = new Date(start);
            }
            long end = savedInstanceState.getLong("mDateRangeEnd");
            if (end > 0) {
                rangeEnd = new Date(end);
            }
            showPieChart = savedInstanceState.getBoolean("currentShowPieChart", true);
            long first = savedInstanceState.getLong("mFirstChargeDate");
            if (first > 0) {
                firstChargeDate = new Date(first);
            }
        }
        // Reloads the bill date bounds, which update the month picker and refresh a custom-range
        // period when the query returns.
        loadChargeDateRange();
        updateDateRangeView();
        updateBookIcon();
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // ChargeSelection always reloads the bounds, UserMarker only when its current flag
                // is set, and MemberEntry only when its position is 1. Each check first requires
                // rootView so nothing runs before the view exists.
                if (o instanceof ChargeSelection) {
                    if (FormsFragment.this.rootView != null) {
                        loadChargeDateRange();
                    }
                } else if (o instanceof UserMarker) {
                    if (FormsFragment.this.rootView != null && ((UserMarker) o).current) {
                        loadChargeDateRange();
                    }
                } else if (o instanceof MemberEntry) {
                    if (FormsFragment.this.rootView != null && ((MemberEntry) o).position == 1) {
                        loadChargeDateRange();
                    }
                } else if (o instanceof BookColorChangeEvent) {
                    if (FormsFragment.this.rootView != null) {
                        updateBookIcon();
                    }
                } else if (o instanceof RefreshEvent) {
                    updateTitlePadding();
                }
            }
        }));
        // The spinner is hidden by the category or member subscriber on completion or error; if no
        // period has been set yet it stays visible until setPeriod triggers a load.
        showPieLoading();
        if (isPeriodReady()) {
            loadStatistics();
        }
    }

    /**
     * Stores the period and loads immediately if the fragment is attached. Otherwise onContentCreated
     * loads it once the view exists.
     */
    public void setPeriod(Date pendingDate, Date start, Date end, int type) {
        this.periodType = type;
        this.pendingDate = pendingDate;
        this.periodStart = start;
        this.periodEnd = end;
        if (isAdded()) {
            loadStatistics();
        }
    }

    private void updateBookIcon() {
        if (rootView != null) {
            JZImageView bookIcon = ViewHolderUtil.findView(rootView, R.id.account_books);
            // Tints the book icon with the current book's colour; it is called at creation and on
            // BookColorChangeEvent.
            bookIcon.setImageColor(AppUtils.parseColor(JZApp.getCurrentUser().getBooksType().getColor()));
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        updateTitlePadding();
    }

    private void updateTitlePadding() {
        if (rootView != null) {
            View title = rootView.findViewById(R.id.form_title);
            // Adds top padding equal to the status bar height only when the host activity reports
            // tint support, so the title is not drawn under a translucent status bar; otherwise
            // padding is cleared.
            if (((BaseActivity) getActivity()).supportsStatusBarTint()) {
                title.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
            } else {
                title.setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (rangeStart != null) {
            outState.putLong("mDateRangeStart", rangeStart.getTime());
        }
        if (rangeEnd != null) {
            outState.putLong("mDateRangeEnd", rangeEnd.getTime());
        }
        outState.putBoolean("currentShowPieChart", showPieChart);
        if (firstChargeDate != null) {
            outState.putLong("mFirstChargeDate", firstChargeDate.getTime());
        }
    }

    @Override
    public void onDateSelected(int year, int month) {
        Analytics.onEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
        Calendar selected = Calendar.getInstance();
        if (year == -1) {
            selected.set(0, 0, 1);
        } else if (month == -1) {
            selected.set(year, 0, 2);
        } else {
            selected.set(year, month, 3);
        }
        // Picking from the timeline discards any custom range, and the views are redrawn only when
        // a range had actually been shown.
        boolean isRangeSet = rangeEnd != null;
        selectedDate = selected.getTime();
        rangeStart = null;
        rangeEnd = null;
        if (isRangeSet) {
            updateDateRangeView();
        }
        refreshForms();
    }

    private void updateDateRangeView() {
        // Toggles between the two period modes: with a full custom range the timeline is hidden
        // and the range appears as a title with a cancel icon; otherwise the timeline returns and
        // the icon becomes edit.
        ImageView editIcon = ViewHolderUtil.findView(rootView, R.id.date_range_edit);
        FormMonthPickerView datePicker = ViewHolderUtil.findView(rootView, R.id.date_picker);
        if (rangeStart != null && rangeEnd != null) { // 自定义日期
            datePicker.setVisibility(View.GONE);// 隐藏时轴选择器
            editIcon.setImageResource(R.drawable.nic_cancel);// 设置已选择状态
            ViewHolderUtil.findView(rootView, R.id.date_range_title).setVisibility(View.VISIBLE);// 显示自定义时间标题
            TextView titleView = ViewHolderUtil.findView(rootView, R.id.date_range_title);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
            titleView.setText(fmt.format(rangeStart) + " - " + fmt.format(rangeEnd));
        } else {
            datePicker.setVisibility(View.VISIBLE);// 显示时轴选择器
            ViewHolderUtil.findView(rootView, R.id.date_range_title).setVisibility(View.GONE);// 隐藏自定义时间标题
            editIcon.setImageResource(R.drawable.nic_edit);// 设置未选择状态
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recordType_out:
                Analytics.onEvent(getContext(), "form_out", "报表-支出");
                // setRecordType updates the tab colours and indicator first, and then both queries
                // run again for the new direction.
                setRecordType(0);
                loadStatistics();
                break;
            case R.id.recordType_in:
                Analytics.onEvent(getContext(), "form_in", "报表-收入");
                setRecordType(1);
                loadStatistics();
                break;
            case R.id.account_books:
                Analytics.onEvent(getContext(), "forms_open_account_sort", "报表-分类描述");
                // The fragment only posts the event; whichever subscriber handles AccountSortEvent
                // does the rest.
                JZApp.getEBus().post(new AccountSortEvent());
                break;
            case R.id.image_sort:
                showStatisticsPopup(ViewHolderUtil.findView(rootView, R.id.image_sort));
                break;
            case R.id.date_range_edit:
                // The same icon either opens the range picker when no range is set, or clears the
                // range and reloads the timeline period. The picker is bounded by the first bill
                // date and by the last bill date or the current time when none is known yet.
                if (rangeStart == null) {
                    Analytics.onEvent(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                    startActivityForResult(
                            DataExportSegmentPickActivity.createIntent(getContext(),
                                    firstChargeDate.getTime(), -1,
                                    lastChargeDate != null ? lastChargeDate.getTime()
                                            : System.currentTimeMillis(), "自定义时间"),
                            REQUEST_DATE_RANGE);
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "form_date_custom_delete",
                            "报表-删除自定义饼图时间");
                    rangeStart = rangeEnd = null;
                    updateDateRangeView();
                    refreshForms();
                }
                break;
            case R.id.date_range_title:
                // Tapping the range title always reopens the picker so an existing range can be
                // edited.
                startActivityForResult(
                        DataExportSegmentPickActivity.createIntent(getContext(),
                                firstChargeDate.getTime(), -1,
                                lastChargeDate != null ? lastChargeDate.getTime()
                                        : System.currentTimeMillis(), "自定义时间"),
                        REQUEST_DATE_RANGE);
                break;
            // These two ids live in the popup's statsView, which registers this fragment as its
            // click listener. Each one sets the grouping, closes the popup and reloads.
            case R.id.type_category:
                statisticType = 0;
                if (typePopup != null && typePopup.isShowing()) {
                    typePopup.dismiss();
                }
                loadStatistics();
                break;

            case R.id.type_member:
                statisticType = 1;
                if (typePopup != null && typePopup.isShowing()) {
                    typePopup.dismiss();
                }
                loadStatistics();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_DATE_RANGE) {
            // Missing extras fall back to the first charge date and the current time, and a
            // non-positive value clears that end so the range stops counting as active.
            long start = data.getLongExtra("RESULT_START_DATE", firstChargeDate.getTime());
            long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            rangeStart = start > 0 ? new Date(start) : null;
            rangeEnd = end > 0 ? new Date(end) : null;
            updateDateRangeView();
            refreshForms();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Converts the current selection into a period: the custom range wins, then the picker choice,
     * then type 2 with a null start. rangeEnd is passed as the end, which loadStatistics reads
     * only for type 3.
     */
    private void refreshForms() {
        int type = getPeriodType();
        Date start = getPeriodStart(type);
        setPeriod(firstChargeDate, start, rangeEnd, type);
    }

    private int getPeriodType() {
        int type;
        // Precedence is a full custom range, then the picker's encoded day, then type 2 when
        // nothing has been chosen.
        if (rangeStart != null && rangeEnd != null) {
            type = 3;
        } else if (selectedDate != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(selectedDate);
            int day = c.get(Calendar.DAY_OF_MONTH);
            if (day == 1) {
                type = 2;
            } else if (day == 2) {
                type = 1;
            } else {
                type = 0;
            }
        } else {
            type = 2;
        }
        return type;
    }

    /**
     * Type 3 uses the range start. Type 2 uses selectedDate as is, which is null when nothing was
     * picked. Types 1 and 0 move the picker date to day 1, so a year choice (day 2 in January)
     * becomes 1 January and a month choice becomes the first of that month.
     */
    private Date getPeriodStart(int type) {
        Date start;
        if (type == 3) {
            start = rangeStart;
        } else {
            if (type == 2) {
                start = selectedDate;
            } else {
                Calendar c = Calendar.getInstance();
                c.setTime(selectedDate);
                c.set(Calendar.DAY_OF_MONTH, 1);
                start = c.getTime();
            }
        }
        return start;
    }

    private void loadChargeDateRange() {
        //没有firstDate时，默认设置为2015年12月1日
        if (firstChargeDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(2015, Calendar.DECEMBER, 1);
            firstChargeDate = calendar.getTime();
        }
        final String currentUserId = JZApp.getCurrentUser().getUserId();
        String booksId = JZApp.getCurrentUser().getBooksType().getBooksId();
        addSubscription(ServiceFactory.getInstance().getUserChargeService()
                .getBillDateRange(getContext(), currentUserId, booksId, null)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<List<Date>>() {
                    @Override
                    public void onNext(List<Date> dates) {
                        onDatesLoaded(dates);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        FormsFragment.this.logger.d("readFirstAndLastChargeDate failed!", e);
                    }

                    public void onDatesLoaded(List<Date> dates) {
                        // An empty result sets both bounds to now, so the picker spans only the
                        // current month; otherwise the code expects the first and last bill dates
                        // at indices 0 and 1.
                        if (dates == null || dates.size() == 0) {
                            firstChargeDate = new Date();
                            lastChargeDate = new Date();
                        } else {
                            firstChargeDate = dates.get(0);
                            lastChargeDate = dates.get(1);
                        }
                        Calendar minCal = Calendar.getInstance();
                        Calendar maxCal = Calendar.getInstance();
                        minCal.setTime(firstChargeDate);
                        maxCal.setTime(lastChargeDate);
                        FormMonthPickerView monthPicker = ViewHolderUtil
                                .findView(rootView, R.id.date_picker);
                        monthPicker.setMinAndMaxDate(minCal.get(Calendar.YEAR),
                                minCal.get(Calendar.MONTH), maxCal.get(Calendar.YEAR),
                                maxCal.get(Calendar.MONTH));
                        // A custom-range period is refreshed here so it reloads once the real
                        // bounds arrive; timeline periods are left as they are.
                        if (getPeriodType() == 3) {
                            refreshForms();
                        }
                    }
                }));
    }

    private void showStatisticsPopup(View anchor) {
        // Inflated once with no parent, and the two click listeners are attached only at that
        // point; the highlight colours and check icons below are updated on every open to match
        // statisticType.
        if (statsView == null) {
            statsView = LayoutInflater.from(getContext()).inflate(R.layout
                    .view_forms_statistics_type, null);
            ViewHolderUtil.findView(statsView, R.id.type_category).setOnClickListener(this);
            ViewHolderUtil.findView(statsView, R.id.type_member).setOnClickListener(this);
        }
        ((TextView) statsView.findViewById(R.id.tv_sort))
                .setTextColor(statisticType == 0 ? getResColor(R
                        .color.c_primary) : getResColor(R.color.c_text_primary));
        ((TextView) statsView.findViewById(R.id.tv_member))
                .setTextColor(statisticType == 1 ? getResColor(R
                        .color.c_primary) : getResColor(R.color.c_text_primary));
        statsView.findViewById(R.id.img_sort)
                .setVisibility(statisticType == 0 ? View.VISIBLE : View.GONE);
        statsView.findViewById(R.id.img_member)
                .setVisibility(statisticType == 1 ? View.VISIBLE : View.GONE);
        typePopup = new StatisticsPopup(statsView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                .LayoutParams.WRAP_CONTENT, true);
        // Gives the popup a non-null background, which PopupWindow uses to let touches outside the
        // popup dismiss it.
        typePopup.setBackgroundDrawable(new ColorDrawable());
        // Measuring with UNSPECIFIED specs yields the popup's natural width before it is shown,
        // which the offset below needs.
        statsView.measure(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec
                        .makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));
        //置于右侧完全对齐的偏移量
        int x = -(statsView.getMeasuredWidth() - ViewHolderUtil.findView(rootView, R.id.form_title)
                .getWidth()) -
                AppUtils.dip2px(getContext(), 7);
        // The three-argument showAsDropDown below does not go through the one-argument override in
        // StatisticsPopup, so the dim is applied here directly.
        fmBackground.setAlpha(0.6f);
        mainBackground.setAlpha(0.6f);
        // For example, with a 300 px popup, a 1080 px title and 7 dp equal to 21 px, x is -(300 -
        // 1080) - 21 = 759. The popup then spans 759 to 1059, so its right edge sits 21 px inside
        // the title's right edge.
        typePopup.showAsDropDown(ViewHolderUtil.findView(rootView, R.id.form_title), x, 0);
    }

    private void loadStatistics() {
        // Captured at call time so the callbacks use the grouping and direction of this request,
        // even if the user switches tabs before it returns.
        final int statType = statisticType;
        final int recordKind = recordType;
        final User currentUser = JZApp.getCurrentUser();
        final Calendar startCal = Calendar.getInstance();
        final Calendar endCal = Calendar.getInstance();
        Calendar start = startCal;
        final int timeUnit;
        Calendar end;
        // Maps periodType to the service's time unit: 1 to 2, 0 to 1, 3 to 4 with an end date, and
        // anything else to 3 with both start and end null. Only type 3 sends an end.
        if (periodType == 1) {
            startCal.setTime(periodStart);
            end = null;
            timeUnit = 2;
        } else if (periodType == 0) {
            startCal.setTime(periodStart);
            end = null;
            timeUnit = 1;
        } else if (periodType == 3) {
            startCal.setTime(periodStart);
            timeUnit = 4;
            endCal.setTime(periodEnd);
            end = endCal;
        } else {
            start = null;
            end = null;
            timeUnit = 3;
        }
        // Checked after the calendars are built but before any service call, since every call
        // below needs a live context.
        if (getContext() == null || isDetached() || isRemoving()) {
            return;
        }
        if (statType == 1) {
            // The direction is inverted for the service, so income (recordKind 1) is sent as 0 and
            // expense as 1.
            addSubscription(ServiceFactory.getInstance().getStatisticsService()
                    .getMemberStatistics(getContext().getApplicationContext(), start, timeUnit, currentUser,
                            recordKind == 1 ? 0 : 1, currentUser.getBooksType().getBooksId(),
                            end)
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Subscriber<List<IncomeCategory>>() {
                        @Override
                        public void onNext(List<IncomeCategory> members) {
                            onMembersLoaded(members);
                        }

                        @Override
                        public void onCompleted() {
                            hidePieLoading();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // An error shows a toast and hides the spinner; the list and pie keep
                            // whatever they showed before.
                            Toast.makeText(getContext().getApplicationContext(), "统计数据失败", Toast
                                    .LENGTH_SHORT).show();
                            FormsFragment.this.logger.d("loadData failed!", e);
                            hidePieLoading();
                        }

                        public void onMembersLoaded(List<IncomeCategory> members) {
                            showMemberList(members);
                        }
                    }));
        } else {
            addSubscription(ServiceFactory.getInstance().getStatisticsService()
                    .getBillTypeStatistics(getContext().getApplicationContext(), start, timeUnit, currentUser,
                            recordKind == 1 ? 0 : 1, currentUser.getBooksType().getBooksId(),
                            end)
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Subscriber<List<ExpenseCategory>>() {
                        @Override
                        public void onNext(List<ExpenseCategory> expenseCategories) {
                            onCategoriesLoaded(expenseCategories);
                        }

                        @Override
                        public void onCompleted() {
                            hidePieLoading();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Toast.makeText(getContext().getApplicationContext(), "统计数据失败", Toast
                                    .LENGTH_SHORT).show();
                            FormsFragment.this.logger.d("loadData failed!", e);
                            hidePieLoading();
                        }

                        public void onCategoriesLoaded(List<ExpenseCategory> categories) {
                            showCategoryPieData(categories);
                        }
                    }));
        }
        // Runs for both groupings. Its result alone decides the headline total and whether the
        // list or the empty view is visible.
        addSubscription(ServiceFactory.getInstance().getStatisticsService()
                .getInOutStatistics(getContext().getApplicationContext(), start, timeUnit, currentUser,
                        currentUser.getBooksType().getBooksId(), end)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<double[]>() {
                    @Override
                    public void call(double[] totals) {
                        // A null result is treated as zero income and zero expense, so updateTotal
                        // shows 0.00 with the empty view.
                        if (totals == null) {
                            totals = new double[2];
                            totals[0] = 0;
                            totals[1] = 0;
                        }
                        // totals[0] is passed as income and totals[1] as expense, in updateTotal's
                        // parameter order.
                        updateTotal(recordKind, totals[0], totals[1]);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Unlike the list queries, a failure here only shows a toast and leaves
                        // the spinner as it is.
                        Toast.makeText(getContext().getApplicationContext(), "统计数据失败", Toast
                                .LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * recordKind 1 shows income and 0 shows expense; any other value shows the balance, income
     * minus expense.
     */
    private void updateTotal(int recordKind, double in, double out) {
        TextView totalMoney = ViewHolderUtil.findView(rootView, R.id.total_money);
        TextView totalDesc = ViewHolderUtil.findView(rootView, R.id.total_money_desc);
        double total;
        String desc;
        if (recordKind == 1) {
            desc = "总收入";
            total = in;
        } else if (recordKind == 0) {
            desc = "总支出";
            total = out;
        } else {
            desc = "结余";
            total = in - out;
        }
        // A total of exactly zero hides the list and shows the empty view with the period's 0.00.
        if (total == 0) {
            ViewHolderUtil.findView(rootView, R.id.form_list).setVisibility(View.GONE);
            ViewHolderUtil.findView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
            totalMoney.setText(AppUtils.formatMoney(total, false, false));
            totalDesc.setText(desc);
        } else {
            ViewHolderUtil.findView(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewHolderUtil.findView(rootView, R.id.form_list).setVisibility(View.VISIBLE);
            totalMoney.setText(AppUtils.formatMoney(total, false, false));
            totalDesc.setText(desc);
            // Formatted amounts longer than 8 characters drop from 21 sp to 17 sp so the total
            // fits on one line.
            if (totalMoney.getText().length() > 8) {
                totalMoney.setTextSize(17f);
            } else {
                totalMoney.setTextSize(21f);
            }
        }
    }

    private void setRecordType(int recordType) {
        this.recordType = recordType;
        ((PieView) ViewHolderUtil.findView(rootView, R.id.form_pie_view)).setAnimProgress(0f);
        int red = getResColor(R.color.c_primary);
        int gray = getResColor(R.color.c_text_second);
        TextView tvOutType = ViewHolderUtil.findView(rootView, R.id.recordType_out);
        TextView tvInType = ViewHolderUtil.findView(rootView, R.id.recordType_in);
        View indicatorView = ViewHolderUtil.findView(rootView, R.id.title_indicator);
        tvOutType.setTextColor(recordType == 0 ? red : gray);
        tvInType.setTextColor(recordType == 1 ? red : gray);
        int endX = tvInType.getWidth();
        // Moves the indicator under the active tab, using the income tab's width as the step:
        // expense at 0, income at one width, any other value at two. With a 180 px tab, income
        // moves it to 180.
        int curX = recordType == 1 ? endX : (recordType == 0 ? 0 : 2 * endX);
        indicatorView.animate().translationX(curX).start();
        ((ListView) ViewHolderUtil.findView(rootView, R.id.form_list)).setSelection(0);
    }

    private void showCategoryPieData(List<ExpenseCategory> categories) {
        // Percentages appear only for type 0 (a single picked month). With an empty or null list
        // the adapter and pie keep their previous items, and updateTotal decides what is visible.
        listAdapter.setShowPercent(periodType == 0);
        listAdapter.setDate(periodStart);
        if (categories != null && categories.size() > 0) {
            PieView pieView = ViewHolderUtil.findView(rootView, R.id.form_pie_view);
            List<CategoryItem> items = new ArrayList<>(categories);
            listAdapter.updateItems(items, false);
            pieView.setData(items, true);
        }
    }

    /**
     * Unlike the category path, an empty member list switches the views to the empty state here as
     * well.
     */
    private void showMemberList(List<IncomeCategory> categories) {
        listAdapter.setShowPercent(periodType == 0);
        listAdapter.setDate(periodStart);
        //如果返回的成员数据为空
        if (categories == null || categories.size() == 0) {
            ViewHolderUtil.findView(rootView, R.id.form_list).setVisibility(View.GONE);
            ViewHolderUtil.findView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
        } else {
            ViewHolderUtil.findView(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewHolderUtil.findView(rootView, R.id.form_list).setVisibility(View.VISIBLE);
            PieView pieView = ViewHolderUtil.findView(rootView, R.id.form_pie_view);
            List<CategoryItem> items = new ArrayList<>(categories);
            listAdapter.updateItems(items, false);
            pieView.setData(items, true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            // Cancels the indicator and pie animations so neither keeps running against a
            // destroyed view hierarchy.
            ViewHolderUtil.findView(rootView, R.id.title_indicator).animate().cancel();
            ((PieView) ViewHolderUtil.findView(rootView, R.id.form_pie_view)).stopAnimation();
        }
    }

    /**
     * Has the same signature as setPeriod, so a caller can drive the period through this
     * interface.
     */
    interface DateRangeListener {
        void setPeriod(Date pending, Date start, Date end, int type);
    }

    /**
     * Ties the dimming of both background layers to the popup's life: they fade to 0.6 when it
     * opens through the one-argument showAsDropDown, and fade back to 0 on any dismiss, including
     * outside touches.
     */
    protected class StatisticsPopup extends PopupWindow {

        public StatisticsPopup(View contentView, int width, int height, boolean focusable) {
            super(contentView, width, height, focusable);
        }

        @Override
        public void dismiss() {
            super.dismiss();
            fmBackground.animate().alpha(0f).start();
            mainBackground.animate().alpha(0f).start();
        }

        @Override
        public void showAsDropDown(View anchor) {
            fmBackground.animate().alpha(0.6f).start();
            mainBackground.animate().alpha(0.6f).start();
            super.showAsDropDown(anchor);
        }
    }
}
