/*
 * Stores and looks up User rows for the accounting app, each lookup returning an RxJava 1
 * Observable. Each callback resolves the shared DBHelper from the application context at
 * subscription, so subscribing twice repeats the query or write. Read failures go to onError, and
 * saveUser's wrapped exception reaches onError through map. saveUser chains on versionSource to
 * number the next version. mergeUsers runs synchronously, returns a success flag and also
 * refreshes JZApp's current user.
 */
package com.lormevio.accounting.manager.sync2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.manager.SyncService2;
import com.lormevio.accounting.manager.UserRepository;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Reads and writes User rows through the ORMLite DAOs from DBHelper. Every public method except
 * mergeUsers does its database work inside the callback given to Observable.create or map, not when the method
 * is called.
 */
public class UserRepositoryImpl implements UserRepository {

    /**
     * Used only to log SQL failures at debug level before they are passed on or turned into a
     * false result.
     */
    private Logger logger = new Logger();

    /**
     * Supplies the last stored version for a user id; only saveUser reads it, to compute the next
     * version.
     */
    private SyncService2 versionSource;

    public UserRepositoryImpl(SyncService2 versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * Finds the first row whose nickname and mobile number are both null. queryForFirst yields
     * null when no row matches, and that null is emitted as the single item.
     */
    @Override
    public Observable<User> loadUser(Context context) {
        // Only the application context is captured, so the deferred callback does not keep a
        // short-lived caller context alive until subscription.
        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<User, String> builder = dbHelper.getUserDao().queryBuilder();

                    builder.where().isNull("cnickname").and().isNull("cmobileno");
                    subscriber.onNext(builder.queryForFirst());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getDefaultUser failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Creates and inserts a brand-new user on every subscription. Each subscriber gets a fresh
     * random UUID and its own row, so two subscriptions create two users.
     */
    @Override
    public Observable<User> loadLocalUser(Context context) {
        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {

                Date curDate = new Date();
                User user = new User();
                user.setUserId(UUID.randomUUID().toString());
                user.setSource(AppUtils.getSource(appContext));
                user.setAddDate(curDate);
                // A new row starts with version set to the current epoch millis and operation type
                // 0; saveUser later moves it to type 1.
                user.setVersion(System.currentTimeMillis());
                user.setOperationType(0);
                user.setUpdateTime(curDate);
                user.setIMEI(AppUtils.getIMEI(appContext));
                // The extra is built from the user and attached before the user row is inserted,
                // so both share the same user.
                UserExtra userExtra = new UserExtra(user);
                user.setUserExtra(userExtra);

                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<User, String> userDao = dbHelper.getUserDao();
                    userDao.create(user);
                    // Default data is generated after the user row exists and before the extra row
                    // is written. The broad catch below sends any failure from these steps to
                    // onError.
                    GenerateDefaultUserData.addDefaultData(appContext, user);
                    dbHelper.getUserExtraDao().create(userExtra);
                    // Records creation time as a decimal string of epoch millis. It is read
                    // separately from the version clock, so the two can differ by a few
                    // milliseconds.
                    AppUtils.saveString(appContext, "SP_NO_LOGIN_USER_CREATE_DATE", String.valueOf(System.currentTimeMillis()));
                    subscriber.onNext(user);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    logger.d("generateNewUser failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * A null or empty id short-circuits to a single null item without touching the database.
     * Otherwise the lookup, including the extra fill-in, runs at subscription.
     */
    @Override
    public Observable<User> findUserById(Context context, String userId) {
        final String uid = userId;
        if (TextUtils.isEmpty(uid)) {
            return Observable.just((User) null);
        }
        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    subscriber.onNext(loadUser(dbHelper, uid));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getUserById failed, uid->" + uid, e);
                    subscriber.onError(e);
                }
            }
        });

    }

    /**
     * Looks the user up by primary key and returns null when absent. When the user's raw extra is
     * null, the extra is loaded from the UserExtra table under the same id, so callers get a user
     * with its extra attached where one is stored.
     */
    private User loadUser(DBHelper dbHelper, String uid) throws SQLException {
        User user = dbHelper.getUserDao().queryForId(uid);
        if (user != null && user.getRawUserExtra() == null) {
            user.setUserExtra(dbHelper.getUserExtraDao().queryForId(uid));
        }
        return user;
    }

    /**
     * With a null phone number this matches the first row whose cuserid column is null. Otherwise
     * it matches the first row whose cmobileno equals the number. The result is null if nothing
     * matches.
     */
    @Override
    public Observable<User> loadLocalUserById(Context context, String _phoneNum) {

        final Context appContext = context.getApplicationContext();
        final String phoneNum = _phoneNum;

        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<User, String> builder = dbHelper.getUserDao().queryBuilder();
                    if (phoneNum == null)
                        builder.where().isNull("cuserid");
                    else
                        builder.where().eq("cmobileno", phoneNum);
                    subscriber.onNext(builder.queryForFirst());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getUserByPhone failed, phoneNum->" + phoneNum, e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Nothing is written until the returned Observable is subscribed and getLastVersion emits.
     * Each emitted version triggers one update that stores last version plus one, for example 41
     * becomes 42, with operation type 1 and the current update time. The emitted Void item is
     * always null. If getLastVersion emits nothing, no write happens.
     */
    @Override
    public Observable<Void> saveUser(Context context, @NonNull final User user) {
        final Context appContext = context.getApplicationContext();


        return versionSource.getLastVersion(appContext, user.getUserId())
                .map(new Func1<Long, Void>() {
                    @Override
                    public Void call(Long version) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            user.setUpdateTime(new Date());
                            user.setVersion(version + 1);
                            user.setOperationType(1);
                            dbHelper.getUserDao().update(user);
                            // The extra row is updated only when the user has an extra, so a user
                            // without one saves just its main row.
                            if (user.getUserExtra() != null)
                                dbHelper.getUserExtraDao().update(user.getUserExtra());
                            return null;
                        } catch (SQLException e) {
                            logger.d("save user msg failed ->" + String.valueOf(user), e);
                            // map cannot throw checked exceptions, so the SQLException is wrapped,
                            // and RxJava delivers the wrapper to onError.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Emits the rows for this user's id whose iversion is strictly greater than the given version.
     * For version 100, a row at 100 is left out and one at 101 is included. The user is read only
     * at subscription, so it must be non-null by then.
     */
    @Override
    public Observable<List<User>> loadUsersSince(Context context, User user, long version) {
        final Context appContext = context.getApplicationContext();
        final User curUser = user;
        final long v = version;
        return Observable.create(new Observable.OnSubscribe<List<User>>() {
            @Override
            public void call(Subscriber<? super List<User>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<User, String> builder = dbHelper.getUserDao().queryBuilder();
                    builder.where().eq("cuserid", curUser.getUserId()).and().gt("iversion", v);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getSyncUser failed", e);
                    subscriber.onError(e);
                }
            }
        });

    }

    /**
     * Runs immediately on the calling thread. A null context, null list or empty list is a no-op
     * that reports true.
     */
    @Override
    public boolean mergeUsers(Context context, List<User> list) {
        if (context == null || list == null || list.size() == 0)
            return true;
        DBHelper helper = DBHelper.getInstance(context);
        try {
            Dao<User, String> userDao = helper.getUserDao();
            User curUser = JZApp.getCurrentUser();
            for (User u : list) {
                // Each incoming user gets a fresh extra that holds only its id, replacing whatever
                // extra it carried. The UserExtra table itself is not written here.
                u.setUserExtra(new UserExtra(u.getUserId()));
                // update rewrites existing rows by id and does not insert, so users not already
                // stored are not added.
                userDao.update(u);
                // When the merged user is the app's current user, it is reloaded from the database
                // so JZApp holds the stored row with its stored extra, not the incoming object.
                // JZApp.getCurrentUser() must be non-null for this comparison.
                if (curUser.getUserId().equals(u.getUserId())) {
                    JZApp.setCurrentUser(loadUser(helper, u.getUserId()));
                }
            }
            // A SQLException partway through returns false, but updates already made in earlier
            // iterations stay written.
            return true;
        } catch (SQLException e) {
            logger.d("mergeUserList failed!", e);
            return false;
        }
    }

    /**
     * Emits true when any row has a mobile number or a nickname. This is the opposite test to
     * loadUser(Context), which looks for a row with both fields null.
     */
    @Override
    public Observable<Boolean> hasUser(Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<User, String> builder = dbHelper.getUserDao().queryBuilder();
                    User user = builder.where().isNotNull("cmobileno").or().isNotNull("cnickname").queryForFirst();

                    subscriber.onNext(user != null);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("check hasLoginUser failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits every user row unfiltered. Failures go to onError without being logged, unlike the
     * other queries.
     */
    @Override
    public Observable<List<User>> listUsers(Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<User>>() {
            @Override
            public void call(Subscriber<? super List<User>> subscriber) {
                try {
                    subscriber.onNext(DBHelper.getInstance(appContext).getUserDao().queryForAll());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Re-keys a stored user from its current id to uid. The stored row is loaded with its extra,
     * given the new id, operation type 0 and a fresh timestamp, and then swapped in place of the
     * old row. The new user is emitted.
     */
    @Override
    public Observable<User> findUserByKey(Context context, final User user, final String uid) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    final Dao<User, String> userDao = dbHelper.getUserDao();
                    final User newUser = loadUser(dbHelper, user.getUserId());
                    newUser.setUserId(uid);
                    Date date = new Date();
                    newUser.setOperationType(0);
                    newUser.setUpdateTime(date);
                    // The version becomes the current epoch millis plus one, for example 1700
                    // becomes 1701.
                    newUser.setVersion(date.getTime() + 1);
                    UserExtra extra = newUser.getUserExtra();
                    // If the loaded user had an extra, its id is changed in place; otherwise a new
                    // extra keyed by uid is attached. Either way the emitted user carries an extra
                    // under the new id.
                    if (extra != null)
                        extra.setUserId(uid);
                    else
                        extra = new UserExtra(uid);
                    newUser.setUserExtra(extra);
                    // move the user row to the new id: drop the old row, insert under the new key
                    TransactionManager.callInTransaction(userDao.getConnectionSource(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // The delete runs before the create in the same transaction, so the
                            // create cannot collide even when uid equals the old id. Either both
                            // steps apply or neither does.
                            userDao.deleteById(user.getUserId());
                            userDao.create(newUser);
                            return null;
                        }
                    });
                    // The stored extra row is re-pointed by a column update that matches the old
                    // id. This runs after the transaction commits, separately from the user row
                    // swap.
                    UpdateBuilder<UserExtra, String> builder = dbHelper.getUserExtraDao().updateBuilder();
                    builder.updateColumnValue("cuserid", uid);
                    builder.where().eq("cuserid", user.getUserId());
                    builder.update();
                    subscriber.onNext(newUser);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
