/*
 * Exercises bookkeeping reminders through their list and edit screens, including the alarms they
 * put in AlarmManager, the notification an alarm raises, scheduling at start-up and periodic
 * records made during sync. Most tests go through `openReminders`, which opens the main screen and
 * then the reminder list from the me tab. It waits until the pre-existing reminder named
 * `DEFAULT_NAME` is listed. State is read back through the app's reminder service and DAO and
 * through Robolectric's alarm and notification shadows. Reminders are matched to alarms by the
 * reminder id carried in the alarm intent.
 */
package com.lormevio.accounting;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddRemindActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.RemindListActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.CalendarView;
import com.lormevio.accounting.ui.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookkeeping reminders from the me tab, their alarms and notification, and periodic records. */
public class RemindersTest extends AppTestSupport {

    /**
     * This reminder is already present for the user. It starts switched off, is set for 8 o'clock,
     * and is the only one listed, since deleting it leaves the list empty.
     */
    private static final String DEFAULT_NAME = "精打细算，有吃有穿，小主快来记账啦～";

    /** A daily reminder at 20:00 is added (an empty name refused), listed, alarmed for the next 20:00 and notifies. */
    @Test
    public void dailyReminderAt20IsListedAlarmedAndNotifies() throws Exception {
        RemindListActivity list = openReminders();
        list.findViewById(R.id.remind_add).performClick();
        final AddRemindActivity add = next(list);
        // Confirming with an empty name must give the refusal toast before anything is filled in.
        add.findViewById(R.id.remind_ok).performClick();
        assertEquals("请输入提醒名称", lastToast());

        typeInFocus(add, R.id.remind_name, "晚上记账");
        add.findViewById(R.id.ll_remind_option_more).performClick();
        typeInFocus(add, R.id.remind_memo, "记下今天的花销");
        add.findViewById(R.id.remind_cycle_group).performClick();
        // Position 0 of the cycle wheel is the choice this test treats as daily.
        pick(R.id.wv_cycle, 0, R.id.cycle_ok);
        add.findViewById(R.id.remind_time_group).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        ((WheelView) time.findViewById(R.id.dayHour)).setCurrentPos(20, false);
        pick(R.id.dayMinute, 0, R.id.ok);
        add.findViewById(R.id.remind_ok).performClick();
        // The wait lasts until the screen has closed, the name is listed, and an alarm carries
        // this reminder's id.
        waitFor(() -> add.isFinishing() && listed(list, "晚上记账") && alarm(remind("晚上记账")) != null);

        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 20);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // If 20:00 today has not yet come, the alarm is due today; otherwise it is due tomorrow.
        // For example, at 19:00 it is today's 20:00, and at 21:15 it is tomorrow's 20:00.
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.DATE, 1);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(remind("晚上记账"));
        assertEquals(next.getTimeInMillis(), alarm.getTriggerAtMs());

        // Sending the alarm's PendingIntent fires the reminder just as the alarm would.
        alarm.operation.send();
        waitFor(() -> !notifications().isEmpty());
        Notification notification = notifications().get(0);
        assertEquals("晚上记账", shadowOf(notification).getContentTitle().toString());
        assertEquals("记下今天的花销", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), opens.getComponent().getClassName());
        // The notification opens the start screen, and its data names the add-record screen as the
        // place to go.
        assertTrue(opens.getDataString().contains("AddRecordActivity"));
    }

    /** The list's switch turns a reminder on (its alarm is set) and off (the alarm is cancelled). */
    @Test
    public void switchSetsAndCancelsTheAlarm() throws Exception {
        RemindListActivity list = openReminders();
        Switch toggle = (Switch) row(list, DEFAULT_NAME).findViewById(R.id.remind_switch);
        assertFalse(toggle.isChecked());
        toggle.setChecked(true);
        waitFor(() -> alarm(remind(DEFAULT_NAME)) != null);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm(remind(DEFAULT_NAME)).getTriggerAtMs());
        // Only the hour is checked, because the date depends on whether 8:00 has already passed
        // today.
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));

        toggle.setChecked(false);
        waitFor(() -> alarm(remind(DEFAULT_NAME)) == null);
        // State 0 is what the stored reminder holds once it is switched off.
        assertEquals(0, remind(DEFAULT_NAME).getState());
    }

    /** On start the app schedules the enabled reminders, as after a reboot that cleared the alarms. */
    @Test
    public void startSchedulesEnabledReminders() throws Exception {
        // Enabling the reminder through the service stores it as on but sets no alarm, which the
        // next assertion confirms.
        ServiceFactory.getInstance().getRemindService()
                .updateRemindState(app, user(), remind(DEFAULT_NAME).getRemindId(), true).toBlocking().single();
        assertEquals(null, alarm(remind(DEFAULT_NAME)));
        open(new Intent(app, MainActivity.class));
        waitFor(() -> alarm(remind(DEFAULT_NAME)) != null);
    }

    /** A listed reminder is renamed and given a next date of next month from the dragged date sheet, then deleted after confirmation. */
    @Test
    public void editAndDeleteShowInTheList() throws Exception {
        final RemindListActivity list = openReminders();
        final AddRemindActivity edit = openRow(list, DEFAULT_NAME);
        typeInFocus(edit, R.id.remind_name, "早点记账");
        edit.findViewById(R.id.remind_next_time_group).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // The sheet is dragged the other way from the records test. This is paired with moving
        // `month` one month forward, to the next month.
        dragMonth(sheet, month, -1);
        month.add(Calendar.MONTH, 1);
        tapDay((CalendarView) sheet.findViewById(R.id.calendar_view), month, 15);
        sheet.findViewById(R.id.ok).performClick();
        edit.findViewById(R.id.remind_ok).performClick();
        waitFor(() -> edit.isFinishing() && listed(list, "早点记账"));
        assertFalse(listed(list, DEFAULT_NAME));
        month.set(Calendar.DAY_OF_MONTH, 15);
        // Only the date part of the stored start date is compared with the 15th of next month.
        assertEquals(String.format("%tF", month), String.format("%tF", remind("早点记账").getStartDate()));

        final AddRemindActivity delete = openRow(list, "早点记账");
        delete.findViewById(R.id.remind_delete).performClick();
        // Pressing the positive button of the confirm dialog is what actually deletes the
        // reminder.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> delete.isFinishing() && !listed(list, "早点记账"));
        assertTrue(list.findViewById(R.id.remind_empty).isShown());
    }

    /** A monthly config stored for the 1st of last month yields last month's and this month's records, once. */
    @Test
    public void monthlyConfigYieldsMissedRecordsOnce() throws Exception {
        User user = user();
        UserBill bill = bills(1).get(0);
        Calendar first = Calendar.getInstance();
        first.add(Calendar.MONTH, -1);
        first.set(Calendar.DAY_OF_MONTH, 1);
        UserCharge template = new UserCharge(null);
        template.setUser(user);
        template.setBooksType(user.getBooksType());
        template.setUserBill(bill);
        template.setMoney(3000d);
        final AutoConfig config = new AutoConfig(UUID.randomUUID().toString());
        config.setUserCharge(template);
        // Type 4 and state 1 are the stored values that make this the monthly, active config named
        // by the test's own doc comment.
        config.setType(4);
        config.setState(1);
        config.setDate(first.getTime());
        // Saving is expected to report exactly one stored config.
        assertEquals(1, (int) ServiceFactory.getInstance().getAutoConfigService().saveAutoConfig(app, config).toBlocking().single());

        // The sync's start-up check, as the sync adapter and the delayed sync request it, twice.
        for (int i = 0; i < 2; i++) {
            SyncService.requestSync(app, false, user.getUserId(), false);
            runServices();
        }
        waitFor(() -> generated(config).size() >= 2);
        List<String> days = new ArrayList<>();
        for (UserCharge charge : generated(config)) {
            days.add(String.format("%tF", charge.getDate()));
        }
        Calendar thisMonth = Calendar.getInstance();
        thisMonth.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(2, days.size());
        assertTrue(days.contains(String.format("%tF", first)));
        assertTrue(days.contains(String.format("%tF", thisMonth)));
    }

    private List<UserCharge> generated(AutoConfig config) throws Exception {
        // Records made from a config point back to it through the "cid" column, which holds the
        // config id.
        return DBHelper.getInstance(app).getUserChargeDao().queryForEq("cid", config.getConfigId());
    }

    private RemindListActivity openReminders() throws Exception {
        MainActivity main = open(new Intent(app, MainActivity.class));
        // The user is loaded before the me tab is opened.
        user();
        RemindListActivity list = meTab(main, R.id.mine_remind);
        waitFor(() -> listed(list, DEFAULT_NAME));
        return list;
    }

    private AddRemindActivity openRow(RemindListActivity list, String name) throws Exception {
        ListView rows = (ListView) list.findViewById(R.id.remind_list);
        View row = row(list, name);
        // The item click goes through the ListView with the row's adapter position, as a real tap
        // on the row would.
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        return next(list);
    }

    private static View row(RemindListActivity list, String name) {
        ListView rows = (ListView) list.findViewById(R.id.remind_list);
        // The list is measured and laid out at an exact 480×1600 so that it creates child rows.
        // Only rows created this way are searched, and null is returned if none shows the name.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (findText(rows.getChildAt(i), name) != null) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean listed(RemindListActivity list, String name) {
        return row(list, name) != null;
    }

    private static void pick(int wheel, int pos, int ok) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(wheel)).setCurrentPos(pos, false);
        dialog.findViewById(ok).performClick();
    }

    private static void typeInFocus(AddRemindActivity activity, int id, String text) {
        EditText edit = (EditText) activity.findViewById(id);
        // The field takes focus before its text is set, so the screen reads input from the focused
        // field.
        edit.requestFocus();
        // Robolectric's Activity.getCurrentFocus answers only what the test sets, not the window's focus.
        shadowOf(activity).setCurrentFocus(edit);
        edit.setText(text);
    }

    private Remind remind(String name) {
        // Fetches the user's reminders through the service and returns the first one whose name
        // matches exactly, or null if none does.
        for (Remind remind : ServiceFactory.getInstance().getRemindService()
                .getRemindsByUser(app, user()).toBlocking().single()) {
            if (name.equals(remind.getName())) {
                return remind;
            }
        }
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Remind remind) {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Scans the scheduled alarms for one whose saved intent carries this reminder's id in the
        // "PARAM_REMIND_ID" extra. It gives null when no alarm matches or when the reminder is
        // null.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (remind != null && remind.getRemindId().equals(intent.getStringExtra("PARAM_REMIND_ID"))) {
                return alarm;
            }
        }
        return null;
    }

    private List<Notification> notifications() {
        // Returns every notification the shadow NotificationManager holds, in the order the shadow
        // keeps them.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
