package com.lormevio.accounting.manager;

import android.content.Context;
import android.support.annotation.aa;
import android.support.annotation.t;
import android.support.annotation.z;

import com.lormevio.accounting.data.BillGroup;
import com.lormevio.accounting.data.ChargeGroups;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeSummary;
import com.lormevio.accounting.data.ExpenseCategory;
import com.lormevio.accounting.data.IncomeCategory;
import com.lormevio.accounting.data.PeriodStat;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;

import d.g_2;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every query here returns a g_2 result; none of them returns a value synchronously.
 */
public interface StatisticsService {

    /**
     * 获取指定月的消费/收入走势
     */
    g_2<List<PeriodStat>> getChargePeriodStatistics(Context context, int billType, User user, @aa String billId, @aa Date startDate, @aa Date endDate, @aa String chargeType);

    /**
     * 获取预算统计数据
     */
    g_2<Double> getBudgetSpent(Context context, User user, BooksType budget, Date startDate, Date endDate, String chargeType);

    g_2<List<ExpenseCategory>> getBillTypeStatistics(Context context,Calendar startTime,@t(a = 0L, b = 4L) int period, User user, int order,@aa String chargeType, @aa Calendar endTime);

    g_2<List<BillGroup>> getMonthlyChargeSummaries(Context context, String typeId, User user, int billType, @aa String chargeType, @aa Date startDate, @aa Date endDate);

    g_2<List<BillGroup>> getMonthlyChargeSummariesByType(Context context, String typeId, User user, int billType, @aa String billId, @aa Date startDate, @aa Date endDate, int order);

    /**
     * Month and year are passed as separate ints, and the matching dates come back as strings.
     */
    g_2<List<String>>  getChargeDatesOfMonth(Context context, User user, int month, int year, @aa String category);

    /**
     * Totals come back as a bare double[]; the meaning of each element is set by the
     * implementation, not by this signature.
     */
    g_2<double[]> getYearInOutTotals(Context context, User user, @aa String category);

    g_2<double[]> getMonthInOutTotals(Context context, User user, @aa String category, Date date);

    g_2<double[]> getWeekInOutTotals(Context context,User user, @aa String category);

    g_2<List<ChargeItemData>> getChargeItemsForBill(Context context, String billId, User user, String category, @aa String billType, @aa Date startDate, @aa Date endDate);

    g_2<List<ChargeItemData>> getChargeItemsForBillByType(Context context, String billId, User user, String category, @aa String billType, @aa Date startDate, @aa Date endDate, int order);

    g_2<List<ChargeItemData>> getUserChargeHistory(Context context, @z User user, @aa Date date, int pageSize, @aa String type);

    g_2<List<ChargeItemData>> getUserDayChargeHistory(Context context, @z User user, Date date, @aa String type);

    g_2<double[]> getDayInOutTotals(Context context, @z  User user, Date date, @aa String type);

    g_2<Double> getLastMonthExpense(Context context, @z User user,@z  Date date, @aa String type);

    g_2<List<ChargeSummary>> getDailyTotalsForBill(Context context, String typeId, User user, String category, @aa String billType, @aa Date startDate, @aa Date endDate);

    g_2<List<ChargeSummary>> getDailyTotalsForBillByType(Context context, String typeId, User user, String category, @aa String billType, @aa Date startDate, @aa Date endDate, int order);

    /**
     * 获取指定日期范围内的账单列表
     */
    g_2<List<ExpenseCategory>> getBillTypeStatisticsInRange(Context context, User user, Date start, Date end, String type, String category);

    /**
     * 按照YYYY-MM分组查询
     */
    g_2<ChargeGroups> getChargeMonthIndex(Context context, User user, @aa String bookId);

    g_2<List<IncomeCategory>> getMemberStatistics(Context context, Calendar startTime,@t(a = 0L, b = 4L) int period, User user, int order,
                                                         @aa String chargeType, @aa Calendar endTime);

    /**
     * Unlike the other totals, search totals take no User argument.
     */
    g_2<double[]> getSearchInOutTotals(Context context, String keyword,@aa String billType, String category);

    g_2<double[]> getInOutStatistics(Context context, Calendar startTime,@t(a = 0L, b = 4L) int period, User user, @aa String chargeType,
                                            @aa Calendar endTime);

    g_2<List<ChargeItemData>> searchCharges(Context context, String keyword, @aa String billType, String category,
                                                    List<android.support.v4.k.l<String, Boolean>> order);

    g_2<List<ChargeGroups.GroupItem>> getDaySummariesOfMonth(Context context, User user, String yearMonth,
                                                                  @aa String chargeType);

    /**
     * Takes no User, so it is not limited to one user by its signature.
     */
    g_2<List<String>> getChargeImageUrls(Context context);
}
