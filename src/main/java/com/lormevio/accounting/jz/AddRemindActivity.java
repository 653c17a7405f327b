/*
 * Runs the screen for creating or editing one reminder: it reads an optional Remind from the
 * launching Intent, fills the form, and saves or deletes the record through the remind service.
 * Every change of cycle, time or next date writes straight into the shared remind object and then
 * re-checks the date. That date check (releaseSubscriptions) can move the date itself by calling
 * setNextDate again. The initializing flag hides the month-day warning while an existing reminder
 * is being loaded. Save and delete results come back through Rx subscribers, which refresh alarms,
 * close the screen and post a RemindPosition event.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.adapter.ViewHolderUtil.findView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.AlarmClockDialog;
import com.lormevio.accounting.dialog.AutoAccountCycleDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.event.RemindPosition;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.sync.AccountRemindService;
import com.lormevio.accounting.util.AppUtils;

import rx.Subscriber;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class AddRemindActivity extends BaseActivity implements View.OnClickListener, AlarmClockDialog.OnTimeSetListener, AutoAccountCycleDialog.OnCycleSelectedListener {

    /**
     * The single record that every handler reads and changes; onCreate makes sure it is never
     * null.
     */
    private Remind remind;
    /**
     * True only when a Remind came in through the Intent; it picks the title, whether the delete
     * button shows, and the event code sent after saving.
     */
    private boolean isEditMode = false;
    /**
     * Built on first use by showMonthDayWarning and reused afterwards, with only its message
     * replaced.
     */
    private Dialog warningDialog;

    private View rootView;

    public static final String EXTRA_REMIND = "PARAM_REMIND";
    public static final String EXTRA_TITLE = "PARAM_TITLE";

    public static final String EXTRA_SAVE_REMIND = "PARAM_SAVE_REMIND";

    private AutoAccountCycleDialog cycleDialog;
    private AlarmClockDialog timeDialog;
    private DatePickerDialog dateDialog;

    public static Intent createIntent(Context context, @Nullable Remind remind) {
        return createIntent(context, remind, true);
    }


    public static Intent createIntent(Context context, @Nullable Remind remind,
                                      boolean isEditMode) {
        return createIntent(context, remind, isEditMode, null, -1);
    }

    /**
     * Only the remind and the title are put into the Intent; edit mode is decided later in
     * onCreate from whether the remind extra is present.
     */
    public static Intent createIntent(Context context, @Nullable Remind remind,
                                      boolean isEditMode, String title, long thirdBookId) {
        Intent intent = new Intent(context, AddRemindActivity.class);
        intent.putExtra(EXTRA_REMIND, remind);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    /**
     * Set to isEditMode while setWindowBackground loads the form, so loading a saved monthly
     * reminder on day 29 to 31 does not pop up the warning dialog.
     */
    private boolean initializing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock_setup);
        remind = getIntent().getParcelableExtra(EXTRA_REMIND);
        isEditMode = remind != null;
        if (remind == null) {
            // A new reminder gets a random UUID as its id, so it can be saved as a new record.
            remind = new Remind(UUID.randomUUID().toString());
            isEditMode = false;
        }
        // Order matters: applyToolbarStyle sets rootView, and setWindowBackground looks up views
        // through it.
        applyToolbarStyle();
        setWindowBackground();
    }


    private void applyToolbarStyle() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        TextView textTitle = (TextView) findViewById(R.id.remind_title);
        if (TextUtils.isEmpty(title)) {
            // A title passed in the Intent wins; otherwise the default title depends on whether
            // this is an edit or an add.
            title = isEditMode ? "编辑提醒" : "添加提醒";
        }
        textTitle.setText(title);

        findView(rootView, R.id.remind_ok).setOnClickListener(this);
        findView(rootView, R.id.remind_cycle_group).setOnClickListener(this);
        findView(rootView, R.id.remind_time_group).setOnClickListener(this);
        findView(rootView, R.id.remind_next_time_group).setOnClickListener(this);
        findView(rootView, R.id.ll_remind_option_more).setOnClickListener(this);
        findView(rootView, R.id.remind_name).requestFocus();
        View view = findView(rootView, R.id.remind_delete);
        // Delete is shown only for an existing reminder; confirmDelete also does nothing outside
        // edit mode.
        view.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        view.setOnClickListener(this);

        final EditText nameText = (EditText) findView(rootView, R.id.remind_name);
        nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims input to 15 characters. setText fires this watcher again, but the new
                // length is 15, so the check fails and the loop stops. The cursor is then moved to
                // the end.
                if (s.length() > 15) {
                    showThrottledToast("名称请限制15字内");
                    nameText.setText(s.toString().substring(0, 15));
                    nameText.setSelection(15);
                }
            }
        });
        final EditText memoText = (EditText) findView(rootView, R.id.remind_memo);
        memoText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same 15-character limit and re-entry rule as the name field.
                if (s.length() > 15) {
                    showThrottledToast("备注请限制15字内");
                    memoText.setText(s.toString().substring(0, 15));
                    memoText.setSelection(15);
                }
            }
        });
    }

    private void setWindowBackground() {

        EditText nameText = (EditText) findView(rootView, R.id.remind_name);
        String name = remind.getName();
        if (!TextUtils.isEmpty(name)) {
            nameText.setText(name);
            nameText.requestFocus();
        }

        EditText memoText = (EditText) findView(rootView, R.id.remind_memo);
        memoText.setText(remind.getMemo());

        // onCycleSelected runs releaseSubscriptions here. The start date may still be null at this
        // point, and releaseSubscriptions returns early in that case.
        initializing = isEditMode;
        onCycleSelected(remind.getCycle());

        // A new reminder starts at the current moment, which also gives the default alarm time
        // shown by onTimeSet below.
        if (remind.getStartDate() == null) {
            remind.setStartDate(new Date());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(remind.getStartDate());
        // Re-applies the stored hour and minute so the time label is filled and the seconds are
        // cleared.
        onTimeSet(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        Date last = remind.getLastRemindDate();
        Date now = new Date();
        boolean checkRemindedToday = false;
        if (last != null) {
            //提醒过
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Comparing formatted yyyy-MM-dd strings checks only whether the last reminder fell on
            // today's calendar date, ignoring the time of day.
            checkRemindedToday = sdf.format(last).equals(sdf.format(now));
        }

        Calendar lastCal = Calendar.getInstance();
        lastCal.add(Calendar.DATE, -1);
        // The base date for the next-date lookup is now if a reminder already fired today,
        // otherwise this moment yesterday.
        last = checkRemindedToday ? now : lastCal.getTime();


        last = AccountRemindService.getNextRemindDate(remind, last);
        // When the service returns no next date, the label falls back to the stored start date.
        lastCal.setTime(last == null ? remind.getStartDate() : last);
        // setNextDate runs the date checks, which may still correct the date. The warning stays
        // hidden while initializing is set.
        setNextDate(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH), lastCal.get(Calendar.DAY_OF_MONTH));

        initializing = false;
    }


    @Override
    public void onCycleSelected(int cycle) {
        remind.setCycle(cycle);
        TextView cycleText = (TextView) findView(rootView, R.id.remind_cycle);
        // The cycle value is used as an index into the wvAutoCycle string array, so it must fall
        // inside that array.
        cycleText.setText(getResources().getStringArray(R.array.wvAutoCycle)[cycle]);
        // Re-checks the current next date against the new cycle and may move it.
        releaseSubscriptions();
    }

    @Override
    public void onTimeSet(int hour, int minute) {
        // Only the time of day changes; the date part of the start date is kept, and seconds are
        // set to zero.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(remind.getStartDate());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        remind.setStartDate(calendar.getTime());

        TextView timeText = (TextView) findView(rootView, R.id.remind_time);
        timeText.setText(String.format(Locale.CHINA, "%02d:%02d", hour, minute));
    }

    /**
     * Month is zero-based, as with Calendar. The date is changed but the stored hour and minute
     * are kept.
     */
    public void setNextDate(int year, int month, int day) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(remind.getStartDate());
        calendar.set(year, month, day);
        remind.setStartDate(calendar.getTime());

        TextView timeText = (TextView) findView(rootView, R.id.remind_next_time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd E", Locale.CHINA);
        timeText.setText(sdf.format(calendar.getTime()));
        // Can call setNextDate again with a corrected date; the second call passes the check that
        // caused the correction, so the chain ends there.
        releaseSubscriptions();
    }

    /**
     * Checks the start date against today and the chosen cycle. It corrects the date through
     * setNextDate, shows a toast or warning, and closes the date picker once the date is accepted.
     */
    private void releaseSubscriptions() {
        if (remind.getStartDate() == null) {
            return;
        }
        Calendar now = Calendar.getInstance();

        // compare by calendar day only
        AppUtils.setDayStart(now);
        long nowTime = now.getTimeInMillis();
        now.setTime(remind.getStartDate());
        AppUtils.setDayStart(now);
        // A date before today is replaced by today. The recursive setNextDate repeats the cycle
        // checks for today's date, so this call returns and skips checks on the old value.
        if (now.getTimeInMillis() < nowTime) {
            showThrottledToast("提醒日期小于当前日期");
            now = Calendar.getInstance();
            setNextDate(now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            return;
        } else if (dateDialog != null && dateDialog.isShowing()) {
            dateDialog.dismiss();
        }
        int day;
        int cycle = remind.getCycle();
        switch (cycle) {
            case 4:
            case 6:
                day = now.get(Calendar.DAY_OF_MONTH);
                // For cycles 4 and 6, a day of 29 to 31 does not occur in every month, so the user
                // is asked how to handle it instead of the date being changed.
                if (day > 28) {
                    showMonthDayWarning(day);
                }
                break;
            case 1:
                int dayOfWeek = AccountRemindService.getWeekdayIndex(now);
                // For cycle 1, weekday index 5 or 6 is moved forward by 7 minus the index; for
                // example, index 5 moves ahead 2 days and index 6 moves ahead 1 day.
                if (dayOfWeek >= 5) {
                    showThrottledToast("提醒周期和下次提醒时间不符,已更新时间");
                    now.add(Calendar.DAY_OF_MONTH, 7 - dayOfWeek);
                    setNextDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                }
                break;
            case 2:
                dayOfWeek = AccountRemindService.getWeekdayIndex(now);
                // For cycle 2, an index below 5 is moved forward by 5 minus the index; for
                // example, index 2 moves ahead 3 days, reaching index 5.
                if (dayOfWeek < 5) {
                    showThrottledToast("提醒周期和下次提醒时间不符,已更新时间");
                    now.add(Calendar.DAY_OF_MONTH, 5 - dayOfWeek);
                    setNextDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                }
                break;
            case 5:
                int lastDay = now.getActualMaximum(Calendar.DAY_OF_MONTH);
                day = now.get(Calendar.DAY_OF_MONTH);
                // For cycle 5, the date is moved to the month's actual last day; for example,
                // 2023-02-10 becomes 2023-02-28, and 2024-02-10 becomes 2024-02-29.
                if (day != lastDay) {
                    showThrottledToast("提醒周期和下次提醒时间不符,已更新时间");
                    now.set(Calendar.DAY_OF_MONTH, lastDay);
                    setNextDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                }
                break;
        }
    }

    private void showMonthDayWarning(int day) {
        if (!initializing) {
            String warning = getString(R.string.remind_month_day_warning);
            // The warning text takes the day number twice.
            warning = String.format(warning, day, day);
            if (warningDialog == null) {
                warningDialog = new AlertDialog.Builder(this)
                        .setMessage(warning)
                        .setPositiveButton(R.string.auto_pass, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The two buttons store the user's choice in useEnd: 0 for one
                                // button and 1 for the other.
                                remind.setUseEnd(0);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.use_last_day, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                remind.setUseEnd(1);
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                ((AlertDialog) warningDialog).setMessage(warning);
                warningDialog.show();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Also handles the close and ok buttons inside the date picker, because they are wired to
        // this listener each time the picker opens.
        switch (v.getId()) {
            case R.id.remind_ok:
                saveRemind();
                break;
            case R.id.remind_delete:
                confirmDelete();
                break;
            case R.id.remind_cycle_group:
                if (cycleDialog == null) {
                    cycleDialog = new AutoAccountCycleDialog(this, this);
                    cycleDialog.setTitle("提醒周期");
                }
                // Each dialog is created once and reused. Before every show it is loaded with the
                // remind's current value.
                cycleDialog.setCurrentCycle(remind.getCycle(), false);
                cycleDialog.show();
                break;
            case R.id.remind_time_group:
                if (timeDialog == null) {
                    timeDialog = new AlarmClockDialog(this, this);
                    timeDialog.setTitle("提醒闹钟");
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(remind.getStartDate());
                timeDialog.setCurrentTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                timeDialog.show();
                break;
            case R.id.remind_next_time_group:
                if (dateDialog == null) {
                    dateDialog = new DatePickerDialog(this);
                    dateDialog.setTitle("选择日期");
                }
                dateDialog.setDate(remind.getStartDate());
                dateDialog.findViewById(R.id.close).setOnClickListener(this);
                dateDialog.findViewById(R.id.ok).setOnClickListener(this);
                dateDialog.show();
                break;
            case R.id.ll_remind_option_more:
                // Reveals the extra options, hides the link that opened them and closes the soft
                // keyboard.
                findView(rootView, R.id.ll_remind_more).setVisibility(View.VISIBLE);
                findView(rootView, R.id.ll_remind_option_more).setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.close:
                dateDialog.dismiss();
                break;
            case R.id.ok:
                // Only updates the date; releaseSubscriptions decides whether the dialog closes.
                Date pickedDate = dateDialog.getPickedDate();
                Calendar pickedCal = Calendar.getInstance();
                pickedCal.setTime(pickedDate);
                setNextDate(pickedCal.get(Calendar.YEAR),
                        pickedCal.get(Calendar.MONTH), pickedCal.get(Calendar.DAY_OF_MONTH));
                break;
        }
    }

    private void saveRemind() {
        EditText nameText = (EditText) findView(rootView, R.id.remind_name);
        EditText memoText = (EditText) findView(rootView, R.id.remind_memo);
        // The name is the only required field; the memo may be empty.
        if (TextUtils.isEmpty(nameText.getText())) {
            showThrottledToast("请输入提醒名称");
            return;
        }
        remind.setName(nameText.getText().toString());
        remind.setMemo(memoText.getText().toString());


        if (remind.getUser() == null) {
            remind.setUser(JZApp.getCurrentUser());
        }
        // The record is saved with state 1 and the current user when it has none.
        remind.setState(1);

        // The save runs through the worker-thread transformer. The subscription is registered with
        // addSubscription.
        addSubscription(ServiceFactory.getInstance().getRemindService().saveRemind(this, remind)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        onResult((Integer) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("save remind failed!", e);
                        showThrottledToast("保存失败！");
                    }

                    @Override
                    public void onCompleted() {

                    }

                    public void onResult(Integer integer) {
                        // A positive result counts as success: alarms are refreshed, the screen
                        // closes, a delayed sync is started, and the event carries 1 for an edit
                        // or 0 for a new reminder.
                        if (integer > 0) {
                            AccountRemindService.refreshReminders(getContext());
                            finish();
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new RemindPosition(remind, isEditMode ? 1 : 0));
                        } else {
                            showThrottledToast("保存失败...");
                        }
                    }
                }));
    }


    /**
     * Acts only for an existing reminder and deletes only after the user confirms.
     */
    private void confirmDelete() {
        if (isEditMode) {
            new AlertDialog.Builder(this)
                    .setMessage("确定要删除该提醒？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteRemind();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }

    }

    private void deleteRemind() {
        // The user is filled in first because the delete call takes it as its own argument.
        if (remind.getUser() == null) {
            remind.setUser(JZApp.getCurrentUser());
        }
        addSubscription(ServiceFactory.getInstance().getRemindService().deleteRemind(this,
                remind.getUser(), remind)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        onResult((Integer) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("deleteRemind failed!", e);
                        showThrottledToast("删除失败！");
                    }

                    @Override
                    public void onCompleted() {

                    }

                    public void onResult(Integer integer) {
                        // Only a positive count is treated as a deletion; the event code 2 sets it
                        // apart from the add (0) and edit (1) events sent by saveRemind.
                        if (integer > 0) {
                            AccountRemindService.refreshReminders(getContext());
                            showThrottledToast("已删除");
                            finish();
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new RemindPosition(remind, 2));
                        }
                    }
                }));
    }

}
