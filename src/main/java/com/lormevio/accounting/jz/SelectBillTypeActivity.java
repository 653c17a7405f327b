/*
 * Shows the current book's expense categories in a BillTypeAdapter, pre-selects the ids passed to
 * getStartIntent, and on OK either returns the selection or opens AddBudgetActivity with it. The
 * intent extras carry all the state between caller and screen: EXTRA_BILL_TYPE comes in,
 * EXTRA_FOR_RESULT picks the path, and RESULT_BILL_TYPE goes out. A category added from the list
 * comes back through onActivityResult and is appended to the adapter without a reload.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.manager.ServiceFactory;

import rx.functions.Action1;

import java.util.List;

/**
 * Picks the expense categories of a category budget. Started for a result (from the budget form)
 * it returns the picked ids; otherwise it goes on to add a budget for them.
 */
public class SelectBillTypeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key of the picked ids in the result intent that the caller reads.
     */
    public static final String RESULT_BILL_TYPE = "RESULT_BILL_TYPE";
    private static final String EXTRA_BILL_TYPE = "PARAM_BILL_TYPE";
    private static final String EXTRA_FOR_RESULT = "PARAM_FOR_RESULT";
    /**
     * The request BillTypeAdapter's add-category row starts AddUserBillActivity with.
     */
    private static final int REQUEST_ADD_BILL = 1;

    /**
     * Holds both the loaded categories and the selection that OK reads.
     */
    private BillTypeAdapter adapter;

    /**
     * @param billType  the ids picked so far, comma-separated, or "all"
     * @param forResult true to return the picked ids, false to add a budget for them
     */
    public static Intent getStartIntent(Context context, String billType, boolean forResult) {
        Intent intent = new Intent(context, SelectBillTypeActivity.class);
        // A null billType reaches selectByIds as null.
        intent.putExtra(EXTRA_BILL_TYPE, billType);
        // Read with a false default, so an intent built without this extra leads to the budget
        // form.
        intent.putExtra(EXTRA_FOR_RESULT, forResult);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_bill_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        findViewById(R.id.bill_type_ok).setOnClickListener(this);
        RecyclerView list = (RecyclerView) findViewById(R.id.bill_type_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BillTypeAdapter(this);
        list.setAdapter(adapter);
        loadBills();
    }

    private void loadBills() {
        User user = JZApp.getCurrentUser();
        // Budgets count expenses only (itype 1).
        addSubscription(ServiceFactory.getInstance().getUserBillService()
                .getUserBills(this, user, 1, user.getBooksType())
                .compose(JZApp.<List<UserBill>>workerThreadChange())
                .subscribe(new Action1<List<UserBill>>() {
                    @Override
                    public void call(List<UserBill> bills) {
                        // The selection is applied after setBills, so the passed ids are matched
                        // against the rows that were just loaded, on each load.
                        adapter.setBills(bills);
                        adapter.selectByIds(getIntent().getStringExtra(EXTRA_BILL_TYPE));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("load bill types failed!", throwable);
                        // On failure the user is told and the list stays as it was.
                        showToastResource(R.string.read_type_failed);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bill_type_ok) {
            // null means nothing is picked; returning after the toast keeps the screen open.
            String billType = adapter.getSelectedIds();
            if (billType == null) {
                showToastResource(R.string.please_pick_type);
                return;
            }
            if (getIntent().getBooleanExtra(EXTRA_FOR_RESULT, false)) {
                setResult(RESULT_OK, new Intent().putExtra(RESULT_BILL_TYPE, billType));
            } else {
                // The budget form opens with no budget passed and with the picked ids.
                startActivity(AddBudgetActivity.createIntent(this, null, billType));
            }
            // Both paths close this screen, so going back from the budget form skips it.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_BILL && resultCode == RESULT_OK) {
            // The key literal is the same string that UserBillListActivity puts its result under.
            // A cancelled add leaves the list unchanged.
            adapter.addBill((UserBill) data.getParcelableExtra("RESULT_USER_BILL"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
