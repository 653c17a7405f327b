/*
 * Provides a single shared ORMLite helper for the database "jz.db" at version 1. On first open it
 * creates eleven entity tables, and on a version change it runs upgrade steps inside one
 * transaction. Upgrade failures are counted in shared preferences: the first failure backs up the
 * database and throws, and any later one drops and rebuilds every table. DAOs are created lazily
 * and cached in fields, and close() clears them so the getters build new ones afterwards.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.sync.SignatureService;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Operation codes 0, 1 and 2; GenerateDefaultUserData stamps new rows with
     * setOperationType(0), the same value as TYPE_ADD.
     */
    public static final int TYPE_ADD = 0;
    public static final int TYPE_MODIFY = 1;
    public static final int TYPE_DELETE = 2;
    /**
     * Shared-preference key whose value is the failure count as a decimal string; empty means no
     * failures.
     */
    private static final String SP_DB_UPGRADE_FAILED = "DB_UPGRADE_FAILED";
    /**
     * volatile is required by the double-checked locking in getInstance, so other threads never
     * see a partly constructed helper.
     */
    private static volatile DBHelper mHelper;
    private static final int DATABASE_VERSION = 1;
    private Dao<User, String> userDao;
    private Dao<UserBill, String> userBillDao;
    private Dao<UserCharge, String> userChargeDao;
    private Dao<Sync, Long> syncDao;
    private Dao<ChargeImage, String> chargeImageDao;
    private Dao<AutoConfig, String> autoConfigDao;
    private Dao<Budget, String> budgetDao;
    private Dao<BooksType, String> booksTypeDao;
    private Dao<Member, String> memberDao;
    private Dao<Remind, String> remindDao;
    private Dao<UserExtra, String> userExtraDao;
    private Logger log = new Logger();

    private DBHelper(Context context) {
        // The raw ormlite_config resource gives ORMLite precomputed table configs, so it must list
        // every entity this helper uses.
        super(context, "jz.db", null, DATABASE_VERSION,R.raw.ormlite_config);
    }

    /**
     * The application context is stored rather than the caller's; only the first call's context is
     * used, and later contexts are ignored.
     */
    public static DBHelper getInstance(Context context) {
        if (mHelper == null) {
            synchronized (DBHelper.class) {
                if (mHelper == null)
                    mHelper = new DBHelper(context.getApplicationContext());
            }
        }
        return mHelper;
    }

    /**
     * Creates all eleven tables. An SQLException is logged and rethrown as a RuntimeException, so
     * the database is not marked as created.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        long start = System.currentTimeMillis();
        try {
            // Each createTable call must name a class with a DAO getter below;
            // reCreateAllTablesAfterFailed drops the same eleven classes.
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, UserBill.class);
            TableUtils.createTable(connectionSource, UserCharge.class);
            TableUtils.createTable(connectionSource, Sync.class);
            TableUtils.createTable(connectionSource, Budget.class);
            TableUtils.createTable(connectionSource, AutoConfig.class);
            TableUtils.createTable(connectionSource, ChargeImage.class);
            TableUtils.createTable(connectionSource, BooksType.class);
            TableUtils.createTable(connectionSource, Member.class);
            TableUtils.createTable(connectionSource, Remind.class);
            TableUtils.createTable(connectionSource, UserExtra.class);
        } catch (SQLException e) {
            log.error("createTableFailed", e);
            throw new RuntimeException("createTableFailed", e);
        }
        long end = System.currentTimeMillis();
        log.info("DBHelper onCreate cost time->" + (end - start));
    }

    /**
     * Drops each table with errors ignored, so a missing table does not stop the rest, then
     * rebuilds through onCreate; this deletes all stored data.
     */
    private void reCreateAllTablesAfterFailed(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, UserBill.class, true);
            TableUtils.dropTable(connectionSource, UserCharge.class, true);
            TableUtils.dropTable(connectionSource, Sync.class, true);
            TableUtils.dropTable(connectionSource, Budget.class, true);
            TableUtils.dropTable(connectionSource, AutoConfig.class, true);
            TableUtils.dropTable(connectionSource, ChargeImage.class, true);
            TableUtils.dropTable(connectionSource, BooksType.class, true);
            TableUtils.dropTable(connectionSource, Member.class, true);
            TableUtils.dropTable(connectionSource, Remind.class, true);
            TableUtils.dropTable(connectionSource, UserExtra.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException("无法删除重建数据库！", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        log.info("DBHelper onUpgrade from version %d to version %d", oldVersion, newVersion);
        try {
            // currentThreadTimeMillis counts this thread's CPU time, so the logged cost leaves out
            // time spent waiting.
            long start = SystemClock.currentThreadTimeMillis();
            final List<DbUpgrade> upgradeRun = new ArrayList<>();
            // Every structure step runs before any data step, so data updates see the new columns;
            // both run in one transaction, so any SQLException rolls back all of them.
            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (DbUpgrade dbUpgrade : upgradeRun) {
                        //更新表结构
                        dbUpgrade.updateStructure(sqLiteDatabase, connectionSource, oldVersion);
                    }
                    for (DbUpgrade dbUpgrade : upgradeRun) {
                        //更新数据
                        dbUpgrade.updateData(DBHelper.this, oldVersion, newVersion);
                    }
                    return null;
                }
            });
            long end = SystemClock.currentThreadTimeMillis();
            log.info("DBHelper onUpgrade cost time->%dms", end - start);
        } catch (SQLException e) {
            // Example: on the first failure the key is empty, so the count is 0, "1" is stored,
            // the database is backed up and the error is rethrown. If the next upgrade also fails,
            // the count is 1, so the tables are dropped and rebuilt. A stored value that is not a
            // number makes Integer.valueOf throw.
            String countText = AppUtils.getSpString(JZApp.getAppContext(), SP_DB_UPGRADE_FAILED);
            int hasFailedCount = TextUtils.isEmpty(countText) ? 0 : Integer.valueOf(countText);
            if (hasFailedCount < 1) {
                //数据库升级失败，2次无法升级后才执行重建操作
                AppUtils.putSpString(JZApp.getAppContext(), SP_DB_UPGRADE_FAILED, String.valueOf(hasFailedCount + 1));
                SignatureService.backupDatabase();
                throw new RuntimeException("升级数据库失败！", e);
            } else {
                log.error("2次无法升级数据库，尝试删除重建！");
                reCreateAllTablesAfterFailed(sqLiteDatabase, connectionSource);
            }
        }

        //只要能更新数据库成功，就清除失败记录
        AppUtils.putSpString(JZApp.getAppContext(), SP_DB_UPGRADE_FAILED, "0");
    }

    @Override
    public void close() {
        // The parent closes the connection first; nulling the cached DAOs then forces each getter
        // to build a new DAO on its next call.
        super.close();
        userDao = null;
        userBillDao = null;
        userChargeDao = null;
        syncDao = null;
        chargeImageDao = null;
        autoConfigDao = null;
        budgetDao = null;
        booksTypeDao = null;
        memberDao = null;
        remindDao = null;
        userExtraDao = null;
    }

    /**
     * Each getter follows the same pattern: create on first use, then return the cached DAO until
     * close(). The check is not synchronized.
     */
    public Dao<User, String> getUserDao() throws SQLException {
        if (userDao == null)
            userDao = DaoManager.createDao(getConnectionSource(), User.class);
        return userDao;
    }

    public Dao<UserBill, String> getUserBillDao() throws SQLException {
        if (userBillDao == null)
            userBillDao = DaoManager.createDao(getConnectionSource(), UserBill.class);
        return userBillDao;
    }

    public Dao<UserCharge, String> getUserChargeDao() throws SQLException {
        if (userChargeDao == null)
            userChargeDao = DaoManager.createDao(getConnectionSource(), UserCharge.class);
        return userChargeDao;
    }

    public Dao<Sync, Long> getSyncDao() throws SQLException {
        if (syncDao == null)
            syncDao = DaoManager.createDao(getConnectionSource(), Sync.class);
        return syncDao;
    }

    public Dao<ChargeImage, String> getChargeImageDao() throws SQLException {
        if (chargeImageDao == null)
            chargeImageDao = DaoManager.createDao(getConnectionSource(), ChargeImage.class);
        return chargeImageDao;
    }

    public Dao<AutoConfig, String> getAutoConfigDao() throws SQLException {
        if (autoConfigDao == null)
            autoConfigDao = DaoManager.createDao(getConnectionSource(), AutoConfig.class);
        return autoConfigDao;
    }

    public Dao<Budget, String> getBudgetDao() throws SQLException {
        if (budgetDao == null)
            budgetDao = DaoManager.createDao(getConnectionSource(), Budget.class);
        return budgetDao;
    }

    public Dao<BooksType, String> getBooksTypeDao() throws SQLException {
        if (booksTypeDao == null)
            booksTypeDao = DaoManager.createDao(getConnectionSource(), BooksType.class);
        return booksTypeDao;
    }

    public Dao<Member, String> getMemberDao() throws SQLException {
        if (memberDao == null)
            memberDao = DaoManager.createDao(getConnectionSource(), Member.class);
        return memberDao;
    }

    public Dao<Remind, String> getRemindDao() throws SQLException {
        if (remindDao == null)
            remindDao = DaoManager.createDao(getConnectionSource(), Remind.class);
        return remindDao;
    }

    public Dao<UserExtra, String> getUserExtraDao() throws SQLException {
        if (userExtraDao == null)
            userExtraDao = DaoManager.createDao(getConnectionSource(), UserExtra.class);
        return userExtraDao;
    }

    /**
     * An upgrade step in two phases: updateStructure changes the schema, and updateData then fixes
     * rows through this helper's DAOs.
     */
    interface DbUpgrade {
        void updateStructure(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion) throws SQLException;

        void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException;
    }

    /**
     * Source-retention marker with no members, dropped at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OPERATOR_TYPE {
    }
}
