package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;

import d.g_2;

import java.util.Date;
import java.util.List;

public interface RemindService {

    /**
     * Synchronous and returns an int directly, but unlike the other delete-by-user methods it
     * declares no SQLException.
     */
    int deleteRemindsByUser(Context context, User user);

    g_2<List<Remind>> getRemindsByUser(Context context, User user);

    g_2<Integer> saveRemind(Context context, Remind remind);

    g_2<List<Remind>> getSyncReminds(Context context, User user, long version);

    g_2<Integer> deleteRemind(Context context, User user, Remind remind);

    g_2<Integer> updateRemindState(Context context, User user, String name, boolean close);

    g_2<Remind> getRemindById(Context context, String id);

    g_2<Integer> updateLastRemindDate(Context context, String id, Date date);


    /**
     * Runs synchronously and returns a boolean, taking both a user version and a sync version.
     */
    boolean mergeReminds(Context context, List<Remind> reminds, long userVersion, long syncVersion);

}
