package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.data.LoginResult;
import com.lormevio.accounting.db.User;

import rx.Observable;

public interface SyncService2 {

    /**
     * Synchronous, returning an int directly; every other method here returns an Observable result.
     */
    int addSyncRecord(Context context, User user, long time, int status);

    /**
     * The trailing varargs let a single call cover several record classes.
     */
    Observable<Boolean> hasDataToSync(Context context, User user, long version, Class... clazz);

    Observable<Long> getMaxModifyDate(Context context, User user, Class... classes);

    /**
     * 重置上次同步时间
     */
    Observable<Integer>  resetSyncTime(Context context,User user);

    Observable<Boolean> updateOldUserMsg(Context context, User user, LoginResult.LoginPayload msg);

    Observable<Long> getLastSyncSucTime(Context context, String useId);

    Observable<Long> getLastVersion(Context context, String useId);

    /**
     * Number of the user's rows in the synced tables changed after the last successful sync.
     */
    Observable<Integer> countUnsynced(Context context, User user);
}
