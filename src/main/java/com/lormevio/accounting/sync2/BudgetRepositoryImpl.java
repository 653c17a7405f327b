/*
 * Stores and queries Budget rows through the ORMLite budget DAO from DBHelper, and most methods
 * hand results back as RxJava Observables that do their database work only when subscribed. Each
 * local write (saveBudget, addFixedDateBudget, deleteBudget, updateBudget) first asks the sync
 * service for the user's last version, then stamps the budget with that version plus one and a
 * fresh update time before writing it. Deletion is soft: operatortype 2 marks a row deleted, and
 * every lookup except getSyncBudgets and the duplicate check in addFixedDateBudget filters such
 * rows out with operatortype != 2. getSyncBudgets selects rows above a version so they can be sent
 * out. mergeBudgets applies downloaded rows inside one transaction. saveBudget,
 * addFixedDateBudget, deleteBudget and mergeBudgets all hold the lock on Budget.class while they
 * write, but updateBudget does not.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.manager.BudgetService;
import com.lormevio.accounting.manager.SyncService2;
import com.lormevio.accounting.sync.BudgetMerger;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class BudgetRepositoryImpl implements BudgetService {

    /**
     * Supplies the per-user last version that each of the four local writes turns into version +
     * 1.
     */
    private SyncService2 syncService;

    private Logger logger;

    public BudgetRepositoryImpl(SyncService2 syncService) {
        this.logger = new Logger();
        this.syncService = syncService;
    }

    /**
     * Gives the budget one instant as both add and update time and the version last + 1, then
     * creates or updates it by id. The emitted value is the number of rows changed. A SQL failure
     * is logged and 0 is emitted instead of an error.
     */
    @Override
    public Observable<Integer> saveBudget(Context context, @NonNull final Budget budget) {
        final Context appContext = context.getApplicationContext();
        return syncService.getLastVersion(appContext, budget.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                // The Budget.class lock keeps this write from interleaving with the other locked
                // writers and with mergeBudgets. The version itself is fetched before the lock is
                // taken.
                synchronized (Budget.class) {
                    int result = 0;
                    try {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        Date dateTime = Calendar.getInstance().getTime();
                        budget.setUpdateTime(dateTime);
                        budget.setAddTime(dateTime);
                        // One above the user's last version makes the row newer than anything
                        // already counted. getSyncBudgets selects rows whose iversion is greater
                        // than a given value.
                        budget.setVersion(version + 1);
                        result = helper.getBudgetDao().createOrUpdate(budget).getNumLinesChanged();
                    } catch (SQLException e) {
                        logger.error("addOrModifyChargeRecord failed", e);
                    }
                    return result;
                }
            }
        });
    }

    /**
     * Emits the first matching budget that is not soft-deleted, or null when none matches. The
     * user argument plays no part in the query.
     */
    @Override
    public Observable<Budget> getBudgetById(final Context context, @NonNull final User user, @NonNull final String budgetId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Budget>() {
            @Override
            public void call(Subscriber<? super Budget> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> budgetBuilder = helper.getBudgetDao().queryBuilder();
                    budgetBuilder.where()
                            .eq("ibid", budgetId).and()
                            .ne("operatortype", 2);
                    Budget budget = budgetBuilder.queryForFirst();
                    subscriber.onNext(budget);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getBudgetById failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Derives a period from budgetDate and the budget type, optionally refuses a duplicate, then
     * writes the budget with fresh reminder and state flags. The emitted value is the number of
     * rows changed, or 0 when the budget is skipped or the SQL fails. budgetDate's time of day is
     * carried into both csdate and cedate, and the duplicate check compares those exact values.
     */
    @Override
    public Observable<Integer> addFixedDateBudget(Context context, final Budget budget,
                                           @NonNull final Date budgetDate, final boolean withoutSame) {
        final Context appContext = context.getApplicationContext();
        return syncService.getLastVersion(appContext, budget.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                synchronized (Budget.class) {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(budgetDate);
                    try {
                        Date startDate;
                        Date endDate;
                        // Type 0 is a 7-day span, with the start day included: a start on day 3
                        // ends on day 9.
                        if (budget.getType() == 0) {
                            startDate = calendar.getTime();
                            calendar.add(Calendar.DAY_OF_MONTH, 6);
                            endDate = calendar.getTime();
                        } else if (budget.getType() == 1) {
                            startDate = calendar.getTime();
                            calendar.add(Calendar.MONTH, 1);
                            calendar.add(Calendar.DAY_OF_MONTH, -1);
                            endDate = calendar.getTime();
                        } else {
                            startDate = calendar.getTime();
                            calendar.add(Calendar.YEAR, 1);
                            calendar.add(Calendar.DAY_OF_YEAR, -1);
                            endDate = calendar.getTime();
                        }
                        // With withoutSame set, any row matching type, bill type, exact period,
                        // user and books makes the method emit 0 and write nothing.
                        if (withoutSame) {
                            QueryBuilder<Budget, String> builder = helper.getBudgetDao().queryBuilder();
                            // and(6) joins all six conditions with AND; the count must match the
                            // number of conditions above it. Live and deleted rows both count.
                            builder.where()
                                    .eq("itype", budget.getType())
                                    .eq("cbilltype", budget.getBillType())
                                    .eq("csdate", startDate)
                                    .eq("cedate", endDate)
                                    .eq("cuserid", budget.getUser())
                                    .eq("cbooksid", budget.getBooksType().getBooksId())
                                    .and(6);
                            Budget tempBudget = builder.queryForFirst();
                            if (tempBudget != null) {
                                return 0;
                            }
                        }
                        // createOrUpdate keys on the budget's id, so a budget whose id already
                        // exists is overwritten with these reset flags and times rather than
                        // stored twice.
                        Date date = new Date();
                        budget.setStartdate(startDate);
                        budget.setEndDate(endDate);
                        budget.setHasRemind(0);
                        budget.setState(1);
                        budget.setRemind(1);
                        budget.setOperationType(0);
                        budget.setUpdateTime(date);
                        budget.setAddTime(date);
                        budget.setVersion(version + 1);
                        return helper.getBudgetDao().createOrUpdate(budget).getNumLinesChanged();
                    } catch (SQLException e) {
                        logger.error("addFixedDateBudget failed ->", e);
                        return 0;
                    }
                }
            }
        });
    }

    /**
     * Performs a soft delete: the row stays, and operationType 2, a new version and a new update
     * time are written onto it so the deletion counts as a change. The emitted count is 0 if no
     * row has this id. A SQL failure is rethrown, and map turns that into onError.
     */
    @Override
    public Observable<Integer> deleteBudget(Context context, final Budget budget) {
        final Context appContext = context.getApplicationContext();
        return syncService.getLastVersion(appContext, budget.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                synchronized (Budget.class) {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    try {
                        Dao<Budget, String> dao = helper.getBudgetDao();
                        budget.setOperationType(2);
                        budget.setVersion(version + 1);
                        budget.setUpdateTime(new Date());
                        int res = dao.update(budget);
                        return res;
                    } catch (SQLException e) {
                        logger.error("delete budget failed->" + budget, e);
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * Emits all of this user's rows with iversion strictly greater than lastVersion. Soft-deleted
     * rows are included, since this query has no operatortype filter.
     */
    @Override
    public Observable<List<Budget>> getSyncBudgets(Context context, final User user,
                                            final long lastVersion) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<Budget, String> builder = helper.getBudgetDao().queryBuilder();
                    builder.where().eq("cuserid", user).and().gt("iversion", lastVersion);
                    List<Budget> results = builder.query();
                    subscriber.onNext(results);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncBudgets failed -> ", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, unlike the Observable methods. A null or empty
     * list returns true without touching the database. Otherwise the result is true when the
     * transaction commits, and false when it fails and is rolled back.
     */
    @Override
    public boolean mergeBudgets(Context context, final List<Budget> budgets,
                                final long version, final long lastSyncMaxVersion) {
        if (budgets == null || budgets.size() == 0) {
            return true;
        }
        final Context appContext = context.getApplicationContext();
        synchronized (Budget.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                // callInTransaction rolls back on any exception thrown from the callable and
                // reports it as SQLException. Because of that, a failure in any step below leaves
                // no partial merge and ends in the catch.
                boolean result = TransactionManager.callInTransaction(helper.getConnectionSource(),
                        new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws Exception {
                                Dao<Budget, String> dao = helper.getBudgetDao();
                                UpdateBuilder<Budget, String> updateBuilder = dao.updateBuilder();
                                // Local rows changed since the last sync (iversion above
                                // lastSyncMaxVersion) are lifted to version + 1. For example,
                                // lastSyncMaxVersion 10 and version 15 move rows at 11 and 12 to
                                // 16. The where clause tests iversion only.
                                updateBuilder.updateColumnValue("iversion", version + 1);
                                updateBuilder.where().gt("iversion", lastSyncMaxVersion);
                                updateBuilder.update();
                                // locally deleted budgets are kept; otherwise a remote delete or a newer remote update wins
                                for (Budget budget : budgets) {
                                    budget.restoreForeignId();
                                    Budget oldBudget = dao.queryForId(budget.getBudgetId());
                                    // An id unknown locally is simply inserted, whatever its
                                    // operationType.
                                    if (oldBudget == null) {
                                        dao.create(budget);
                                        continue;
                                    }
                                    if(oldBudget.getOperationType() == 2){
                                        continue;
                                    }
                                    if (budget.getOperationType() == 2){
                                        dao.update(budget);
                                        continue;
                                    }
                                    // Ties keep the local row: only a strictly later remote
                                    // updateTime replaces it. Both update times are dereferenced
                                    // here, so neither may be null.
                                    if (oldBudget.getUpdateTime().getTime() < budget.getUpdateTime().getTime()) {
                                        dao.update(budget);
                                    }
                                }
                                // BudgetMerger runs after every incoming row is applied and inside
                                // the same transaction. A failure there undoes the whole merge and
                                // makes this method return false.
                                new BudgetMerger().mergeBudgets(appContext);
                                logger.debug("mergeBudgets check OperationType of add success");
                                return true;
                            }
                        });
                return result;
            } catch (SQLException e) {
                logger.error("mergeBudgets failed", e);
            }
        }
        return false;
    }

    /**
     * Hard-deletes every budget row of the user and returns how many were removed. It runs
     * synchronously, without the Budget.class lock. SQLException reaches the caller.
     */
    @Override
    public int deleteBudgetsByUser(Context context, User user) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder<Budget, String> deleteBuilder = helper.getBudgetDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    /**
     * Emits, for each bill type and period type in the given books, the live budget with the
     * latest cwritedate. Two rows sharing that latest cwritedate are both returned. Each result is
     * built as a new Budget holding only the selected columns.
     */
    @Override
    public Observable<List<Budget>> getLatestBudgets(final Context context, @NonNull final User user,
                                              final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    // The subquery finds the maximum cwritedate per cbilltype and itype among live
                    // rows. The left join then matches outer rows against it, and td.itype is not
                    // null keeps only the rows that found a match, so the join acts as an inner
                    // join.
                    String sql = "select ub.csdate,ub.cedate,ub.imoney,ub.istate," +
                            "ub.iremindmoney,ub.itype,ub.cbilltype, ub.cuserid, ub.cbooksid," +
                            "ub.islastday " +
                            "from bk_user_budget ub " +
                            "left join ( " +
                            "select itype,cbilltype, max(cwritedate) cwritedate from bk_user_budget " +
                            " where cuserid = ? and cbooksid=? and  operatortype != 2 group by cbilltype, itype) " +
                            "td on ub.[itype] = td.itype and ub.cwritedate = td.cwritedate " +
                            "and ub.cbilltype = td.cbilltype where ub.cuserid = ? and cbooksid=? and  ub.operatortype != 2 and td.itype is not null";
                    // The ten DataTypes line up by position with the ten selected columns, and the
                    // data[i] casts below depend on that order. The four arguments fill the ?
                    // marks in order: subquery user, subquery books, outer user, outer books.
                    GenericRawResults<Object[]> result = helper.getBudgetDao().queryRaw(sql,
                            new DataType[]{DataType.STRING, DataType.STRING, DataType.DOUBLE,
                                    DataType.INTEGER, DataType.DOUBLE, DataType.INTEGER, DataType.STRING,
                                    DataType.STRING, DataType.STRING, DataType.INTEGER}, user.getUserId(),
                            booksType.getBooksId(), user.getUserId(), booksType.getBooksId());
                    List<Object[]> temp = result.getResults();
                    List<Budget> budgets = new ArrayList<Budget>(temp.size());
                    // csdate and cedate come back as text and are parsed with the yyyy-MM-dd
                    // pattern.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
                            Locale.CHINA);
                    for (Object[] data : temp) {
                        Budget budget = new Budget();
                        budget.setStartdate(formatter.parse((String) data[0]));
                        budget.setEndDate(formatter.parse((String) data[1]));
                        budget.setBudgetMoney((Double) data[2]);
                        budget.setState((Integer) data[3]);
                        budget.setRemindMoney((Double) data[4]);
                        budget.setType((Integer) data[5]);
                        budget.setBillType((String) data[6]);
                        budget.setUser(new User((String) data[7]));
                        // The books type is taken from the argument rather than from the row.
                        budget.setBooksType(booksType);
                        budget.setIsLastDay((Integer) data[9]);
                        budgets.add(budget);
                    }
                    subscriber.onNext(budgets);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the user's live budgets of one type, in the user's current books, whose period
     * contains date at both ends inclusive. date is compared as passed, with its time of day.
     */
    @Override
    public Observable<List<Budget>> getBudgetsBetweenDate(Context context, final User user,
                                                   final Date date, final int type) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> builder = helper.getBudgetDao().queryBuilder();
                    builder.where()
                            .eq("cuserid", user.getUserId())
                            .eq("cbooksid", user.getBooksType().getBooksId())
                            .eq("itype", type)
                            .le("csdate", date)
                            .ge("cedate", date)
                            .ne("operatortype", 2)
                            .and(6);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("getBudgetBetweenDate failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits live budgets of the given books whose period contains the date after
     * AppUtils.clearTime has been applied to it. Rows are sorted by itype ascending and then
     * imoney descending, so all type 0 rows come first with the largest amount leading.
     */
    @Override
    public Observable<List<Budget>> getBudgetsWithDate(Context context, final User user,
                                                final BooksType booksType, final Date queryDate) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(queryDate);
                    AppUtils.clearTime(calendar);
                    Date date = calendar.getTime();
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> builder = helper.getBudgetDao().queryBuilder();
                    builder.where()
                            .eq("cuserid", user.getUserId())
                            .eq("cbooksid", booksType.getBooksId())
                            .le("csdate", date)
                            .ge("cedate", date)
                            .ne("operatortype", 2)
                            .and(5);
                    builder.orderBy("itype", true).orderBy("imoney", false);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("getBudgetWithDate failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Writes the budget with operationType 1, version last + 1 and a new update time, and emits
     * the number of rows updated. Unlike the other local writes it runs without the Budget.class
     * lock. A SQL failure is rethrown, and map turns that into onError.
     */
    @Override
    public Observable<Integer> updateBudget(Context context, final Budget budget) {
        final Context appContext = context.getApplicationContext();
        return syncService.getLastVersion(appContext, budget.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    budget.setVersion(version + 1);
                    budget.setOperationType(1);
                    budget.setUpdateTime(new Date());
                    return helper.getBudgetDao().update(budget);
                } catch (SQLException e) {
                    logger.error("update budget failed ->", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Emits up to 30 of the user's live budgets with bill type "all" and the given type whose
     * start is on or before begin, newest end date first. offset(1) skips the newest match: with 5
     * matches, the 4 older ones are emitted. A SQL failure is rethrown rather than passed to
     * onError.
     */
    @Override
    public Observable<List<Budget>> getLatestTotalBudget(Context context, final User user,
                                                  final Date begin, final int type) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> builder = helper.getBudgetDao().queryBuilder();
                    Calendar calendar = Calendar.getInstance();
                    AppUtils.clearTime(calendar);
                    // setTime replaces the whole calendar value, so the comparison below uses
                    // begin as passed.
                    calendar.setTime(begin);
                    builder.where()
                            .eq("cuserid", user.getUserId())
                            .eq("cbooksid", user.getBooksType())
                            .eq("itype", type)
                            .eq("cbilltype", "all")
                            .le("csdate", calendar.getTime())
                            .ne("operatortype", 2)
                            .and(6);
                    builder.orderBy("cedate", false);
                    builder.offset(1L).limit(30L);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLatestTotalBudget failed ->", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Works like getLatestTotalBudget, with the bill type and budget type taken from the
     * arguments. It applies the same skip of the newest match, the same cap of 30 and the same
     * rethrow on failure.
     */
    @Override
    public Observable<List<Budget>> getLatestBillTypeBudget(Context context, final User user,
                                                     final int budgetType, final Date begin,
                                                     final String billType) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> builder = helper.getBudgetDao().queryBuilder();
                    Calendar calendar = Calendar.getInstance();
                    AppUtils.clearTime(calendar);
                    calendar.setTime(begin);
                    builder.where()
                            .eq("cuserid", user.getUserId())
                            .eq("cbooksid", user.getBooksType())
                            .eq("itype", budgetType)
                            .eq("cbilltype", billType)
                            .le("csdate", calendar.getTime())
                            .ne("operatortype", 2)
                            .and(6);
                    builder.orderBy("cedate", false);
                    builder.offset(1L).limit(30L);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLatestTotalBudget failed ->", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Emits the live budgets with bill type "all" in the user's current books whose period
     * contains date, one list across all period types, sorted by itype ascending.
     */
    @Override
    public Observable<List<Budget>> getTotalBudgetWithDate(Context context,
                                                    final User user,
                                                    final Date date) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    AppUtils.clearTime(calendar);
                    calendar.setTime(date);
                    Date queryDate = calendar.getTime();
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> builder = helper.getBudgetDao().queryBuilder();
                    builder.where()
                            .eq("cuserid", user.getUserId())
                            .eq("cbooksid", user.getBooksType().getBooksId())
                            .le("csdate", queryDate)
                            .ge("cedate", queryDate)
                            .eq("cbilltype", "all")
                            .ne("operatortype", 2)
                            .and(6);
                    builder.orderBy("itype", true);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("getTotalBudgetWithDate failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }
}
