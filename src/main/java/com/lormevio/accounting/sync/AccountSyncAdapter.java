/*
 * When the Android sync framework runs a sync for an account, the adapter looks up the local user
 * by the account name and asks SyncService to start the app's own sync for that user. The lookup
 * is an RxJava Observable, and a missing user or a failed lookup is only logged.
 */
package com.lormevio.accounting.sync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import rx.Subscriber;

public class AccountSyncAdapter extends AbstractThreadedSyncAdapter {
    public AccountSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Also forwards allowParallelSyncs, which lets the framework run syncs for different accounts
     * at the same time when true.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AccountSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(final Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        // A partial wake lock with a one-second timeout keeps the CPU awake while the lookup
        // starts, and the timeout lets the system release it.
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoAccountHelper");
        wakeLock.acquire(1000L);
        // userName stays null when the account name is empty, so loadLocalUserById receives null
        // in that case.
        String userName = null;
        if (AppUtils.isNotEmpty(account.name)) {
            userName = account.name;
        }
        ServiceFactory.getInstance().getUserStatService()
                .loadLocalUserById(getContext(), userName)
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed lookup is only logged, and no sync is requested.
                        new Logger().error("SyncAdapter onPerformSync error!", e);
                    }

                    @Override
                    public void onNext(User user) {
                        if (user != null) {
                            new Logger().info("SyncAdapter " + "onPerformSync" + "->" + account.name);
                            // Only a found user triggers a sync, keyed by the user's id rather
                            // than the account name.
                            SyncService.requestSync(getContext(), false, user.getUserId(), false);
                        } else {
                            new Logger().info("SyncAdapter " + "onPerformSync, not found that user! %s", account.name);
                        }
                    }
                });
    }
}
