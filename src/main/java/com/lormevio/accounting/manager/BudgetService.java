/*
 * Contract for budgets: saving, querying by date, date range or book type, and syncing by version.
 * All methods return Observables except mergeBudgets and deleteBudgetsByUser, which run
 * synchronously.
 */
package com.lormevio.accounting.manager;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface BudgetService {

    /**
     * 保存预算
     */
    Observable<Integer> saveBudget(Context context, @NonNull Budget budget);

    /**
     * 获取指定日期的总预算
     */
    Observable<List<Budget>> getTotalBudgetWithDate(Context context, User user, Date data);

    /**
     * 获取指定日期的预算
     */
    Observable<List<Budget>> getBudgetsWithDate(Context context, User user, BooksType type, Date date);

    /**
     * 添加一次性预算
     */
    Observable<Integer> addFixedDateBudget(Context context, Budget budget, @NonNull Date endDate, boolean commit);

    /**
     * 获取指定时间范围内的预算
     */
    Observable<List<Budget>> getBudgetsBetweenDate(Context context, User user, Date type, int days);

    /**
     * 获取最近的预算
     */
    Observable<List<Budget>> getLatestBudgets(Context context, User user, BooksType type);

    Observable<Budget> getBudgetById(Context context, @NonNull User user, @NonNull String budgetID);

    /**
     * Takes a reference date plus a count of days to exclude, both passed straight through to the
     * implementation.
     */
    Observable<List<Budget>> getLatestTotalBudget(Context context, User user, Date date, int excludeDays);

    /**
     * The bill type is an int while the book is picked by its String id, unlike
     * getBudgetsWithDate, which takes a BooksType object.
     */
    Observable<List<Budget>> getLatestBillTypeBudget(Context context, User user, int billType, Date date, String bookId);

    /**
     * Synchronous; database failures propagate as SQLException instead of through Observable.
     */
    int deleteBudgetsByUser(Context context, User user) throws SQLException;

    /**
     * Takes the same version number as the other services' sync queries.
     */
    Observable<List<Budget>> getSyncBudgets(Context context, User user, long version);

    /**
     * Synchronous with a boolean result, taking a user version and a sync version like the other
     * services' merges.
     */
    boolean mergeBudgets(Context context, List<Budget> budgets, long userVersion, long syncVersion);

    Observable<Integer> deleteBudget(Context context, Budget budget);

    Observable<Integer> updateBudget(Context context, Budget budget);
}
