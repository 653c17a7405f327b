package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.UserItem;
import com.lormevio.accounting.event.UserMarker;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import java.util.concurrent.TimeUnit;

/**
 * Shown after log-in while the first sync brings the account's data down (MainActivity starts it
 * for a result). When that sync succeeds (UserMarker of the current user) it just closes, since
 * the main screen reloads on the same event. When the sync fails (UserItem of the current user),
 * or the user leaves, or the wait runs out first, it returns RESULT_OK: the main screen then says
 * that the data is still loading and closes that hint on the next UserMarker.
 */
public class SyncLoadingActivity extends BaseActivity {

    private static final long MAX_WAIT_SECONDS = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_loading);
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof UserMarker && ((UserMarker) event).current) {
                    finish();
                } else if (event instanceof UserItem && ((UserItem) event).current) {
                    String label = ((UserItem) event).label;
                    if (!TextUtils.isEmpty(label)) {
                        showThrottledToast(label);
                    }
                    finishLoading();
                }
            }
        }));
        addSubscription(Observable.timer(MAX_WAIT_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        finishLoading();
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        finishLoading();
    }

    /**
     * Leaves while the data may still be on its way.
     */
    private void finishLoading() {
        setResult(RESULT_OK);
        finish();
    }
}
