/*
 * Manages UserBill rows for a user and books type: listing, soft deletion, adding with a
 * duplicate-name check, ordering, and merging rows received from sync. Each local write stamps
 * rows with the current update time, an operation type (1 for add or save, 2 for removal) and
 * version = SyncService2.getLastVersion + 1, so the sync layer can find changed rows by iversion.
 * Removal is soft: rows with operatortype 2 stay in the table and getUserBills filters them out.
 * removeUserBill and mergeUserBillList lock on UserBill.class so they cannot interleave in one
 * process, and the merge and batch save run inside database transactions.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.exception.DuplicateCategoryException;
import com.lormevio.accounting.manager.SyncService2;
import com.lormevio.accounting.manager.UserBillService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * UserBillService实现
 */
public class UserBillServiceImpl implements UserBillService {

    private Logger logger = new Logger();

    /**
     * Source of the last version that every new version stamp in this class is derived from; it is
     * set once through the constructor.
     */
    private SyncService2 syncService;

    public UserBillServiceImpl(SyncService2 syncService) {
        this.syncService = syncService;
    }

    /**
     * Emits the user's bills for one type and books type, excluding soft-deleted rows, sorted by
     * iorder ascending; booksType must be non-null because its id is read while building the
     * query.
     */
    @Override
    public Observable<List<UserBill>> getUserBills(Context context, final User user,
                                                   final int itype, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserBill>>() {
            @Override
            public void call(Subscriber<? super List<UserBill>> subscriber) {
                try {
                    QueryBuilder<UserBill, String> builder = DBHelper.getInstance(appContext)
                            .getUserBillDao().queryBuilder();
                    // and(4) combines the four preceding clauses into a single AND condition.
                    builder.where().eq("cuserid", user.getUserId()).eq("itype", itype)
                            .eq("cbooksid", booksType.getBooksId()).ne("operatortype", 2)
                            .and(4);
                    subscriber.onNext(builder.orderBy("iorder", true).query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    // A query failure is thrown as an unchecked exception rather than passed to
                    // subscriber.onError as the other queries here do.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Parses the bundled raw JSON resource into a map from string keys to bill lists; any read or
     * parse failure goes to onError.
     */
    @Override
    public Observable<Map<String, List<UserBill>>> loadUserBillPool(Context context, final User user,
                                                                    final int preset) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Map<String, List<UserBill>>>() {
            @Override
            public void call(Subscriber<? super Map<String, List<UserBill>>> subscriber) {
                // The TypeToken keeps the generic type, so Gson builds UserBill objects inside the
                // lists instead of plain maps.
                Type type = new TypeToken<Map<String, List<UserBill>>>() {}.getType();
                InputStreamReader reader = null;
                try {
                     reader = new InputStreamReader(appContext.getResources()
                            .openRawResource(R.raw.userbill_pool));
                     subscriber.onNext(new Gson().fromJson(reader, type));
                     subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    // Closing in finally releases the resource stream whether parsing succeeded or
                    // failed, including when the reader was never opened and is still null.
                    AppUtils.close(reader);
                }
            }
        });
    }

    /**
     * Soft-deletes a bill by marking the passed object as operation type 2 with a new version and
     * update time and writing it back; the object is changed in place and the Observable emits
     * null.
     */
    @Override
    public Observable<Void> removeUserBill(Context context, final UserBill userBill) {
        final Context appContext = context.getApplicationContext();
        return syncService.getLastVersion(appContext, userBill.getUser().getUserId())
                .map(new Func1<Long, Void>() {
                    @Override
                    public Void call(Long version) {
                        // Sharing the UserBill.class lock with mergeUserBillList keeps a removal
                        // from landing midway through a merge running in this process.
                        synchronized (UserBill.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
                                userBill.setUpdateTime(new Date());
                                userBill.setOperationType(2);
                                userBill.setVersion(version + 1);
                                userBillDao.update(userBill);
                                return null;
                            } catch (SQLException e) {
                                logger.debug("removeUserBill failed", e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    /**
     * Combines the last version with the user's highest order, rejects a name already used by
     * another bill id in the same books type and type, then saves the bill with operation type 1,
     * the next version and the next order, emitting the number of rows changed.
     */
    @Override
    public Observable<Integer> addCustomUserBill(Context context, final UserBill userBill,
                                                 final boolean keepHistory) {
        final Context appContext = context.getApplicationContext();
        return syncService.getLastVersion(appContext, userBill.getUser().getUserId())
                .zipWith(getMaxOrder(appContext, userBill.getUser()), new Func2<Long, Integer,
                        Integer>() {
                    @Override
                    public Integer call(Long newVersion, Integer maxOrder) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            QueryBuilder<UserBill, String> userBillQb =
                                    dbHelper.getUserBillDao().queryBuilder();
                            Where<UserBill, String> where = userBillQb.where()
                                    .eq("cbooksid", userBill.getBooksType().getBooksId())
                                    .eq("cname", userBill.getName())
                                    .ne("cbillid", userBill.getBillId())
                                    .eq("itype", userBill.getType()).and(4);
                            // With keepHistory false, soft-deleted rows are ignored, so a removed
                            // name can be reused; with true, even removed rows count as conflicts.
                            if (!keepHistory) where.and().ne("operatortype", 2);
                            // Sorting by operatortype ascending, then newest cwritedate first,
                            // picks a live row before deleted ones as the conflict reported.
                            userBillQb.orderBy("operatortype", true)
                                    .orderBy("cwritedate", false);
                            UserBill usedUserBill = userBillQb.queryForFirst();
                            if (usedUserBill != null) {
                                // Thrown inside the zip function, it reaches subscribers through
                                // onError and carries the conflicting row.
                                throw new DuplicateCategoryException("已存在同名类别", usedUserBill);
                            }
                            int ret = 0;
                            userBill.setUpdateTime(new Date());
                            userBill.setOperationType(1);
                            userBill.setVersion(newVersion + 1);
                            // A highest order of 7 gives the new bill order 8; a user with no
                            // bills gets 1 from getMaxOrder, so order 2.
                            userBill.setOrder(maxOrder + 1);
                            // createOrUpdate inserts a new bill id or overwrites an existing one,
                            // so the same call serves both adding and editing.
                            Dao.CreateOrUpdateStatus status = dbHelper.getUserBillDao()
                                    .createOrUpdate(userBill);
                            ret += status.getNumLinesChanged();
                            return ret;
                        } catch (SQLException e) {
                            logger.debug("addCustomUserBill failed", e);
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Takes the maximum iorder over all of the user's bills regardless of type, books type or
     * deletion state, and emits 1 when there are none.
     */
    @Override
    public Observable<Integer> getMaxOrder(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    GenericRawResults<String[]> rawResults = DBHelper.getInstance(appContext)
                            .getUserBillDao()
                            .queryRaw("select max(ub.iorder) from bk_user_bill ub "
                                    + "where ub.cuserid=? ", user.getUserId());
                    String[] results = rawResults.getFirstResult();
                    if (results != null && results.length > 0
                            && !TextUtils.isEmpty(results[0])) {
                        subscriber.onNext(Integer.valueOf(results[0]));
                    } else {
                        subscriber.onNext(1);
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits a two-element list of parallel arrays: index 0 holds bill ids and index 1 their names
     * at the same positions, for rows of type 1 with a non-empty name.
     */
    @Override
    public Observable<List<String[]>> getBillIdsAndNames(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<String[]>>() {
            @Override
            public void call(Subscriber<? super List<String[]>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // The Budget DAO is just a handle for raw SQL; the query itself reads
                    // bk_user_bill.
                    Dao<Budget, String> budgetDao = dbHelper.getBudgetDao();
                    GenericRawResults<String[]> rawResults = budgetDao.queryRaw("select " +
                                    "ub.cbillid, ub.cname from bk_user_bill ub " +
                                    "where ub.cuserid = ? and ub.itype = 1 " +
                                    "and ub.cname != '' ",
                            user.getUserId());
                    List<String[]> result = new ArrayList<>();
                    List<String[]> ids = rawResults.getResults();
                    // With no matching rows both arrays have length zero, but the list still holds
                    // two entries.
                    String[] billIds = new String[ids.size()];
                    String[] billNames = new String[ids.size()];
                    for (int i = 0; i < ids.size(); i++) {
                        billIds[i] = ids.get(i)[0];
                        billNames[i] = ids.get(i)[1];
                    }
                    result.add(billIds);
                    result.add(billNames);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("getId failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the user's bills whose iversion is strictly greater than version, the rows changed
     * after that version.
     */
    @Override
    public Observable<List<UserBill>> getSyncUserBill(Context context, final User user,
                                                      final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserBill>>() {
            @Override
            public void call(Subscriber<? super List<UserBill>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserBill, String> builder = dbHelper.getUserBillDao()
                            .queryBuilder();
                    builder.where().eq("cuserid", user).and().gt("iversion", version);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("getSyncUserBill failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Same as getSyncUserBill but uses ge, so rows stamped exactly at version are included: for
     * version 10, a row at 10 appears here and not there.
     */
    @Override
    public Observable<List<UserBill>> getUserBillsFromVersion(Context context, final User user,
                                                              final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserBill>>() {
            @Override
            public void call(Subscriber<? super List<UserBill>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserBill, String> userBillQB = dbHelper.getUserBillDao()
                            .queryBuilder();
                    userBillQB.where().eq("cuserid", user).and().ge("iversion", version);
                    subscriber.onNext(userBillQB.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Returns true at once for a null or empty list. Otherwise, under the UserBill.class lock and
     * in one transaction, restamps local rows above sinceVersion, then inserts or upgrades each
     * incoming bill; a SQLException rolls back and yields false.
     */
    @Override
    public boolean mergeUserBillList(Context context, final List<UserBill> newVerBills,
                                     final long sinceVersion, final long baseVersion) {
        if (newVerBills == null || newVerBills.size() == 0) {
            return true;
        }
        boolean result;
        final Context appContext = context.getApplicationContext();
        synchronized (UserBill.class) {
            final DBHelper dbHelper = DBHelper.getInstance(appContext);
            try {
                result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                        new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws Exception {
                                Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
                                UpdateBuilder<UserBill, String> updateBuilder =
                                        userBillDao.updateBuilder();
                                // Every bill row with iversion above sinceVersion, for any user,
                                // is moved to baseVersion + 1: with sinceVersion 100 and
                                // baseVersion 200, rows at 150 and 180 become 201 and a row at 90
                                // stays.
                                updateBuilder.updateColumnValue("iversion", baseVersion + 1);
                                // This must run before the loop: a local row lifted to 201 then
                                // wins the strict version comparison below against any incoming
                                // version of 200 or less.
                                updateBuilder.where().gt("iversion", sinceVersion);
                                updateBuilder.update();
                                for (UserBill newVerBill : newVerBills) {
                                    newVerBill.restoreForeignId();
                                    BooksType booksType = newVerBill.getBooksType();
                                    if (booksType == null) {
                                        // A bill without a books type gets one built from its
                                        // user's id, so the lookup by cbooksid below has a key;
                                        // getUser must then be non-null.
                                        newVerBill.setBooksType(
                                                new BooksType(newVerBill.getUser().getUserId()));
                                    }
                                    QueryBuilder<UserBill, String> queryBuilder =
                                            userBillDao.queryBuilder();
                                    // Rows are matched on the books type id and bill id together,
                                    // so the same bill id can exist once per books type.
                                    queryBuilder.where()
                                            .eq("cbooksid", newVerBill.getBooksType().getBooksId())
                                            .and().eq("cbillid", newVerBill.getBillId());
                                    UserBill local = queryBuilder.queryForFirst();
                                    if (local == null) {
                                        userBillDao.create(newVerBill);
                                    } else {
                                        if (local.getVersion() < newVerBill.getVersion()) {
                                            userBillDao.update(newVerBill);
                                        }
                                    }
                                }
                                return true;
                            }
                        });
            } catch (SQLException e) {
                logger.debug("mergeUserBillList failed", e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Hard-deletes every bill row of the user synchronously and returns the number removed;
     * SQLException propagates to the caller.
     */
    @Override
    public int deleteUserBills(Context context, User user) throws SQLException {
        DeleteBuilder<UserBill, String> deleteBuilder =
                DBHelper.getInstance(context).getUserBillDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    /**
     * Stamps all given bills with one update time, operation type 1 and the version after the last
     * one known for the first bill's user, then updates each row in a single transaction. An empty
     * or null list emits 0 without touching the database.
     */
    @Override
    public Observable<Integer> saveUserBills(Context context, final List<UserBill> userBills) {
        final Context appContext = context.getApplicationContext();
        if (userBills == null || userBills.size() == 0)
            return Observable.just(0);
        return syncService.getLastVersion(appContext, userBills.get(0).getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(final Long version) {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            int result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            Date date = new Date();
                                            Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
                                            for (UserBill bill : userBills) {
                                                bill.setUpdateTime(date);
                                                bill.setOperationType(1);
                                                bill.setVersion(version + 1);
                                                // update only rewrites existing rows; a bill id not
                                                // yet in the table is not inserted by this call.
                                                userBillDao.update(bill);
                                            }
                                            // The emitted count is the size of the input list, not
                                            // the number of rows the updates actually changed.
                                            return userBills.size();
                                        }
                                    });
                            return result;
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Emits every bill whose id is in billIds; since merged rows are keyed by books type and bill
     * id together, one id can return several rows.
     */
    @Override
    public Observable<List<UserBill>> getUserBillsByIds(Context context,
                                                        final List<String> billIds) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserBill>>() {
            @Override
            public void call(Subscriber<? super List<UserBill>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserBill, String> builder = dbHelper.getUserBillDao()
                            .queryBuilder();
                    builder.where().in("cbillid", billIds);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("getUserBillTypeById failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }
}
