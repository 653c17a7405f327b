/*
 * Contract for a user's reminders: saving, listing, looking up by id, switching on or off by name,
 * recording the last reminder date, deleting and syncing. All methods return Observables except
 * deleteRemindsByUser and mergeReminds.
 */
package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.util.Date;
import java.util.List;

public interface RemindService {

    /**
     * Synchronous and, unlike the bulk deletes of the other services, declares no SQLException.
     */
    int deleteRemindsByUser(Context context, User user);

    Observable<List<Remind>> getRemindsByUser(Context context, User user);

    Observable<Integer> saveRemind(Context context, Remind remind);

    Observable<List<Remind>> getSyncReminds(Context context, User user, long version);

    Observable<Integer> deleteRemind(Context context, User user, Remind remind);

    /**
     * Selects reminders by name and sets their closed state from the boolean flag.
     */
    Observable<Integer> updateRemindState(Context context, User user, String name, boolean close);

    Observable<Remind> getRemindById(Context context, String id);

    Observable<Integer> updateLastRemindDate(Context context, String id, Date date);


    /**
     * Same synchronous merge shape as the other services: a list, a user version and a sync
     * version.
     */
    boolean mergeReminds(Context context, List<Remind> reminds, long userVersion, long syncVersion);

}
