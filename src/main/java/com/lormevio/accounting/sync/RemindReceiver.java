/*
 * Handles the reminder alarm broadcast. It looks the reminder up by the id carried in the intent;
 * if the reminder is enabled and belongs to the current user, it shows the notification and stores
 * now as its last remind date. When the lookup completes it calls
 * AccountRemindService.scheduleReminders, so the alarms keep going. Errors are only logged.
 */
package com.lormevio.accounting.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.Logger;

import rx.Subscriber;
import rx.functions.Action1;

import java.util.Date;

/**
 * Receives the alarm that AccountRemindService sets for a reminder: shows its notification when
 * it is still on and belongs to the current user, then sets the reminders' next alarms.
 */
public class RemindReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!AccountRemindService.ACTION_REMIND.equals(intent.getAction())) {
            return;
        }
        // The callbacks below run after the lookup and use the application context, not the
        // receiver's.
        final Context appContext = context.getApplicationContext();
        final String remindId = intent.getStringExtra(AccountRemindService.EXTRA_REMIND_ID);
        ServiceFactory.getInstance().getRemindService().getRemindById(appContext, remindId)
                .subscribe(new Subscriber<Remind>() {
                    @Override
                    public void onNext(Remind remind) {
                        User user = JZApp.getCurrentUser();
                        // A null reminder, a disabled one, no current user, or another user's
                        // reminder gets no notification, but rescheduling still happens in
                        // onCompleted.
                        if (remind != null && AccountRemindService.isEnabled(remind) && user != null
                                && user.getUserId().equals(remind.getUser().getUserId())) {
                            AccountRemindService.showNotification(appContext, remind);
                            ServiceFactory.getInstance().getRemindService()
                                    .updateLastRemindDate(appContext, remindId, new Date())
                                    .subscribe(new Action1<Integer>() {
                                        @Override
                                        public void call(Integer rows) {
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            new Logger().error("update last remind date failed!", throwable);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCompleted() {
                        // Runs once the lookup has finished, whether or not a notification was
                        // shown.
                        AccountRemindService.scheduleReminders(appContext);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After onError, RxJava does not call onCompleted, so no reminders are
                        // rescheduled on this path.
                        new Logger().error("remind failed!", e);
                    }
                });
    }
}
