/*
 * Serves the accounting statistics by running raw SQL against the local charge and bill tables
 * through the ORMLite charge DAO, then mapping the rows into totals arrays, ChargeItemData lists
 * and summary objects. Each public method captures the application context and returns an RxJava
 * Observable whose call runs the query only when subscribed, emits one value and completes, or
 * hands a failure to onError. Most queries join bk_user_charge to bk_user_bill on the bill id,
 * keep one user, skip rows with operatortype 2, and add a books filter when booksId is non-empty.
 * SQL comes from templates whose marker words are replaced by optional clauses, so bound
 * parameters must follow the final order of the ? marks.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lormevio.accounting.data.BillGroup;
import com.lormevio.accounting.data.ChargeGroups;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeSummary;
import com.lormevio.accounting.data.ExpenseCategory;
import com.lormevio.accounting.data.IncomeCategory;
import com.lormevio.accounting.data.PeriodStat;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.manager.StatisticsService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import rx.functions.Action1;
import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds no per-call state besides the shared logger. Every SimpleDateFormat is created inside an
 * Observable's call, so concurrent subscriptions never share one of these formatters, which are
 * not thread-safe.
 */
public class ChargeRecordRepository implements StatisticsService {

    /**
     * Used by the methods that log query failures, date-parse failures and elapsed time; most
     * methods pass errors to the subscriber without logging them.
     */
    private Logger logger = new Logger();

    /**
     * Emits a two-element array of this calendar year's sums for the user, optionally limited to
     * one books id: index 0 for bill type 0 and index 1 for any other type. The year start comes
     * from SQLite's clock, not from a Java date, and only a lower bound is applied.
     */
    @Override
    public Observable<double[]> getYearInOutTotals(Context mContext, User user, @Nullable final String booksId) {
        // The application context is captured instead of the caller's context so that the deferred
        // query does not keep a shorter-lived context such as an Activity alive.
        final Context context = mContext.getApplicationContext();
        // Observable.create defers the work: nothing runs until subscription, and each new
        // subscription runs the query again on the subscribing thread.
        return Observable.create(new Observable.OnSubscribe<double[]>() {
            @Override
            public void call(Subscriber<? super double[]> subscriber) {
                try {
                    // Both slots start at 0.0, so a type with no charges this year, or an empty
                    // result, is reported as zero rather than missing.
                    double[] totals = new double[2];
                    // 当前年份的头
                    String sql;
                    List<Object[]> results;

                    // TextUtils.isEmpty treats null and the empty string alike, so either one
                    // selects the query across all books.
                    if (TextUtils.isEmpty(booksId)) {
                        // date('now', 'localtime', 'start of year') yields the first day of the
                        // current year as yyyy-MM-dd in device local time; comparing it as text to
                        // cbilldate works because that format sorts in date order. Since
                        // length(bt.cbillid) > 5 is not true for a NULL id, charges with no
                        // matching bill row drop out despite the left join.
                        sql = "select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join bk_user_bill bt on uc.ibillid = bt.cbillid where uc.cbilldate >= date('now', 'localtime', 'start of year') and uc.cuserid= ? and length(bt.cbillid) > 5 and uc.operatortype != 2 group by bt.itype";
                        results = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                                sql, new DataType[]{DataType.INTEGER, DataType.DOUBLE}, user.getUserId()).getResults();
                    } else {
                        // Same query with a books restriction; its placeholders are bound as books
                        // id, then user id, matching the order in which they appear in the text.
                        sql = "select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join bk_user_bill bt on uc.ibillid = bt.cbillid where uc.cbilldate >= date('now', 'localtime', 'start of year')  and uc.cbooksid=? and uc.cuserid= ? and length(bt.cbillid) > 5 and uc.operatortype != 2 group by bt.itype";
                        results = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                                sql, new DataType[]{DataType.INTEGER, DataType.DOUBLE}, booksId, user.getUserId()).getResults();
                    }
                    // One row per bill type group. Any itype other than 0 overwrites totals[1], so
                    // with several such groups the last one read would be the value emitted.
                    for (Object[] result : results) {
                        int type = (Integer) result[0];
                        if (type == 0) {
                            totals[0] = (Double) result[1];
                        } else {
                            totals[1] = (Double) result[1];
                        }
                    }
                    subscriber.onNext(totals);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits income and expense sums for the calendar month containing date, or the current month
     * when date is null, using the same slot layout as the yearly totals. The bounds are computed
     * in Java and passed as inclusive yyyy-MM-dd strings.
     */
    @Override
    public Observable<double[]> getMonthInOutTotals(Context mContext, User user, @Nullable String booksId,
                                             @Nullable final Date date) {
        final Context context = mContext.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<double[]>() {
            @Override
            public void call(Subscriber<? super double[]> subscriber) {
                try {
                    double[] totals = new double[2];
                    String sql;
                    final String startDay;
                    final String endDay;
                    // 该月的头
                    SimpleDateFormat sdfOfDB = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // Calendar.getInstance uses the device time zone, so the month boundaries
                    // follow local time.
                    Calendar calendar = Calendar.getInstance();
                    // The fallback to now is evaluated inside call, so a null date means the month
                    // of subscription, not the month the Observable was built.
                    calendar.setTime(date == null ? new Date() : date);
                    // Moving to day 1 before stepping a month keeps the end arithmetic exact: from
                    // the 31st of a 31-day month, day 1 plus one month minus one day lands on the
                    // 31st, and from any day of a 30-day month it lands on the 30th.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);

                    startDay = sdfOfDB.format(calendar.getTime());
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    // 该月的尾
                    endDay = sdfOfDB.format(calendar.getTime());

                    List<Object[]> results;
                    if (TextUtils.isEmpty(booksId)) {
                        // Both ends are inclusive text comparisons against yyyy-MM-dd strings, so
                        // the first and last day of the month both count.
                        sql = "select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join bk_user_bill bt on uc.ibillid = bt.cbillid where uc.cbilldate >= ? and uc.cbilldate <= ? and uc.cuserid= ? and length(bt.cbillid) > 5 and uc.operatortype != 2 group by bt.itype";
                        results = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                                sql, new DataType[]{DataType.INTEGER, DataType.DOUBLE}, startDay, endDay, user.getUserId()).getResults();

                    } else {
                        // Placeholders bind as start, end, books id, user id, the order in which
                        // they appear here; this differs from some other books-filtered variants
                        // in this class.
                        sql = "select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join bk_user_bill bt on uc.ibillid = bt.cbillid where uc.cbilldate >= ? and uc.cbilldate <= ? and uc.cbooksid=?  and uc.cuserid= ? and length(bt.cbillid) > 5 and uc.operatortype != 2 group by bt.itype";
                        results = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                                sql, new DataType[]{DataType.INTEGER, DataType.DOUBLE}, startDay, endDay, booksId, user.getUserId()).getResults();
                    }
                    for (Object[] result : results) {
                        int type = (Integer) result[0];
                        if (type == 0) {
                            totals[0] = (Double) result[1];
                        } else {
                            totals[1] = (Double) result[1];
                        }
                    }
                    subscriber.onNext(totals);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    // A query failure here is passed to subscriber.onError.
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits income and expense sums from the Monday of the current week onward, with the Monday
     * computed by SQLite in local time, using the same slot layout as the other totals methods.
     */
    @Override
    public Observable<double[]> getWeekInOutTotals(Context mContext, User user, @Nullable String booksId) {
        final Context context = mContext.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<double[]>() {
            @Override
            public void call(Subscriber<? super double[]> subscriber) {
                try {
                    double[] totals = new double[2];
                    String sql;
                    List<Object[]> results;

                    if (TextUtils.isEmpty(booksId)) {
                        // 'weekday 0' moves forward to the next Sunday, or stays if today is
                        // Sunday, and '-6 day' then steps back to that week's Monday. On a
                        // Wednesday it goes to Sunday and back to the Monday two days earlier; on
                        // a Sunday it stays and goes back to the Monday six days earlier.
                        sql = "select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join bk_user_bill bt on uc.ibillid = bt.cbillid where uc.cbilldate >= date('now', 'localtime', 'weekday 0', '-6 day') and uc.cuserid= ?  and length(bt.cbillid) > 5 and uc.operatortype != 2 group by bt.itype";
                        results = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                                sql, new DataType[]{DataType.INTEGER, DataType.DOUBLE}, user.getUserId()).getResults();
                    } else {
                        // In this query the user condition precedes the books condition, so the
                        // user id is bound before the books id.
                        sql = "select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join bk_user_bill bt on uc.ibillid = bt.cbillid where uc.cbilldate >= date('now', 'localtime', 'weekday 0', '-6 day') and uc.cuserid= ? and uc.cbooksid=?  and length(bt.cbillid) > 5 and uc.operatortype != 2 group by bt.itype";
                        results = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                                sql, new DataType[]{DataType.INTEGER, DataType.DOUBLE}, user.getUserId(), booksId).getResults();
                    }
                    for (Object[] result : results) {
                        int type = (Integer) result[0];
                        if (type == 0) {
                            totals[0] = (Double) result[1];
                        } else {
                            totals[1] = (Double) result[1];
                        }
                    }
                    subscriber.onNext(totals);
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        });

    }

    /**
     * Emits income and expense sums for a single day, today when date is null, by matching
     * cbilldate exactly against the formatted date string.
     */
    @Override
    public Observable<double[]> getDayInOutTotals(Context mContext, @NonNull User user, final Date date, @Nullable String booksId) {
        final Context context = mContext.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<double[]>() {
            @Override
            public void call(Subscriber<? super double[]> subscriber) {
                try {
                    final SimpleDateFormat sdfOfDB = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    double[] totals = new double[2];
                    String sql;
                    // Formatting inside call means a null date resolves to the day of
                    // subscription, not the day the Observable was built.
                    final String inOutDate = sdfOfDB.format(date == null ? new Date() : date);

                    List<Object[]> results;
                    if (TextUtils.isEmpty(booksId)) {
                        sql = "select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join bk_user_bill bt on uc.ibillid = bt.cbillid where uc.cbilldate = ? and uc.cuserid= ? and length(bt.cbillid) > 5  and uc.operatortype != 2 group by bt.itype";
                        results = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                                sql, new DataType[]{DataType.INTEGER, DataType.DOUBLE}, inOutDate, user.getUserId()).getResults();
                    } else {
                        // The books condition is last in this query, so the books id is bound
                        // last.
                        sql = "select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join bk_user_bill bt on uc.ibillid = bt.cbillid where uc.cbilldate = ? and uc.cuserid= ? and length(bt.cbillid) > 5 and uc.operatortype != 2 and uc.cbooksid=? group by bt.itype";
                        results = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                                sql, new DataType[]{DataType.INTEGER, DataType.DOUBLE}, inOutDate, user.getUserId(), booksId).getResults();
                    }
                    for (Object[] result : results) {
                        int type = (Integer) result[0];
                        if (type == 0) {
                            totals[0] = (Double) result[1];
                        } else {
                            totals[1] = (Double) result[1];
                        }
                    }
                    subscriber.onNext(totals);
                } catch (SQLException e) {
                    subscriber.onError(e);
                    // Returning here means onCompleted runs only on the success path.
                    return;
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Emits the total of bill type 1 for the calendar month before the one containing date, or 0
     * when there is none. Unlike the current-month method, there is no fallback to now, so date
     * must be supplied.
     */
    @Override
    public Observable<Double> getLastMonthExpense(Context mContext, @NonNull final User user,
                                           @NonNull final Date date, @Nullable final String booksId) {
        final Context context = mContext.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                SimpleDateFormat sdfOfDB = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // 上月的头
                calendar.add(Calendar.MONTH, -1);
                // Day 1 then minus one month gives the first of the previous month; plus one month
                // and minus one day then gives its last day. For a date in March, start is the 1st
                // of February and end is the 28th or 29th.
                String startDay = sdfOfDB.format(calendar.getTime());
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                // 上月的尾
                String endDay = sdfOfDB.format(calendar.getTime());
                // Only the query sits in the try block; the date arithmetic above throws no
                // checked exception.
                try {
                    double lastMonthExpense = 0;
                    String sql;
                    List<Object[]> results;

                    if (TextUtils.isEmpty(booksId)) {
                        sql = "select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join bk_user_bill bt on uc.ibillid = bt.cbillid where uc.cbilldate >= ? and uc.cbilldate <= ? and uc.cuserid= ? and length(bt.cbillid) > 5 and uc.operatortype != 2 group by bt.itype";
                        results = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                                sql, new DataType[]{DataType.INTEGER, DataType.DOUBLE}, startDay, endDay, user.getUserId()).getResults();
                    } else {
                        sql = "select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join bk_user_bill bt on uc.ibillid = bt.cbillid where uc.cbilldate >= ? and uc.cbilldate <= ?  and uc.cuserid= ? and uc.cbooksid=? and length(bt.cbillid) > 5 and uc.operatortype != 2 group by bt.itype";
                        results = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                                sql, new DataType[]{DataType.INTEGER, DataType.DOUBLE}, startDay, endDay, user.getUserId(), booksId).getResults();
                    }
                    for (Object[] result : results) {
                        int type = (Integer) result[0];
                        // Only the type 1 group is read. A NULL sum is mapped to 0 so that
                        // unboxing a null Double is avoided, and with no type 1 row the value
                        // stays 0.
                        if (type == 1)
                            lastMonthExpense = result[1] == null ? 0 : (Double) result[1];
                    }
                    subscriber.onNext(lastMonthExpense);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the charges from the countOfDays most recent bill dates that have any charge and fall
     * strictly before date, newest first. When date is null the bound is tomorrow, so today's
     * charges are included. Days without charges do not count toward countOfDays.
     */
    @Override
    public Observable<List<ChargeItemData>> getUserChargeHistory(
            final Context mContext, @NonNull final User user, @Nullable final Date date, final int countOfDays, @Nullable final String booksId) {
        final Context context = mContext.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ChargeItemData>>() {
            @Override
            public void call(Subscriber<? super List<ChargeItemData>> subscriber) {
                Date endDate = date;
                // The default is computed at subscription time; adding one day lets the strict <
                // in the subquery admit today.
                if (endDate == null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    endDate = calendar.getTime();
                }
                // Start time for the cost log written in the finally block.
                long startTime = System.currentTimeMillis();
                try {
                    SimpleDateFormat sdfOfDB = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String endStr = sdfOfDB.format(endDate);
                    String userId = user.getUserId();

                    Dao<UserCharge, String> dao = DBHelper.getInstance(context).getUserChargeDao();

                    // One DataType per selected column, in select order; the mapping loop below
                    // casts by the same indexes, so any change to the select list must change
                    // both.
                    DataType[] dataTypes = new DataType[]{
                            DataType.STRING, DataType.DOUBLE, DataType.STRING, DataType.STRING,
                            DataType.STRING, DataType.STRING, DataType.STRING, DataType.INTEGER,
                            DataType.STRING, DataType.INTEGER, DataType.STRING, DataType.STRING,
                            DataType.INTEGER, DataType.STRING, DataType.STRING
                    };
                    GenericRawResults<Object[]> results;
                    String sql;
                    // Parameters are appended in the order of the ? marks after substitution: end
                    // date, user id and optional books id for the subquery, then the limit, user
                    // id and optional books id for the outer query.
                    List<String> params = new ArrayList<>();
                    params.add(endStr);
                    params.add(userId);
                    if (!TextUtils.isEmpty(booksId)) {
                        params.add(booksId);
                        // The subquery selects the distinct bill dates before the end date, newest
                        // first, limited to countOfDays; the left join plus the d.cbilldate is not
                        // null test keeps only charges whose date is one of them. BOOKS_ID_STR
                        // occurs twice and String.replace substitutes both, which is why the books
                        // id is added twice. With countOfDays 3 and charges on five earlier days,
                        // only the three latest days' charges come back.
                        sql = "select uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt.ccolor, '1', uc.cwritedate,uc.cbooksid,uc.ichargetype,uc.cid,bt.cbillid from BK_USER_CHARGE uc inner join bk_user_bill bt on uc.ibillid = bt.cbillid left join ( select distinct uc.cbilldate from BK_USER_CHARGE uc inner join bk_user_bill bt on uc.ibillid=bt.cbillid where uc.cbilldate < ? and uc.operatortype != 2 and uc.cuserid = ? BOOKS_ID_STR  and length(bt.cbillid) > 5 order by uc.cbilldate desc limit ? ) d on uc.cbilldate = d.cbilldate where uc.operatortype != 2 and d.cbilldate is not null and uc.cuserid = ?  BOOKS_ID_STR and length(bt.cbillid) > 5 order by uc.cbilldate desc, uc.cdetaildate desc, uc.cwritedate desc "
                                .replace("BOOKS_ID_STR", "and uc.cbooksid=? ");
                    } else {
                        sql = "select uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt.ccolor, '1', uc.cwritedate,uc.cbooksid,uc.ichargetype,uc.cid,bt.cbillid from BK_USER_CHARGE uc inner join bk_user_bill bt on uc.ibillid = bt.cbillid left join ( select distinct uc.cbilldate from BK_USER_CHARGE uc inner join bk_user_bill bt on uc.ibillid=bt.cbillid where uc.cbilldate < ? and uc.operatortype != 2 and uc.cuserid = ? BOOKS_ID_STR  and length(bt.cbillid) > 5 order by uc.cbilldate desc limit ? ) d on uc.cbilldate = d.cbilldate where uc.operatortype != 2 and d.cbilldate is not null and uc.cuserid = ?  BOOKS_ID_STR and length(bt.cbillid) > 5 order by uc.cbilldate desc, uc.cdetaildate desc, uc.cwritedate desc "
                                .replace("BOOKS_ID_STR", "");
                    }
                    // The limit is bound as text along with the other string parameters, in the
                    // position of the subquery's LIMIT mark.
                    params.add(String.valueOf(countOfDays));
                    params.add(userId);
                    if (!TextUtils.isEmpty(booksId)) {
                        params.add(booksId);
                    }

                    results = dao.queryRaw(sql, dataTypes, params.toArray(new String[params.size()]));
                    List<Object[]> list = results.getResults();

                    List<ChargeItemData> chargeItemDatas = new ArrayList<>(list.size());
                    // In the constructor call the parsed date comes before the money, so columns 1
                    // and 2 are passed swapped. Parsing the yyyy-MM-dd bill date can throw
                    // ParseException, which ends the emission through onError.
                    for (Object[] result : list) {
                        chargeItemDatas.add(new ChargeItemData(
                                (String) result[0], // id
                                sdfOfDB.parse((String) result[2]), // date
                                (Double) result[1], // money
                                (String) result[3], // name
                                (String) result[4], // image
                                (String) result[5], // img url
                                (String) result[6], // memo
                                (Integer) result[7], // typeId 支出1或收入0
                                (String) result[8], // ccolor
                                "1".equals(result[9]), // performDate
                                (String) result[10], // writeDate
                                (String) result[11], // cbooksid
                                (Integer) result[12], //ichargetype
                                (String) result[13], //cid
                                (String) result[14]));
                    }
                    subscriber.onNext(chargeItemDatas);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getUserChargeHistory failed", e);
                    subscriber.onError(e);
                } catch (ParseException e) {
                    logger.error("解析日期错误！", e);
                    subscriber.onError(e);
                } finally {
                    // Runs on success and on either failure, so each subscription logs its elapsed
                    // milliseconds.
                    logger.debug("getUserChargeHistory cost time->" + (System.currentTimeMillis() - startTime));
                }
            }
        });
    }

    /**
     * Builds the month index: one MonthGroup per distinct yyyy-MM of the user's bill dates, newest
     * first, with only the newest month filled with real day groups. Emits null, not an empty
     * ChargeGroups, when the user has no charges.
     */
    @Override
    public Observable<ChargeGroups> getChargeMonthIndex(Context context, final User user, @Nullable final String booksId) {
        final Context mContext;
        mContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<ChargeGroups>() {
            @Override
            public void call(final Subscriber<? super ChargeGroups> subscriber) {
                try {
                    Dao<UserCharge, String> dao = DBHelper.getInstance(mContext).getUserChargeDao();
                    List<String[]> results;
                    if (TextUtils.isEmpty(booksId)) {
                        // 此sql返回的结果必须是已经倒序排列的
                        String sql = "select distinct(substr(cbilldate, 1, 7)) from bk_user_charge uc where uc.operatortype != 2 and uc.cuserid = ? order by substr(cbilldate, 1, 7) desc";
                        // substr(cbilldate, 1, 7) takes the year and month part of a yyyy-MM-dd
                        // string; the descending order is what makes index 0 below the newest
                        // month.
                        results = dao.queryRaw(sql, user.getUserId()).getResults();
                    } else {
                        String sql = "select distinct(substr(cbilldate, 1, 7)) from bk_user_charge uc where uc.operatortype != 2 and uc.cuserid = ? and uc.cbooksid = ? order by substr(cbilldate, 1, 7) desc";
                        results = dao.queryRaw(sql, user.getUserId(), booksId).getResults();
                    }
                    // An empty result emits null and completes without building groups, so
                    // subscribers must accept a null ChargeGroups.
                    if (results.size() == 0) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                        return;
                    }
                    final List<ChargeGroups.MonthGroup> monthGroups = new ArrayList<>(results.size());
                    for (String[] result : results) {
                        // A key in yyyy-MM form becomes yyyy.MM; getDaySummariesOfMonth turns the
                        // dots back into dashes before querying.
                        String month = result[0].replace('-', '.');
                        monthGroups.add(new ChargeGroups.MonthGroup(month));
                    }
                    ChargeGroups chargeGroups = new ChargeGroups();
                    chargeGroups.setMonthGroups(monthGroups);
                    final int countOfMonthGroups = monthGroups.size();
                    // 第一个月需要请求当月的数据
                    final ChargeGroups.MonthGroup firstMonth = monthGroups.get(0);
                    // The inner Observable is created without a scheduler, so subscribing runs its
                    // query on the current thread and setDays finishes before chargeGroups is
                    // emitted below. Adding the returned subscription to subscriber ties its
                    // lifetime to the outer subscriber.
                    subscriber.add(getDaySummariesOfMonth(mContext, user, firstMonth.month, booksId)
                            .subscribe(new Action1<List<ChargeGroups.DayGroup>>() {
                                @Override
                                public void call(List<ChargeGroups.DayGroup> dayGroups) {
                                    firstMonth.setDays(dayGroups);
                                }
                            }));
                    // 其余的月份，生成一个空的占位数据
                    for (int i = 1; i < countOfMonthGroups; i++) {
                        // Months after the first get a one-element list holding an EmptyDayGroup
                        // instead of a query, so building the index costs one day query regardless
                        // of how many months exist.
                        ChargeGroups.MonthGroup monthGroup = monthGroups.get(i);
                        List<ChargeGroups.DayGroup> dayGroups = new ArrayList<>(1);
                        dayGroups.add(new ChargeGroups.EmptyDayGroup());
                        monthGroup.setDays(dayGroups);
                    }
                    subscriber.onNext(chargeGroups);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits all of the user's charges in one month, keyed by the yyyy.MM form produced by
     * getChargeMonthIndex, grouped through ChargeGroups.groupByDay. Rows are ordered newest date
     * first, then by cdetaildate and clientadddate descending.
     */
    @Override
    public Observable<List<ChargeGroups.DayGroup>> getDaySummariesOfMonth(Context context, User user, String month,
                                                                   @Nullable String booksId) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ChargeGroups.DayGroup>>() {
            @Override
            public void call(final Subscriber<? super List<ChargeGroups.DayGroup>> subscriber) {
                try {
                    DataType[] dataTypes = new DataType[]{
                            DataType.STRING, DataType.DOUBLE, DataType.STRING, DataType.STRING,
                            DataType.STRING, DataType.STRING, DataType.STRING, DataType.INTEGER,
                            DataType.STRING, DataType.INTEGER, DataType.STRING, DataType.STRING,
                            DataType.INTEGER, DataType.STRING, DataType.STRING
                    };
                    GenericRawResults<Object[]> results;
                    String sql;
                    List<String> params = new ArrayList<>();
                    params.add(user.getUserId());
                    // Turns yyyy.MM back into yyyy-MM so it equals substr(cbilldate, 1, 7); a
                    // month already in dash form passes through unchanged.
                    params.add(month.replace('.', '-'));
                    if (TextUtils.isEmpty(booksId)) {
                        // Unlike most queries here there is no length(bt.cbillid) > 5 test, so
                        // charges on bills with short ids are included; the inner join alone drops
                        // charges with no bill row.
                        sql = "select uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt.ccolor, '1', uc.cwritedate, uc.cbooksid, uc.ichargetype, uc.cid, bt.cbillid from BK_USER_CHARGE uc inner join bk_user_bill bt on uc.ibillid = bt.cbillid where uc.operatortype != 2 and uc.cuserid = ? and substr(cbilldate, 1, 7) = ? BOOKS_ID_STR order by uc.cbilldate desc, cdetaildate desc, clientadddate desc; ";
                        sql = sql.replace("BOOKS_ID_STR", "");
                    } else {
                        sql = "select uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt.ccolor, '1', uc.cwritedate, uc.cbooksid, uc.ichargetype, uc.cid, bt.cbillid from BK_USER_CHARGE uc inner join bk_user_bill bt on uc.ibillid = bt.cbillid where uc.operatortype != 2 and uc.cuserid = ? and substr(cbilldate, 1, 7) = ? BOOKS_ID_STR order by uc.cbilldate desc, cdetaildate desc, clientadddate desc; ";
                        // The books clause comes after the month comparison, so the books id is
                        // appended after the month parameter.
                        sql = sql.replace("BOOKS_ID_STR", "and uc.cbooksid=? ");
                        params.add(booksId);
                    }
                    results = DBHelper.getInstance(ctx).getUserChargeDao().queryRaw(
                            sql, dataTypes, params.toArray(new String[params.size()]));
                    List<Object[]> list = results.getResults();
                    SimpleDateFormat sdfOfDB = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    List<ChargeItemData> chargeItemDatas = new ArrayList<>(list.size());
                    for (Object[] result : list) {
                        chargeItemDatas.add(new ChargeItemData(
                                (String) result[0], // id
                                sdfOfDB.parse((String) result[2]), // date
                                (Double) result[1], // money
                                (String) result[3], // name
                                (String) result[4], // image
                                (String) result[5], // img url
                                (String) result[6], // memo
                                (Integer) result[7], // typeId 支出1或收入0
                                (String) result[8], // ccolor
                                "1".equals(result[9]), // performDate
                                (String) result[10], // writeDate
                                (String) result[11], // cbooksid
                                (Integer) result[12], //ichargetype
                                (String) result[13], //cid
                                (String) result[14]));
                    }
                    // groupByDay receives the flat list in the SQL order above.
                    subscriber.onNext(ChargeGroups.groupByDay(chargeItemDatas));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits every charge on one bill date, today when date is null, ordered by cdetaildate and
     * then cwritedate descending. It selects one extra column, cdetaildate, and uses the
     * sixteen-argument ChargeItemData constructor.
     */
    @Override
    public Observable<List<ChargeItemData>>
    getUserDayChargeHistory(Context mContext, @NonNull User user, final Date date, @Nullable String booksId) {
        final Context context = mContext.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ChargeItemData>>() {
            @Override
            public void call(Subscriber<? super List<ChargeItemData>> subscriber) {
                long startTime = System.currentTimeMillis();
                try {
                    SimpleDateFormat sdfOfDB = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String dateOfStr = sdfOfDB.format(date == null ? new Date() : date);
                    String userId = user.getUserId();

                    Dao<UserCharge, String> dao = DBHelper.getInstance(context).getUserChargeDao();

                    // Sixteen types: the fifteen used by the other item queries, with cdetaildate
                    // inserted at index 14 and cbillid moved to 15.
                    DataType[] dataTypes = new DataType[]{
                            DataType.STRING, DataType.DOUBLE, DataType.STRING, DataType.STRING,
                            DataType.STRING, DataType.STRING, DataType.STRING, DataType.INTEGER,
                            DataType.STRING, DataType.INTEGER, DataType.STRING, DataType.STRING,
                            DataType.INTEGER, DataType.STRING, DataType.STRING, DataType.STRING
                    };
                    GenericRawResults<Object[]> results;
                    String sql;
                    if (TextUtils.isEmpty(booksId)) {
                        // A comma join with the ibillid = cbillid condition behaves as an inner
                        // join; the length test is on uc.ibillid, which equals bt.cbillid in every
                        // row that survives the join.
                        sql = "select uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt.ccolor, '1', uc.cwritedate,uc.cbooksid,uc.ichargetype,uc.cid," +
                                "uc.cdetaildate,bt.cbillid from BK_USER_CHARGE uc, bk_user_bill bt where " +
                                "uc.ibillid = bt.cbillid and uc.cuserid= ? and uc.cbilldate= ?  and length(uc.ibillid) > 5 and uc.operatortype != 2 order by uc.cdetaildate desc, uc.cwritedate desc";
                        results = dao.queryRaw(sql, dataTypes, userId, dateOfStr);
                    } else {
                        sql = "select uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt.ccolor, '1', uc.cwritedate,uc.cbooksid,uc.ichargetype,uc.cid,uc.cdetaildate,bt.cbillid from BK_USER_CHARGE uc , bk_user_bill bt where uc.ibillid = bt.cbillid and " +
                                " uc.cuserid= ? and uc.cbilldate= ?  and length(uc.ibillid) > 5 and uc.operatortype != 2 and uc.cbooksid=? order by uc.cdetaildate desc, uc.cwritedate desc";
                        // Bound as user id, date, books id, the order of the ? marks in this text.
                        results = dao.queryRaw(sql, dataTypes, userId, dateOfStr, booksId);
                    }
                    List<Object[]> list = results.getResults();

                    List<ChargeItemData> chargeItemDatas = new ArrayList<>(list.size());
                    for (Object[] result : list) {
                        // Index 14 is cdetaildate and index 15 is cbillid here, whereas in the
                        // fifteen-column queries index 14 is cbillid.
                        chargeItemDatas.add(new ChargeItemData(
                                (String) result[0], // id
                                sdfOfDB.parse((String) result[2]), // date
                                (Double) result[1], // money
                                (String) result[3], // name
                                (String) result[4], // image
                                (String) result[5], // img url
                                (String) result[6], // memo
                                (Integer) result[7], // typeId 支出1或收入0
                                (String) result[8], // ccolor
                                "1".equals(result[9]), // performDate
                                (String) result[10], // writeDate
                                (String) result[11], // cbooksid
                                (Integer) result[12], //ichargetype
                                (String) result[13], //cid
                                (String) result[14], //cdetaildate
                                (String) result[15] //cbillid
                        ));
                    }
                    subscriber.onNext(chargeItemDatas);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getUserDayChargeHistory failed", e);
                    subscriber.onError(e);
                } catch (ParseException e) {
                    logger.error("解析日期错误！", e);
                    subscriber.onError(e);
                } finally {
                    logger.debug("getUserDayChargeHistory cost time->" + (System.currentTimeMillis() - startTime));
                }
            }
        });
    }

    /**
     * Emits per-bill totals of one bill type for a period, largest first, each with its share of
     * the period total. dateType selects the period around calendar: 0 the Monday-to-Sunday week,
     * 1 the month, 2 the year, 3 no date limit, 4 from calendar through customEnd.
     */
    @Override
    public Observable<List<ExpenseCategory>> getBillTypeStatistics(Context mContext,
                                                            Calendar calendar,
                                                            int dateType,
                                                            User user,
                                                            int billType,
                                                            @Nullable String booksId,
                                                            @Nullable Calendar customEnd) {
        final Context context = mContext.getApplicationContext();

        final Calendar start = Calendar.getInstance();
        // With dateType 3 no date clause is built, so calendar is not read and start keeps the
        // current time.
        if (dateType != 3) {
            start.setTimeInMillis(calendar.getTimeInMillis());
        }
        final Calendar end = Calendar.getInstance();
        // customEnd only matters for dateType 4; when it is null the range ends today.
        if (dateType == 4 && customEnd != null)
            end.setTimeInMillis(customEnd.getTimeInMillis());

        return Observable.create(new Observable.OnSubscribe<List<ExpenseCategory>>() {
            @Override
            public void call(Subscriber<? super List<ExpenseCategory>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(context);
                try {
                    String startDate;
                    String endDate = null;

                    // SEARCH_DATE_RANGE receives the books and date conditions. Conditions on ub
                    // columns in the WHERE clause drop charges without a bill row despite the left
                    // join. Groups are per bill id, and the name, icon and color come from the
                    // joined bill row.
                    String sql = "select bc.ibillid, sum(bc.imoney) tmoney, ub.cname, ub.ccoin, ub.ccolor " +
                            " from BK_USER_CHARGE bc left join bk_user_bill ub on bc.ibillid = ub.cbillid where ub.operatortype != 2 and ub.itype = ? and bc.cuserid=? " +
                            "SEARCH_DATE_RANGE and bc.operatortype != 2  group by bc.ibillid order by sum(bc.imoney) desc;";
                    List<String> queryParams = new ArrayList<>();
                    queryParams.add(String.valueOf(billType));
                    queryParams.add(user.getUserId());
                    StringBuilder searchBooks = new StringBuilder();
                    // The books clause is appended before the date clause, matching the order in
                    // which its parameter enters queryParams.
                    if (!TextUtils.isEmpty(booksId)) {
                        searchBooks.append(" and bc.cbooksid = ? ");
                        queryParams.add(booksId);
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    if (dateType == 0) {
                        // 本周
                        int weekDay = start.get(Calendar.DAY_OF_WEEK);
                        // 计算两个日期间相差的天数
                        int betweenDays = (weekDay + 5) % 7;
                        // 得到本周初
                        start.add(Calendar.DAY_OF_MONTH, -betweenDays);

                        // Calendar numbers Sunday 1 through Saturday 7, so (weekDay + 5) % 7 is
                        // the number of days since Monday: Wednesday 4 gives 2, Monday 2 gives 0
                        // and Sunday 1 gives 6. The week therefore runs Monday to Sunday.
                        startDate = sdf.format(start.getTime());

                        // 得到本周末的下一天
                        start.add(Calendar.DAY_OF_MONTH, 7);
                        // Seven days after Monday is the next Monday; the query treats it as an
                        // exclusive bound, so Sunday is the last day counted.
                        endDate = sdf.format(start.getTime());
                    } else if (dateType == 1) {
                        // 本月
                        start.set(Calendar.DAY_OF_MONTH, 1);
                        startDate = sdf.format(start.getTime());
                        start.add(Calendar.MONTH, 1);
                        // The first of the next month, used as the exclusive upper bound.
                        endDate = sdf.format(start.getTime());
                    } else if (dateType == 2) {
                        // 本年
                        start.set(start.get(Calendar.YEAR), 0, 1);
                        // start now holds January 1 of calendar's year; adding a year below gives
                        // the exclusive bound.
                        startDate = sdf.format(start.getTime());
                        start.add(Calendar.YEAR, 1);
                        endDate = sdf.format(start.getTime());
                    } else if (dateType == 4) {
                        startDate = sdf.format(start.getTime());

                        // Adding one day turns the exclusive upper bound into an inclusive last
                        // day: a customEnd on the 10th gives an end bound of the 11th.
                        end.add(Calendar.DAY_OF_MONTH, 1);
                        endDate = sdf.format(end.getTime());
                    } else {
                        startDate = null;
                    }

                    // The range is half-open, start inclusive and end exclusive; date() on both
                    // sides compares calendar days.
                    if (dateType != 3) {
                        searchBooks.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        queryParams.add(startDate);
                        queryParams.add(endDate);
                    }
                    // The builder holds the books and date conditions, or is empty for dateType 3
                    // with no books id.
                    sql = sql.replace("SEARCH_DATE_RANGE", searchBooks);
                    GenericRawResults<Object[]> results = dbHelper.getUserChargeDao().queryRaw(
                            sql, new DataType[]{
                                    DataType.STRING, DataType.DOUBLE, DataType.STRING, DataType.STRING, DataType.STRING
                            }, queryParams.toArray(new String[queryParams.size()]));
                    final List<Object[]> list = results.getResults();
                    final List<ExpenseCategory> expenseCategoryList = new ArrayList<>(list.size());

                    // A first pass sums all groups so the second pass can give each group its
                    // share.
                    double totalMoney = 0;
                    for (Object[] item : list) {
                        totalMoney = (Double) item[1] + totalMoney;
                    }

                    for (Object[] result : list) {
                        double money = (Double) result[1];
                        // The share is money divided by the total, as a float: groups of 30 and 70
                        // give 0.3 and 0.7.
                        expenseCategoryList.add(new ExpenseCategory(
                                (String) result[0],
                                money,
                                (float) (money / totalMoney),
                                (String) result[2],
                                (String) result[3],
                                (String) result[4]
                        ));
                    }
                    subscriber.onNext(expenseCategoryList);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getBillTypeStatistics failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits per-bill expense totals (itype 1) for one books id between two dates inclusive,
     * optionally limited to a comma-separated list of bill ids, largest first with shares of the
     * total.
     */
    @Override
    public Observable<List<ExpenseCategory>> getBillTypeStatisticsInRange(Context context, User user,
                                                                   Date startDate, Date endDate,
                                                                   String billTypeIds, String booksId) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ExpenseCategory>>() {
            @Override
            public void call(Subscriber<? super List<ExpenseCategory>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(ctx);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CANADA);
                try {
                    // Unlike getBillTypeStatistics, both date bounds are inclusive, the books id
                    // is always bound and the type is fixed at 1 in the SQL text.
                    String sql = "select uc.ibillid, sum(uc.imoney), ub.cname, ub.ccoin, ub.ccolor from BK_USER_CHARGE uc " +
                            "left join bk_user_bill ub on uc.ibillid = ub.cbillid where ub.operatortype != 2 and ub.itype = 1 and uc.cuserid = ? and uc.cbooksid " +
                            "= ? and uc.operatortype != 2 and date(uc.cbilldate) >= ? and date" +
                            "(uc.cbilldate) <= ? BILL_TYPE_VARIETY group by uc.ibillid order by " +
                            "sum(uc.imoney) desc";
                    List<String> params = new ArrayList<>();
                    params.add(user.getUserId());
                    params.add(booksId);
                    params.add(sdf.format(startDate));
                    params.add(sdf.format(endDate));

                    // Only the exact string all disables the id filter.
                    if (billTypeIds.equals("all")) {
                        // 当选择“全部”时，ids仅包含“全部”

                        sql = sql.replace("BILL_TYPE_VARIETY", "");
                    } else {
                        // 每个类别id对应一个占位符
                        StringBuilder placeholders = new StringBuilder();
                        // The limit -1 keeps empty fields, so each comma adds one placeholder and
                        // one parameter: a,b,c gives ?,?,? with three ids, and a trailing comma
                        // adds an empty id.
                        for (String id : billTypeIds.split(",", -1)) {
                            placeholders.append(placeholders.length() == 0 ? "?" : ",?");
                            params.add(id);
                        }
                        // The ids are bound as parameters; only the ? marks go into the SQL text.
                        sql = sql.replace("BILL_TYPE_VARIETY", "and uc.ibillid in ("
                                + placeholders + ")");
                    }
                    GenericRawResults<Object[]> results = dbHelper.getUserChargeDao().queryRaw(
                            sql,
                            new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.STRING, DataType.STRING, DataType.STRING},
                            params.toArray(new String[params.size()])
                    );
                    final List<Object[]> list = results.getResults();
                    final List<ExpenseCategory> expenseCategoryList = new ArrayList<>(list.size());

                    // Same two-pass share computation as getBillTypeStatistics.
                    double totalMoney = 0;
                    for (Object[] item : list) {
                        totalMoney = (Double) item[1] + totalMoney;
                    }

                    for (Object[] result : list) {
                        double money = (Double) result[1];
                        expenseCategoryList.add(new ExpenseCategory(
                                (String) result[0],
                                money,
                                (float) (money / totalMoney),
                                (String) result[2],
                                (String) result[3],
                                (String) result[4]

                        ));
                    }

                    subscriber.onNext(expenseCategoryList);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getBTStatistics failed ->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits per-member totals for one bill type over the same dateType periods as
     * getBillTypeStatistics, largest first with each member's share. Here a null calendar falls
     * back to the current time.
     */
    @Override
    public Observable<List<IncomeCategory>> getMemberStatistics(Context mContext,
                                                         Calendar calendar,
                                                         @IntRange(from = 0, to = 4) int dateType,
                                                         User user,
                                                         int billType,
                                                         @Nullable String booksId,
                                                         @Nullable Calendar customEnd) {
        final Context context = mContext.getApplicationContext();

        final Calendar start = Calendar.getInstance();
        if (calendar != null)
            start.setTimeInMillis(calendar.getTimeInMillis());

        final Calendar end = Calendar.getInstance();
        if (dateType == 4 && customEnd != null)
            end.setTimeInMillis(customEnd.getTimeInMillis());

        return Observable.create(new Observable.OnSubscribe<List<IncomeCategory>>() {
            @Override
            public void call(Subscriber<? super List<IncomeCategory>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(context);
                try {
                    String startDate;
                    String endDate = null;

                    // Members come from a left join to bk_member, so charges whose member id has
                    // no row there form a group with null name and color. Column order differs
                    // from the bill statistics: the sum is last, at index 3.
                    String sql = "SELECT bm.cmemberid, bm.cname, bm.ccolor, sum(bc.imoney) tmoney FROM" +
                            " BK_USER_CHARGE bc LEFT JOIN bk_user_bill bt ON bc.ibillid = bt.cbillid" +
                            " LEFT JOIN bk_member bm ON bc.cmemberid = bm.cmemberid WHERE bt" +
                            ".operatortype != 2 AND length(bt.cbillid) > 5 AND  bt.itype = ? AND bc.cuserid = ? SEARCH_DATE_RANGE AND bc" +
                            ".operatortype != 2 GROUP BY bc.cmemberid ORDER BY sum(bc.imoney) DESC;";
                    List<String> queryParams = new ArrayList<>();
                    queryParams.add(String.valueOf(billType));
                    queryParams.add(user.getUserId());
                    StringBuilder searchBooks = new StringBuilder();
                    if (!TextUtils.isEmpty(booksId)) {
                        searchBooks.append(" and bc.cbooksid = ? ");
                        queryParams.add(booksId);
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    if (dateType == 0) {
                        // 本周
                        int weekDay = start.get(Calendar.DAY_OF_WEEK);
                        // 计算两个日期间相差的天数
                        int betweenDays = (weekDay + 5) % 7;
                        // 得到本周初
                        start.add(Calendar.DAY_OF_MONTH, -betweenDays);

                        startDate = sdf.format(start.getTime());

                        // 得到本周末的下一天
                        start.add(Calendar.DAY_OF_MONTH, 7);
                        endDate = sdf.format(start.getTime());
                    } else if (dateType == 1) {
                        // 本月
                        start.set(Calendar.DAY_OF_MONTH, 1);
                        startDate = sdf.format(start.getTime());
                        start.add(Calendar.MONTH, 1);
                        endDate = sdf.format(start.getTime());
                    } else if (dateType == 2) {
                        // 本年
                        start.set(start.get(Calendar.YEAR), 0, 1);
                        startDate = sdf.format(start.getTime());
                        start.add(Calendar.YEAR, 1);
                        endDate = sdf.format(start.getTime());
                    } else if (dateType == 4) {
                        startDate = sdf.format(start.getTime());

                        end.add(Calendar.DAY_OF_MONTH, 1);
                        endDate = sdf.format(end.getTime());
                    } else {
                        startDate = null;
                    }

                    if (dateType != 3) {
                        // This date clause qualifies cbilldate with bc, while the bill statistics
                        // use the bare column name.
                        searchBooks.append(" and date(bc.cbilldate) >= date(?) and date(bc.cbilldate) < date(?) ");
                        queryParams.add(startDate);
                        queryParams.add(endDate);
                    }
                    sql = sql.replace("SEARCH_DATE_RANGE", searchBooks);
                    GenericRawResults<Object[]> results = dbHelper.getUserChargeDao().queryRaw(
                            sql, new DataType[]{
                                    DataType.STRING, DataType.STRING, DataType.STRING, DataType.DOUBLE
                            }, queryParams.toArray(new String[queryParams.size()]));
                    final List<Object[]> list = results.getResults();
                    final List<IncomeCategory> expenseCategoryList = new ArrayList<>(list.size());

                    double totalMoney = 0;
                    for (Object[] item : list) {
                        // The sum is read from index 3 here, not index 1 as in the bill
                        // statistics.
                        totalMoney = (Double) item[3] + totalMoney;
                    }

                    for (Object[] result : list) {
                        double money = (Double) result[3];
                        // IncomeCategory takes the member id, amount and share, then the name from
                        // index 1 and the color from index 2 of the row.
                        expenseCategoryList.add(new IncomeCategory(
                                (String) result[0],
                                money,
                                (float) (money / totalMoney),
                                (String) result[1],
                                (String) result[2]
                        ));
                    }
                    subscriber.onNext(expenseCategoryList);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getMemberStatistics failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits income and expense totals over a dateType period as an array indexed by itype 0 and 1,
     * with the same period rules as the category statistics. The inner join drops charges without
     * a bill row.
     */
    @Override
    public Observable<double[]> getInOutStatistics(Context mContext,
                                            Calendar calendar,
                                            @IntRange(from = 0, to = 4) int dateType,
                                            User user,
                                            @Nullable String booksId,
                                            @Nullable Calendar customEnd) {
        final Context context = mContext.getApplicationContext();

        final Calendar start = Calendar.getInstance();
        if (calendar != null)
            start.setTimeInMillis(calendar.getTimeInMillis());

        final Calendar end = Calendar.getInstance();
        if (dateType == 4 && customEnd != null)
            end.setTimeInMillis(customEnd.getTimeInMillis());

        return Observable.create(new Observable.OnSubscribe<double[]>() {
            @Override
            public void call(Subscriber<? super double[]> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(context);
                try {
                    String startDate;
                    String endDate = null;

                    String sql = "select sum(bc.imoney) tmoney, bt.itype from BK_USER_CHARGE bc " +
                            "inner join bk_user_bill bt on bc.ibillid = bt.cbillid where length(bt.cbillid) > 5 and bc.cuserid=? " +
                            "SEARCH_DATE_RANGE  and bc.operatortype != 2 " +
                            " group by bt.itype order by sum(bc.imoney) desc;";
                    List<String> queryParams = new ArrayList<>();
                    queryParams.add(user.getUserId());
                    StringBuilder searchBooks = new StringBuilder();
                    if (!TextUtils.isEmpty(booksId)) {
                        searchBooks.append(" and bc.cbooksid = ? ");
                        queryParams.add(booksId);
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    if (dateType == 0) {
                        // 本周
                        int weekDay = start.get(Calendar.DAY_OF_WEEK);
                        // 计算两个日期间相差的天数
                        int betweenDays = (weekDay + 5) % 7;
                        // 得到本周初
                        start.add(Calendar.DAY_OF_MONTH, -betweenDays);

                        startDate = sdf.format(start.getTime());

                        // 得到本周末的下一天
                        start.add(Calendar.DAY_OF_MONTH, 7);
                        endDate = sdf.format(start.getTime());
                    } else if (dateType == 1) {
                        // 本月
                        start.set(Calendar.DAY_OF_MONTH, 1);
                        startDate = sdf.format(start.getTime());
                        start.add(Calendar.MONTH, 1);
                        endDate = sdf.format(start.getTime());
                    } else if (dateType == 2) {
                        // 本年
                        start.set(start.get(Calendar.YEAR), 0, 1);
                        startDate = sdf.format(start.getTime());
                        start.add(Calendar.YEAR, 1);
                        endDate = sdf.format(start.getTime());
                    } else if (dateType == 4) {
                        startDate = sdf.format(start.getTime());

                        end.add(Calendar.DAY_OF_MONTH, 1);
                        endDate = sdf.format(end.getTime());
                    } else {
                        startDate = null;
                    }

                    if (dateType != 3) {
                        searchBooks.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        queryParams.add(startDate);
                        queryParams.add(endDate);
                    }
                    sql = sql.replace("SEARCH_DATE_RANGE", searchBooks);
                    GenericRawResults<Object[]> results = dbHelper.getUserChargeDao().queryRaw(
                            sql, new DataType[]{
                                    DataType.DOUBLE, DataType.INTEGER
                            },
                            queryParams.toArray(new String[queryParams.size()]));
                    final List<Object[]> list = results.getResults();
                    final double[] inOutMoneys = new double[2];

                    // No matching charges emits null rather than a zero array, unlike the other
                    // totals methods, so callers need a null check.
                    if (list.size() == 0) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                        return;
                    }
                    // Only types 0 and 1 are stored; any other type is ignored, whereas the other
                    // totals methods put it in index 1.
                    for (Object[] result : list) {
                        int type = (Integer) result[1];
                        if (type == 0) {
                            inOutMoneys[0] = (Double) result[0];
                        } else if (type == 1) {
                            inOutMoneys[1] = (Double) result[0];
                        }
                    }
                    subscriber.onNext(inOutMoneys);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getInOutStatistics failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits income and expense sums per period bucket in bucket order: groupType 0 per day, 1 per
     * Monday-started week, 2 per month. Optional start and end dates are inclusive, and billTypeId
     * limits the sums to one bill.
     */
    @Override
    public Observable<List<PeriodStat>> getChargePeriodStatistics(Context mContext,
                                                           int groupType,
                                                           User user,
                                                           @Nullable String booksId,
                                                           @Nullable Date startDate,
                                                           @Nullable Date endDate,
                                                           @Nullable String billTypeId) {
        final Context ctx = mContext.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<PeriodStat>>() {
            @Override
            public void call(Subscriber<? super List<PeriodStat>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(ctx);
                try {
                    List<String> params = new ArrayList<>(4);
                    // GROUP_DATE_TYPE occurs three times, in the select list, GROUP BY and ORDER
                    // BY; String.replace changes all of them, so the emitted sdate is the bucket
                    // key.
                    String sql = "SELECT sum(CASE bt.itype WHEN 0 THEN uc.imoney ELSE 0 END) total_in, sum(CASE bt.itype WHEN 1 THEN uc.imoney ELSE 0 END) total_out, GROUP_DATE_TYPE sdate FROM bk_user_charge uc "
                            +
                            " inner join bk_user_bill bt on uc.ibillid = bt.cbillid WHERE uc.operatortype != 2 AND uc.cuserid = ? " +
                            "  SEARCH_DATE_RANGE BOOKS_TYPE_SEARCH  GROUP BY GROUP_DATE_TYPE ORDER BY GROUP_DATE_TYPE;";
                    params.add(user.getUserId());
                    String groupStr;
                    if (groupType == 0) {
                        groupStr = "uc.cbilldate";
                    } else if (groupType == 1) {
                        // Maps each date to its week's Monday: a Wednesday moves forward to
                        // Sunday, then back six days to the Monday two days before it.
                        groupStr = "date(uc.cbilldate, 'weekday 0', '-6 day')";
                    } else if (groupType == 2) {
                        // Maps each date to the first of its month, so every charge in a month
                        // shares one key.
                        groupStr = "date(uc.cbilldate, 'start of month')";
                    } else {
                        // Any other groupType passes an IllegalArgumentException to subscriber.onError
                        // and returns before a query runs.
                        subscriber.onError(new IllegalArgumentException("参数错误！"));
                        return;
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

                    // The date bounds and the bill filter share one string because all three sit
                    // before the books clause in the template; params are added in that same
                    // order.
                    String searhDateRange = "";
                    if (startDate != null) {
                        searhDateRange += " AND uc.cbilldate >= ? ";
                        params.add(sdf.format(startDate));
                    }
                    if (endDate != null) {
                        searhDateRange += " AND uc.cbilldate <= ? ";
                        params.add(sdf.format(endDate));
                    }
                    if (!TextUtils.isEmpty(billTypeId)) {
                        searhDateRange += " and uc.ibillid = ? ";
                        params.add(billTypeId);
                    }

                    String booksString = "";
                    if (!TextUtils.isEmpty(booksId)) {
                        booksString = " and uc.cbooksid = ? ";
                        params.add(booksId);
                    }

                    sql = sql.replace("GROUP_DATE_TYPE", groupStr)
                            .replace("SEARCH_DATE_RANGE", searhDateRange)
                            .replace("BOOKS_TYPE_SEARCH", booksString);

                    GenericRawResults<Object[]> results = dbHelper.getUserChargeDao().queryRaw(
                            sql, new DataType[]{
                                    DataType.DOUBLE, DataType.DOUBLE, DataType.STRING
                            },
                            params.toArray(new String[params.size()]));
                    List<Object[]> list = results.getResults();

                    List<PeriodStat> periodStats = new ArrayList<>(list.size());
                    for (Object[] result : list) {
                        // The two sums come first and sdate last, matching the select order.
                        periodStats.add(new PeriodStat((Double) result[0], (Double) result[1], (String) result[2]));
                    }
                    subscriber.onNext(periodStats);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getChargePeriodStatistics failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the distinct non-null image URLs from bk_user_charge and bk_charge_period_config
     * across all users, skipping rows with operatortype 2; an empty list rather than null when
     * none exist.
     */
    @Override
    public Observable<List<String>> getChargeImageUrls(Context mContext) {
        final Context context = mContext.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<String>>() {
            @Override
            public void call(Subscriber<? super List<String>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(context);
                try {
                    // union all keeps duplicates across the two tables; the outer distinct removes
                    // them and the outer filter drops NULL URLs.
                    String sql = "select distinct img from ( " +
                            "select distinct cimgurl img from bk_user_charge where operatortype != ? " +
                            "union all " +
                            "select distinct cimgurl img from bk_charge_period_config where operatortype != ? ) where img is not null";
                    // Bound twice, once for each table's operatortype condition.
                    final String deleted = String.valueOf(2);
                    GenericRawResults<String[]> results = dbHelper.getUserChargeDao().queryRaw(
                            sql, deleted, deleted);
                    List<String[]> list = results.getResults();
                    // A null list and an empty list both emit an empty list.
                    if (list == null || list.size() == 0) {
                        subscriber.onNext(new ArrayList<String>(0));
                    } else {
                        final List<String> imageUrls = new ArrayList<>(list.size());
                        for (String s[] : list) {
                            imageUrls.add(s[0]);
                        }
                        subscriber.onNext(imageUrls);
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the distinct stored bill dates within one month that carry charges; month is counted
     * from 1 to 12.
     */
    @Override
    public Observable<List<String>> getChargeDatesOfMonth(Context context, final User user, final int year, final int month, @Nullable final String booksId) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<String>>() {
            @Override
            public void call(Subscriber<? super List<String>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(ctx);
                Calendar calendar = Calendar.getInstance();
                // Calendar months are zero-based, so month 3 becomes index 2; the day is set to 1
                // so monthStr is that month's first day, and the time of day is dropped by the
                // date-only format.
                calendar.set(year, month - 1, 1);

                SimpleDateFormat sdfOfDb = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String monthStr = sdfOfDb.format(calendar.getTime());
                try {
                    String sql;
                    GenericRawResults<String[]> results;
                    if (TextUtils.isEmpty(booksId)) {
                        // date(uc.cbilldate, 'start of month') turns each stored date into the
                        // first of its month, which is compared with monthStr.
                        sql = "select distinct uc.cbilldate from bk_user_charge uc where date(uc.cbilldate, 'start of month') = date(?) " +
                                " and length(uc.ibillid) > 5 and uc.operatortype != 2 and uc.cuserid=? ";
                        results = dbHelper.getUserChargeDao().queryRaw(sql, monthStr, user.getUserId());
                    } else {
                        sql = "select distinct uc.cbilldate from bk_user_charge uc where date(uc.cbilldate, 'start of month') = date(?) " +
                                " and length(uc.ibillid) > 5 and uc.operatortype != 2 and uc.cuserid=? and uc.cbooksid=? ";
                        results = dbHelper.getUserChargeDao().queryRaw(sql, monthStr, user.getUserId(), booksId);
                    }
                    List<String[]> list = results.getResults();

                    List<String> dates = new ArrayList<>(list.size());
                    for (String[] date : list) {
                        dates.add(date[0]);
                    }
                    subscriber.onNext(dates);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }


    /**
     * Emits one BillGroup per month for one bill id, newest first: month start, income sum,
     * expense sum, number of charges and number of distinct days. year, books id and the date
     * bounds each add a filter only when given.
     */
    @Override
    public Observable<List<BillGroup>> getMonthlyChargeSummaries(Context context,
                                                          final String billId,
                                                          final User user,
                                                          final int year,
                                                          @Nullable final String booksId,
                                                          @Nullable final Date startDate,
                                                          @Nullable final Date endDate) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BillGroup>>() {
            @Override
            public void call(Subscriber<? super List<BillGroup>> subscriber) {
                final DBHelper dbHelper = DBHelper.getInstance(ctx);

                try {
                    // CASE on bt.itype splits a single pass into income and expense sums;
                    // count(distinct uc.cbilldate) counts the days of the month with at least one
                    // charge.
                    final StringBuilder sqlBuilder = new StringBuilder(
                            "select date(uc.cbilldate, 'start of month') charge_month, " +
                                    "sum(case bt.itype when 0 then uc.imoney else 0 end) charge_in, " +
                                    " sum(case bt.itype when 1 then uc.imoney else 0 end) charge_out, " +
                                    "count(uc.ichargeid) charge_count, count(distinct uc.cbilldate) day_count " +
                                    "from bk_user_charge uc left join bk_user_bill bt on uc.ibillid = bt.cbillid " +
                                    "where uc.operatortype !=2 and uc.cuserid=? and length(bt.cbillid) > 5 " +
                                    " and uc.ibillid=?  EXTRA_RANGE_STR group by date(uc.cbilldate, 'start of month') order by uc.cbilldate desc "
                    );
                    final List<String> queryParams = new ArrayList<>();
                    queryParams.add(user.getUserId());
                    queryParams.add(billId);

                    final StringBuilder sqlRangeBuilder = new StringBuilder();
                    // Years below 1900, such as 0, disable the year filter; otherwise each
                    // charge's start of year is compared with the year followed by -01-01.
                    if (year >= 1900) {
                        sqlRangeBuilder.append(" and date(uc.cbilldate, 'start of year') = ? ");
                        queryParams.add(year + "-01-01");
                    }

                    if (!TextUtils.isEmpty(booksId)) {
                        sqlRangeBuilder.append(" and uc.cbooksid=? ");
                        queryParams.add(booksId);
                    }

                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    if (startDate != null) {
                        sqlRangeBuilder.append(" and uc.cbilldate >= ? ");
                        queryParams.add(sdf.format(startDate));
                    }
                    if (endDate != null) {
                        sqlRangeBuilder.append(" and uc.cbilldate <= ? ");
                        queryParams.add(sdf.format(endDate));
                    }
                    // The filters were appended in the same order as their parameters: year, books
                    // id, start, end.
                    final String sql = sqlBuilder.toString().replace("EXTRA_RANGE_STR", sqlRangeBuilder.toString());
                    final GenericRawResults<Object[]> results =
                            dbHelper.getUserChargeDao().queryRaw(sql, new DataType[]{
                                    DataType.STRING, DataType.DOUBLE, DataType.DOUBLE, DataType.INTEGER, DataType.INTEGER
                            }, queryParams.toArray(new String[queryParams.size()]));
                    final List<Object[]> resultList = results.getResults();
                    final List<BillGroup> billGroups = new ArrayList<>(resultList.size());
                    for (Object[] result : resultList) {
                        billGroups.add(new BillGroup(
                                (String) result[0], (Double) result[1], (Double) result[2],
                                (Integer) result[3], (Integer) result[4]
                        ));
                    }
                    subscriber.onNext(billGroups);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Same monthly summary as getMonthlyChargeSummaries, but for one member id instead of a bill
     * id, with an optional type filter chosen by billType.
     */
    @Override
    public Observable<List<BillGroup>> getMonthlyChargeSummariesByType(Context context,
                                                                final String memberId,
                                                                final User user,
                                                                final int year,
                                                                @Nullable final String booksId,
                                                                @Nullable final Date startDate,
                                                                @Nullable final Date endDate,
                                                                final int billType) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BillGroup>>() {
            @Override
            public void call(Subscriber<? super List<BillGroup>> subscriber) {
                final DBHelper dbHelper = DBHelper.getInstance(ctx);

                try {
                    final StringBuilder sqlBuilder = new StringBuilder(
                            "select date(uc.cbilldate, 'start of month') charge_month, " +
                                    "sum(case bt.itype when 0 then uc.imoney else 0 end) charge_in, " +
                                    " sum(case bt.itype when 1 then uc.imoney else 0 end) charge_out, " +
                                    "count(uc.ichargeid) charge_count, count(distinct uc.cbilldate) day_count " +
                                    "from bk_user_charge uc left join bk_user_bill bt on uc.ibillid = bt.cbillid " +
                                    "where uc.operatortype !=2 and uc.cuserid= ? and length(bt.cbillid) > 5 " +
                                    " and uc.cmemberid = ? EXTRA_RANGE_STR group by date(uc.cbilldate, 'start of month') order by uc.cbilldate desc "
                    );
                    final List<String> queryParams = new ArrayList<>();
                    queryParams.add(user.getUserId());
                    queryParams.add(memberId);

                    final StringBuilder sqlRangeBuilder = new StringBuilder();
                    if (year >= 1900) {
                        sqlRangeBuilder.append(" and date(uc.cbilldate, 'start of year') = ? ");
                        queryParams.add(year + "-01-01");
                    }

                    if (!TextUtils.isEmpty(booksId)) {
                        sqlRangeBuilder.append(" and uc.cbooksid=? ");
                        queryParams.add(booksId);
                    }

                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    if (startDate != null) {
                        sqlRangeBuilder.append(" and uc.cbilldate >= ? ");
                        queryParams.add(sdf.format(startDate));
                    }
                    if (endDate != null) {
                        sqlRangeBuilder.append(" and uc.cbilldate <= ? ");
                        queryParams.add(sdf.format(endDate));
                    }

                    // The two numbering schemes are inverted: billType 0 binds itype 1 and
                    // billType 1 binds itype 0; any other billType adds no type filter.
                    if (billType == 0) {
                        sqlRangeBuilder.append(" and bt.itype = ? ");
                        // 支出
                        queryParams.add(String.valueOf(1));
                    } else if (billType == 1) {
                        sqlRangeBuilder.append(" and bt.itype = ? ");
                        // 收入
                        queryParams.add(String.valueOf(0));
                    }

                    final String sql = sqlBuilder.toString().replace("EXTRA_RANGE_STR", sqlRangeBuilder.toString());
                    final GenericRawResults<Object[]> results =
                            dbHelper.getUserChargeDao().queryRaw(sql, new DataType[]{
                                    DataType.STRING, DataType.DOUBLE, DataType.DOUBLE, DataType.INTEGER, DataType.INTEGER
                            }, queryParams.toArray(new String[queryParams.size()]));
                    final List<Object[]> resultList = results.getResults();
                    final List<BillGroup> billGroups = new ArrayList<>(resultList.size());
                    for (Object[] result : resultList) {
                        billGroups.add(new BillGroup(
                                (String) result[0], (Double) result[1], (Double) result[2],
                                (Integer) result[3], (Integer) result[4]
                        ));
                    }
                    subscriber.onNext(billGroups);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits one ChargeSummary per day of one month for a bill id: the date, income minus expense,
     * and the charge count, newest day first.
     */
    @Override
    public Observable<List<ChargeSummary>> getDailyTotalsForBill(Context context,
                                                          String billId,
                                                          User user,
                                                          String month,
                                                          @Nullable String booksId,
                                                          @Nullable Date startDate,
                                                          @Nullable Date endDate) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ChargeSummary>>() {
            @Override
            public void call(Subscriber<? super List<ChargeSummary>> subscriber) {
                final DBHelper dbHelper = DBHelper.getInstance(ctx);
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    final Calendar calendar = Calendar.getInstance();
                    // month must parse as yyyy-MM-dd; any day in the month works because the day
                    // is then reset to 1. A string in yyyy.MM form fails to parse and ends in
                    // onError.
                    calendar.setTime(sdf.parse(month));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    final String monthStart = sdf.format(calendar.getTime());

                    // The CASE adds income and subtracts every other type, so a day with 50 income
                    // and 20 expense totals 30.
                    final StringBuilder sqlBuilder = new StringBuilder("SELECT uc.cbilldate, sum(CASE bt.itype WHEN 0 THEN uc.imoney ELSE - uc.imoney END) total_money, " +
                            "count(uc.ichargeid) chargecount FROM BK_USER_CHARGE uc " +
                            "LEFT JOIN bk_user_bill bt ON uc.ibillid = bt.cbillid " +
                            "WHERE uc.operatortype != 2 AND uc.ibillid = ? AND uc.cuserid = ? AND date(cbilldate, 'start of month') = ? " +
                            " AND length(bt.cbillid) > 5 EXTRA_RANGE_STR GROUP BY uc.cbilldate " +
                            "ORDER BY uc.cbilldate DESC");

                    final List<String> queryParams = new ArrayList<>();
                    queryParams.add(billId);
                    queryParams.add(user.getUserId());
                    queryParams.add(monthStart);
                    final StringBuilder sqlRangeBuilder = new StringBuilder();
                    if (!TextUtils.isEmpty(booksId)) {
                        sqlRangeBuilder.append(" and uc.cbooksid=? ");
                        queryParams.add(booksId);
                    }
                    if (startDate != null) {
                        sqlRangeBuilder.append(" and uc.cbilldate >= ? ");
                        queryParams.add(sdf.format(startDate));
                    }
                    if (endDate != null) {
                        sqlRangeBuilder.append(" and uc.cbilldate <= ? ");
                        queryParams.add(sdf.format(endDate));
                    }
                    DataType[] dataTypes = new DataType[]{
                            DataType.STRING, DataType.DOUBLE, DataType.INTEGER
                    };

                    String sql = sqlBuilder.toString().replace("EXTRA_RANGE_STR", sqlRangeBuilder.toString());
                    GenericRawResults<Object[]> queryResults = dbHelper.getUserChargeDao().queryRaw(
                            sql, dataTypes, queryParams.toArray(new String[queryParams.size()]));

                    List<Object[]> list = queryResults.getResults();
                    // Closing after getResults releases the ORMLite result set once the rows are
                    // already held in list.
                    queryResults.close();
                    final List<ChargeSummary> summaries = new ArrayList<>(list.size());
                    for (Object[] result : list) {
                        summaries.add(new ChargeSummary(
                                (String) result[0], (Double) result[1], (Integer) result[2]
                        ));
                    }
                    subscriber.onNext(summaries);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Same daily net totals as getDailyTotalsForBill, but keyed by member id, with billType adding
     * the same inverted itype filter as getMonthlyChargeSummariesByType.
     */
    @Override
    public Observable<List<ChargeSummary>> getDailyTotalsForBillByType(Context context,
                                                                final String memberId,
                                                                final User user,
                                                                final String month,
                                                                @Nullable final String booksId,
                                                                @Nullable final Date startDate,
                                                                @Nullable final Date endDate,
                                                                final int billType) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ChargeSummary>>() {
            @Override
            public void call(Subscriber<? super List<ChargeSummary>> subscriber) {
                final DBHelper dbHelper = DBHelper.getInstance(ctx);
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(month));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    final String monthStart = sdf.format(calendar.getTime());

                    final StringBuilder sqlBuilder = new StringBuilder("SELECT uc.cbilldate, sum(CASE bt.itype WHEN 0 THEN uc.imoney ELSE -uc.imoney END)" +
                            " total_money, " +
                            "count(uc.ichargeid) chargecount FROM BK_USER_CHARGE uc " +
                            "LEFT JOIN bk_user_bill bt ON uc.ibillid = bt.cbillid " +
                            "WHERE uc.operatortype != 2 AND uc.cmemberid = ? AND uc.cuserid = ? AND date(cbilldate, 'start of month') = ? " +
                            " AND length(bt.cbillid) > 5  EXTRA_RANGE_STR GROUP BY uc.cbilldate " +
                            "ORDER BY uc.cbilldate DESC");

                    final List<String> queryParams = new ArrayList<>();
                    queryParams.add(memberId);
                    queryParams.add(user.getUserId());
                    queryParams.add(monthStart);
                    final StringBuilder sqlRangeBuilder = new StringBuilder();
                    if (!TextUtils.isEmpty(booksId)) {
                        sqlRangeBuilder.append(" and uc.cbooksid=? ");
                        queryParams.add(booksId);
                    }
                    if (startDate != null) {
                        sqlRangeBuilder.append(" and uc.cbilldate >= ? ");
                        queryParams.add(sdf.format(startDate));
                    }
                    if (endDate != null) {
                        sqlRangeBuilder.append(" and uc.cbilldate <= ? ");
                        queryParams.add(sdf.format(endDate));
                    }

                    if (billType == 0) {
                        sqlRangeBuilder.append(" and bt.itype = ? ");
                        // 支出
                        queryParams.add(String.valueOf(1));
                    } else if (billType == 1) {
                        sqlRangeBuilder.append(" and bt.itype = ? ");
                        // 收入
                        queryParams.add(String.valueOf(0));
                    }
                    DataType[] dataTypes = new DataType[]{
                            DataType.STRING, DataType.DOUBLE, DataType.INTEGER
                    };

                    String sql = sqlBuilder.toString().replace("EXTRA_RANGE_STR", sqlRangeBuilder.toString());
                    GenericRawResults<Object[]> queryResults =
                            dbHelper.getUserChargeDao().queryRaw(
                                    sql, dataTypes, queryParams.toArray(new String[queryParams.size()]));

                    List<Object[]> list = queryResults.getResults();
                    // Closed as soon as the rows are read, as in getDailyTotalsForBill.
                    queryResults.close();

                    final List<ChargeSummary> summaries = new ArrayList<>(list.size());
                    for (Object[] result : list) {
                        summaries.add(new ChargeSummary(
                                (String) result[0], (Double) result[1], (Integer) result[2]
                        ));
                    }
                    subscriber.onNext(summaries);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the individual charges of one bill id in one month, newest date first, then by
     * clientadddate and cwritedate descending. month follows the same yyyy-MM-dd parsing rule as
     * getDailyTotalsForBill.
     */
    @Override
    public Observable<List<ChargeItemData>> getChargeItemsForBill(Context context, String billId,
                                                           User user, String month,
                                                           @Nullable String booksId,
                                                           @Nullable Date startDate,
                                                           @Nullable Date endDate) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ChargeItemData>>() {
            @Override
            public void call(Subscriber<? super List<ChargeItemData>> subscriber) {
                final DBHelper dbHelper = DBHelper.getInstance(ctx);

                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(month));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    final String monthStart = sdf.format(calendar.getTime());

                    // This query has no length(bt.cbillid) > 5 test, so with the left join a
                    // charge whose bill row is missing still appears, with null bill columns.
                    final StringBuilder sqlBuilder = new StringBuilder("SELECT uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl," +
                            "uc.cmemo, bt.itype, bt.ccolor, '1',uc.cwritedate,uc.cbooksid,uc.ichargetype,uc.cid, bt.cbillid FROM BK_USER_CHARGE uc " +
                            "LEFT JOIN bk_user_bill bt ON uc.ibillid = bt.cbillid " +
                            "WHERE uc.ibillid = ? AND uc.operatortype != 2 AND uc.cuserid = ? " +
                            " AND date(cbilldate, 'start of month') = ? EXTRA_RANGE_STR ORDER BY uc.cbilldate DESC, uc.clientadddate desc, uc.cwritedate DESC; ");

                    final List<String> queryParams = new ArrayList<>();
                    queryParams.add(billId);
                    queryParams.add(user.getUserId());
                    queryParams.add(monthStart);
                    final StringBuilder sqlRangeBuilder = new StringBuilder();
                    if (!TextUtils.isEmpty(booksId)) {
                        sqlRangeBuilder.append(" and uc.cbooksid=? ");
                        queryParams.add(booksId);
                    }
                    if (startDate != null) {
                        sqlRangeBuilder.append(" and uc.cbilldate >= ? ");
                        queryParams.add(sdf.format(startDate));
                    }
                    if (endDate != null) {
                        sqlRangeBuilder.append(" and uc.cbilldate <= ? ");
                        queryParams.add(sdf.format(endDate));
                    }
                    DataType[] dataTypes = new DataType[]{
                            DataType.STRING, DataType.DOUBLE, DataType.STRING, DataType.STRING,
                            DataType.STRING, DataType.STRING, DataType.STRING, DataType.INTEGER,
                            DataType.STRING, DataType.INTEGER, DataType.STRING, DataType.STRING,
                            DataType.INTEGER, DataType.STRING, DataType.STRING
                    };

                    String sql = sqlBuilder.toString().replace("EXTRA_RANGE_STR", sqlRangeBuilder.toString());
                    GenericRawResults<Object[]> queryResults =
                            dbHelper.getUserChargeDao().queryRaw(
                                    sql, dataTypes, queryParams.toArray(new String[queryParams.size()]));
                    List<Object[]> list = queryResults.getResults();
                    queryResults.close();

                    List<ChargeItemData> chargeItemDatas = new ArrayList<>(list.size());
                    for (Object[] result : list) {
                        chargeItemDatas.add(new ChargeItemData(
                                (String) result[0], // id
                                sdf.parse((String) result[2]), // date
                                (Double) result[1], // money
                                (String) result[3], // name
                                (String) result[4], // image
                                (String) result[5], // img url
                                (String) result[6], // memo
                                (Integer) result[7], // typeId 支出1或收入0
                                (String) result[8], // ccolor
                                "1".equals(result[9]), // performDate
                                (String) result[10], // writeDate
                                (String) result[11], // cbooksid
                                (Integer) result[12], //ichargetype
                                (String) result[13], //cid
                                (String) result[14]));
                    }
                    subscriber.onNext(chargeItemDatas);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the charges of one member in one month with the optional inverted billType filter;
     * unlike getChargeItemsForBill, the length(bt.cbillid) test excludes charges without a bill
     * row.
     */
    @Override
    public Observable<List<ChargeItemData>> getChargeItemsForBillByType(Context context, String memberId,
                                                                 User user, String month,
                                                                 @Nullable String booksId,
                                                                 @Nullable Date startDate,
                                                                 @Nullable Date endDate,
                                                                 int billType) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ChargeItemData>>() {
            @Override
            public void call(Subscriber<? super List<ChargeItemData>> subscriber) {
                final DBHelper dbHelper = DBHelper.getInstance(ctx);

                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(month));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    final String monthStart = sdf.format(calendar.getTime());

                    final StringBuilder sqlBuilder = new StringBuilder("SELECT uc.ichargeid, uc.imoney, uc.cbilldate, " +
                            "bt.cname, bt.ccoin, uc.thumburl, " +
                            "uc.cmemo, bt.itype, bt.ccolor, '1' ,uc.cwritedate, uc.cbooksid, uc.ichargetype, uc.cid, " +
                            "bt.cbillid " +
                            "FROM BK_USER_CHARGE uc " +
                            "LEFT JOIN bk_user_bill bt ON uc.ibillid = bt.cbillid " +
                            "WHERE uc.cmemberid = ? AND uc.operatortype != 2 AND uc.cuserid = ? " +
                            " AND date(cbilldate, 'start of month') = ? " +
                            " and length(bt.cbillid) > 5 " +
                            "EXTRA_RANGE_STR ORDER BY uc.cbilldate DESC, uc.clientadddate desc, uc.cwritedate DESC; ");

                    final List<String> queryParams = new ArrayList<>();
                    queryParams.add(memberId);
                    queryParams.add(user.getUserId());
                    queryParams.add(monthStart);
                    final StringBuilder sqlRangeBuilder = new StringBuilder();
                    if (!TextUtils.isEmpty(booksId)) {
                        sqlRangeBuilder.append(" and uc.cbooksid=? ");
                        queryParams.add(booksId);
                    }
                    if (startDate != null) {
                        sqlRangeBuilder.append(" and uc.cbilldate >= ? ");
                        queryParams.add(sdf.format(startDate));
                    }
                    if (endDate != null) {
                        sqlRangeBuilder.append(" and uc.cbilldate <= ? ");
                        queryParams.add(sdf.format(endDate));
                    }

                    if (billType == 0) {
                        sqlRangeBuilder.append(" and bt.itype = ? ");
                        // 支出
                        queryParams.add(String.valueOf(1));
                    } else if (billType == 1) {
                        sqlRangeBuilder.append(" and bt.itype = ? ");
                        // 收入
                        queryParams.add(String.valueOf(0));
                    }
                    DataType[] dataTypes = new DataType[]{
                            DataType.STRING, DataType.DOUBLE, DataType.STRING, DataType.STRING,
                            DataType.STRING, DataType.STRING, DataType.STRING, DataType.INTEGER,
                            DataType.STRING, DataType.INTEGER, DataType.STRING, DataType.STRING,
                            DataType.INTEGER, DataType.STRING, DataType.STRING
                    };

                    String sql = sqlBuilder.toString().replace("EXTRA_RANGE_STR", sqlRangeBuilder.toString());
                    GenericRawResults<Object[]> queryResults =
                            dbHelper.getUserChargeDao().queryRaw(
                                    sql, dataTypes, queryParams.toArray(new String[queryParams.size()]));
                    List<Object[]> list = queryResults.getResults();
                    queryResults.close();

                    List<ChargeItemData> chargeItemDatas = new ArrayList<>(list.size());
                    for (Object[] result : list) {
                        chargeItemDatas.add(new ChargeItemData(
                                (String) result[0], // id
                                sdf.parse((String) result[2]), // date
                                (Double) result[1], // money
                                (String) result[3], // name
                                (String) result[4], // image
                                (String) result[5], // img url
                                (String) result[6], // memo
                                (Integer) result[7], // typeId 支出1或收入0
                                (String) result[8], // ccolor
                                "1".equals(result[9]), // performDate
                                (String) result[10], // writeDate
                                (String) result[11], // cbooksid
                                (Integer) result[12], //ichargetype
                                (String) result[13], //cid
                                (String) result[14]));
                    }
                    subscriber.onNext(chargeItemDatas);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the user's charges whose bill name or memo contains searchContent, optionally within
     * one books id, ordered by sortRules, or by bill date descending when sortRules is null.
     */
    @Override
    public Observable<List<ChargeItemData>> searchCharges(Context context, final String userId,
                                                   @Nullable final String booksId,
                                                   final String searchContent,
                                                   final List<Pair<String, Boolean>> sortRules) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ChargeItemData>>() {
            @Override
            public void call(Subscriber<? super List<ChargeItemData>> subscriber) {
                try {
                    String sql = "select uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, " +
                            "uc.thumburl, uc.cmemo, bt.itype, bt.ccolor, '1', uc.cwritedate," +
                            "uc.cbooksid,uc.ichargetype, uc.cid, bt.cbillid from bk_user_charge uc " +
                            "inner join bk_user_bill bt on bt.cbillid = uc.ibillid where " +
                            "uc.cuserid = ? and uc.operatortype != 2 and length(bt.cbillid) > 5 " +
                            "EXTRA_WHERE ";
                    final List<String> params = new ArrayList<>();
                    final StringBuilder sqlWhereBuilder = new StringBuilder();
                    params.add(userId);
                    // 模糊搜索账单名称及摘要
                    String content = searchContent.trim();
                    // Both LIKE tests are in one parenthesised OR so the surrounding AND
                    // conditions still apply to every row.
                    sqlWhereBuilder.append(" and (bt.cname like ? or uc.cmemo like ?) ");
                    // The trimmed text is wrapped in % on both sides and bound twice. Characters
                    // such as % and _ inside it act as LIKE wildcards, and an empty search matches
                    // every row where either field is non-null.
                    params.add("%" + content + "%");
                    params.add("%" + content + "%");

                    // 账本id
                    if (!TextUtils.isEmpty(booksId)) {
                        sqlWhereBuilder.append(" and uc.cbooksid = ? ");
                        params.add(booksId);
                    }

                    sql = sql.replace("EXTRA_WHERE", sqlWhereBuilder);

                    // 排序
                    List<Pair<String, Boolean>> usedRules;
                    // Only a null list falls back to the default; each rule pairs a column name
                    // with true for ascending and false for descending.
                    if (sortRules == null) {
                        usedRules = new ArrayList<>();
                        usedRules.add(new Pair<>("cbilldate", false));
                    } else {
                        usedRules = sortRules;
                    }
                    final StringBuilder sqlOrderByBuilder = new StringBuilder(" order by ");
                    for (Pair<String, Boolean> rule : usedRules) {
                        // Spaces are removed from the column name, which is then written into the
                        // SQL text rather than bound, so it must name a column the query can sort
                        // by.
                        sqlOrderByBuilder.append(rule.first.replace(" ", ""))
                                .append(rule.second ? " asc" : " desc").append(",");
                    }
                    // Drops the trailing comma after the last rule, which requires at least one
                    // rule to have been appended. Rules cbilldate/false and imoney/true produce
                    // order by cbilldate desc,imoney asc.
                    sqlOrderByBuilder.deleteCharAt(sqlOrderByBuilder.length() - 1);
                    sql = sql + sqlOrderByBuilder;

                    DataType[] dataTypes = new DataType[]{
                            DataType.STRING, DataType.DOUBLE, DataType.STRING, DataType.STRING,
                            DataType.STRING, DataType.STRING, DataType.STRING, DataType.INTEGER,
                            DataType.STRING, DataType.INTEGER, DataType.STRING, DataType.STRING,
                            DataType.INTEGER, DataType.STRING, DataType.STRING
                    };

                    final DBHelper dbHelper = DBHelper.getInstance(ctx);
                    GenericRawResults<Object[]> queryResults =
                            dbHelper.getUserChargeDao().queryRaw(
                                    sql, dataTypes, params.toArray(new String[params.size()]));
                    List<Object[]> list = queryResults.getResults();

                    // Unlike the other methods, this formatter uses the default locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                    List<ChargeItemData> chargeItemDatas = new ArrayList<>(list.size());
                    for (Object[] result : list) {
                        chargeItemDatas.add(new ChargeItemData(
                                (String) result[0], // id
                                sdf.parse((String) result[2]), // date
                                (Double) result[1], // money
                                (String) result[3], // name
                                (String) result[4], // image
                                (String) result[5], // img url
                                (String) result[6], // memo
                                (Integer) result[7], // typeId 支出1或收入0
                                (String) result[8], // ccolor
                                "1".equals(result[9]), // performDate
                                (String) result[10], // writeDate
                                (String) result[11], // cbooksid
                                (Integer) result[12], //ichargetype
                                (String) result[13], //cid
                                (String) result[14]));
                    }
                    subscriber.onNext(chargeItemDatas);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the sums by itype over exactly the rows searchCharges matches: same user, text, books
     * and operatortype filters.
     */
    @Override
    public Observable<double[]> getSearchInOutTotals(Context context, final String userId,
                                              @Nullable final String booksId,
                                              final String searchContent) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<double[]>() {
            @Override
            public void call(Subscriber<? super double[]> subscriber) {
                try {
                    String sql = "SELECT bt.itype, sum(uc.imoney) from bk_user_charge uc " +
                            "inner join bk_user_bill bt on bt.cbillid = uc.ibillid " +
                            "where uc.cuserid = ? " +
                            "and uc.operatortype != 2 and length(bt.cbillid) > 5 " +
                            "EXTRA_WHERE group by bt.itype";
                    final List<String> params = new ArrayList<>();
                    final StringBuilder sqlWhereBuilder = new StringBuilder();
                    params.add(userId);
                    String content = searchContent.trim();
                    // The WHERE text and its parameters mirror searchCharges; a change to one
                    // needs the same change in the other to keep the totals and the list
                    // consistent.
                    sqlWhereBuilder.append(" and (bt.cname like ? or uc.cmemo like ?) ");
                    params.add("%" + content + "%");
                    params.add("%" + content + "%");

                    // 账本id
                    if (!TextUtils.isEmpty(booksId)) {
                        sqlWhereBuilder.append(" and uc.cbooksid = ? ");
                        params.add(booksId);
                    }

                    sql = sql.replace("EXTRA_WHERE", sqlWhereBuilder);
                    DataType[] dataTypes = new DataType[]{
                            DataType.INTEGER, DataType.DOUBLE
                    };

                    final DBHelper dbHelper = DBHelper.getInstance(ctx);
                    GenericRawResults<Object[]> queryResults =
                            dbHelper.getUserChargeDao().queryRaw(
                                    sql, dataTypes, params.toArray(new String[params.size()]));
                    final List<Object[]> list = queryResults.getResults();

                    // A type with no matches stays 0.0; any itype other than 0 is written to index
                    // 1.
                    final double[] totals = new double[2];
                    for (Object[] result : list) {
                        int type = (Integer) result[0];
                        double amount = (Double) result[1];
                        if (type == 0) {
                            totals[0] = amount;
                        } else {
                            totals[1] = amount;
                        }
                    }
                    subscriber.onNext(totals);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the sum of expense charges (itype 1) in one books type between two inclusive dates,
     * for all bills or for a comma-separated list of bill ids.
     */
    @Override
    public Observable<Double> getBudgetSpent(Context context, final User user, final BooksType booksType,
                                      final Date startDate, final Date endDate, final String billIds) {
        final Context ctx = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                try {
                    final SimpleDateFormat sdfOfDb = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String start = sdfOfDb.format(startDate);
                    String end = sdfOfDb.format(endDate);

                    List<Object[]> results;
                    DataType[] dataTypes = new DataType[]{
                            DataType.DOUBLE
                    };
                    Dao<UserCharge, String> dao = DBHelper.getInstance(ctx).getUserChargeDao();
                    List<String> params = new ArrayList<>();
                    params.add(user.getUserId());
                    // The books id comes from the BooksType argument rather than from a string
                    // parameter.
                    params.add(booksType.getBooksId());
                    params.add(start);
                    params.add(end);
                    String sql;
                    // all means every bill; otherwise each id gets a placeholder, as in
                    // getBillTypeStatisticsInRange.
                    if (billIds.equals("all")) {
                        // 当选择“全部”时，itemIds仅包含“全部”这一个id

                        sql = "select sum(uc.imoney) from bk_user_charge uc inner join bk_user_bill " +
                                "bt on uc.ibillid == bt.cbillid " +
                                " where uc.cuserid = ? and uc" +
                                ".cbooksid = ? and uc.cbilldate >= ? and uc.cbilldate <= ? " +
                                " and uc.operatortype != 2 and bt.itype == 1 and length(bt.cbillid) > 5";
                    } else {
                        // 每个类别id对应一个占位符
                        StringBuilder placeholders = new StringBuilder();
                        // For a,b the clause becomes in (?,? ) and both ids are appended after the
                        // four fixed parameters.
                        for (String id : billIds.split(",", -1)) {
                            placeholders.append(placeholders.length() == 0 ? "?" : ",?");
                            params.add(id);
                        }
                        sql = "select sum(uc.imoney) from bk_user_charge uc inner join bk_user_bill " +
                                "bt on uc.ibillid == bt.cbillid " +
                                " where uc.cuserid = ? and uc" +
                                ".cbooksid = ? and uc.cbilldate >= ? and uc.cbilldate <= ? " +
                                "and uc.ibillid in (" + placeholders + " ) and uc.operatortype != 2 and bt.itype == 1 and length(bt.cbillid) > 5 ";
                    }
                    results = dao.queryRaw(sql, dataTypes, params.toArray(new String[params.size()])).getResults();
                    double total = 0;
                    // An aggregate without GROUP BY returns one row, so the loop stores that
                    // single sum.
                    for (Object[] result : results) {
                        total = (Double) result[0];
                    }
                    subscriber.onNext(total);
                } catch (SQLException e) {
                    logger.error("getUserChargeInBudget failed->", e);
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        });
    }
}
