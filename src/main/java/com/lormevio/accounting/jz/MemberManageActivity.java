package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MemberManageAdapter;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.event.MemberEntry;
import com.lormevio.accounting.manager.ServiceFactory;

import rx.functions.Action1;

import java.util.List;

/**
 * The user's members. A row opens the member for editing; in sort mode (the edit button, or a
 * drag) rows are reordered and removed, and leaving sort mode saves the order.
 */
public class MemberManageActivity extends BaseActivity implements View.OnClickListener {

    private MemberManageAdapter adapter;
    private TextView editView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_manage);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        RecyclerView list = (RecyclerView) findViewById(R.id.member_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MemberManageAdapter(list);
        list.setAdapter(adapter);
        editView = (TextView) findViewById(R.id.member_edit);
        editView.setOnClickListener(this);
        // 0 added and 1 edited reload the list; 3 is sort mode entered by a drag.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof MemberEntry) {
                    MemberEntry entry = (MemberEntry) o;
                    if (entry.position == 0 || entry.position == 1) {
                        loadMembers();
                    } else if (entry.position == 3) {
                        editView.setText(R.string.finish);
                    }
                }
            }
        }));
        loadMembers();
    }

    private void loadMembers() {
        addSubscription(ServiceFactory.getInstance().getMemberService()
                .getActiveMembers(getApplicationContext(), JZApp.getCurrentUser())
                .compose(JZApp.<List<Member>>workerThreadChange())
                .subscribe(new Action1<List<Member>>() {
                    @Override
                    public void call(List<Member> members) {
                        adapter.setItems(members, false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("load members failed!", throwable);
                    }
                }));
    }

    private void toggleSortMode() {
        if (adapter.getSortMode() == MemberManageAdapter.SORT_MODE_SELECT) {
            adapter.changeSortMode(MemberManageAdapter.SORT_MODE_DEFAULT, -1);
            editView.setText("编辑");
        } else {
            adapter.changeSortMode(MemberManageAdapter.SORT_MODE_SELECT, -1);
            editView.setText(R.string.finish);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.member_edit:
                toggleSortMode();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves sort mode, which saves the order.
        if (adapter.getSortMode() == MemberManageAdapter.SORT_MODE_SELECT) {
            toggleSortMode();
        } else {
            super.onBackPressed();
        }
    }
}
