/*
 * Lets the user name a category, pick its icon and colour, and saves it through the user-bill
 * service. The intent decides the mode: a UserBill extra means editing that category, otherwise
 * onCreate builds a fresh one with a random UUID in the current user's current book. The colour
 * grid and the icon pool both feed the state behind the preview (the icon field and the adapter's
 * selected colour), and each change redraws it through updatePreview. saveUserBill checks the name
 * and icon, writes them with the colour into the category and, once the service reports a result,
 * finishes with it.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter2;
import com.lormevio.accounting.adapter.ColorCardAdapter;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.BillHolder;
import com.lormevio.accounting.event.BillPosition;
import com.lormevio.accounting.exception.DuplicateCategoryException;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import rx.Subscriber;
import rx.functions.Action1;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Adds a category of one type to the current book, or edits the category in the intent: a name,
 * an icon picked from the pool and a colour. The saved category is returned as RESULT_USER_BILL
 * and posted as BillPosition (0 added, 1 edited).
 */
public class AddUserBillActivity extends BaseActivity {

    /**
     * Intent keys: the first carries the bill type for a new category, the second the category to
     * edit; when the second is present the first is ignored, because onCreate tests it first.
     */
    private static final String EXTRA_BILL_TYPE = "PARAM_BILL_TYPE";
    private static final String EXTRA_USER_BILL = "PARAM_USER_BILL";

    /**
     * The category being added or edited; the same object is saved, posted on the bus and
     * returned, and its name, icon and colour are set only once saveUserBill's checks pass.
     */
    private UserBill userBill;
    private boolean isEditMode;
    /**
     * Icon name of the category: taken from the edited category, then replaced by each icon posted
     * from the pool; an empty or null value blocks saving.
     */
    private String icon;
    private EditText nameInput;
    private JZImageView iconView;
    private ColorCardAdapter colorAdapter;

    /**
     * Intent for adding a category of billType; onCreate falls back to UserBill.TYPE_OUT when this
     * extra is absent.
     */
    public static Intent createIntent(Context context, int billType) {
        Intent intent = new Intent(context, AddUserBillActivity.class);
        intent.putExtra(EXTRA_BILL_TYPE, billType);
        return intent;
    }

    /**
     * Intent for editing userBill, which travels as a Parcelable extra; its presence alone turns
     * on edit mode.
     */
    public static Intent getStartIntent(Context context, UserBill userBill) {
        Intent intent = new Intent(context, AddUserBillActivity.class);
        intent.putExtra(EXTRA_USER_BILL, userBill);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_bill);
        final User user = JZApp.getCurrentUser();
        userBill = getIntent().getParcelableExtra(EXTRA_USER_BILL);
        // In add mode the new category takes its user and book from the current user and its type
        // from the extra.
        isEditMode = userBill != null;
        if (!isEditMode) {
            userBill = new UserBill(UUID.randomUUID().toString());
            userBill.setUser(user);
            userBill.setBooksType(user.getBooksType());
            userBill.setType(getIntent().getIntExtra(EXTRA_BILL_TYPE, UserBill.TYPE_OUT));
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(isEditMode ? "编辑类别" : "添加类别");
        nameInput = (EditText) findViewById(R.id.user_bill_name);
        iconView = (JZImageView) findViewById(R.id.user_bill_icon);

        GridView colorGrid = (GridView) findViewById(R.id.user_bill_color_grid);
        colorAdapter = new ColorCardAdapter(this, R.array.userbill_pool_colors);
        colorGrid.setAdapter(colorAdapter);
        // Tapping a colour selects it and redraws the preview at once with the current icon.
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorAdapter.setSelectedIndex(position);
                updatePreview();
            }
        });
        // The form starts with the edited category's values; the cursor goes after the name so
        // typing appends, and the stored colour string is parsed to an int to select its card.
        if (isEditMode) {
            nameInput.setText(userBill.getName());
            nameInput.setSelection(nameInput.length());
            icon = userBill.getIcon();
            colorAdapter.selectColor(AppUtils.parseColor(userBill.getColor()));
        }
        // Draws the preview once for the starting state, which in add mode has no icon yet.
        updatePreview();

        RecyclerView poolList = (RecyclerView) findViewById(R.id.user_bill_pool);
        poolList.setLayoutManager(new LinearLayoutManager(this));
        final BillTypeAdapter2 poolAdapter = new BillTypeAdapter2(this);
        poolList.setAdapter(poolAdapter);
        // Loads the icon pool for this category's type as named groups into the list; a failure is
        // only logged and leaves the list empty.
        addSubscription(ServiceFactory.getInstance().getUserBillService()
                .loadUserBillPool(getApplicationContext(), user, userBill.getType())
                .compose(JZApp.<Map<String, List<UserBill>>>workerThreadChange())
                .subscribe(new Action1<Map<String, List<UserBill>>>() {
                    @Override
                    public void call(Map<String, List<UserBill>> pool) {
                        poolAdapter.setGroups(pool, false, false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("loadUserBillPool failed!", throwable);
                    }
                }));
        // The pool posts the icon picked in it.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // Other bus events, and a holder without a bill, are ignored.
                if (o instanceof BillHolder && ((BillHolder) o).bill != null) {
                    icon = ((BillHolder) o).bill.getIcon();
                    updatePreview();
                }
            }
        }));
        findViewById(R.id.user_bill_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserBill();
            }
        });
    }

    private void updatePreview() {
        iconView.setImageName(icon);
        iconView.setImageColor(colorAdapter.getSelectedColor());
    }

    /**
     * Checks run in order: a name that is blank after trimming stops first, then a missing icon;
     * each shows a toast and nothing is saved.
     */
    private void saveUserBill() {
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showThrottledToast("请输入类别名称");
        } else if (TextUtils.isEmpty(icon)) {
            showThrottledToast("请选择图标");
        } else {
            userBill.setName(name);
            userBill.setIcon(icon);
            // The colour is stored as six hex digits with the alpha byte masked off, e.g.
            // 0xFF3F51B5 becomes "#3F51B5".
            userBill.setColor(String.format("#%06X", 0xFFFFFF & colorAdapter.getSelectedColor()));
            // Hands the category to the service; the subscriber reacts to its result, its
            // completion or its error separately.
            addSubscription(ServiceFactory.getInstance().getUserBillService()
                    .addCustomUserBill(this, userBill, false)
                    .compose(JZApp.<Integer>workerThreadChange())
                    .subscribe(new Subscriber<Integer>() {
                        @Override
                        public void onCompleted() {
                            // Completion only schedules a delayed sync; closing the screen is left
                            // to onNext.
                            JZApp.doDelaySync();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A category of the same name and type already stands in the book.
                            if (e instanceof DuplicateCategoryException) {
                                showThrottledToast(e.getMessage());
                            } else {
                                // Any other failure shows a generic message and is logged.
                                showToastResource(R.string.save_failed);
                                logger.d("addCustomUserBill failed!", e);
                            }
                        }

                        @Override
                        public void onNext(Integer result) {
                            // The bus post and the activity result carry the same userBill object,
                            // so both see the name, icon and colour just set.
                            JZApp.getEBus().post(new BillPosition(userBill, isEditMode ? 1 : 0));
                            Intent data = new Intent();
                            data.putExtra("RESULT_USER_BILL", userBill);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }));
        }
    }
}
