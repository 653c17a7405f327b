/*
 * Turns the current user's stored reminders into AlarmManager alarms and builds the notification a
 * reminder leads to. Every start path sends ACTION_REFRESH to this IntentService, whose worker
 * calls scheduleReminders. That method loads the reminders and, for each one, either sets an
 * RTC_WAKEUP alarm at getNextRemindDate after now or cancels its alarm. The alarm broadcast
 * carries ACTION_REMIND and the reminder id, both package-visible constants. Next times are found
 * by stepping forward day by day from the later of now and the start date until isRemindDay
 * accepts a day.
 */
package com.lormevio.accounting.sync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import rx.Subscriber;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 记账提醒：为当前用户每条开启的提醒设置下一次闹钟，闹钟到时由 RemindReceiver 发出通知。
 * Cycles as in AutoChargeGenerator: 0 daily, 1 weekdays, 2 weekend, 3 weekly, 4 monthly,
 * 5 last day of month, 6 yearly.
 */
public class AccountRemindService extends IntentService {

    /**
     * Sent by every start path; onHandleIntent does not check the action, so any non-null intent
     * reschedules.
     */
    private static final String ACTION_REFRESH = "ACTION_REFRESH_REMIND";
    /**
     * Package-visible so the receiving side can match the action and read the id.
     */
    static final String ACTION_REMIND = "ACTION_REMIND";
    static final String EXTRA_REMIND_ID = "PARAM_REMIND_ID";
    private static final String CHANNEL_ID = "remind";

    private static Logger logger = new Logger("AccountRemindService");

    public AccountRemindService() {
        super("AccountRemindService");
    }

    /**
     * Each call queues one more full reschedule, and IntentService handles the calls one at a time
     * on its worker thread.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AccountRemindService.class);
        intent.setAction(ACTION_REFRESH);
        context.startService(intent);
    }

    /**
     * refresh and refreshReminders both just call start, so all three queue the same work.
     */
    public static void refresh(Context context) {
        start(context);
    }

    public static void refreshReminders(Context context) {
        start(context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        scheduleReminders(getApplicationContext());
    }

    /**
     * Sets the alarm of each enabled reminder of the current user to its next time, and cancels
     * the alarm of the disabled and deleted ones.
     */
    static void scheduleReminders(final Context context) {
        User user = JZApp.getCurrentUser();
        // With no current user nothing is set or cancelled, so alarms set earlier stay in place.
        if (user == null) {
            return;
        }
        ServiceFactory.getInstance().getRemindService().getRemindsByUser(context, user)
                .subscribe(new Subscriber<List<Remind>>() {
                    @Override
                    public void onNext(List<Remind> reminds) {
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // A single now for the whole loop, so every reminder is measured from the
                        // same instant.
                        Date now = new Date();
                        for (Remind remind : reminds) {
                            PendingIntent operation = buildAlarmIntent(context, remind.getRemindId());
                            // Disabled or deleted reminders, and reminders with no next time
                            // inside the search window, all have their alarm cancelled.
                            Date next = isEnabled(remind) ? getNextRemindDate(remind, now) : null;
                            if (next == null) {
                                alarmManager.cancel(operation);
                            } else {
                                // An alarm set with a matching PendingIntent replaces the earlier
                                // one, so rescheduling does not stack alarms for one reminder.
                                alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTime(), operation);
                            }
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("schedule reminders failed!", e);
                    }
                });
    }

    static boolean isEnabled(Remind remind) {
        // A reminder counts only while it is switched on (state 1) and not marked deleted.
        return remind.getState() == 1 && remind.getOperationType() != 2;
    }

    private static PendingIntent buildAlarmIntent(Context context, String remindId) {
        Intent intent = new Intent(context, RemindReceiver.class);
        intent.setAction(ACTION_REMIND);
        // The data tells the alarms of two reminders apart.
        intent.setData(Uri.fromParts("remind", remindId, null));
        intent.putExtra(EXTRA_REMIND_ID, remindId);
        // Request code 0 is shared by all reminders; the data set above keeps their PendingIntents
        // distinct, and the same id gives a matching PendingIntent for both set and cancel.
        return PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent; FLAG_IMMUTABLE is
        // added only from API 23, where it exists.
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * 通知用户记账，点击后打开记一笔
     */
    static void showNotification(Context context, Remind remind) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.sync_remind_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The launcher is opened with the add-record Uri, which StartActivity keeps as the pending
        // Uri for MainActivity to open.
        Intent intent = new Intent(context, StartActivity.class);
        intent.setData(AppUtils.buildActivityUri(AddRecordActivity.class, null));
        // Needed because the context here need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags());
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remind.getName())
                .setContentText(TextUtils.isEmpty(remind.getMemo())
                        ? context.getString(R.string.sync_remind_text) : remind.getMemo())
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // Tagged by reminder id with id 0, so each reminder has one notification slot and a repeat
        // replaces the previous notification.
        manager.notify(remind.getRemindId(), 0, notification);
    }

    /**
     * 计算提醒在 last 之后的下一次时间，不早于提醒的开始日期。
     *
     * @return 下一次提醒时间，没有时为 null
     */
    public static Date getNextRemindDate(Remind remind, Date last) {
        Date startDate = remind.getStartDate();
        if (startDate == null || last == null) {
            return null;
        }
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        // Zeroes the milliseconds to match cal, whose milliseconds are also zero; otherwise, on
        // the start day, cal would sit just before startCal and the first reminder would be
        // skipped.
        startCal.set(Calendar.MILLISECOND, 0);

        Calendar cal = Calendar.getInstance();
        // Starting from the later of last and the start skips days before the start; the time of
        // day is then copied from the start.
        cal.setTime(last.after(startCal.getTime()) ? last : startCal.getTime());
        cal.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, startCal.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, 0);
        // A yearly reminder on 29 February may wait four years.
        for (int i = 0; i <= 366 * 4; i++) {
            // The time must be strictly after last, so a time equal to last moves on. Example:
            // cycle 4, useEnd 1, start on a 31st at 09:00, last at 12:00 on the 10th of a 29-day
            // February. cal begins on the 10th at 09:00, which is not after last, then steps to
            // the 29th, where startDay 31 exceeds lastDay 29, giving 09:00 on the 29th.
            if (cal.getTime().after(last) && !cal.before(startCal) && isRemindDay(remind, startCal, cal)) {
                return cal.getTime();
            }
            // Adding a day keeps the hour, minute and second set above.
            cal.add(Calendar.DATE, 1);
        }
        // Reached after 1465 days without a match, for example with an unknown cycle that
        // isRemindDay always rejects; the scheduler then cancels the alarm.
        return null;
    }

    private static boolean isRemindDay(Remind remind, Calendar startCal, Calendar cal) {
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // The actual length of cal's month, from 28 to 31.
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int startDay = startCal.get(Calendar.DAY_OF_MONTH);
        // A start day missing from the month (e.g. the 31st) falls on the month's last day when
        // useEnd is 1, and is skipped otherwise.
        boolean monthDay = day == startDay || (startDay > lastDay && day == lastDay && remind.getUseEnd() == 1);
        switch (remind.getCycle()) {
            case 0:
                return true;
            case 1:
                // Uses getWeekdayIndex, where 0 to 4 are weekdays and 5 and 6 are the weekend.
                return getWeekdayIndex(cal) < 5;
            case 2:
                return getWeekdayIndex(cal) >= 5;
            case 3:
                // Weekly means the same weekday as the start date.
                return cal.get(Calendar.DAY_OF_WEEK) == startCal.get(Calendar.DAY_OF_WEEK);
            case 4:
                return monthDay;
            case 5:
                // Ignores the start day and useEnd: it is always the month's last day.
                return day == lastDay;
            case 6:
                // Yearly needs the start's month plus the same day rule as monthly.
                return cal.get(Calendar.MONTH) == startCal.get(Calendar.MONTH) && monthDay;
            default:
                return false;
        }
    }

    /**
     * @return 星期一为 0，星期日为 6
     */
    public static int getWeekdayIndex(Calendar calendar) {
        // Calendar counts Sunday as 1 and Saturday as 7, so Sunday gives (1+5)%7 = 6, Monday
        // (2+5)%7 = 0 and Saturday (7+5)%7 = 5.
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }
}
