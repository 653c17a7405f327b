/*
 * Lists the current user's reminders from the remind service and reloads the whole list whenever
 * AddRemindActivity reports a change on the event bus. Loading runs through workerThreadChange,
 * and the result is filtered before it reaches the adapter. The adapter's items, and so the row
 * positions the click listener uses, therefore exclude deleted reminders. Adding and editing both
 * go through AddRemindActivity.createIntent, where a null reminder means a new one.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.RemindAdapter;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.event.RemindPosition;
import com.lormevio.accounting.manager.ServiceFactory;

import rx.functions.Action1;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's bookkeeping reminders, each with its on/off switch. A row opens the reminder for
 * editing; the add entry opens an empty one.
 */
public class RemindListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the shown reminders; row clicks read them back by position.
     */
    private RemindAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        findViewById(R.id.remind_add).setOnClickListener(this);
        ListView list = (ListView) findViewById(R.id.remind_list);
        // Shown instead of the list while the adapter has no items, including before the first
        // load finishes.
        list.setEmptyView(findViewById(R.id.remind_empty));
        adapter = new RemindAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index adapter.getItems() directly, which matches because no header
                // rows are added here.
                startActivity(AddRemindActivity.createIntent(RemindListActivity.this, adapter.getItems().get(position)));
            }
        });
        // AddRemindActivity posts 0 added, 1 edited and 2 deleted.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof RemindPosition) {
                    // Every RemindPosition reloads everything, whatever its value.
                    loadReminds();
                }
            }
        }));
        // The first load; later loads come from the event above.
        loadReminds();
    }

    private void loadReminds() {
        addSubscription(ServiceFactory.getInstance().getRemindService()
                .getRemindsByUser(this, JZApp.getCurrentUser())
                .compose(JZApp.<List<Remind>>workerThreadChange())
                .subscribe(new Action1<List<Remind>>() {
                    @Override
                    public void call(List<Remind> reminds) {
                        // Deleted reminders stay in the table (operation type 2) until synced.
                        List<Remind> shown = new ArrayList<>(reminds.size());
                        for (Remind remind : reminds) {
                            if (remind.getOperationType() != 2) {
                                shown.add(remind);
                            }
                        }
                        // The filtered copy replaces the adapter's items.
                        adapter.updateItems(shown, false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed load is only logged, and the list keeps what it showed.
                        logger.d("load reminds failed!", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.remind_add) {
            // Passing null asks AddRemindActivity for a new, empty reminder.
            startActivity(AddRemindActivity.createIntent(this, null));
        }
    }
}
