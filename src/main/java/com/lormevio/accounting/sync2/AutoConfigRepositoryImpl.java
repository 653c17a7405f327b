/*
 * Stores auto-bookkeeping configs (AutoConfig rows) through ORMLite DAOs from DBHelper and keeps
 * each config's ChargeImage row in step with it. Single and batch saves, updates and deletes first
 * ask SyncService2 for the user's last sync version. They then stamp rows with that value plus
 * one, an operation type (1 for add or edit, 2 for a soft delete) and the current time.
 * saveChargeImage then creates, replaces or removes the image whose id is the config id. Sync
 * reads outgoing changes with listAutoConfigsSince and applies incoming ones in a transaction with
 * mergeAutoConfigs. Reads built with Observable.create run their query each time they are
 * subscribed.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.manager.AutoConfigService;
import com.lormevio.accounting.manager.SyncService2;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class AutoConfigRepositoryImpl implements AutoConfigService {

    /**
     * Source of the last sync version per user id; the save, update, delete and batch-update paths
     * stamp rows with that value plus one.
     */
    private SyncService2 versionProvider;
    private Logger logger = new Logger();

    public AutoConfigRepositoryImpl(SyncService2 versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Observable<Integer> saveAutoConfig(final Context context, final AutoConfig autoConfig) {
        // The write happens inside map, so it runs only after the version lookup emits. A failure
        // is logged and emitted as 0 rows rather than as an error.
        return versionProvider.getLastVersion(context, autoConfig.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        // Locks on Budget.class, so stamping and the create-or-update run one at a
                        // time with any other code that holds the same monitor.
                        synchronized (Budget.class) {
                            try {
                                DBHelper helper = DBHelper.getInstance(context);
                                Date date = new Date();
                                autoConfig.setUpdateTime(date);
                                autoConfig.setAddDate(date);
                                // Example: a last version of 41 gives this config version 42,
                                // which places it after the last sync point.
                                autoConfig.setVersion(aLong + 1);
                                autoConfig.setOperationType(1);
                                Dao<AutoConfig, String> dao = helper.getAutoConfigDao();
                                // The stored copy is read first for two reasons: saveChargeImage
                                // can see whether an image existed before, and the method can
                                // choose create for a new id or update for a known one.
                                AutoConfig existed = dao.queryForId(autoConfig.getConfigId());
                                saveChargeImage(helper, existed, autoConfig);
                                if (existed == null) {
                                    return dao.create(autoConfig);
                                } else {
                                    return dao.update(autoConfig);
                                }
                            } catch (SQLException e) {
                                logger.error("addOrModifyChargeRecord failed", e);
                                return 0;
                            }
                        }
                    }
                });
    }

    @Override
    public Observable<List<AutoConfig>> listAutoConfigs(final Context context, final User user) {
        // Only the application context is captured, so the Observable does not hold on to an
        // Activity.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<AutoConfig>>() {
            @Override
            public void call(Subscriber<? super List<AutoConfig>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<AutoConfig, String> dao = dbHelper.getAutoConfigDao();
                    QueryBuilder<AutoConfig, String> builder = dao.queryBuilder();
                    // Matches on the User object, for which ORMLite compares the foreign id, and
                    // on the user's current books id. Soft-deleted rows (operatortype 2) are
                    // skipped.
                    builder.where().eq("cuserid", user).and().eq("cbooksid", user.getBooksType().getBooksId()).and().ne("operatortype", 2);
                    // Sorted by itype ascending, then by imoney, largest first, within each type.
                    builder.orderBy("itype", true).orderBy("imoney", false);
                    // Emits the whole list once, possibly empty, then completes; an SQLException
                    // goes to onError instead.
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getAutoConfigList failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> deleteAutoConfig(Context context, final AutoConfig config) {
        final Context appContext = context.getApplicationContext();
        // Soft delete: the row is kept but marked operation type 2 with a new version and time, so
        // that listAutoConfigsSince later reports the deletion.
        return versionProvider.getLastVersion(appContext, config.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        config.setVersion(aLong + 1);
                        config.setOperationType(2);
                        config.setUpdateTime(new Date());
                        try {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            Dao<AutoConfig, String> dao = dbHelper.getAutoConfigDao();
                            // Passing null for the stored copy is enough, because operation type 2
                            // makes saveChargeImage delete the image by config id without looking
                            // at the stored copy.
                            saveChargeImage(dbHelper, null, config);
                            return dao.update(config);
                        } catch (SQLException e) {
                            logger.error("deleteAutoConfig failed!", e);
                            // Wrapping the exception in a RuntimeException makes the map operator
                            // deliver the failure through onError.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    @Override
    public Observable<Integer> updateAutoConfig(Context context, final AutoConfig config) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, config.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        config.setVersion(aLong + 1);
                        config.setOperationType(1);
                        config.setUpdateTime(new Date());
                        try {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            Dao<AutoConfig, String> dao = dbHelper.getAutoConfigDao();
                            // The stored copy is read before the update so saveChargeImage can
                            // compare the old image url with the new one. Nothing is created here,
                            // so an unknown id updates 0 rows.
                            AutoConfig existed = dao.queryForId(config.getConfigId());
                            saveChargeImage(dbHelper, existed, config);
                            return dao.update(config);
                        } catch (SQLException e) {
                            logger.error("updateAutoConfig failed!", e);
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Keeps the single ChargeImage whose id equals the config id in step with the config. A
     * deleted config removes it. An emptied url removes it only if the stored copy had a url. Any
     * non-empty url creates or overwrites it.
     */
    private void saveChargeImage(DBHelper dbHelper, @Nullable AutoConfig existed, AutoConfig config) throws SQLException {
        if (config.getOperationType() == 2) { // 如果自动记账配置被删除了
            Dao<ChargeImage, String> imageDao = dbHelper.getChargeImageDao();
            imageDao.deleteById(config.getConfigId()); // 关联的图片也删除之
        } else if (TextUtils.isEmpty(config.getImageUrl())) { // 如果图片为空
            // With no stored copy, or a stored copy that also had no image url, there is nothing
            // to delete.
            if (existed != null && !TextUtils.isEmpty(existed.getImageUrl())) {
                Dao<ChargeImage, String> imgDao = dbHelper.getChargeImageDao();
                imgDao.deleteById(config.getConfigId());
            }
        } else {
            try {
                ChargeImage image = new ChargeImage();
                image.setImageId(config.getConfigId());
                // Status 0, type 1, the thumbnail name from ImageUtils and a fresh update time are
                // written on every save, so changing the url also resets the stored status.
                image.setStatus(0);
                image.setImageName(config.getImageUrl());
                image.setImageType(1);
                image.setThumbImageName(ImageUtils.getThumbName(image.getImageName()));
                image.setUpdateTime(new Date());
                Dao<ChargeImage, String> imageDao = dbHelper.getChargeImageDao();
                // An SQLException from this branch is caught here, so the caller still goes on to
                // write the config itself.
                imageDao.createOrUpdate(image);
            } catch (SQLException e) {
            }
        }
    }

    @Override
    public Observable<List<AutoConfig>> listAutoConfigsSince(Context context, final User user,
                                                             final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<AutoConfig>>() {
            @Override
            public void call(Subscriber<? super List<AutoConfig>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<AutoConfig, String> dao = dbHelper.getAutoConfigDao();
                    QueryBuilder<AutoConfig, String> builder = dao.queryBuilder();
                    // There is no operatortype filter, so soft-deleted configs are returned along
                    // with other changes. Example: version 42 returns the user's rows at 43 and
                    // above.
                    builder.where().eq("cuserid", user).and().gt("iversion", version);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public boolean mergeAutoConfigs(Context context, final List<AutoConfig> configs, final long fromVersion, final long toVersion) {
        // Null or empty input counts as a successful merge and touches nothing.
        if (configs == null || configs.size() == 0) {
            return true;
        }
        Context applicationContext = context.getApplicationContext();
        // Serialises concurrent merges on the AutoConfig class monitor.
        synchronized (AutoConfig.class) {
            final DBHelper helper = DBHelper.getInstance(applicationContext);
            try {
                // callInTransaction commits only if the callable returns normally; any exception
                // rolls back the whole merge, including the renumbering below.
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<AutoConfig, String> dao = helper.getAutoConfigDao();
                        UpdateBuilder<AutoConfig, String> builder = dao.updateBuilder();
                        // Rows with a version above fromVersion are renumbered to toVersion + 1
                        // before the incoming rows are written, so they stay newer than the
                        // version just merged. Example: with fromVersion 10 and toVersion 15,
                        // every row at 11 or above becomes 16.
                        builder.updateColumnValue("iversion", toVersion + 1);
                        builder.where().gt("iversion", fromVersion);
                        builder.update();
                        for (AutoConfig config : configs) {
                            config.restoreForeignId();
                            AutoConfig existedConfig = dao.queryForId(config.getConfigId());
                            // For each incoming config: an unknown id is created, and a locally
                            // soft-deleted row is left as it is whatever the server sends. A
                            // server delete wins over a live local row and removes its image.
                            // Otherwise the server copy replaces the local one only if its update
                            // time is strictly later, so equal times keep the local row.
                            if (existedConfig == null) {
                                dao.create(config);
                            } else if (existedConfig.getOperationType() != 2) { // 本地没有删除
                                if (config.getOperationType() == 2) { // 服务器上要删除
                                    dao.update(config);
                                    saveChargeImage(helper, existedConfig, config);
                                } else if (existedConfig.getUpdateTime().getTime() < config.getUpdateTime().getTime()) {
                                    dao.update(config);
                                }
                            }
                        }
                        logger.debug("mergeAutoConfig check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                // Returns false after logging; by then the transaction has been rolled back.
                logger.error("mergeAutoConfig failed", e);
                return false;
            }
        }
    }

    @Override
    public int deleteAllAutoConfigs(Context context, User user) throws SQLException {
        // Hard-deletes every config for the user id, soft-deleted or not, at once on the calling
        // thread. It returns the row count and lets an SQLException reach the caller.
        DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<AutoConfig, String> dao = dbHelper.getAutoConfigDao();
        DeleteBuilder<AutoConfig, String> builder = dao.deleteBuilder();
        builder.where().eq("cuserid", user.getUserId());
        return builder.delete();
    }

    @Override
    public Observable<List<AutoConfig>> listUnrecordedAutoConfigs(Context context,
                                                                  final User user,
                                                                  final Date date) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<AutoConfig>>() {
            @Override
            public void call(Subscriber<? super List<AutoConfig>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> qb1 = dao.queryBuilder();
                    // Subquery: distinct non-empty cid values of ordinary income and expense
                    // charges (ichargetype 1) that the user has on the given bill date. and(5)
                    // joins the five preceding clauses with AND.
                    qb1.selectColumns("cid").distinct().where().
                            eq("cbilldate", date).
                            eq("cuserid", user).
                            isNotNull("cid").
                            eq("ichargetype", 1). // 普通的支出和收入
                            ne("cid", "").and(5);
                    Dao<AutoConfig, String> configDao = helper.getAutoConfigDao();
                    QueryBuilder<AutoConfig, String> qb = configDao.queryBuilder();
                    // Keeps configs that are live (operatortype not 2), switched on (istate not 0)
                    // and owned by the user, and whose iconfigid is not among those cid values,
                    // meaning no charge is recorded for them on that date.
                    qb.where().ne("operatortype", 2).
                            and().ne("istate", 0). // 自动记账功能没有关闭的
                            and().eq("cuserid", user).
                            and().notIn("iconfigid", qb1);
                    subscriber.onNext(qb.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> updateAutoConfigs(Context context, final List<AutoConfig> configs) {
        // Null or empty input emits 0 at once, without asking for a version.
        if (configs == null || configs.size() == 0) {
            return Observable.just(0);
        }
        final Context appContext = context.getApplicationContext();
        // The version is looked up for the first config's user only. Every config in the list then
        // receives that same version + 1 and the same timestamp.
        String userId = configs.get(0).getUser().getUserId();
        return versionProvider.getLastVersion(appContext, userId)
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        Date now = new Date();
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        int defectedCount = 0;
                        try {
                            for (AutoConfig config : configs) {
                                config.setVersion(version + 1);
                                config.setOperationType(1);
                                config.setUpdateTime(now);
                                AutoConfig existed = dbHelper.getAutoConfigDao().queryForId(config.getConfigId());
                                saveChargeImage(dbHelper, existed, config);
                                // Sums the rows updated; ids missing locally add 0. No transaction
                                // wraps the loop, so configs written before a failing one keep
                                // their changes while the Observable errors.
                                defectedCount += dbHelper.getAutoConfigDao().update(config);
                            }
                        } catch (SQLException e) {
                            logger.error("updateAutoConfig failed!", e);
                            throw new RuntimeException(e);
                        }
                        return defectedCount;
                    }
                });
    }

    @Override
    public Observable<Integer> removeDuplicateCharges(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        // flatMap with Observable.just lets this block choose the emitted count. An SQLException
        // is logged and emitted as 0 rather than as an error.
        return versionProvider.getLastVersion(appContext, user.getUserId())
                .flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long version) {
                        Observable<Integer> result;
                        Dao<UserCharge, String> dao = null;
                        try {
                            dao = DBHelper.getInstance(appContext).getUserChargeDao();
                            // The inner query pairs distinct live ordinary charges (ichargetype 1,
                            // non-empty cid) of this user that share a bill date and cid, and
                            // keeps the latest cwritedate for each date and cid. Joining back
                            // returns the charge rows that hold that latest write date. Each
                            // result row is ichargeid, cbilldate, ichargetype, cid.
                            GenericRawResults<String[]> results = dao.queryRaw("" +
                                    "SELECT uc.ichargeid, uc.cbilldate, uc.ichargetype, uc.cid FROM bk_user_charge uc LEFT JOIN (" +
                                    " SELECT uc.cbilldate, max(uc.cwritedate) cwritedate, uc.ichargetype, uc.cid FROM bk_user_charge uc, bk_user_charge uc2 " +
                                    "WHERE uc.cbilldate = uc2.cbilldate AND uc.cid = uc2.cid AND uc.ichargeid != uc2.ichargeid " +
                                    "AND uc.cid IS NOT NULL AND uc2.cid IS NOT NULL AND uc.ichargetype = 1 AND uc2.ichargetype = 1 " +
                                    "AND uc.cid != '' AND uc2.cid != '' AND uc.operatortype != 2 AND uc2.operatortype != 2 " +
                                    "AND uc.cuserid = ? " +
                                    "GROUP BY uc.cbilldate, uc.cid ) maxuc " +
                                    "ON uc.cbilldate = maxuc.cbilldate AND uc.cwritedate = maxuc.cwritedate AND uc.cid = maxuc.cid " +
                                    "WHERE maxuc.cbilldate IS NOT NULL and uc.ichargetype = 1 and maxuc.ichargetype = 1", user.getUserId());
                            List<String[]> duplicates = results.getResults();
                            int updateCount = 0;
                            if (duplicates.size() > 0) {
                                // cwritedate is written as a string in this pattern. All rows
                                // marked in this pass share one timestamp and version + 1.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                                String now = dateFormat.format(new Date());
                                String newVersion = String.valueOf(version + 1);
                                for (String[] duplicate : duplicates) {
                                    // Soft-deletes every other live ordinary charge with the same
                                    // bill date and cid as the kept row. Example: three charges
                                    // for one cid on one date, written at t1 < t2 < t3, keep the
                                    // t3 row and mark the other two, adding 2 to the count.
                                    int ret = dao.updateRaw("" +
                                                    "UPDATE bk_user_charge SET operatortype = 2, cwritedate = ?, iversion = ? " +
                                                    "where cbilldate = ? and ichargetype = 1 and cid = ? and ichargeid != ? and operatortype != 2"
                                            , now, newVersion, duplicate[1], duplicate[3], duplicate[0]);
                                    updateCount += ret;
                                }
                            }
                            result = Observable.just(updateCount);
                        } catch (SQLException e) {
                            logger.error("removeDaySameConfigCharges failed!", e);
                            result = Observable.just(0);
                        }
                        return result;
                    }
                });
    }
}
