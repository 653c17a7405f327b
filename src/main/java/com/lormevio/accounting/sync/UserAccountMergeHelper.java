/*
 * Merges accounting data that a not-logged-in local user recorded into a registered user's
 * account, all inside the local SQLite database. checkMergeNoLoginUser asks the sync service
 * whether the anonymous user has rows in the five synced tables newer than a version. If it does,
 * the merge screen opens, and mergeNoLoginUserData then runs the merge. The merge copies that
 * user's charges written since the target's offline sync version, plus the books, bill types and
 * members they join to, into tmp_* tables. It then walks those tables in a fixed order (reminders,
 * members, books, bill types, charges), reusing a matching target row's id or inserting under a
 * new UUID, and rewrites the ids that later tmp rows refer to. Whether the merge succeeds or
 * fails, the target's offline sync version is then advanced.
 */
package com.lormevio.accounting.sync;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.event.ToggleHolder;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.SyncConditions;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementExecutor;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableInfo;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * 数据帐户合并帮助类
 */
@SuppressWarnings({"rawtypes", "WeakerAccess"})
public class UserAccountMergeHelper {

    // Scratch table names that hold the rows selected for merging; they are dropped before being
    // rebuilt and again after the merge ends.
    private static final String tmpUserChargeTable = "tmp_user_charge";
    private static final String tmpUserBillTable = "tmp_user_bill";
    private static final String tmpBooksTypeTable = "tmp_books_type";
    private static final String tmpMemberTable = "tmp_member";
    private static final String tmpRemindTable = "tmp_remind";

    private Logger logger = new Logger("UserAccountMergeHelper");

    // DAOs bound to the tmp tables, keyed by tmp table name and created lazily by getTmpTableDao;
    // they outlive one merge, because each DAO binds only a table name and the tables are
    // recreated under the same names.
    private Map<String, TmpTableDao> tmpDaoCache;
    // Only the application context is kept, so an Activity passed to the constructor is not
    // retained; it is used for the database, shared preferences and starting the merge activity.
    private final Context appContext;

    UserAccountMergeHelper(Context context) {
        this.appContext = context.getApplicationContext();
    }

    // The five entity tables that take part in merging; the same set is used both to detect
    // pending data and to compute the max modify date, and a new array is returned on each call.
    private static Class[] syncTableClasses() {
        return new Class[]{
                BooksType.class,
                Member.class,
                UserBill.class,
                UserCharge.class,
                Remind.class
        };
    }

    // Decides asynchronously whether to offer a merge: it returns at once unless the given user is
    // still the current, registered user and sync conditions hold.
    void checkMergeNoLoginUser(final User user) {
        //匿名用户不做合并
        //若user已经修改，则放弃合并
        if (!JZApp.getCurrentUser().getUserId().equals(user.getUserId())
                || !user.isUserRegistered()
                || !SyncConditions.isSatisfied()) {
            return;
        }

        final long offLineSyncVer = user.getUserExtra().getOffLineSyncVer();
        final String mergeUserCreateDate = AppUtils.getSpString(appContext, "SP_NO_LOGIN_USER_CREATE_DATE");
        // The check version is the larger of the stored create-date string and the offline sync
        // version, e.g. "1500" and 1200 give 1500; an empty preference falls back to 1200, and a
        // non-numeric one makes Long.valueOf throw out of this method before anything is
        // subscribed.
        final long syncVersion = !TextUtils.isEmpty(mergeUserCreateDate) ? Math.max(Long.valueOf(mergeUserCreateDate), offLineSyncVer) : offLineSyncVer;
        // Loads the anonymous local user, asks the sync service whether it has rows in the sync
        // tables newer than syncVersion, and lets only a true answer reach onNext.
        ServiceFactory.getInstance()
                .getUserStatService().loadUser(appContext)
                .flatMap(new Func1<User, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(User noLoginUser) {
                        //检查未登陆用户是否有需要合并的数据
                        return ServiceFactory.getInstance().getSyncService()
                                .hasDataToSync(appContext, noLoginUser,
                                        syncVersion, UserAccountMergeHelper.syncTableClasses());
                    }
                }).filter(new Func1<Boolean, Boolean>() {
            // Passes only true results, so a false answer completes the stream without opening any
            // screen.
            @Override
            public Boolean call(Boolean result) {
                return result;
            }
        }).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.d("checkMergeUnLoginUserMsg failed!", e);
            }

            // The user and conditions are checked again because time has passed since the first
            // check; a logout or switch in between, or the start page being on top, cancels the
            // prompt.
            @Override
            public void onNext(Boolean merged) {
                //当前用户已经改变，放弃合并
                //启动页在最上层时不打开合并页面
                if (!JZApp.getCurrentUser().getUserId().equals(user.getUserId())
                        || !user.isUserRegistered()
                        || !SyncConditions.isSatisfied()
                        || BaseActivity.getTopActivity().getClass().getName()
                        .equals(StartActivity.class.getName())) {
                    return;
                }
                Intent mergeIntent = new Intent(appContext, MergeNoLoginUserDataActivity.class);
                // The activity is started from the application context, not an Activity, so
                // Android requires a new task flag here.
                mergeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(mergeIntent);
            }
        });
    }

    /**
     * 合并用户数据到指定的用户
     *
     * @param user 当前登陆用户
     */
    boolean mergeNoLoginUserData(final User user) {
        // The merge target must be registered and still be the current user; otherwise nothing is
        // started and false is returned.
        if (!user.isUserRegistered()) {
            logger.d("mergeNoLoginUserData to a no login user!");
            return false;
        } else if (!user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
            logger.d("mergeNoLoginUserData user has changed!");
            return false;
        } else {
            ServiceFactory.getInstance()
                    .getUserStatService().loadUser(appContext)
                    .flatMap(new Func1<User, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(User noLoginUser) {
                            //合并旧用户的数据到新用户
                            Date firstSyncTime = new Date(user.getUserExtra().getOffLineSyncVer());
                            return mergeUserData(appContext, noLoginUser, user, firstSyncTime);
                        }
                    }).subscribe(new Subscriber<Integer>() {
                // On success onNext runs first and this completion then removes the tmp tables.
                @Override
                public void onCompleted() {
                    dropTmpTables(DBHelper.getInstance(appContext).getWritableDatabase());
                }

                // On failure the tmp tables are removed too, and the sync version is still
                // advanced, so the same data is not offered again; ToggleHolder(false) reports the
                // failure.
                @Override
                public void onError(Throwable e) {
                    dropTmpTables(DBHelper.getInstance(appContext).getWritableDatabase());
                    setToCurrentVersion(appContext, user);
                    JZApp.getEBus().post(new ToggleHolder(false));
                    logger.d("mergeNoLoginUserData failed!", e);
                }

                // mergeCount is the number of rows inserted for the target; UserMarker is posted
                // only when at least one row was actually added, while the ToggleHolder(true)
                // result is posted every time.
                @Override
                public void onNext(Integer mergeCount) {
                    setToCurrentVersion(appContext, user);
                    JZApp.getEBus().post(new ToggleHolder(true));
                    if (mergeCount > 0) {
                        JZApp.getEBus().post(new UserMarker(JZApp.getCurrentUser()));
                    }
                }
            });
            // true means the asynchronous merge was started, not that it finished or changed
            // anything.
            return true;
        }
    }

    // Fire-and-forget save of the user's new offline sync version; errors and a non-positive
    // update count are only logged.
    private void setToCurrentVersion(Context context, User user) {
        saveOffLineSyncVersion(context, user)
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("setToCurrentVersion failed!", e);
                    }

                    @Override
                    public void onNext(Integer update) {
                        if (update <= 0) {
                            logger.d("setToCurrentVersion failed!");
                        }
                    }
                });
    }

    // Sets the user's offline sync version to the later of now and the newest modify date across
    // the sync tables, mirrors it onto the current user object when ids match, then persists the
    // UserExtra and emits the save service's update count.
    public static Observable<Integer> saveOffLineSyncVersion(final Context context, final User user) {
        final Context applicationContext = context.getApplicationContext();
        return ServiceFactory.getInstance().getSyncService()
                .getMaxModifyDate(applicationContext, user, UserAccountMergeHelper.syncTableClasses())
                .map(new Func1<Long, UserExtra>() {
                    @Override
                    public UserExtra call(Long lastTime) {
                        // A modify date in the future means the device clock was moved back; the
                        // log line appears only in debug builds, and the max below keeps that
                        // future value.
                        if (AppConfig.DEBUG && lastTime > System.currentTimeMillis()) {
                            Log.w("---", "调整了系统时间，直接设置当期合并版本到调整后的时间！");
                        }
                        //离线同步版本取当前时间与最后版本中的较大值
                        lastTime = Math.max(System.currentTimeMillis(), lastTime);
                        // Example: a max modify date of 2000 with a clock of 1000 stores 2000; a
                        // max of 500 stores 1000, so the version never falls behind the current
                        // time.
                        UserExtra extra = user.getUserExtra();
                        extra.setOffLineSyncVer(lastTime);
                        //如果修改的用户刚好是当前用户，则更新当前用户的离线同步版本
                        User currentUser = JZApp.getCurrentUser();
                        // The passed user and the current user may be separate objects, so the
                        // current user's extra is updated as well to keep both in step.
                        if (user.getUserId().equals(currentUser.getUserId())) {
                            currentUser.getUserExtra().setOffLineSyncVer(lastTime);
                        }
                        return extra;
                    }
                }).flatMap(new Func1<UserExtra, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(UserExtra userExtra) {
                        return ServiceFactory.getInstance().getUserExtraService().saveUserExtra(applicationContext, userExtra);
                    }
                });
    }

    // Drops every tmp table, one statement each, so one missing table does not stop the rest from
    // being dropped.
    private static void dropTmpTables(SQLiteDatabase database) {
        String[] tmpTables = {tmpUserChargeTable, tmpUserBillTable, tmpBooksTypeTable, tmpMemberTable, tmpRemindTable};
        for (String tmpTable : tmpTables) {
            execSilently(database, "drop table " + tmpTable);
        }
    }

    // Any exception from the statement is swallowed, e.g. dropping a table that does not exist.
    private static void execSilently(SQLiteDatabase database, String createChargeSql) {
        try {
            database.execSQL(createChargeSql);
        } catch (Exception e) {
            //table maybe not exists
        }
    }

    // Three steps in order: build the tmp tables from the source user, read the target's last sync
    // version, then merge the tmp rows with that version plus one.
    private Observable<Integer> mergeUserData(final Context context, final User from, final User toUser, Date beginDate) {
        return createTmpTablesAsync(context, from, beginDate)
                .flatMap(new Func1<Integer, Observable<Long>>() {
                    @Override
                    public Observable<Long> call(Integer aLong) {
                        // The count from createTmpTables is ignored; this step only needs the tmp
                        // tables to exist.
                        return ServiceFactory.getInstance().getSyncService().getLastVersion(context, toUser.getUserId());
                    }
                }).flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long lastVersion) {
                        // Merged rows get a version one past the target's last, e.g. last 41 makes
                        // every inserted row version 42.
                        return mergeTmpTablesAsync(context, toUser, lastVersion + 1);
                    }
                });
    }

    // Runs table creation inside one ORMLite transaction when subscribed and emits its result; no
    // scheduler is applied here, so it runs on the thread that subscribes.
    private Observable<Integer> createTmpTablesAsync(final Context context, final User user, final Date beginDate) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    // An exception inside the transaction rolls it back and is routed to onError
                    // instead of being thrown to the caller.
                    subscriber.onNext(TransactionManager.callInTransaction(DBHelper.getInstance(context)
                            .getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return createTmpTables(context, user, beginDate);
                        }
                    }));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    // Fills the tmp tables with CREATE TABLE ... AS SELECT from ORMLite-built queries; the charge
    // query is built first, because the book, bill type and member queries join against it.
    private int createTmpTables(Context context, User user, Date beginDate) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();
        // Leftover tmp tables from an earlier run would make CREATE TABLE fail, so they are
        // removed first.
        dropTmpTables(writableDatabase);
        //查询该用户在起始时间之后写入的账单记录（排除 operatortype 为 2 的记录）
        QueryBuilder<UserCharge, String> chargeQueryBuilder = helper.getUserChargeDao().queryBuilder();
        // and(3) combines the three preceding clauses: owned by this user, written at or after
        // beginDate, and operatortype not 2.
        chargeQueryBuilder.where().eq("cuserid", user.getUserId())
                .ge("cwritedate", beginDate)
                .ne("operatortype", 2)
                .and(3);
        // prepareStatementString renders the SELECT with its arguments inlined, so SQLite copies
        // both the columns and the matching rows into the new table.
        writableDatabase.execSQL(String.format("create table %s as %s",
                tmpUserChargeTable, chargeQueryBuilder.prepareStatementString()));

        //再查询账单引用的帐本记录
        QueryBuilder<BooksType, String> tmpBookTypeBuilder = helper.getBooksTypeDao().queryBuilder();
        // distinct keeps one row per book even when many selected charges reference the same book;
        // the join limits books to those the charges use.
        tmpBookTypeBuilder.distinct().join(chargeQueryBuilder);
        writableDatabase.execSQL(String.format("create table %s as %s",
                tmpBooksTypeTable, tmpBookTypeBuilder.prepareStatementString()));

        //再查询账单引用的类型
        QueryBuilder<UserBill, String> typeQueryBuilder = helper.getUserBillDao().queryBuilder();
        typeQueryBuilder.distinct().join(chargeQueryBuilder);
        writableDatabase.execSQL(String.format("create table %s as %s",
                tmpUserBillTable, typeQueryBuilder.prepareStatementString()));

        //再查询账单引用的报销人或收款人
        QueryBuilder<Member, String> memberQueryBuilder = helper.getMemberDao().queryBuilder();
        memberQueryBuilder.distinct().join(chargeQueryBuilder);
        writableDatabase.execSQL(String.format("create table %s as %s",
                tmpMemberTable, memberQueryBuilder.prepareStatementString()));

        //提醒只建立空的临时表结构
        QueryBuilder<Remind, String> remindQueryBuilder = helper.getRemindDao().queryBuilder();
        // Uses the remind query only for its columns, giving a tmp table with the remind schema
        // that holds just rows matching cremindid = -1.
        remindQueryBuilder.where().eq("cremindid", -1);
        writableDatabase.execSQL(String.format("create table %s as %s",
                tmpRemindTable, remindQueryBuilder.prepareStatementString()));
        // Always returns 0; callers use only the tables' side effect.
        return 0;
    }

    // Same pattern as createTmpTablesAsync: the whole merge runs in one transaction, so either
    // every insert lands or none does.
    private Observable<Integer> mergeTmpTablesAsync(final Context context, final User toUser,
                                             final long newUserVersion) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    subscriber.onNext(TransactionManager.callInTransaction(DBHelper.getInstance(context)
                            .getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return mergeTmpTableData(context, toUser, newUserVersion);
                        }
                    }));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    // Walks each tmp table in dependency order and returns how many rows were inserted for the
    // target; rows that match an existing target row are not inserted but have their ids rewritten
    // in the tmp tables.
    private int mergeTmpTableData(Context context, User toUser, long newUserVersion) throws SQLException {
        // Sum of Dao.create results over all five regions.
        int oldRows = 0;
        DBHelper helper = DBHelper.getInstance(context);

        //region 合并提醒
        TmpTableDao<Remind, ?> tmpRemindDao = getTmpTableDao(Remind.class, tmpRemindTable);
        //查询此次登陆的旧用户定义的提醒列表
        long cnt = tmpRemindDao.queryRawValue("select count(1) from " + tmpRemindTable);
        // A zero count skips the whole region, including the DAO and query builder setup.
        if (cnt > 0) {
            Dao<Remind, ?> remindDao = helper.getRemindDao();
            QueryBuilder<Remind, ?> remindQueryBuilder = remindDao.queryBuilder();
            for (long i = 0; i < cnt; i++) {
                // Rows are read one at a time by offset; the count is taken before the loop, and
                // the id rewrites that follow change only column values, not how many rows there
                // are.
                Remind itemFrom = tmpRemindDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                //查询新用户是否有此种类型和名称的提醒
                remindQueryBuilder.where().eq("cuserid", toUser.getUserId())
                        .eq("itype", itemFrom.getType())
                        .eq("cremindname", itemFrom.getName())
                        .and(3);
                Remind itemTo = remindQueryBuilder.queryForFirst();
                //存在则取新用户的提醒ID, 不存在则生成唯一ID
                String newId = itemTo != null ? itemTo.getRemindId() : UUID.randomUUID().toString();
                // Rewrites this reminder's id inside the tmp remind table to the reused or new id.
                updateTmpTableIds("bk_user_remind", itemFrom.getRemindId(), newId);

                //如果此提醒和新用户自定义的提醒是同一项提醒，则不需要再添加了
                if (itemTo == null) {
                    // Only unmatched reminders are inserted, re-owned by the target and stamped
                    // with the merge version.
                    itemFrom.setRemindId(newId);
                    itemFrom.setUser(toUser);
                    itemFrom.setVersion(newUserVersion);
                    oldRows += remindDao.create(itemFrom);
                }
            }
        }
        //endregion

        //region 合并报销/收款人
        TmpTableDao<Member, ?> tmpMemberDao = getTmpTableDao(Member.class, tmpMemberTable);
        // A member matches a target member by owner and name only, and the two clauses are
        // combined with and(2).
        cnt = tmpMemberDao.queryRawValue("select count(1) from " + tmpMemberTable);
        if (cnt > 0) {
            Dao<Member, ?> memberDao = helper.getMemberDao();
            QueryBuilder<Member, ?> memberQueryBuilder = memberDao.queryBuilder();
            for (long i = 0; i < cnt; i++) {
                Member itemFrom = tmpMemberDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                //查询新用户是否有此名称的报销人或收款人
                memberQueryBuilder.where().eq("cuserid", toUser.getUserId())
                        .eq("cname", itemFrom.getName()).and(2);
                Member itemTo = memberQueryBuilder.queryForFirst();
                //存在则取新用户的报销人或收款人记录ID, 不存在则生成唯一ID
                String newId = itemTo != null ? itemTo.getMemberId() : UUID.randomUUID().toString();
                // Also rewrites cmemberid on the tmp charges, so charges inserted later point at
                // the target's member id.
                updateTmpTableIds("bk_member", itemFrom.getMemberId(), newId);
                if (itemTo == null) {
                    itemFrom.setMemberId(newId);
                    itemFrom.setUser(toUser);
                    itemFrom.setVersion(newUserVersion);
                    oldRows += memberDao.create(itemFrom);
                }
            }
        }
        //endregion

        //region 合并帐本
        TmpTableDao<BooksType, ?> tmpBooksTypeDao = getTmpTableDao(BooksType.class, tmpBooksTypeTable);
        //查询此次登陆的旧用户定义的帐本列表
        cnt = tmpBooksTypeDao.queryRawValue("select count(1) from " + tmpBooksTypeTable);
        // Books are merged before bill types and charges, because both of those carry cbooksid
        // values rewritten here.
        if (cnt > 0) {
            Dao<BooksType, ?> booksTypeDao = helper.getBooksTypeDao();
            QueryBuilder<BooksType, ?> booksTypeQueryBuilder = booksTypeDao.queryBuilder();
            for (long i = 0; i < cnt; i++) {
                BooksType itemFrom = tmpBooksTypeDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                //查询新用户是否有此名称的帐本
                booksTypeQueryBuilder.where().eq("cuserid", toUser.getUserId()).
                        eq("cbooksname", itemFrom.getName()).and(2);
                BooksType itemTo = booksTypeQueryBuilder.queryForFirst();
                //如果此帐本和新用户自定义的帐本中有可以合并的，则取新用户的帐本记录ID
                //否则，生成唯一ID
                String newId = itemTo != null ? itemTo.getBooksId() : UUID.randomUUID().toString();
                // Rewrites cbooksid in tmp books, tmp bill types and tmp charges; e.g. old book
                // "a" matching target book "b" leaves every tmp row that referenced "a" pointing
                // at "b".
                updateTmpTableIds("bk_books_type", itemFrom.getBooksId(), newId);
                //如果此帐本和新用户自定义的帐本是同一个帐本的话，则不需要再添加了
                if (itemTo == null) {
                    itemFrom.setUser(toUser);
                    itemFrom.setVersion(newUserVersion);
                    itemFrom.setBooksId(newId);
                    oldRows += booksTypeDao.create(itemFrom);
                }
            }
        }
        //endregion

        //region 合并类型
        TmpTableDao<UserBill, ?> tmpBillDao = getTmpTableDao(UserBill.class, tmpUserBillTable);
        //查询此次登陆的旧用户定义的类型列表
        cnt = tmpBillDao.queryRawValue("select count(1) from " + tmpUserBillTable);
        // Bill types are merged after books, so each tmp bill type's cbooksid already holds the
        // target-side book id used in the match below.
        if (cnt > 0) {
            Dao<UserBill, ?> userBillDao = helper.getUserBillDao();
            // The target's highest iorder; every bill type inserted in this merge gets this same
            // order value.
            int lastOrder = (int) userBillDao.queryRawValue("select max(iorder) from bk_user_bill ub where cuserid = ?",
                    toUser.getUserId());
            QueryBuilder<UserBill, ?> billTypeQueryBuilder = userBillDao.queryBuilder();
            for (long i = 0; i < cnt; i++) {
                UserBill itemFrom = tmpBillDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                //查询是否有此名称、类型和帐本的类型
                billTypeQueryBuilder.where()
                        .eq("cname", itemFrom.getName())
                        .eq("itype", itemFrom.getType())
                        .eq("cbooksid", itemFrom.getBooksType().getBooksId())
                        .and(3);
                // Calling where() again on the reused builder replaces the previous conditions, so
                // each pass queries only the current row's name, type and book.
                UserBill itemTo = billTypeQueryBuilder.queryForFirst();
                //如果此类型和新用户自定义的类型中有可以合并的，则取新用户的类型记录ID
                //否则，生成唯一ID
                String newId = itemTo != null ? itemTo.getBillId() : UUID.randomUUID().toString();
                //凡是用到此类型的账单统统要换类型ID
                updateTmpTableIds("bk_user_bill", itemFrom.getBillId(), newId);
                if (itemTo == null) {
                    itemFrom.setBillId(newId);
                    itemFrom.setUser(toUser);
                    itemFrom.setVersion(newUserVersion);
                    // New bill types take the target's current max order and operation type 1.
                    itemFrom.setOrder(lastOrder);
                    itemFrom.setOperationType(1);
                    oldRows += userBillDao.create(itemFrom);
                }
            }
        }
        //endregion

        //region 合并账单
        TmpTableDao<UserCharge, ?> tmpChargeDao = getTmpTableDao(UserCharge.class, tmpUserChargeTable);
        //查询此次登陆的旧用户的账单列表
        cnt = tmpChargeDao.queryRawValue("select count(1) from " + tmpUserChargeTable);
        // Charges come last, so their member, book and bill ids have already been rewritten to
        // target-side ids by the regions above.
        if (cnt > 0) {
            Dao<UserCharge, ?> userChargeDao = helper.getUserChargeDao();
            QueryBuilder<UserCharge, ?> chargeQueryBuilder = userChargeDao.queryBuilder();
            for (long i = 0; i < cnt; i++) {
                UserCharge itemFrom = tmpChargeDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Stays null for any charge that skips the duplicate check below, forcing an
                // insert under a new UUID.
                UserCharge itemTo = null;
                // Only charges with type 1 and a non-empty type id are checked against the target
                // user's existing charges with the same date, charge type 1 and cid. All other
                // charges are always inserted under a fresh UUID.
                if (itemFrom.getType() == 1 && !TextUtils.isEmpty(itemFrom.getTypeId())) {
                    //查询同一日期、同一类型ID的已有账单
                    chargeQueryBuilder.where()
                            .eq("cuserid", toUser.getUserId())
                            .eq("cbilldate", itemFrom.getDate())
                            .eq("ichargetype", 1)
                            .eq("cid", itemFrom.getTypeId())
                            .and(4);
                    // A found charge is treated as the same record, so its id is reused and no
                    // copy is inserted.
                    itemTo = chargeQueryBuilder.queryForFirst();
                }
                //存在则取已有账单的ID, 不存在则生成唯一ID
                String newId = itemTo != null ? itemTo.getChargeId() : UUID.randomUUID().toString();
                updateTmpTableIds("bk_user_charge", itemFrom.getChargeId(), newId);
                // Ownership, version and id are replaced; every other field keeps the values
                // copied from the tmp row.
                if (itemTo == null) {
                    itemFrom.setUser(toUser);
                    itemFrom.setVersion(newUserVersion);
                    itemFrom.setChargeId(newId);
                    oldRows += userChargeDao.create(itemFrom);
                }
            }
        }
        //endregion

        return oldRows;
    }

    // Rewrites an id from preId to lastId across the tmp tables, picked by the real table name:
    // each branch changes the row's own id column and any tmp column that references it; an
    // unknown name does nothing.
    private void updateTmpTableIds(String chargeTable, String preId, String lastId) throws SQLException {
        //根据表名批量更新临时表中的关联记录ID
        if ("bk_user_remind".equals(chargeTable)) {
            //批量修改提醒的引用ID
            UpdateBuilder<Remind, ?> remindUpdateBuilder =
                    getTmpTableDao(Remind.class, tmpRemindTable).updateBuilder();
            remindUpdateBuilder.updateColumnValue("cremindid", lastId);
            remindUpdateBuilder.where().eq("cremindid", preId);
            remindUpdateBuilder.update();
        } else if ("bk_member".equals(chargeTable)) {
            //批量修改报销人或收款人的引用ID
            UpdateBuilder<Member, ?> memberUpdateBuilder =
                    getTmpTableDao(Member.class, tmpMemberTable).updateBuilder();
            memberUpdateBuilder.updateColumnValue("cmemberid", lastId);
            memberUpdateBuilder.where().eq("cmemberid", preId);
            memberUpdateBuilder.update();

            // Charges reference members, so their cmemberid is rewritten along with the member's
            // own row.
            UpdateBuilder<UserCharge, ?> chargeUpdateBuilder = getTmpTableDao(UserCharge.class, tmpUserChargeTable).updateBuilder();
            chargeUpdateBuilder.updateColumnValue("cmemberid", lastId);
            chargeUpdateBuilder.where().eq("cmemberid", preId);
            chargeUpdateBuilder.update();
        } else if ("bk_user_bill".equals(chargeTable)) {
            //批量修改账单类型的引用ID
            UpdateBuilder<UserCharge, ?> chargeUpdateBuilder = getTmpTableDao(UserCharge.class, tmpUserChargeTable).updateBuilder();
            chargeUpdateBuilder.updateColumnValue("ibillid", lastId);
            chargeUpdateBuilder.where().eq("ibillid", preId);
            chargeUpdateBuilder.update();

            // The bill type's own id is rewritten after the charges that reference it; both
            // updates run in the same merge transaction.
            UpdateBuilder<UserBill, ?> billUpdateBuilder =
                    getTmpTableDao(UserBill.class, tmpUserBillTable).updateBuilder();
            billUpdateBuilder.updateColumnValue("cbillid", lastId);
            billUpdateBuilder.where().eq("cbillid", preId);
            billUpdateBuilder.update();
        } else if ("bk_books_type".equals(chargeTable)) {
            //批量修改帐本的引用ID
            UpdateBuilder<BooksType, ?> booksTypeUpdateBuilder =
                    getTmpTableDao(BooksType.class, tmpBooksTypeTable).updateBuilder();
            booksTypeUpdateBuilder.updateColumnValue("cbooksid", lastId);
            booksTypeUpdateBuilder.where().eq("cbooksid", preId);
            booksTypeUpdateBuilder.update();

            // Books are referenced by both charges and bill types, so all three tmp tables are
            // rewritten.
            UpdateBuilder<UserCharge, ?> chargeUpdateBuilder = getTmpTableDao(UserCharge.class, tmpUserChargeTable).updateBuilder();
            chargeUpdateBuilder.updateColumnValue("cbooksid", lastId);
            chargeUpdateBuilder.where().eq("cbooksid", preId);
            chargeUpdateBuilder.update();

            UpdateBuilder<UserBill, ?> billUpdateBuilder = getTmpTableDao(UserBill.class, tmpUserBillTable).updateBuilder();
            billUpdateBuilder.updateColumnValue("cbooksid", lastId);
            billUpdateBuilder.where().eq("cbooksid", preId);
            billUpdateBuilder.update();

        } else if ("bk_user_charge".equals(chargeTable)) {
            // Only the charge's own id column is rewritten; no other tmp table references charges.
            UpdateBuilder<UserCharge, ?> chargeUpdateBuilder = getTmpTableDao(UserCharge.class, tmpUserChargeTable).updateBuilder();
            chargeUpdateBuilder.updateColumnValue("ichargeid", lastId);
            chargeUpdateBuilder.where().eq("ichargeid", preId);
            chargeUpdateBuilder.update();
        }
    }

    // Returns the cached DAO for the tmp table, creating and caching it on first use; the
    // unchecked cast trusts the caller to pass the same class each time a table name is used.
    private <D extends Dao<T, ?>, T> D getTmpTableDao(Class<T> clazz, String tmpTable) {
        if (tmpDaoCache == null) {
            tmpDaoCache = new HashMap<>();
        }
        // The cache is keyed only by table name, so a later call with a different class for the
        // same name would get the first DAO.
        TmpTableDao dao = tmpDaoCache.get(tmpTable);
        if (dao == null) {
            try {
                dao = new TmpTableDao(DBHelper.getInstance(appContext).getConnectionSource(), clazz, tmpTable);
                tmpDaoCache.put(tmpTable, dao);
            } catch (Exception e) {
                logger.d("getTmpTableDao failed!", e);
                // Creation failure is wrapped as a RuntimeException, which surfaces from the merge
                // transaction and reaches the subscriber's onError.
                throw new RuntimeException("could not create tmp table dao", e);
            }
        }
        // An unchecked cast to whichever Dao type the caller expects.
        return (D) dao;
    }

    // An ORMLite DAO that maps an entity class onto a differently named tmp table, with an
    // initialize that sets up field DAO information without the base class's initialization
    // checks.
    private static final class TmpTableDao<T, ID> extends BaseDaoImpl<T, ID> {

        /**
         * Per-thread list of DAOs being initialized, so nested initializations on one thread are
         * configured together by the outermost call.
         */
        private static final ThreadLocal<List<BaseDaoImpl<?, ?>>> initializingDaos
                = new ThreadLocal<List<BaseDaoImpl<?, ?>>>() {
            @Override
            protected List<BaseDaoImpl<?, ?>> initialValue() {
                return newDaoList();
            }

            protected List<BaseDaoImpl<?, ?>> newDaoList() {
                return new ArrayList<BaseDaoImpl<?, ?>>();
            }
        };

        /**
         * The table config pairs the entity class with the tmp table name; field configs are null,
         * so field types are extracted in initialize, which the BaseDaoImpl constructor calls when
         * given a connection source.
         */
        TmpTableDao(ConnectionSource connection, Class<T> clazz, String tmpTable) throws SQLException {
            super(connection, new DatabaseTableConfig<>(clazz, tmpTable, null));
        }

        /**
         * Runs the full query and returns the first element, or null when it returns nothing or
         * null.
         */
        @Override
        public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
            List<T> query = super.query(preparedQuery);
            return query != null && query.size() > 0 ? query.get(0) : null;
        }

        /**
         * Left empty, so calls are not blocked by the base class's initialized check.
         */
        @Override
        protected void checkForInitialized() {
            //临时表DAO不做初始化检查
        }

        /**
         * Builds table info from the tmp-table config, then a statement executor, then links field
         * DAO information; the order matters because each step uses the one before it.
         */
        @Override
        public void initialize() throws SQLException {
            databaseType = connectionSource.getDatabaseType();
            if (databaseType == null)
                throw new IllegalStateException("connectionSource is getting a null DatabaseType in "
                        + getClass().getSimpleName());
            // The constructor always passes a config, so the else branch is the one taken here.
            if (tableConfig == null)
                tableInfo = new TableInfo<>(connectionSource, this, dataClass);
            else {
                tableConfig.extractFieldTypes(connectionSource);
                tableInfo = new TableInfo<>(databaseType, this, tableConfig);
            }
            statementExecutor = new StatementExecutor<>(databaseType, tableInfo, this);
            // Registers this DAO first; only the outermost call on a thread, the one that finds
            // the list holding just itself, configures the fields.
            List<BaseDaoImpl<?, ?>> localList = initializingDaos.get();
            localList.add(this);
            if (localList.size() <= 1) {
                try {
                    // The size is re-read on each pass, so DAOs appended during field
                    // configuration are also configured by this loop.
                    for (int i = 0; i < localList.size(); i++) {
                        TmpTableDao daoInstance = (TmpTableDao) localList.get(i);
                        FieldType[] arrayOfFieldType = daoInstance.getTableInfo().getFieldTypes();
                        for (FieldType k : arrayOfFieldType) {
                            k.configDaoInformation(connectionSource, daoInstance.getDataClass());
                        }
                    }
                } finally {
                    // Cleared in finally so a failed configuration does not leave stale DAOs on
                    // this thread's list.
                    localList.clear();
                    initializingDaos.remove();
                }
            }
        }
    }
}
