/*
 * Keeps a user's account book types in a local ORMLite database and exposes reads and most writes
 * as RxJava Observables. The save, delete, remove and reorder methods first ask SyncService2 for
 * the user's latest sync version. They then stamp each row they change with that version plus one,
 * so getSyncBooksTypes, which returns rows above a given version, later picks them up.
 * deleteBooksType and removeBooksTypes do not remove rows: they set operatortype to 2, and
 * listings filter those rows out. mergeBooksTypes applies incoming sync rows in one transaction
 * and keeps local deletions and newer local edits.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.manager.BooksTypeService;
import com.lormevio.accounting.manager.SyncService2;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class BooksTypeRepository implements BooksTypeService {

    private Logger logger = new Logger();
    /**
     * Supplies the latest sync version per user id; the save, delete, remove and reorder methods
     * all wait on it before touching the database.
     */
    private SyncService2 syncSource;

    public BooksTypeRepository(SyncService2 syncSource) {
        this.syncSource = syncSource;
    }

    @Override
    public Observable<BooksType> getBooksTypeById(final Context context, final String typeId) {
        // The application context is captured because the query only runs when the Observable is
        // subscribed, possibly after the caller is gone.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<BooksType>() {
            @Override
            public void call(Subscriber<? super BooksType> subscriber) {
                try {
                    Dao<BooksType, String> booksTypeDao = DBHelper.getInstance(appContext).getBooksTypeDao();
                    // queryForId gives null when no row has this id, and that null is emitted as
                    // the single item rather than as an error.
                    BooksType booksType = booksTypeDao.queryForId(typeId);
                    subscriber.onNext(booksType);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getUserBooksTypeById failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<BooksType>> getBooksTypes(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BooksType>>() {
            @Override
            public void call(Subscriber<? super List<BooksType>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<BooksType, String> queryBuilder = helper.getBooksTypeDao().queryBuilder();
                    // Rows marked deleted (operatortype 2) are excluded, and the list is sorted by
                    // iorder ascending, so it matches the user's chosen order.
                    queryBuilder.where().eq("cuserid", user).and().ne("operatortype", 2);
                    queryBuilder.orderBy("iorder", true);
                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }

            }
        });
    }

    @Override
    public Observable<Integer> saveBooksType(final Context context, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        // flatMap defers all database work until the version arrives; a SQLException is rethrown
        // unchecked, which the Rx chain turns into onError.
        return syncSource.getLastVersion(appContext, booksType.getUser().getUserId()).flatMap(new Func1<Long, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    Dao<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
                    //check same booksType
                    QueryBuilder<BooksType, String> queryBuilder = booksTypeDao.queryBuilder();
                    // and(4) joins the four preceding clauses: same name, a different id, same
                    // user and not deleted. Any match means a live book with this name already
                    // exists, so 0 is emitted and nothing is written.
                    queryBuilder.where()
                            .eq("cbooksname", booksType.getName())
                            .ne("cbooksid", booksType.getBooksId())
                            .eq("cuserid", booksType.getUser())
                            .ne("operatortype", 2).and(4);
                    if (queryBuilder.queryForFirst() != null) {
                        return Observable.just(0);
                    } else {
                        Date now = new Date();
                        booksType.setAddDate(now);
                        booksType.setUpdateTime(now);
                        // Example: if the last synced version is 41, the row is stamped 42, so a
                        // later getSyncBooksTypes call with version 41 will include it.
                        booksType.setVersion(version + 1);

                        // Locking on BooksType.class keeps the exists check, the order lookup and
                        // the insert or update together against the other writers here that lock
                        // the same object.
                        synchronized (BooksType.class) {
                            boolean exists = booksTypeDao.queryForId(booksType.getBooksId()) != null;

                            if (!exists) {
                                // A new book is placed after the user's current highest iorder,
                                // for example max 3 gives order 4; existing books keep their
                                // order.
                                String sql = "select max(iorder) from bk_books_type where cuserid = ?";
                                int order = (int) booksTypeDao.queryRawValue(sql, booksType.getUser().getUserId());
                                booksType.setOrder(order + 1);
                            }

                            if (exists) {
                                booksTypeDao.update(booksType);
                            } else {
                                booksTypeDao.create(booksType);
                                //新建账本时，生成默认的账单数据
                                GenerateDefaultUserData.addDefaultUserBillDataForBooks(helper, booksType.getUser(), version + 1, booksType);
                            }
                        }
                        // 1 means the book was written, whether it was inserted or updated.
                        return Observable.just(1);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> deleteBooksType(final Context context, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return syncSource.getLastVersion(appContext, booksType.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    Dao<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
                    int count = 0;
                    //delete BooksType's ChargePeriodConfig
                    String deleteConfigSQL = "update bk_charge_period_config set operatortype=2 where cbooksid=?";
                    // The book's period configs are marked deleted first. The returned count adds
                    // those rows to the book row, so it can exceed 1.
                    count += helper.getAutoConfigDao().updateRaw(deleteConfigSQL, booksType.getBooksId());
                    synchronized (BooksType.class) {
                        booksType.setOperationType(2);
                        booksType.setUpdateTime(new Date());
                        booksType.setVersion(version + 1);
                        // update writes every column from the passed object, so it must carry the
                        // book's current name, order and other fields.
                        count += booksTypeDao.update(booksType);
                    }
                    return count;
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> removeBooksTypes(final Context context, final User user, final List<BooksType> booksTypes, final boolean userCharges) {
        final Context appContext = context.getApplicationContext();
        // All books in the list share one version, the user's last version plus one.
        return syncSource.getLastVersion(appContext, user.getUserId()).flatMap(new Func1<Long, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    Dao<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
                    int count = 0;
                    synchronized (BooksType.class) {
                        // For each book, the book row is marked deleted, then its charges if
                        // requested, then its period configs. The emitted count totals every row
                        // touched.
                        for (BooksType booksType : booksTypes) {
                            booksType.setOperationType(2);
                            booksType.setUpdateTime(new Date());
                            booksType.setVersion(version + 1);
                            count += booksTypeDao.update(booksType);

                            //delete user charge
                            if (userCharges) {
                                UpdateBuilder<UserCharge, String> updateUserCharge = helper.getUserChargeDao().updateBuilder();
                                updateUserCharge.updateColumnValue("operatortype", 2);
                                updateUserCharge.updateColumnValue("iversion", version + 1);
                                updateUserCharge.updateColumnValue("cwritedate", new Date());
                                // and(3) limits the update to this book's charges for the same
                                // user that are not already deleted. The charges also get the new
                                // version and write date so they sync.
                                updateUserCharge.where()
                                        .eq("cbooksid", booksType.getBooksId())
                                        .ne("operatortype", 2)
                                        .eq("cuserid", booksType.getUser()).and(3);
                                count += updateUserCharge.update();
                            }

                            //delete BooksType's ChargePeriodConfig
                            String deleteConfigSQL = "update bk_charge_period_config set operatortype=2 where cbooksid=?";
                            count += helper.getAutoConfigDao().updateRaw(deleteConfigSQL, booksType.getBooksId());
                        }
                    }
                    return Observable.just(count);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public Observable<List<BooksType>> getSyncBooksTypes(final Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BooksType>>() {
            @Override
            public void call(Subscriber<? super List<BooksType>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<BooksType, String> queryBuilder = helper.getBooksTypeDao().queryBuilder();
                    // Deleted rows are included on purpose, so deletions reach the other side. The
                    // comparison is strictly greater than the given version.
                    queryBuilder.where().eq("cuserid", user).and().gt("iversion", version);
                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncBooksType failed", e);
                    subscriber.onError(e);
                }

            }
        });
    }

    @Override
    public boolean mergeBooksTypes(Context context, final List<BooksType> booksTypes, final long version, final long maxVersion) {
        // A null or empty list counts as success without opening a transaction.
        if (booksTypes == null || booksTypes.size() == 0) {
            return true;
        }
        boolean result = true;
        Context appContext = context.getApplicationContext();
        synchronized (BooksType.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                // Everything below runs in one transaction. A SQLException out of it is logged and
                // reported as false instead of being thrown.
                result = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                     @Override
                     public Boolean call() throws Exception {

                         Dao<BooksType, String> booksTypeDao = helper.getBooksTypeDao();

                         //reset version flag
                         UpdateBuilder<BooksType, String> updateByVersion = booksTypeDao.updateBuilder();
                         // Local rows changed after the given version are moved above maxVersion,
                         // so they still count as newer than the merged data. Example: version 10,
                         // maxVersion 15, a local row at 12 becomes 16.
                         updateByVersion.updateColumnValue("iversion", maxVersion + 1);
                         updateByVersion.where().gt("iversion", version);
                         updateByVersion.update();

                         for (BooksType booksType : booksTypes) {
                             booksType.restoreForeignId();
                             // Incoming rows are stored with their own version and dates, not
                             // stamped with a new version.
                             BooksType localBooksType = booksTypeDao.queryForId(booksType.getBooksId());

                             //not exist, add to db
                             if (localBooksType == null) {
                                 booksTypeDao.create(booksType);
                                 continue;
                             }

                             //the local booksType is deleted, ignore this data
                             if (localBooksType.getOperationType() == 2) {
                                 continue;
                             }
                             //get deleted flag, delete local item
                             if (booksType.getOperationType() == 2) {
                                 booksTypeDao.update(booksType);
                                 continue;
                             }

                             //compare update time
                             if (localBooksType.getUpdateTime().getTime() <
                                     booksType.getUpdateTime().getTime()) {
                                 booksTypeDao.update(booksType);
                             }
                         }
                         logger.info("mergeBooksType check OperationType of add success");
                         return true;
                     }
                 });

            } catch (SQLException e) {
                logger.error("mergeBooksType failed", e);
                result = false;
            }
        }
        return result;
    }

    @Override
    public int deleteAllBooksTypes(Context context, User user) throws SQLException {
        // This is a hard delete of every row for the user, including rows marked deleted, with no
        // version stamp or lock. A SQLException goes straight to the caller.
        DBHelper helper = DBHelper.getInstance(context);
        Dao<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
        DeleteBuilder<BooksType, String> deleteBuilder = booksTypeDao.deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    @Override
    public Observable<Integer> updateBooksTypeOrder(Context context, final List<BooksType> changedOrderTypes) {

        Context appContext = context.getApplicationContext();

        // An empty or null list emits 0 at once, without asking for a version.
        if (changedOrderTypes == null || changedOrderTypes.size() == 0) {
            return Observable.just(0);
        }

        // The version is looked up for the first book's user and applied to every book in the
        // list.
        return syncSource.getLastVersion(appContext, changedOrderTypes.get(0).getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        final DBHelper helper = DBHelper.getInstance(appContext);
                        try {
                            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    Dao<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
                                    for (BooksType booksType : changedOrderTypes) {
                                        // Only books already stored are changed, and only their
                                        // order is copied from the passed object. They are also
                                        // marked operatortype 1 with the new time and version. Ids
                                        // with no stored row are skipped but still counted in the
                                        // returned size.
                                        BooksType existOne = booksTypeDao.queryForId(booksType.getBooksId());
                                        if (existOne != null) {
                                            existOne.setUpdateTime(now);
                                            existOne.setOperationType(1);
                                            existOne.setVersion(version + 1);
                                            existOne.setOrder(booksType.getOrder());
                                            booksTypeDao.update(existOne);
                                        }
                                    }
                                    return changedOrderTypes.size();
                                }
                            });
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }
}
