/*
 * Lists reminders in a ListView, each with a title, an optional memo and an on/off switch. Row
 * views are reused through a holder stored as the view's tag. Toggling a switch sends the new
 * state to the remind service on a worker thread. When a row was updated, it restarts
 * AccountRemindService and schedules a delayed sync.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.widget.Switch;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.sync.AccountRemindService;
import com.lormevio.accounting.util.Logger;

public class RemindAdapter extends BaseListAdapter<Remind> {
    private Logger logger = new Logger();

    public RemindAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        RemindViewHolder holder;
        // A new view creates its holder, which stores itself as the tag that the reuse branch
        // reads back.
        if (itemView == null) {
            itemView = getInflater().inflate(R.layout.list_remind_item, parent, false);
            holder = new RemindViewHolder(itemView);
        } else {
            holder = (RemindViewHolder) itemView.getTag();
        }
        final Remind remind = getItems().get(position);
        holder.titleView.setText(remind.getName());
        // The memo is hidden when empty and set visible again otherwise, because a recycled view
        // may still be hidden from an earlier item.
        if (TextUtils.isEmpty(remind.getMemo())) {
            holder.memoView.setVisibility(View.GONE);
        } else {
            holder.memoView.setVisibility(View.VISIBLE);
            holder.memoView.setText(remind.getMemo());
        }
        // 复用的视图仍带着上一项的监听，先移除以免误触发
        holder.switchView.setOnCheckedChangeListener(null);
        // State 1 means on, and any other value shows the switch as off. The state is set before
        // the new listener is attached, so binding sends no update.
        holder.switchView.setChecked(remind.getState() == 1);
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // remind is the item captured at bind time, so the update targets the reminder
                // this row currently shows.
                updateRemindStatus(remind, isChecked);
            }
        });
        return itemView;
    }

    private void updateRemindStatus(Remind remind, boolean status) {
        ServiceFactory.getInstance().getRemindService()
                .updateRemindState(getContext(), remind.getUser(), remind.getRemindId(), status)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("updateRemindStatus failed!", e);
                    }

                    @Override
                    public void onNext(Object o) {
                        onUpdateResult((Integer) o);
                    }

                    public void onUpdateResult(Integer result) {
                        // A result of 0 means no reminder was updated. Only the log records this,
                        // and the switch keeps its new position.
                        if (result == 0) {
                            logger.error("updateRemindStatus failed!");
                        } else {
                            AccountRemindService.start(getContext());
                            JZApp.doDelaySync();
                        }
                    }
                });
    }

    static class RemindViewHolder {
        private TextView titleView;
        private TextView memoView;
        private Switch switchView;

        public RemindViewHolder(View v) {
            // Stored as the tag so that getView can fetch this holder when the view is reused.
            v.setTag(this);
            titleView = (TextView) v.findViewById(R.id.remind_title);
            memoView = (TextView) v.findViewById(R.id.remind_memo);
            switchView = (Switch) v.findViewById(R.id.remind_switch);
        }
    }
}
