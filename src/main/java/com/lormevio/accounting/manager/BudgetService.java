package com.lormevio.accounting.manager;

import android.content.Context;
import android.support.annotation.z;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;

import d.g_2;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface BudgetService {

    /**
     * 保存预算
     */
    g_2<Integer> saveBudget(Context context, @z Budget budget);

    /**
     * 获取指定日期的总预算
     */
    g_2<List<Budget>> getTotalBudgetWithDate(Context context, User user, Date data);

    /**
     * 获取指定日期的预算
     */
    g_2<List<Budget>> getBudgetsWithDate(Context context, User user, BooksType type, Date date);

    /**
     * 添加一次性预算
     */
    g_2<Integer> addFixedDateBudget(Context context, Budget budget, @z Date endDate, boolean commit);

    /**
     * 获取指定时间范围内的预算
     */
    g_2<List<Budget>> getBudgetsBetweenDate(Context context, User user, Date type, int days);

    /**
     * 获取最近的预算
     */
    g_2<List<Budget>> getLatestBudgets(Context context, User user, BooksType type);

    g_2<Budget> getBudgetById(Context context, @z User user, @z String budgetID);

    g_2<List<Budget>> getLatestTotalBudget(Context context, User user, Date date, int excludeDays);

    g_2<List<Budget>> getLatestBillTypeBudget(Context context, User user, int billType, Date date, String bookId);

    /**
     * Synchronous; database failures propagate as SQLException instead of through g_2.
     */
    int deleteBudgetsByUser(Context context, User user) throws SQLException;

    g_2<List<Budget>> getSyncBudgets(Context context, User user, long version);

    /**
     * Runs synchronously and returns its boolean outcome directly, taking both a user version and
     * a sync version.
     */
    boolean mergeBudgets(Context context, List<Budget> budgets, long userVersion, long syncVersion);

    g_2<Integer> deleteBudget(Context context, Budget budget);

    g_2<Integer> updateBudget(Context context, Budget budget);
}
