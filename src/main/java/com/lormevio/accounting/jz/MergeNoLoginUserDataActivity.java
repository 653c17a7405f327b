package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.ToggleHolder;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.sync.UserAccountMergeHelper;

import rx.Subscriber;
import rx.functions.Action1;

/**
 * Asks whether the records made on this device before logging in go into the account logged in
 * now (UserAccountMergeHelper opens it after a sync finds some). Merging runs in SyncService,
 * which reports with ToggleHolder; declining moves the account's offline sync version on, so the
 * same records are not offered again.
 */
public class MergeNoLoginUserDataActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_no_login_user_data);
        findViewById(R.id.merge_ok).setOnClickListener(this);
        findViewById(R.id.merge_cancel).setOnClickListener(this);
        addSubscription(JZApp.getEBus().toObservable(ToggleHolder.class).subscribe(new Action1<ToggleHolder>() {
            @Override
            public void call(ToggleHolder result) {
                dismissProgressDialog();
                showThrottledToast(result.flag ? "数据合并成功" : "数据合并失败");
                finish();
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.merge_ok:
                showProgressDialog();
                setProgressCancelable(false);
                SyncService.requestMergeNoLoginUserData(getApplicationContext(), JZApp.getCurrentUser().getUserId());
                break;
            case R.id.merge_cancel:
                addSubscription(UserAccountMergeHelper.saveOffLineSyncVersion(getApplicationContext(), JZApp.getCurrentUser())
                        .compose(JZApp.<Integer>workerThreadChange())
                        .subscribe(new Subscriber<Integer>() {
                            @Override
                            public void onCompleted() {
                                finish();
                            }

                            @Override
                            public void onError(Throwable e) {
                                logger.d("skip merge failed!", e);
                                finish();
                            }

                            @Override
                            public void onNext(Integer integer) {
                            }
                        }));
                break;
        }
    }
}
