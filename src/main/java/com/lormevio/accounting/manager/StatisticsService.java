/*
 * Contract for reporting queries over a user's charge records: trends per period, breakdowns by
 * category and by member, monthly and daily summaries, income and expense totals, history pages,
 * search and image URLs. Many methods narrow the same data with optional filters marked @Nullable,
 * such as a charge type, category or date bounds. Totals come back as double arrays and lists as
 * data classes from the data package.
 */
package com.lormevio.accounting.manager;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.lormevio.accounting.data.BillGroup;
import com.lormevio.accounting.data.ChargeGroups;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeSummary;
import com.lormevio.accounting.data.ExpenseCategory;
import com.lormevio.accounting.data.IncomeCategory;
import com.lormevio.accounting.data.PeriodStat;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every query here returns an Observable result; none of them returns a value synchronously.
 */
public interface StatisticsService {

    /**
     * 获取指定月的消费/收入走势
     */
    Observable<List<PeriodStat>> getChargePeriodStatistics(Context context, int billType, User user, @Nullable String billId, @Nullable Date startDate, @Nullable Date endDate, @Nullable String chargeType);

    /**
     * 获取预算统计数据
     */
    Observable<Double> getBudgetSpent(Context context, User user, BooksType budget, Date startDate, Date endDate, String chargeType);

    /**
     * The period range 0 to 4 is an Android lint annotation, not checked at run time, so
     * out-of-range values reach the implementation. The end time is optional.
     */
    Observable<List<ExpenseCategory>> getBillTypeStatistics(Context context,Calendar startTime,@IntRange(from = 0L, to = 4L) int period, User user, int order,@Nullable String chargeType, @Nullable Calendar endTime);

    Observable<List<BillGroup>> getMonthlyChargeSummaries(Context context, String typeId, User user, int billType, @Nullable String chargeType, @Nullable Date startDate, @Nullable Date endDate);

    /**
     * The ByType variant takes a bill id instead of a charge type and adds an int order.
     */
    Observable<List<BillGroup>> getMonthlyChargeSummariesByType(Context context, String typeId, User user, int billType, @Nullable String billId, @Nullable Date startDate, @Nullable Date endDate, int order);

    /**
     * Month and year are separate ints, and the dates come back as strings.
     */
    Observable<List<String>>  getChargeDatesOfMonth(Context context, User user, int month, int year, @Nullable String category);

    /**
     * The year and week totals take no date argument, so the implementation picks the reference
     * period; the month totals below take a Date.
     */
    Observable<double[]> getYearInOutTotals(Context context, User user, @Nullable String category);

    Observable<double[]> getMonthInOutTotals(Context context, User user, @Nullable String category, Date date);

    Observable<double[]> getWeekInOutTotals(Context context,User user, @Nullable String category);

    Observable<List<ChargeItemData>> getChargeItemsForBill(Context context, String billId, User user, String category, @Nullable String billType, @Nullable Date startDate, @Nullable Date endDate);

    /**
     * Same filters as getChargeItemsForBill plus an int order.
     */
    Observable<List<ChargeItemData>> getChargeItemsForBillByType(Context context, String billId, User user, String category, @Nullable String billType, @Nullable Date startDate, @Nullable Date endDate, int order);

    /**
     * Paged history: the date is optional and pageSize limits how many items one call returns.
     */
    Observable<List<ChargeItemData>> getUserChargeHistory(Context context, @NonNull User user, @Nullable Date date, int pageSize, @Nullable String type);

    Observable<List<ChargeItemData>> getUserDayChargeHistory(Context context, @NonNull User user, Date date, @Nullable String type);

    Observable<double[]> getDayInOutTotals(Context context, @NonNull  User user, Date date, @Nullable String type);

    /**
     * The user and the date are both required here, while the type filter is optional.
     */
    Observable<Double> getLastMonthExpense(Context context, @NonNull User user,@NonNull  Date date, @Nullable String type);

    Observable<List<ChargeSummary>> getDailyTotalsForBill(Context context, String typeId, User user, String category, @Nullable String billType, @Nullable Date startDate, @Nullable Date endDate);

    /**
     * The ByType variant of the daily totals adds an int order, like the other ByType queries.
     */
    Observable<List<ChargeSummary>> getDailyTotalsForBillByType(Context context, String typeId, User user, String category, @Nullable String billType, @Nullable Date startDate, @Nullable Date endDate, int order);

    /**
     * 获取指定日期范围内的账单列表
     */
    Observable<List<ExpenseCategory>> getBillTypeStatisticsInRange(Context context, User user, Date start, Date end, String type, String category);

    /**
     * 按照YYYY-MM分组查询
     */
    Observable<ChargeGroups> getChargeMonthIndex(Context context, User user, @Nullable String bookId);

    /**
     * Same period and end-time rules as getBillTypeStatistics, but grouped by member and returning
     * IncomeCategory items.
     */
    Observable<List<IncomeCategory>> getMemberStatistics(Context context, Calendar startTime,@IntRange(from = 0L, to = 4L) int period, User user, int order,
                                                         @Nullable String chargeType, @Nullable Calendar endTime);

    /**
     * Search totals take no User, only a keyword and filters.
     */
    Observable<double[]> getSearchInOutTotals(Context context, String keyword,@Nullable String billType, String category);

    /**
     * Uses the same period annotation; the end time is optional.
     */
    Observable<double[]> getInOutStatistics(Context context, Calendar startTime,@IntRange(from = 0L, to = 4L) int period, User user, @Nullable String chargeType,
                                            @Nullable Calendar endTime);

    /**
     * The order list holds pairs of a String and a Boolean, applied in list order.
     */
    Observable<List<ChargeItemData>> searchCharges(Context context, String keyword, @Nullable String billType, String category,
                                                    List<android.support.v4.util.Pair<String, Boolean>> order);

    /**
     * The month is given as a single yearMonth string rather than separate ints.
     */
    Observable<List<ChargeGroups.DayGroup>> getDaySummariesOfMonth(Context context, User user, String yearMonth,
                                                                  @Nullable String chargeType);

    /**
     * Takes only a Context, so no user or date filter applies.
     */
    Observable<List<String>> getChargeImageUrls(Context context);
}
