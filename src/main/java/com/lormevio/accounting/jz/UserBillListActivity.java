/*
 * Loads the current book's categories of the type passed to createIntent into a UserBillAdapter,
 * and reloads them whenever a BillPosition event arrives. The type, which defaults to expense,
 * sets the title, the query and the type handed to AddUserBillActivity. Adding runs through
 * startActivityForResult. A successful add forwards the new bill to this screen's own caller and
 * closes the list instead of showing the bill here.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.UserBillAdapter;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.BillPosition;
import com.lormevio.accounting.manager.ServiceFactory;

import rx.functions.Action1;

import java.util.List;

/**
 * The categories of one type (0 income, 1 expense) in the current book. A row opens the category
 * for editing; the add button creates one, which is handed back to the caller as
 * RESULT_USER_BILL.
 */
public class UserBillListActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_BILL_TYPE = "PARAM_BILL_TYPE";
    /**
     * The same key is read from AddUserBillActivity's result and written into this screen's
     * result, and SelectBillTypeActivity reads the same string.
     */
    private static final String EXTRA_RESULT_USER_BILL = "RESULT_USER_BILL";
    private static final int REQUEST_ADD_USER_BILL = 1;

    private UserBillAdapter adapter;
    /**
     * Fixed in onCreate from the intent; every later query and add uses it.
     */
    private int billType;

    public static Intent createIntent(Context context, int type) {
        Intent intent = new Intent(context, UserBillListActivity.class);
        intent.putExtra(EXTRA_BILL_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_bill_list);
        // A missing extra means expense categories.
        billType = getIntent().getIntExtra(EXTRA_BILL_TYPE, UserBill.TYPE_OUT);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The toolbar's own title is blanked; the layout's title view shows 收入类别 for TYPE_IN and
        // 支出类别 for any other type.
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(billType == UserBill.TYPE_IN ? "收入类别" : "支出类别");
        RecyclerView list = (RecyclerView) findViewById(R.id.user_bill_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UserBillAdapter(this);
        list.setAdapter(adapter);
        findViewById(R.id.add_user_bill).setOnClickListener(this);
        // An added or edited category changes the list.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof BillPosition) {
                    // Reloads the full list rather than updating one row.
                    loadUserBills();
                }
            }
        }));
        loadUserBills();
    }

    private void loadUserBills() {
        User user = JZApp.getCurrentUser();
        // The query filters by the current user's book as well as by type, and both are read again
        // on each load.
        addSubscription(ServiceFactory.getInstance().getUserBillService()
                .getUserBills(getApplicationContext(), user, billType, user.getBooksType())
                .compose(JZApp.<List<UserBill>>workerThreadChange())
                .subscribe(new Action1<List<UserBill>>() {
                    @Override
                    public void call(List<UserBill> userBills) {
                        adapter.replaceBills(userBills, false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed load is reported and logged, and the adapter keeps its rows.
                        showToastResource(R.string.read_type_failed);
                        logger.d("load user bills failed!", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_user_bill:
                startActivityForResult(AddUserBillActivity.createIntent(this, billType), REQUEST_ADD_USER_BILL);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled add falls through, and the list stays open.
        if (requestCode == REQUEST_ADD_USER_BILL && resultCode == RESULT_OK) {
            UserBill bill = data.getParcelableExtra(EXTRA_RESULT_USER_BILL);
            Intent result = new Intent();
            result.putExtra(EXTRA_RESULT_USER_BILL, bill);
            setResult(RESULT_OK, result);
            // Finishing right after setResult hands the new bill back to whichever screen started
            // this list; a caller that did not ask for a result gets nothing.
            finish();
        }
    }
}
