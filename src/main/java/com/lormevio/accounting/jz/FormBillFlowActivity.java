/*
 * Shows the charge records behind a statistics figure, for either one bill type or one member, in
 * one of two layouts. In list mode a single ListView shows the items and daily totals for one
 * period. In grouped mode an expandable list shows one group per month and loads a month's items
 * only when its group is expanded. onCreate reads the period and filter from an intent built by
 * createIntent or createMemberIntent and picks the mode; loadData then runs the matching
 * StatisticsService queries and hands the results to the adapters. Bus events about a changed
 * charge or the current user cause a reload, and an empty result closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillGroupAdapter;
import com.lormevio.accounting.adapter.MonthListAdapter;
import com.lormevio.accounting.data.BillGroup;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeSummary;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.ChargeSelection;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.manager.StatisticsService;
import com.lormevio.accounting.ui.ExpandXListView;

import rx.functions.Func1;
import rx.functions.Func2;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.Assert;

/**
 * 日账流水、月账流水
 *
 */
public class FormBillFlowActivity extends BaseActivity {

    private static String EXTRA_TITLE_COLOR = "PARAM_TITLE_COLOR";

    private static String EXTRA_BILL_TYPE_ID = "PARAM_BILL_TYPE_ID";

    private static String EXTRA_STATISTICS_TYPE = "PARAM_STATISTICS_TYPE";

    private static String EXTRA_START_DATE = "PARAM_START_DATE";

    /**
     * Stored as epoch milliseconds, with -1 meaning no end date; onCreate reads it back only for
     * statistics types 2 and 3.
     */
    private static String EXTRA_END_DATE = "PARAM_END_DATE";

    private static String EXTRA_MEMBER_ID = "PARAM_MEMBER_ID";

    private static String EXTRA_MEMBER_NAME = "PARAM_MEMBER_NAME";

    private static String EXTRA_RECORD_TYPE = "PARAM_RECORD_TYPE";

    /**
     * Holds a boolean; when true, both loadMonthData and loadYearData pass a null books id instead
     * of the current user's.
     */
    private static String EXTRA_BOOKS_ID = "PARAM_BOOKS_ID";

    /**
     * True selects the expandable month-grouped list and false the flat list; set once in onCreate
     * from statisticsType.
     */
    private boolean monthMode;

    private Date startDate;

    /**
     * Stays null unless statisticsType is 2 or 3 and the intent carried an end date.
     */
    private Date endDate;

    private String billTypeId;

    private String memberId;

    private String memberName;

    /**
     * 0 gives list mode, 1 and 2 give grouped mode, and 3 gives grouped mode only when the range
     * crosses a month; any other value leaves monthMode false.
     */
    private int statisticsType;

    private int recordType;

    private BillGroupAdapter groupAdapter;

    private MonthListAdapter monthAdapter;

    private ExpandXListView billList;

    /**
     * Builds the launch intent for one bill type; a null end date is stored as -1, and no member
     * id or name is set.
     */
    public static Intent createIntent(Context context, @Nullable String titleColor,
                                      String billTypeId, int statisticsType, @NonNull Date startDate,
                                      @Nullable Date endDate, boolean booksId) {
        Intent intent = new Intent(context, FormBillFlowActivity.class);
        intent.putExtra(EXTRA_TITLE_COLOR, titleColor);
        intent.putExtra(EXTRA_BILL_TYPE_ID, billTypeId);
        intent.putExtra(EXTRA_STATISTICS_TYPE, statisticsType);
        intent.putExtra(EXTRA_START_DATE, startDate.getTime());
        intent.putExtra(EXTRA_END_DATE, endDate == null ? -1 : endDate.getTime());
        intent.putExtra(EXTRA_BOOKS_ID, booksId);
        return intent;
    }

    /**
     * Builds the launch intent for one member; billTypeId stays unset, so queries use the ByType
     * service methods filtered by memberId and recordType, and the title shows memberName.
     */
    public static Intent createMemberIntent(Context context, @Nullable String titleColor,
                                            String memberId, String memberName, int statisticsType,
                                            @NonNull Date startDate, @Nullable Date endDate, int recordType,
                                            boolean booksId) {
        Intent intent = new Intent(context, FormBillFlowActivity.class);
        intent.putExtra(EXTRA_TITLE_COLOR, titleColor);
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        intent.putExtra(EXTRA_MEMBER_NAME, memberName);
        intent.putExtra(EXTRA_STATISTICS_TYPE, statisticsType);
        intent.putExtra(EXTRA_START_DATE, startDate.getTime());
        intent.putExtra(EXTRA_END_DATE, endDate == null ? -1 : endDate.getTime());
        intent.putExtra(EXTRA_RECORD_TYPE, recordType);
        intent.putExtra(EXTRA_BOOKS_ID, booksId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_flow);
        billTypeId = getIntent().getStringExtra(EXTRA_BILL_TYPE_ID);
        memberId = getIntent().getStringExtra(EXTRA_MEMBER_ID);
        memberName = getIntent().getStringExtra(EXTRA_MEMBER_NAME);
        statisticsType = getIntent()
                .getIntExtra(EXTRA_STATISTICS_TYPE, 2);
        recordType = getIntent().getIntExtra(EXTRA_RECORD_TYPE, 0);
        // A missing start date closes the screen at once, before any view or query is set up.
        long startDateValue = getIntent().getLongExtra(EXTRA_START_DATE, -1);
        startDate = startDateValue == -1 ? null : new Date(startDateValue);
        if (startDate == null) {
            finish();
            return;
        }
        if (statisticsType == 0) {
            monthMode = false;
        } else if (statisticsType == 1) {
            monthMode = true;
        } else if (statisticsType == 2) {
            long endDateValue = getIntent().getLongExtra(EXTRA_END_DATE, -1);
            endDate = endDateValue == -1 ? null : new Date(endDateValue);
            monthMode = true;
        } else if (statisticsType == 3) {
            long endDateValue = getIntent().getLongExtra(EXTRA_END_DATE, -1);
            endDate = endDateValue == -1 ? null : new Date(endDateValue);
            Calendar startDateCalendar = Calendar.getInstance();
            startDateCalendar.setTime(startDate);
            Calendar endDateCalendar = Calendar.getInstance();
            endDateCalendar.setTime(endDate);
            monthMode = (startDateCalendar.get(Calendar.YEAR) != endDateCalendar.get(Calendar.YEAR))
                    || (startDateCalendar.get(Calendar.MONTH) != endDateCalendar.get(Calendar.MONTH));
        }
        // Views must exist before loadData runs, because the query results go straight into the
        // adapters created here.
        initViews();
        loadData();
        addSubscription(JZApp.getEBus().toObservable().subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object event) {
                // Only these two event types trigger a reload; any other bus event is ignored.
                if (event instanceof ChargeSelection) {
                    onBillChanged((ChargeSelection) event);
                } else if (event instanceof UserMarker) {
                    onRefreshChanged((UserMarker) event);
                }
            }
        }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(
                TextUtils.isEmpty(billTypeId) ? memberName : "流水");
        billList = (ExpandXListView) findViewById(R.id.list);
        // The adapter asks the list itself whether a group is expanded, so expansion state lives
        // only in billList.
        groupAdapter = new BillGroupAdapter(this, new BillGroupAdapter.GroupExpandChecker() {
            @Override
            public boolean isGroupExpanded(int groupPosition) {
                return billList.isGroupExpanded(groupPosition);
            }
        });
        billList.setAdapter(groupAdapter);
        // Lazy loading: a month's items are fetched the first time its group opens, and again only
        // if that month still has no items.
        billList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                BillGroup group = groupAdapter.getBillGroup(groupPosition);
                List<ChargeItemData> items = groupAdapter.getChargeItems(group.getMonth());
                if (items == null || items.size() == 0) {
                    loadMonthData(group.getMonth());
                }
            }
        });
        ListView monthList = (ListView) findViewById(R.id.list_month);
        monthAdapter = new MonthListAdapter(this);
        Assert.assertNotNull(monthList);
        monthList.setAdapter(monthAdapter);
        // Exactly one of the two lists is visible, chosen by monthMode.
        if (monthMode) {
            billList.setVisibility(View.VISIBLE);
            monthList.setVisibility(View.GONE);
        } else {
            billList.setVisibility(View.GONE);
            monthList.setVisibility(View.VISIBLE);
        }
    }

    private void loadData() {
        if (!monthMode) {
            // In list mode the start date, formatted as year-month-day, is passed in the place
            // where grouped mode passes a group's month key.
            loadMonthData(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(startDate));
        } else {
            loadYearData();
        }
    }

    /**
     * month is both the filter given to the service and the key under which the grouped adapter
     * stores the result; the summary and item queries are zipped, so the observer runs once per
     * pair after both have emitted.
     */
    private void loadMonthData(final String month) {
        StatisticsService service = ServiceFactory.getInstance().getStatisticsService();
        User user = JZApp.getCurrentUser();
        //  为真说明不用传递booksId
        String booksId = getIntent().getBooleanExtra(EXTRA_BOOKS_ID, false) ? null : user.getBooksType().getBooksId();
        Observable<List<ChargeSummary>> chargeSummary;
        Observable<List<ChargeItemData>> chargeItem;
        // An empty billTypeId means a member view, so the ByType methods filter by memberId and
        // recordType; otherwise the bill type is the filter.
        if (TextUtils.isEmpty(billTypeId)) {
            chargeSummary = service.getDailyTotalsForBillByType(this, memberId, user, month,
                    booksId, startDate, endDate, recordType);
            chargeItem = service.getChargeItemsForBillByType(this, memberId, user, month,
                    booksId, startDate, endDate, recordType);
        } else {
            chargeSummary = service.getDailyTotalsForBill(this, billTypeId, user, month,
                    booksId, startDate, endDate);
            chargeItem = service.getChargeItemsForBill(this, billTypeId, user, month,
                    booksId, startDate, endDate);
        }
        addSubscription(chargeSummary.map(
                new Func1<List<ChargeSummary>, Map<String, ChargeSummary>>() {
                    @Override
                    public Map<String, ChargeSummary> call(List<ChargeSummary> chargeSummaries) {
                        // Summaries are keyed by name in arrival order; a later summary with the
                        // same name replaces the earlier one but keeps its position, and a null
                        // list yields a null map.
                        Map<String, ChargeSummary> billMap = null;
                        if (chargeSummaries != null) {
                            billMap = new LinkedHashMap<>(chargeSummaries.size());
                            for (ChargeSummary summary : chargeSummaries) {
                                billMap.put(summary.getName(), summary);
                            }
                        }
                        return billMap;
                    }
                }).zipWith(chargeItem,
                new Func2<Map<String, ChargeSummary>, List<ChargeItemData>, MonthData>() {
                    @Override
                    public MonthData call(Map<String, ChargeSummary> mapBills,
                                       List<ChargeItemData> items) {
                        return new MonthData(mapBills, items);
                    }
                }).compose(JZApp.workerThreadChange()).subscribe(new Observer<MonthData>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged with the month, so the screen keeps whatever it already
                // showed.
                logger.d("updateMonthData failed！ month=" + month, e);
            }

            @Override
            public void onNext(MonthData data) {
                // List mode replaces the flat list's data and closes the screen if it is empty;
                // grouped mode stores this month's items and totals in the group adapter.
                if (!monthMode) {
                    List<ChargeSummary> billList = new ArrayList<>(data.entryMap.size());
                    for (ChargeSummary summary : data.entryMap.values()) {
                        billList.add(summary);
                    }
                    monthAdapter.setData(data.chargeItems, billList, false);
                    if (monthAdapter.getCount() == 0) {
                        finish();
                    }
                } else {
                    groupAdapter.setMonthData(month, data.chargeItems, data.entryMap);
                    if (groupAdapter.getGroupCount() == 0) {
                        finish();
                    }
                }
            }
        }));
    }

    private void loadYearData() {
        StatisticsService service = ServiceFactory.getInstance().getStatisticsService();
        User user = JZApp.getCurrentUser();
        //  为真说明不用传递booksId
        String booksId = getIntent().getBooleanExtra(EXTRA_BOOKS_ID, false) ? null : user.getBooksType().getBooksId();
        // Types 2 and 3 pass year -1 and rely on startDate and endDate; every other type passes
        // the calendar year of startDate.
        final int year;
        if (statisticsType == 2 || statisticsType == 3) {
            year = -1;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            year = calendar.get(Calendar.YEAR);
        }
        Observable<List<BillGroup>> chargeGroup;
        if (TextUtils.isEmpty(billTypeId)) {
            chargeGroup = service.getMonthlyChargeSummariesByType(this, memberId, user, year,
                    booksId, startDate, endDate, recordType);
        } else {
            chargeGroup = service.getMonthlyChargeSummaries(this, billTypeId, user, year,
                    booksId, startDate, endDate);
        }
        addSubscription(chargeGroup.compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<List<BillGroup>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("updateYearData failed!", e);
                    }

                    @Override
                    public void onNext(List<BillGroup> data) {
                        // No months at all closes the screen.
                        if (data == null || data.size() == 0) {
                            finish();
                            return;
                        }
                        groupAdapter.setGroups(data);
                        // Expanding the first group fires onGroupExpand, which loads that month's
                        // items if it has none yet.
                        billList.expandGroup(0);
                    }
                }));
    }

    /**
     * Any event carrying a charge reloads the current view; loadData picks the month or year
     * queries by monthMode.
     */
    private void onBillChanged(ChargeSelection selection) {
        if (selection.charge != null) {
            loadData();
        }
    }

    /**
     * Only a marker for the current user triggers a reload.
     */
    private void onRefreshChanged(UserMarker marker) {
        if (marker.current) {
            loadData();
        }
    }

    /**
     * Pairs the name-keyed summaries with the item list so zipWith can emit both together;
     * entryMap is null when the summary query returned null.
     */
    static class MonthData {

        Map<String, ChargeSummary> entryMap;

        List<ChargeItemData> chargeItems;

        public MonthData(Map<String, ChargeSummary> entryMap,
                         List<ChargeItemData> chargeItems) {
            this.entryMap = entryMap;
            this.chargeItems = chargeItems;
        }
    }
}
