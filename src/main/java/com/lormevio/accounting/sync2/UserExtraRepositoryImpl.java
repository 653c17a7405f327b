/*
 * Stores per-user extra records through ORMLite inside deferred Observables that emit rows changed
 * and pass SQLException to onError. saveUserExtra writes a whole record, inserting or replacing
 * it. updateTreeInfo loads the user's existing record, copies four tree fields from a server
 * response onto it, then updates it.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import com.lormevio.accounting.data.UserTreeResponse;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.manager.UserExtraService;
import com.j256.ormlite.dao.Dao;

import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;

public class UserExtraRepositoryImpl implements UserExtraService {

    @Override
    public Observable<Integer> saveUserExtra(Context context, final UserExtra userExtra) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    // createOrUpdate inserts when no row has the id and updates the row otherwise.
                    int num = DBHelper.getInstance(appContext).getUserExtraDao().createOrUpdate(userExtra).getNumLinesChanged();
                    subscriber.onNext(num);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> updateTreeInfo(Context context, final UserTreeResponse.UserTreeResults.UserTree userTree) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    String userId = userTree.getCuserid();
                    Dao<UserExtra, String> dao = DBHelper.getInstance(appContext).getUserExtraDao();
                    // A row for the user must already exist, since the fields are set on the
                    // loaded record before the update. Columns other than the four tree fields
                    // keep their stored values.
                    UserExtra userExtra = dao.queryForId(userId);
                    userExtra.setTreeDays(userTree.getIsignin());
                    userExtra.setTreeTime(userTree.getIsignindate());
                    userExtra.setTreeUrl(userTree.getUserTreeImg());
                    userExtra.setTreeGifUrl(userTree.getWateringImg());
                    int num = dao.update(userExtra);
                    subscriber.onNext(num);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
