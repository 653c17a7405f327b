package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.data.LoginResult;
import com.lormevio.accounting.db.User;

import d.g_2;

public interface SyncService2 {

    /**
     * Synchronous, returning an int directly; every other method here returns a g_2 result.
     */
    int addSyncRecord(Context context, User user, long time, int status);

    /**
     * The trailing varargs let a single call cover several record classes.
     */
    g_2<Boolean> hasDataToSync(Context context, User user, long version, Class... clazz);

    g_2<Long> getMaxModifyDate(Context context, User user, Class... classes);

    /**
     * 重置上次同步时间
     */
    g_2<Integer>  resetSyncTime(Context context,User user);

    g_2<Boolean> updateOldUserMsg(Context context, User user, LoginResult.LoginPayload msg);

    g_2<Long> getLastSyncSucTime(Context context, String useId);

    g_2<Long> getLastVersion(Context context, String useId);
}
