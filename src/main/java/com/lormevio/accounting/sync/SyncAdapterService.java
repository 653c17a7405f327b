package com.lormevio.accounting.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds AccountSyncAdapter for the system's periodic syncs of the app's account. One adapter
 * serves every bind, so syncs do not run side by side.
 */
public class SyncAdapterService extends Service {

    private static final Object lock = new Object();
    private static AccountSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new AccountSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
