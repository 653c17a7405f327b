/*
 * Stores reminders locally and syncs them by the same version scheme as members. Each edit stamps
 * the row with the user's last version plus one so getSyncReminds can collect it, and mergeReminds
 * folds server rows back in within one transaction. Alongside that, lastRemindDate records when a
 * reminder last fired; it is written without a version bump and kept when a newer server row
 * replaces the local one. Merges and edits or deletes of single reminders lock Remind.class, which
 * serializes them. Reads and edits are RxJava observables whose work runs on subscription.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.manager.RemindService;
import com.lormevio.accounting.manager.SyncService2;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements RemindService over the reminder DAO from the DBHelper singleton.
 */
public class RemindRepo implements RemindService {

    private SyncService2 versionService;

    private Logger logger = new Logger();

    public RemindRepo(SyncService2 service) {
        this.versionService = service;
    }

    /**
     * Emits the user's reminders with iversion strictly above version, the same bound that
     * getSyncMembers uses.
     */
    @Override
    public Observable<List<Remind>> getSyncReminds(Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Remind>>() {
            @Override
            public void call(Subscriber<? super List<Remind>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<Remind, String> queryBuilder = dbHelper.getRemindDao().queryBuilder();
                    queryBuilder.where().gt("iversion", version)
                            .eq("cuserid", user.getUserId()).and(2);
                    List<Remind> reminds = queryBuilder.query();
                    subscriber.onNext(reminds);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Same flow and return values as mergeMembers: empty input returns true and a failed
     * transaction returns false. Local deletes win over any remote change, and otherwise the later
     * updateTime decides.
     */
    @Override
    public boolean mergeReminds(Context context, final List<Remind> reminds, final long startVersion,
                                final long v) {

        if (reminds == null || reminds.size() == 0) {
            return true;
        }
        Context appContext = context.getApplicationContext();

        boolean mergeSuccess = true;
        synchronized (Remind.class) {
            final DBHelper dbHelper = DBHelper.getInstance(appContext);
            try {
                mergeSuccess = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), (new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                        final UpdateBuilder<Remind, String> updateBuilder = remindDao.updateBuilder();

                        // rows changed locally after startVersion move to the new version
                        updateBuilder.updateColumnValue("iversion", v + 1L);
                        // The filter is on version alone: with startVersion 10 and v 12, a row at
                        // 11 moves to 13.
                        updateBuilder.where().gt("iversion", startVersion);
                        updateBuilder.update();

                        for (Remind remind : reminds) {
                            remind.restoreForeignId();
                            Remind temp = remindDao.queryForId(remind.getRemindId());
                            if (temp == null) {
                                remindDao.create(remind);
                            } else {
                                if (temp.getOperationType() == 2) {
                                    // locally deleted rows are left as they are
                                } else if (remind.getOperationType() == 2) {
                                    // A remote delete overwrites the local row with the server row
                                    // as it is, its lastRemindDate included.
                                    remindDao.update(remind);
                                } else if (temp.getUpdateTime().getTime() < remind.getUpdateTime().getTime()) {
                                    // When the server row is newer it replaces the local one, but
                                    // the local lastRemindDate is carried over first, so a remote
                                    // edit does not reset when this reminder last fired on this
                                    // device.
                                    remind.setLastRemindDate(temp.getLastRemindDate());
                                    remindDao.update(remind);
                                }
                            }
                        }
                        logger.debug("mergeRemind check OperationType of add success");

                        return true;
                    }
                })).booleanValue();
            } catch (SQLException e) {
                mergeSuccess = false;
                logger.error("mergeRemind failed", e);
            }
        }
        return mergeSuccess;
    }

    /**
     * Emits all of the user's reminders, unsorted, with disabled and deleted rows included.
     * Exceptions.throwOrReport rethrows fatal errors and sends any other exception to onError.
     */
    @Override
    public Observable<List<Remind>> getRemindsByUser(Context context, final User user) {
        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<List<Remind>>() {
            @Override
            public void call(Subscriber<? super List<Remind>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<Remind, String> queryBuilder = dbHelper.getRemindDao().queryBuilder();
                    queryBuilder.where().eq("cuserid", user);
                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Exceptions.throwOrReport(e, subscriber);
                }
            }
        });
    }

    /**
     * Emits the row with that id, or null when no row matches.
     */
    @Override
    public Observable<Remind> getRemindById(Context context, final String remindId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Remind>() {
            @Override
            public void call(Subscriber<? super Remind> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Remind remind = dbHelper.getRemindDao().queryForId(remindId);
                    subscriber.onNext(remind);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Exceptions.throwOrReport(e, subscriber);
                }
            }
        });
    }

    /**
     * Changes only lastRemindDate. Version and updateTime stay as they are, so getSyncReminds does
     * not pick this change up. Emits the update count, or 0 when the id is unknown.
     */
    @Override
    public Observable<Integer> updateLastRemindDate(Context context, final String remindId, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> integerSubscriber) {
                try {
                    int count = 0;
                    // The read and the write both happen under the class lock, so a merge cannot
                    // replace the row between them.
                    synchronized (Remind.class) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                        Remind remind = remindDao.queryForId(remindId);
                        if (remind != null) {
                            remind.setLastRemindDate(date);
                            count = remindDao.update(remind);
                        }
                    }
                    integerSubscriber.onNext(count);
                    integerSubscriber.onCompleted();
                } catch (Exception e) {
                    Exceptions.throwOrReport(e, integerSubscriber);
                }
            }
        });
    }

    /**
     * Saves a reminder by id: it updates the row when one exists and creates it otherwise. Both
     * paths set operation type 1, a new version and a cleared lastRemindDate, so the fired date
     * starts empty again after an edit.
     */
    @Override
    public Observable<Integer> saveRemind(Context context, final Remind remind) {
        final Context appContext = context.getApplicationContext();

        return versionService.getLastVersion(appContext, remind.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                remind.setUpdateTime(new Date());
                remind.setOperationType(1);
                remind.setLastRemindDate(null);
                remind.setVersion(version + 1L);

                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                    // The existence check and the write share the lock, so another writer holding
                    // it cannot create the same id in between.
                    synchronized (Remind.class) {
                        Remind temp = remindDao.queryForId(remind.getRemindId());
                        if (temp != null) {
                            remind.setLastRemindDate(null);
                            return remindDao.update(remind);
                        } else {
                            return remindDao.create(remind);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Sets state to 1 to enable and 0 to disable, with a new version and operation type 1. Emits
     * the update count, or 0 when no row has the id; SQL failures become RuntimeExceptions
     * delivered as onError.
     */
    @Override
    public Observable<Integer> updateRemindState(Context context, User user, final String remindId, final boolean enable) {

        final Context appContext = context.getApplicationContext();
        return versionService.getLastVersion(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<Remind, String> remindDao = dbHelper.getRemindDao();

                    synchronized (Remind.class) {
                        Remind remind = remindDao.queryForId(remindId);
                        if (remind != null) {
                            remind.setUpdateTime(new Date());
                            remind.setOperationType(1);
                            remind.setVersion(version + 1L);
                            remind.setState(enable ? 1 : 0);
                            return remindDao.update(remind);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return 0;
            }
        });
    }

    /**
     * Soft delete: operation type 2 and a new version keep the row so the delete is uploaded, and
     * mergeReminds then leaves the row untouched whatever the server sends. The passed object is
     * written whole, not reloaded from the database.
     */
    @Override
    public Observable<Integer> deleteRemind(Context context, User user, final Remind remind) {
        final Context appContext = context.getApplicationContext();
        return versionService.getLastVersion(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                synchronized (Remind.class) {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    try {
                        Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                        remind.setOperationType(2);
                        remind.setVersion(version + 1L);
                        remind.setUpdateTime(new Date());
                        return remindDao.update(remind);
                    } catch (SQLException e) {
                        logger.error("delete remind failed->" + remind, e);
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * Hard-deletes all of the user's reminders and returns the count. A SQLException is printed
     * and turned into a return value of -1 instead of being thrown.
     */
    @Override
    public int deleteRemindsByUser(Context context, User user) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        try {
            DeleteBuilder<Remind, String> deleteBuilder = dbHelper.getRemindDao().deleteBuilder();
            deleteBuilder.where().eq("cuserid", user.getUserId());
            return deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
