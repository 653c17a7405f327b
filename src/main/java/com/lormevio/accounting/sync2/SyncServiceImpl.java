/*
 * Reads and writes sync bookkeeping for a user in the local database through ORMLite, and merges a
 * login payload into local tables. Most methods return cold RxJava Observables built with
 * Observable.create, so no query runs until something subscribes, and the work runs on whatever
 * scheduler the caller picks; addSyncRecord is the synchronous exception. The time stored on the
 * newest Sync row, as epoch millis, acts as a version number: getLastVersion hands it out, and
 * writers such as updateOldUserMsg stamp new rows with that value plus one. Dirty checks compare
 * each table's cwritedate or iversion column against such a baseline, over a default list of
 * entity classes when none are given.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.Sync;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.data.LoginResult;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.manager.SyncService2;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Keeps no per-user state; every method looks up the shared DBHelper and its DAOs on each call.
 */
public class SyncServiceImpl implements SyncService2 {

    private Logger logger = new Logger();

    /**
     * Emits the time of the Sync row with the highest id, not the largest time, so rows with id 3
     * at time 1000 and id 4 at time 900 yield 900. A null uid searches every user's rows.
     */
    @Override
    public Observable<Long> getLastVersion(Context context, @Nullable final String uid) {
        // Only the application context is captured, so the deferred subscription holds no
        // reference to a shorter-lived context.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Long>() {

            @Override
            public void call(Subscriber<? super Long> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<Sync, Long> builder = dbHelper.getSyncDao().queryBuilder();
                    if (uid != null) {
                        builder.where().eq("uid", uid);
                    }
                    builder.orderBy("id", false);
                    Sync lastSmMaxSync = builder.queryForFirst();
                    // -1 means no Sync row exists; callers that add one to this value then stamp
                    // their first rows with version 0.
                    subscriber.onNext(lastSmMaxSync == null ? -1L : lastSmMaxSync.getTime().getTime());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLastVersion failed");
                    subscriber.onError(e);
                }
            }
        });

    }

    /**
     * Same lookup as getLastVersion, but limited to rows of type 0 and always filtered by uid.
     */
    @Override
    public Observable<Long> getLastSyncSucTime(Context context, final String uid) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Long>() {

            @Override
            public void call(Subscriber<? super Long> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<Sync, Long> builder = dbHelper.getSyncDao().queryBuilder();
                    builder.where().eq("uid", uid).and().eq("type", 0);
                    builder.orderBy("id", false);
                    Sync lastSmMaxSync = builder.queryForFirst();
                    subscriber.onNext(lastSmMaxSync == null ? -1L : lastSmMaxSync.getTime().getTime());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLastSyncSucTime failed");
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * A null user yields an Observable of false at once, without opening the database.
     */
    @Override
    public Observable<Boolean> hasDataToSync(Context context, final User user, final long versionTime, final Class... checkTables) {

        if (user == null) {
            return Observable.just(false);
        }

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // A varargs call with no arguments passes an empty array, so the length check
                    // matters as much as the null check.
                    Class[] currentSyncTable = checkTables;
                    if (currentSyncTable == null || currentSyncTable.length == 0) {
                        currentSyncTable = new Class[]{UserCharge.class, UserBill.class, User.class, AutoConfig.class, BooksType.class, Budget.class, ChargeImage.class, Member.class, Remind.class, UserBill.class};
                    }
                    // The version time is rendered in the same pattern that getMaxModifyDate
                    // parses cwritedate with, using the default time zone, so the bound value is
                    // compared against cwritedate as a date string.
                    String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(versionTime));
                    // The UserCharge DAO serves only as a handle for raw SQL; the table actually
                    // queried comes from the loop variable.
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    boolean hasToSync = false;
                    for (Class clazz : currentSyncTable) {
                        // Classes without a @DatabaseTable annotation are logged and skipped
                        // instead of being turned into a table name.
                        if (clazz.getAnnotation(DatabaseTable.class) == null) {
                            logger.debug("use not table class -> %s", clazz.toString());
                            continue;
                        }

                        // Table names cannot be bound as parameters, so the name is spliced into
                        // the SQL text; every checked table needs cuserid and cwritedate columns.
                        String cql = "select count(rowid) from CHECK_TABLE_NAME where cuserid = ? and cwritedate > ?".replace("CHECK_TABLE_NAME", DatabaseTableConfig.extractTableName(clazz));
                        long longValue = userChargeDao.queryRawValue(cql, user.getUserId(), format);
                        // The first table with any newer row ends the loop, so the remaining
                        // tables are never queried once the answer is true.
                        if (longValue > 0) {
                            hasToSync = true;
                            logger.debug("hasDataToSync ->" + clazz.getName());
                            break;
                        }
                    }

                    subscriber.onNext(hasToSync);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("check hasDataToSync SqlException", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * 获取当前表中数据最大修改的时间
     *
     * @param context     上下文
     * @param user        检查的用户实例
     * @param checkTables 检查的内容（null或空时检查默认的表）
     * @return 最大修改时间
     */
    @Override
    public Observable<Long> getMaxModifyDate(Context context, final User user, final Class... checkTables) {
        // Emits the largest parsed cwritedate across the checked tables as epoch millis, or 0 when
        // no table has rows or no value parses; user has no null check here, so it must be
        // non-null.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Long>() {

            @Override
            public void call(Subscriber<? super Long> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Class[] currentSyncTable = checkTables;
                    if (currentSyncTable == null || currentSyncTable.length == 0) {
                        currentSyncTable = new Class[]{UserCharge.class, UserBill.class, User.class, AutoConfig.class, BooksType.class, Budget.class, ChargeImage.class, Member.class, Remind.class, UserBill.class};
                    }
                    long maxModifyDate = 0L;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    for (Class clazz : currentSyncTable) {
                        if (clazz.getAnnotation(DatabaseTable.class) == null) {
                            logger.debug("use not table class -> %s", clazz.toString());
                            continue;
                        }
                        String cql = "select max(cwritedate) from CHECK_TABLE_NAME where cuserid = ? ".replace("CHECK_TABLE_NAME", DatabaseTableConfig.extractTableName(clazz));
                        GenericRawResults<String[]> queryRaw = userChargeDao.queryRaw(cql, user.getUserId());
                        List<String[]> results = queryRaw.getResults();
                        // max() over no rows still returns one row holding NULL, so the emptiness
                        // check on the value is what skips users without data.
                        if (results.size() > 0) {
                            String string = results.get(0)[0];
                            if (!TextUtils.isEmpty(string)) {
                                try {
                                    Date parse = format.parse(string);
                                    long time = parse.getTime();
                                    // Keeps the running maximum: if one table parses to 5000 ms
                                    // and a later one to 7000 ms, 7000 is emitted.
                                    maxModifyDate = time > maxModifyDate ? time : maxModifyDate;
                                } catch (Exception e) {
                                    logger.debug("maxModifyDate date format error!->%s", string);
                                }
                            }
                        }
                    }
                    subscriber.onNext(maxModifyDate);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("check hasDataToSync SqlException", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and returns the number of rows created, normally
     * 1; a SQLException is rethrown unchecked instead of being returned as 0.
     */
    @Override
    public int addSyncRecord(Context context, User user, long versionTime, int type) {
        int result = 0;
        DBHelper dbHelper = DBHelper.getInstance(context);
        try {
            Sync syncInfo = new Sync(new Date(versionTime), user, type);
            result = dbHelper.getSyncDao().create(syncInfo);
        } catch (SQLException e) {
            logger.debug("addSyncRecord failed", e);
            throw new RuntimeException(e);
        }

        return result;

    }

    /**
     * Resolves the user's last version first, then within one transaction ensures a UserExtra row
     * exists, inserts or updates the user, and merges members and books types from the payload,
     * emitting true. Any exception inside the transaction rolls back all of these writes together.
     */
    @Override
    public Observable<Boolean> updateOldUserMsg(Context context, final User user, final LoginResult.LoginPayload payload) {
        final Context appContext = context.getApplicationContext();
        return ServiceFactory.getInstance().getSyncService().getLastVersion(appContext, user.getUserId())
                .flatMap(new Func1<Long, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Long lastVersion) {
                        // With no Sync row for the user, lastVersion is -1, so default data
                        // created below gets version 0.
                        final long newVersion = lastVersion + 1;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        final DBHelper finalDbHelper = dbHelper;
                        try {
                            // The transaction runs synchronously inside flatMap, and
                            // Observable.just only wraps its already computed result.
                            return Observable.just(TransactionManager.callInTransaction(finalDbHelper.getConnectionSource(),
                                    new Callable<Boolean>() {
                                        @Override
                                        public Boolean call() throws Exception {
                                            // The extra row is created only when missing, so an
                                            // existing UserExtra is never overwritten by a fresh
                                            // one.
                                            if (finalDbHelper.getUserExtraDao().queryForId(user.getUserId()) == null) {
                                                finalDbHelper.getUserExtraDao().create(new UserExtra(user));
                                            }
                                            finalDbHelper.getUserDao().createOrUpdate(user);
                                            mergeMembers(finalDbHelper, user, newVersion, payload);
                                            mergeBooksTypes(finalDbHelper, user, newVersion, payload);
                                            return true;
                                        }
                                    }));
                        } catch (SQLException e) {
                            logger.debug("updateOldUserMsg failed!", e);
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Each payload member is inserted when absent locally; an existing row is replaced only when
     * its operationType is not 2 and the incoming version is strictly higher, so local 5 against
     * incoming 5 stays put while incoming 6 replaces it. With a null or empty list, default
     * members are created only if the user has none.
     */
    private void mergeMembers(DBHelper dbHelper, User user, long newVersion, LoginResult.LoginPayload payload) throws SQLException {
        List<Member> members = payload.getMembers();
        Dao<Member, String> memberDao = dbHelper.getMemberDao();
        if (members != null && members.size() != 0) {
            for (Member member : members) {
                // Foreign references are rebuilt before the member is written, since the DAO
                // persists the member through those fields.
                member.restoreForeignId();
                Member local = memberDao.queryForId(member.getMemberId());
                if (local != null) {
                    if (local.getOperationType() != 2 && local.getVersion() < member.getVersion()) {
                        memberDao.update(member);
                    }
                } else {
                    memberDao.create(member);
                }
            }
        } else {
            QueryBuilder<Member, String> memberQb = memberDao.queryBuilder();
            memberQb.selectRaw("count(1)");
            memberQb.where().eq("cuserid", user.getUserId());
            String[] memberCountArray = memberQb.queryRawFirst();
            // A raw query returns every column as text, so the count is parsed from its string
            // form.
            int memberCount = Integer.valueOf(memberCountArray[0]);
            if (memberCount == 0) {
                GenerateDefaultUserData.addDefaultMember(dbHelper, user, newVersion);
            }
        }
    }

    /**
     * Follows the same merge rule as mergeMembers; when the payload has no books types and the
     * user has none locally, both a default books type and default user bill data are created at
     * newVersion.
     */
    private void mergeBooksTypes(DBHelper dbHelper, User user, long newVersion, LoginResult.LoginPayload payload) throws SQLException {
        List<BooksType> booksTypes = payload.getBooksTypes();
        Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
        if (booksTypes != null && booksTypes.size() != 0) {
            for (BooksType booksType : booksTypes) {
                booksType.restoreForeignId();
                BooksType local = booksTypeDao.queryForId(booksType.getBooksId());
                if (local != null) {
                    if (local.getOperationType() != 2 && local.getVersion() < booksType.getVersion()) {
                        booksTypeDao.update(booksType);
                    }
                } else {
                    booksTypeDao.create(booksType);
                }
            }
        } else {
            // The count targets the bk_books_type table by name in raw SQL rather than through the
            // DAO's table configuration.
            GenericRawResults<String[]> booksTypeCount = booksTypeDao.queryRaw("select count(rowid) from bk_books_type where cuserid=?", user.getUserId());
            int booksCount = Integer.valueOf(booksTypeCount.getFirstResult()[0]);
            if (booksCount == 0) {
                GenerateDefaultUserData.addDefaultBooksType(dbHelper, user, newVersion);
                GenerateDefaultUserData.addDefaultUserBillData(dbHelper, user, newVersion);
            }
        }
    }

    /**
     * Counts rows whose iversion is above the time of the user's last type-0 Sync row; with no
     * such row the baseline is -1, so every row with a non-negative version counts.
     */
    @Override
    public Observable<Integer> countUnsynced(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return getLastSyncSucTime(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    int count = 0;
                    // The five tables that the sync uploads.
                    for (Class clazz : new Class[]{UserBill.class, UserCharge.class, Budget.class, BooksType.class, Member.class}) {
                        String cql = "select count(rowid) from CHECK_TABLE_NAME where cuserid = ? and iversion > ?".replace("CHECK_TABLE_NAME", DatabaseTableConfig.extractTableName(clazz));
                        // Each table's count is added to one total, so the result says how many
                        // rows are pending but not which tables they came from.
                        count += userChargeDao.queryRawValue(cql, user.getUserId(), String.valueOf(version));
                    }
                    return count;
                } catch (SQLException e) {
                    logger.debug("countUnsynced failed", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Sets the time column to 0 on every type-0 Sync row of the user and emits how many rows
     * changed; other types keep their times.
     */
    @Override
    public Observable<Integer> resetSyncTime(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {

            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    UpdateBuilder<Sync, Long> updateBuilder = dbHelper.getSyncDao().updateBuilder();
                    updateBuilder.updateColumnValue("time", 0);
                    // and(2) joins the two preceding eq clauses with AND; without it ORMLite would
                    // hold two separate clauses.
                    updateBuilder.where().eq("uid", user.getUserId()).eq("type", 0)
                            .and(2);
                    int update = updateBuilder.update();
                    subscriber.onNext(update);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
