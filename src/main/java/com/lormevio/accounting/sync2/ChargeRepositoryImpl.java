/*
 * Persists charge records through ORMLite and exposes most operations as RxJava Observables. Each
 * write first gets the user's last sync version from versionProvider. While holding the
 * UserCharge.class lock, it then stamps the record with that version plus one, the current time
 * and an operation type (0 add, 1 modify, 2 delete) before saving it. Deletes are soft and keep
 * the row with type 2. getChargesSince reads rows above a version, and mergeUserCharges applies
 * server rows in one transaction under the same lock; image rows keyed by charge or config id are
 * kept in step by saveChargeImage and saveConfigImage.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.manager.SyncService2;
import com.lormevio.accounting.manager.UserChargeService;
import com.lormevio.accounting.manager.UserRepository;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class ChargeRepositoryImpl implements UserChargeService {
    private UserRepository chargeHelper;
    /**
     * Source of the last sync version per user; every write here stores that version plus one, so
     * each changed row sorts above the version it was read against.
     */
    private SyncService2 versionProvider;
    private Logger logger = new Logger();

    public ChargeRepositoryImpl(SyncService2 versionService, UserRepository chargeService) {
        versionProvider = versionService;
        chargeHelper = chargeService;
    }

    /**
     * Soft delete: the row stays in the table with operation type 2, a new version and a fresh
     * update time, so a later getChargesSince above the old version returns it. Emits the number
     * of rows updated, which is 0 when no row has the charge's id.
     */
    @Override
    public Observable<Integer> deleteCharge(Context context, @NonNull final UserCharge charge) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, charge.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(final Long version) {
                        // Every writer in this class, including mergeUserCharges, locks the same
                        // UserCharge.class monitor, so version stamping and saving never
                        // interleave between them within this process.
                        synchronized (UserCharge.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                // With a last version of 41 the row is saved with 42, which is
                                // above any sinceVersion up to 41.
                                final long curVersion = version + 1;
                                Date curDate = new Date();
                                Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                //操作类型 2：删除
                                charge.setOperationType(2);
                                charge.setVersion(curVersion);
                                charge.setUpdateTime(curDate);
                                return chargeDao.update(charge);
                            } catch (SQLException e) {
                                logger.error("deleteChargeRecord failed->" + charge, e);
                                // map cannot throw a checked exception, so the wrapped
                                // RuntimeException reaches subscribers through onError.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    /**
     * Deferred single lookup by primary key: nothing is read until subscription. A missing row
     * ends in onError with a NullPointerException rather than an emitted null, and a database
     * error is passed to onError.
     */
    @Override
    public Observable<UserCharge> getCharge(Context context, @NonNull final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                UserCharge charge = null;
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                    charge = chargeDao.queryForId(chargeId);
                    if (charge == null) {
                        subscriber.onError(new NullPointerException("user charge not found！ chargeId=" + chargeId));
                    } else {
                        subscriber.onNext(charge);
                        subscriber.onCompleted();
                    }
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Soft-deletes a charge found by id, where deleteCharge takes the record itself. Emits the
     * rows updated, or 0 when the stored row already has operation type 2.
     */
    @Override
    public Observable<Integer> deleteChargeById(Context context, @NonNull final String chargeId) {
        final Context appContext = context.getApplicationContext();
        //先获取充值
        Observable<UserCharge> cacheObservable = getCharge(appContext, chargeId);
        //再获取版本号
        Observable<Long> observable = cacheObservable
                .flatMap(new Func1<UserCharge, Observable<Long>>() {
                    @Override
                    public Observable<Long> call(UserCharge charge) {
                        return versionProvider.getLastVersion(appContext, charge.getUser().getUserId());
                    }
                });

        // getCharge is cold, so it is subscribed twice here, once directly and once through the
        // flatMap, and the charge is read from the database twice. zip pairs the charge with the
        // version fetched for its user. A missing charge fails both sources and ends in onError.
        return cacheObservable.zipWith(observable, new rx.functions.Func2<UserCharge, Long, Integer>() {
            @Override
            public Integer call(UserCharge charge, final Long version) {
                synchronized (UserCharge.class) {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    try {
                        Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                        int updateResult = 0;
                        //已删除的记录不再更新
                        if (charge != null && charge.getOperationType() != 2) {
                            final long curVersion = version + 1;
                            Date curDate = new Date();
                            charge.setOperationType(2);
                            charge.setVersion(curVersion);
                            charge.setUpdateTime(curDate);
                            updateResult = chargeDao.update(charge);
                        }
                        return updateResult;
                    } catch (SQLException e) {
                        logger.error("deleteChargeRecord failed->" + chargeId, e);
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * Marks a charge as changed without altering its contents or operation type. Only version and
     * update time move, so getChargesSince returns the row again for the old version.
     */
    @Override
    public Observable<Integer> touchCharge(Context context, @NonNull final UserCharge charge) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, charge.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        synchronized (UserCharge.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                final long curVersion = version + 1;
                                Date curDate = new Date();
                                Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                charge.setVersion(curVersion);
                                charge.setUpdateTime(curDate);
                                return chargeDao.update(charge);
                            } catch (SQLException e) {
                                logger.error("deleteChargeRecord failed->" + charge, e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    @Override
    public Observable<Integer> addOrModifyCharge(Context context, @NonNull final UserCharge userCharge, final boolean update) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, userCharge.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(final Long version) {
                        synchronized (UserCharge.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                Date curDate = new Date();
                                userCharge.setUpdateTime(curDate);
                                userCharge.setVersion(version + 1);
                                // Read before createOrUpdate so it reflects the stored state; it
                                // picks the operation type and is later compared with the new
                                // record by saveChargeImage.
                                UserCharge oldUserCharge = dbHelper.getUserChargeDao().queryForId(userCharge.getChargeId());
                                //操作类型 0：新增，1：修改
                                if (oldUserCharge != null) {
                                    userCharge.setOperationType(1);
                                } else {
                                    userCharge.setOperationType(0);
                                }

                                // ORMLite's createOrUpdate reports lines changed, and config
                                // writes are added to that count, so a modified charge plus an
                                // updated config emits 2.
                                int result = dbHelper.getUserChargeDao().createOrUpdate(userCharge).getNumLinesChanged();
                                AutoConfig config = null;
                                //如果设置为同步，并且是自动记账生成的充值
                                if (userCharge.getType() == 1 && !TextUtils.isEmpty(userCharge.getTypeId())) {
                                    config = dbHelper.getAutoConfigDao().queryForId(userCharge.getTypeId());
                                }
                                if (update && config != null) {
                                    //保存充值信息到自动记账中
                                    config.setUserCharge(userCharge);
                                    // Looked up again by the config's own id. The create branch
                                    // runs only when this lookup finds nothing, and the result is
                                    // passed to saveConfigImage as the old state.
                                    AutoConfig lastConfig = dbHelper.getAutoConfigDao().queryForId(config.getConfigId());
                                    if (lastConfig != null) {
                                        config.setOperationType(1);
                                        config.setUpdateTime(curDate);
                                        config.setVersion(version + 1);
                                        result += dbHelper.getAutoConfigDao().update(config);
                                    } else {
                                        config.setOperationType(0);
                                        config.setUpdateTime(curDate);
                                        config.setVersion(version + 1);
                                        result += dbHelper.getAutoConfigDao().create(config);
                                    }
                                    saveConfigImage(dbHelper, lastConfig, config);
                                }
                                //保存充值图片信息
                                saveChargeImage(dbHelper, oldUserCharge, userCharge);
                                return result;
                            } catch (SQLException e) {
                                logger.error("addOrModifyChargeRecord failed", e);
                            }
                            return 0;
                        }
                    }
                });

    }

    /**
     * 界面上传，服务器合并操作时保存/删除图片记录
     */
    private void saveChargeImage(DBHelper dbHelper, @Nullable UserCharge oldUserCharge, UserCharge curUserCharge) throws SQLException {
        // Keeps the image row whose id is the charge id in step with the charge. It is deleted
        // when the charge is soft-deleted or when its image url was cleared from a previously set
        // value, and left alone when both urls are empty. Otherwise it is created or replaced with
        // status 0, type 0 and the charge's thumbnail url. Only a failed save is swallowed; a
        // failed delete is thrown to the caller.
        if (curUserCharge.getOperationType() == 2) {
            dbHelper.getChargeImageDao().deleteById(curUserCharge.getChargeId());
        } else if (TextUtils.isEmpty(curUserCharge.getImgUrl())) {
            if (oldUserCharge != null && !TextUtils.isEmpty(oldUserCharge.getImgUrl())) {
                dbHelper.getChargeImageDao().deleteById(curUserCharge.getChargeId());
            }
            //else 两者均为空
        } else {
            try {
                ChargeImage chargeImage = new ChargeImage();
                chargeImage.setImageId(curUserCharge.getChargeId());
                chargeImage.setStatus(0);
                chargeImage.setImageName(curUserCharge.getImgUrl());
                chargeImage.setImageType(0);
                chargeImage.setThumbImageName(curUserCharge.getImgThumbUrl());
                chargeImage.setUpdateTime(new Date());

                dbHelper.getChargeImageDao().createOrUpdate(chargeImage);
            } catch (SQLException e) {
                //忽略图片记录保存失败
            }
        }
    }

    /**
     * 保存或删除自动记账配置图片
     */
    private void saveConfigImage(DBHelper dbHelper, @Nullable AutoConfig oldAutoConfig, AutoConfig curAutoConfig) throws SQLException {
        // Follows the same rules as saveChargeImage, but the image row is keyed by config id and
        // has type 1. Its thumbnail name is derived from the image name instead of being read from
        // a stored thumbnail url.
        if (curAutoConfig.getOperationType() == 2) {
            dbHelper.getChargeImageDao().deleteById(curAutoConfig.getConfigId());
        } else if (TextUtils.isEmpty(curAutoConfig.getImageUrl())) {
            if (oldAutoConfig != null && !TextUtils.isEmpty(oldAutoConfig.getImageUrl())) {
                dbHelper.getChargeImageDao().deleteById(curAutoConfig.getConfigId());
            }
            //都为空不做操作
        } else {
            //type = 1 自动记账
            try {
                ChargeImage chargeImage = new ChargeImage();
                chargeImage.setImageId(curAutoConfig.getConfigId());
                chargeImage.setStatus(0);
                chargeImage.setImageName(curAutoConfig.getImageUrl());
                chargeImage.setImageType(1);
                chargeImage.setThumbImageName(ImageUtils.getThumbName(chargeImage.getImageName()));
                chargeImage.setUpdateTime(new Date());

                dbHelper.getChargeImageDao().createOrUpdate(chargeImage);
            } catch (SQLException e) {
                //忽略图片记录保存失败
            }
        }
    }

    /**
     * Deferred query for every row of the user with iversion above version. Soft-deleted rows are
     * included because operation type is not filtered. Emits one list, which is empty when nothing
     * matches.
     */
    @Override
    public Observable<List<UserCharge>> getChargesSince(Context context, User userId, long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {
            @Override
            public void call(Subscriber<? super List<UserCharge>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<UserCharge, String> UserChargeDao = dbHelper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> queryBuilder = UserChargeDao.queryBuilder();
                    queryBuilder.where().eq("cuserid", userId).and().gt("iversion", version);
                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncUserCharge failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Runs synchronously and returns true at once for a null or empty list, without touching the
     * database. Otherwise it holds the UserCharge.class lock and does all work in one ORMLite
     * transaction. A failure rolls back both the version bump and all merged rows, and the method
     * returns false.
     */
    @Override
    public boolean mergeUserCharges(Context context, List<UserCharge> serverCharge, final long sinceVersion, final long protectVersion) {
        boolean result = true;
        if (serverCharge == null || serverCharge.size() == 0) {
            return result;
        }
        final Context appContext = context.getApplicationContext();
        synchronized (UserCharge.class) {
            final DBHelper dbHelper = DBHelper.getInstance(appContext);

            try {
                result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    /**
                     * Computes a result, or throws an exception if unable to do so.
                     *
                     * @return computed result
                     * @throws Exception if unable to compute a result
                     */
                    @Override
                    public Boolean call() throws Exception {
                        Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                        // Rows changed locally since the last sync (iversion above sinceVersion)
                        // are restamped to protectVersion + 1. With sinceVersion 10 and
                        // protectVersion 15, rows at 11 to 15 become 16. The update has no user
                        // filter, so it covers every user's rows in the table.
                        final long curVersion = protectVersion + 1;
                        UpdateBuilder<UserCharge, String> builder = chargeDao.updateBuilder();
                        builder.updateColumnValue("iversion", curVersion);
                        //将上次同步后本地修改过的记录版本号改为新版本号
                        builder.where().gt("iversion", sinceVersion);
                        builder.update();

                        for (UserCharge charge : serverCharge) {
                            charge.restoreForeignId();
                            // Only server charges with type 5 or lower are merged; others are
                            // dropped. A new id is inserted as it is, and a local row with type 2
                            // is never overwritten.
                            if (charge.getType() <= 5) {
                                UserCharge oldCharge = chargeDao.queryForId(charge.getChargeId());
                                if (oldCharge == null) {
                                    chargeDao.create(charge);
                                } else if (oldCharge.getOperationType() != 2) {
                                    //本地已删除的记录不再合并
                                    if (charge.getOperationType() == 2) {
                                        chargeDao.update(charge);
                                        saveChargeImage(dbHelper, oldCharge, charge);
                                    } else if (oldCharge.getUpdateTime().getTime() < charge.getUpdateTime().getTime()) {
                                        chargeDao.update(charge);
                                        // When the image url changed, the old image row is
                                        // removed. TextUtils.equals treats two nulls as equal.
                                        if (!TextUtils.equals(oldCharge.getImgUrl(), charge.getImgUrl())) {
                                            dbHelper.getChargeImageDao().deleteById(charge.getChargeId());
                                        }
                                    }
                                }
                            }

                        }
                        logger.info("mergeUserCharge check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                result = false;
                logger.error("mergeUserCharge failed", e);

            }
        }
        return result;
    }

    /**
     * Hard delete of every charge row of the user, bypassing soft delete, versions and the lock.
     * Returns the number of rows removed and throws SQLException to the caller.
     */
    @Override
    public int deleteUserCharges(Context context, User userId) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
        DeleteBuilder<UserCharge, String> builder = chargeDao.deleteBuilder();
        builder.where().eq("cuserid", userId.getUserId());
        return builder.delete();

    }

    /**
     * Emits the largest cbilldate of type-1 rows with the given cid as the stored string, or null
     * when no row matches. SQL errors are swallowed, so it always completes with one value.
     */
    @Override
    public Observable<String> getLastBillDate(Context context, final String billId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String billDate = null;
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    GenericRawResults<String[]> rawResults = dbHelper
                            .getUserChargeDao().queryRaw("select max(cbilldate) from bk_user_charge where ichargetype = 1 and cid = ?", billId);
                    String[] values = rawResults.getFirstResult();
                    billDate = values[0];
                } catch (SQLException e) {
                    //不抛异常。
                }
                subscriber.onNext(billDate);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * A null billId means no bill filter is added.
     */
    @Override
    public Observable<Date> getEarliestBillDate(Context context, String userId, @Nullable String bookId) {
        return getEarliestBillDate(context, userId, bookId, null);
    }

    /**
     * Emits the earliest bill date of the user's live charges, optionally narrowed to a book and a
     * bill, or null when no row matches.
     */
    @Override
    public Observable<Date> getEarliestBillDate(Context context, String userId, String bookId, @Nullable String billId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Date>() {
            @Override
            public void call(Subscriber<? super Date> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // The base filter drops soft-deleted rows and rows whose ibillid has five
                    // characters or fewer. Arguments are appended in the same order as the
                    // placeholders: user, then book, then bill.
                    String selectSQL = "select min(uc.cbilldate) from bk_user_charge uc where uc.cuserid=? and length(uc.ibillid) > 5 and uc.operatortype != 2";
                    String sqlWhere;
                    List<String> selectionArgs = new LinkedList<>();
                    selectionArgs.add(userId);
                    if (!TextUtils.isEmpty(bookId)) {
                        sqlWhere = selectSQL + " and cbooksid=? ";
                        selectionArgs.add(bookId);
                    } else {
                        sqlWhere = selectSQL;
                    }
                    if (!TextUtils.isEmpty(billId)) {
                        sqlWhere += " and uc.ibillid = ? ";
                        selectionArgs.add(billId);
                    }
                    String[] selectArgs = selectionArgs.toArray(new String[selectionArgs.size()]);
                    GenericRawResults<String[]> rawResults = dbHelper
                            .getUserChargeDao().queryRaw(sqlWhere, selectArgs);
                    String[] values = rawResults.getFirstResult();
                    String date = values[0];
                    if (TextUtils.isEmpty(date)) {
                        subscriber.onNext(null);
                    } else {
                        // Only the leading yyyy-MM-dd part is parsed, because parse(String)
                        // ignores trailing text, so the result is midnight in the default time
                        // zone. A parse failure goes to onError like any other exception.
                        subscriber.onNext(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date));
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Uses the same filters as getEarliestBillDate but emits a two-element list holding the
     * earliest and latest date. When no row matches, it emits null instead of a list.
     */
    @Override
    public Observable<List<Date>> getBillDateRange(Context context, String userId, @Nullable String bookId, @Nullable String billId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Date>>() {
            @Override
            public void call(Subscriber<? super List<Date>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    String selectSQL = "select min(uc.cbilldate) , max(uc.cbilldate) from bk_user_charge uc where uc.cuserid=? and length(uc.ibillid) > 5 and uc.operatortype != 2";
                    String sqlWhere;
                    List<String> selectionArgs = new LinkedList<>();
                    selectionArgs.add(userId);
                    if (!TextUtils.isEmpty(bookId)) {
                        sqlWhere = selectSQL + " and cbooksid=? ";
                        selectionArgs.add(bookId);
                    } else {
                        sqlWhere = selectSQL;
                    }
                    if (!TextUtils.isEmpty(billId)) {
                        sqlWhere += " and uc.ibillid = ? ";
                        selectionArgs.add(billId);
                    }
                    String[] selectArgs = selectionArgs.toArray(new String[selectionArgs.size()]);
                    GenericRawResults<String[]> rawResults = dbHelper
                            .getUserChargeDao().queryRaw(sqlWhere, selectArgs);
                    String[] values = rawResults.getFirstResult();
                    List<Date> result = new ArrayList<>();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    for (int i = 0; i < values.length; i++) {
                        String date = values[i];
                        // An empty min means no row matched, so null is emitted and the stream
                        // completes at once.
                        if (TextUtils.isEmpty(date)) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                            return;
                        }
                        result.add(dateFormat.parse(date));
                    }
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * For each live charge of the user that has no member-charge row yet, inserts one linking it
     * to member userId + "-0". The new row has id userId-chargeId, operation type 0, the same
     * amount, the current time and last version plus one; for example, user u1 and charge c9 give
     * id u1-c9 and member u1-0. Emits the number of rows inserted. This runs without the
     * UserCharge lock.
     */
    @Override
    public Observable<Integer> insertMemberCharges(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, user.getUserId())
                .flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(final Long version) {
                        final long nextVersion = version + 1;
                        // The write date is stored as text with milliseconds, while the date
                        // queries above parse only a day-level format.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                        String date = format.format(new Date());
                        try {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                            String sql = "insert into bk_member_charge(id, cmemberid, ichargeid, cwritedate, operatortype, imoney, iversion) " +
                                    "select uc.cuserid || '-' || uc.ichargeid, uc.cuserid || '-0', uc.ichargeid, ?, '0', uc.imoney, ? " +
                                    "from bk_user_charge uc left join bk_member_charge mc on uc.ichargeid = mc.ichargeid " +
                                    "where mc.ichargeid is null and uc.operatortype != 2  and uc.cuserid = ? ";
                            // The left join skips any charge that already has a member-charge row
                            // for any member, so repeating the call inserts nothing for charges
                            // already linked.
                            int result = chargeDao.executeRaw(sql, date, String.valueOf(nextVersion), user.getUserId());
                            return Observable.just(result);
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }
}
