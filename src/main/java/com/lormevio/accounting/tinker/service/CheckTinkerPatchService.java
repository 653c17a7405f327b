package com.lormevio.accounting.tinker.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by SyncService on each sync to look for a Tinker patch for this build. The patch server
 * is not part of this build, so there is never a patch to fetch: the service stops at once.
 */
public class CheckTinkerPatchService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
