/*
 * Lets the current user pick a date range and an email address, then asks the server to email an
 * export of their records for that range. setWindowBackground queries the user's bill date range:
 * the first date becomes minDate and, unless a range was restored from saved state, the two dates
 * become the default start and end. updateDateRange writes the range and minDate into the text
 * views. The range is changed through DataExportSegmentPickActivity and onActivityResult, and
 * releaseSubscriptions validates the input, posts the form and, on success, stores the email as
 * the user's last one and closes.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.FormBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.HttpClient;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Patterns;
import com.lormevio.accounting.util.ResponseCallback;
import com.lormevio.accounting.manager.ServiceFactory;

import rx.Subscriber;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataExportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code used for both date pickers; onActivityResult handles either result the same
     * way.
     */
    private final static int REQUEST_CODE_SEGMENT_PICK = 291;

    private View rootView;
    /**
     * Start and end of the export range; null is saved as -1 and restored back to null.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Earliest date passed to the pickers and shown in the greeting; it starts as now and is
     * replaced by the first date from the range query.
     */
    private Date minDate;
    // True when the range came from saved state and must survive the reload.
    private boolean restoredRange;

    private Logger logger = new Logger();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_export);
        minDate = new Date();
        if (savedInstanceState != null) {
            // The -1 sentinels written by onSaveInstanceState map back to null for start and end,
            // while a missing minimum keeps the current time set above.
            long start = savedInstanceState.getLong("mStartDate");
            long end = savedInstanceState.getLong("mEndDate");
            long min = savedInstanceState.getLong("mMinDate");

            startDate = start == -1 ? null : new Date(start);
            endDate = end == -1 ? null : new Date(end);
            minDate = min == -1 ? minDate : new Date(min);
            restoredRange = true;
        } else {
            // Without saved state, both ends start at today until the range query overwrites them.
            startDate = new Date();
            endDate = new Date();
        }
        setWindowBackground();
        applyToolbarStyle();
        // Shows the initial or restored range; onNext calls updateDateRange again with the queried
        // one.
        updateDateRange(startDate, endDate);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null dates are stored as -1 so onCreate can tell them apart from a real timestamp.
        outState.putLong("mStartDate", startDate == null ? -1 : startDate.getTime());
        outState.putLong("mEndDate", endDate == null ? -1 : endDate.getTime());
        outState.putLong("mMinDate", minDate == null ? -1 : minDate.getTime());
        super.onSaveInstanceState(outState);
    }

    private void applyToolbarStyle() {
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        findViewById(R.id.commit).setOnClickListener(this);
        ViewHolderUtil.findView(rootView, R.id.container_start_time).setOnClickListener(this);
        ViewHolderUtil.findView(rootView, R.id.container_end_time).setOnClickListener(this);
        ViewHolderUtil.findView(rootView, R.id.take_account).setOnClickListener(this);
        final EditText emailEdit = (EditText) ViewHolderUtil.findView(rootView, R.id.email_address);
        User u = JZApp.getCurrentUser();
        // Prefills the email box with the last address an export succeeded for and puts the cursor
        // at its end.
        emailEdit.setText(u.getUserExtra().getLastEmail());
        emailEdit.setSelection(emailEdit.length());
    }

    private void setWindowBackground() {
        User user = JZApp.getCurrentUser();
        showProgressDialog();
        addSubscription(
                ServiceFactory.getInstance().getUserChargeService().getBillDateRange(this, user.getUserId(), null, null)
                        .compose(JZApp.workerThreadChange())
                        .subscribe(new Subscriber<List<Date>>() {
                            @Override
                            public void onCompleted() {
                                dismissProgressDialog();
                            }

                            @Override
                            public void onError(Throwable e) {
                                dismissProgressDialog();
                                setEmptyStateVisible(true);
                                logger.d("loadUserAccountStartDate failed!", e);
                            }

                            @Override
                            public void onNext(List<Date> dates) {
                                // A null list switches to the empty view; otherwise the first date
                                // is the earliest bill date and the second is the default end.
                                setEmptyStateVisible(dates == null);
                                if (dates != null) {
                                    minDate = dates.get(0);
                                    // A restored range is kept so recreating the page does not
                                    // reset the user's choice; only minDate is updated.
                                    if (!restoredRange) {
                                        startDate = dates.get(0);
                                        endDate = dates.get(1);
                                    }
                                    updateDateRange(startDate, endDate);
                                }
                            }
                        })
        );
    }

    /**
     * Toggles between the empty view and the content so that exactly one of them is visible.
     */
    private void setEmptyStateVisible(boolean isEmptyState) {
        View emptyView = ViewHolderUtil.findView(rootView, R.id.empty_list);
        View dataView = ViewHolderUtil.findView(rootView, R.id.content);
        if (isEmptyState) {
            emptyView.setVisibility(View.VISIBLE);
            dataView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            dataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores both dates in the fields before formatting; a null date leaves its text view
     * unchanged rather than clearing it.
     */
    private void updateDateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        TextView startTimeTV = (TextView) ViewHolderUtil.findView(rootView, R.id.start_time);
        TextView endTimeTV = (TextView) ViewHolderUtil.findView(rootView, R.id.end_time);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
        if (startDate != null)
            startTimeTV.setText(sdf.format(startDate));
        if (endDate != null)
            endTimeTV.setText(sdf.format(this.endDate));

        TextView hint_tv = (TextView) ViewHolderUtil.findView(rootView, R.id.tv_friendly_hint);
        // minDate is formatted unconditionally, so it must be non-null whenever this runs.
        hint_tv.setText(String.format("亲爱的用户，\n您在%s开始了记账之旅", sdf.format(minDate)));
    }

    /**
     * Validates in order: a non-empty email, the email pattern, then both dates set; the first
     * failure shows its message and nothing is sent.
     */
    private void releaseSubscriptions() {
        EditText emailEdit = (EditText) ViewHolderUtil.findView(rootView, R.id.email_address);
        final String email = emailEdit.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            emailEdit.setError("请输入邮箱地址");
            showThrottledToast("请输入邮箱地址");
        } else if (!Patterns.EMAIL.matcher(email).matches()) {
            emailEdit.setError("邮箱格式不正确");
            showThrottledToast("邮箱格式不正确");
        } else if (startDate == null || endDate == null) {
            showThrottledToast("请选择起始和结束时间");
        } else {
            final String userId = JZApp.getCurrentUser().getUserId();
            // Dates go to the server in yyyy-MM-dd form, unlike the yyyy.MM.dd form shown on
            // screen.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            FormBody.Builder params = new FormBody.Builder()
                    .add("cuserId", userId)
                    .add("beginDate", sdf.format(startDate))
                    .add("endDate", sdf.format(endDate))
                    .add("email", email);

            showProgressDialog();

            HttpClient.post(this, ApiUrls.EXPORT_EMAIL, params, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    dismissProgressDialog();
                    // Code 1 is the only success value; any other code shows the server message
                    // and leaves the page open.
                    if (response.getCode() == 1) {
                        showThrottledToast("数据已导出，请稍后检查您的邮箱！");
                        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                        userExtra.setLastEmail(email);
                        // The successful address is saved as the last email in the background, and
                        // the result of the save is not observed.
                        ServiceFactory.getInstance().getUserExtraService().saveUserExtra(JZApp.getAppContext(), userExtra)
                                .subscribeOn(JZApp.workerScheduler()).subscribe();
                        finish();
                    } else {
                        showThrottledToast("导出出错：" + response.getMessage());
                        logger.d("导出出错：" + response.getMessage());
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick is applied, and a -1 extra keeps the existing date for that end.
        if (requestCode == REQUEST_CODE_SEGMENT_PICK && resultCode == Activity.RESULT_OK) {
            long start = data.getLongExtra("RESULT_START_DATE", -1);
            long end = data.getLongExtra("RESULT_END_DATE", -1);
            startDate = start == -1 ? startDate : new Date(start);
            endDate = end == -1 ? endDate : new Date(end);
            updateDateRange(startDate, endDate);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_start_time: {
                // Both pickers are refused while minDate is null; the start picker gets -1 in the
                // slot where the end picker gets the current start date.
                if (minDate == null)
                    showThrottledToast("数据读取中，请稍后...");
                else
                    startActivityForResult(DataExportSegmentPickActivity.createIntent(this,
                            minDate.getTime(), -1, endDate == null ? -1 : endDate.getTime()),
                            REQUEST_CODE_SEGMENT_PICK);
            }
            break;
            case R.id.container_end_time: {
                if (minDate == null)
                    showThrottledToast("数据读取中，请稍后...");
                else
                    startActivityForResult(DataExportSegmentPickActivity.createIntent(this,
                            minDate.getTime(), startDate == null ? -1 : startDate.getTime(),
                            endDate == null ? -1 : endDate.getTime()), REQUEST_CODE_SEGMENT_PICK);
            }
            break;
            case R.id.take_account: {
                // Opens the add-record page and closes this one.
                startActivity(new Intent(this, AddRecordActivity.class));
                finish();
            }
            break;
            case R.id.commit: {
                releaseSubscriptions();
            }
            break;
        }
    }
}
