/*
 * Declares the operations of a user store: loading, merging, saving and querying User records. All
 * of them take a Context, and all but mergeUsers return rx Observables; mergeUsers answers
 * synchronously with a boolean.
 */
package com.lormevio.accounting.manager;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.User;

import rx.Observable;

import java.util.List;

public interface UserRepository {

    Observable<User> loadUser(Context context);

    boolean mergeUsers(Context context, List<User> users);

    Observable<User> loadLocalUser(Context context);

    Observable<User> loadLocalUserById(Context context, String userId);

    Observable<Boolean> hasUser(Context context);

    /**
     * Returns Observable<Void>, so a subscriber learns only of completion or error, never of a
     * saved value.
     */
    Observable<Void> saveUser(Context context, @NonNull User user);

    Observable<List<User>> loadUsersSince(Context context, User user, long userVersion);

    Observable<User> findUserByKey(Context context, User user, String userKey);

    Observable<User> findUserById(Context context, String queryUserId);

    Observable<List<User>> listUsers(Context context);

}
