/*
 * Lets the user record or edit one income or expense entry: an amount typed on a custom keypad, a
 * category picked from a grid, and an optional date, member, memo, photo and account book. The
 * entry being built lives in currentCharge, which onCreate creates fresh, loads by id, or restores
 * from saved state before releaseSubscriptions copies it into the views. Choosing income or
 * expense runs switchRecordType, which loads that type's categories for the charge's book and
 * hands them to the category adapter. Category, member and book changes then arrive as events on
 * the app bus, and a picked category's icon can fly along an arc to the header slot. Confirming on
 * the keypad validates the amount and category, saves through the charge service, posts the saved
 * charge on the bus and finishes with it as the activity result.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBooksTitleAdapter;
import com.lormevio.accounting.adapter.ChargeCategoryAdapter;
import com.lormevio.accounting.dialog.BottomSheetDialogBase;
import com.lormevio.accounting.dialog.CalendarDialog;
import com.lormevio.accounting.dialog.MemberPickDialog;
import com.lormevio.accounting.event.BillPosition;
import com.lormevio.accounting.event.BillSelection;
import com.lormevio.accounting.event.BookColorChangeEvent;
import com.lormevio.accounting.event.ChargeCategoryEvent;
import com.lormevio.accounting.event.ChargeSelection;
import com.lormevio.accounting.event.MemberEntry;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.sync.ImageSyncService;
import com.lormevio.accounting.ui.CalendarView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.NumInputView;
import com.lormevio.accounting.ui.NumKeyboardView;

import rx.Observable;
import rx.Subscriber;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.lormevio.accounting.adapter.ViewHolderUtil.findView;

public class AddRecordActivity extends BaseActivity implements View.OnClickListener,
        MemberPickDialog.OnMemberPickListener, CalendarView.DateSelectListener {

    /**
     * 保存用户账单
     */
    public static final String EXTRA_RESULT_ADD_RECORD = "RESULT_ADD_RECORD";

    /**
     * Request code for a category picked in another screen; onActivityResult passes the returned
     * "RESULT_USER_BILL" parcelable to chargeTypeAdapter.selectBill.
     */
    public static final int REQUEST_USER_BILL = 52 + 1; // 用于选择用户账单

    /**
     * Starting tilt of the flying category icon; flyIconToBook scales it down to 0 as the icon
     * reaches the end of its path.
     */
    public static final float ROTATE_DEGREES = 45.0f;
    /**
     * Length of the icon flight in flyIconToBook, whatever the path length is.
     */
    public static final long ANIMATION_DURATION_MS = 300;
    /**
     * Request code shared by both permission requests in pickFromAlbum and checked in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 34;
    /**
     * Show types decide how the entry is treated: SHOW_TYPE_EDIT loads an existing charge by id
     * and makes saveCharge post the saved charge with the flag 1 instead of 0.
     */
    private static final int SHOW_TYPE_NEW = 0;
    private static final int SHOW_TYPE_EDIT = 1; // 已保存过了的
    /**
     * Intent extra keys read back in onCreate; they must match the ones written by the two
     * createIntent factories.
     */
    private static final String EXTRA_SHOW_TYPE = "PARAM_SHOW_TYPE";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_CHARGE_DATE = "PARAM_CHARGE_DATE";
    private static final String PREF_FIRST_IN_VERSION = "SP_FIRST_IN_1.3";
    /**
     * Request code for the full-size image screen; its result either clears the photo or swaps in
     * a renamed image.
     */
    private static final int REQUEST_BIG_IMAGE = 51; // 查看大图
    /**
     * Activity root located in initViews; most lookups go through findView on it, so it must be
     * set before any other view work.
     */
    private View rootView;
    private PopupWindow booksPopup;
    private AccountBooksTitleAdapter booksAdapter;
    private AlertDialog parentTypeDialog;
    /**
     * Animator of the icon currently in flight, or null; showBillIcon and onDestroy cancel it so
     * its overlay window is always removed.
     */
    private Animator flyAnimator;
    private CalendarDialog calendarDialog;
    private BottomSheetDialogBase pictureDialog;
    private MemberPickDialog memberDialog;
    private ChargeCategoryAdapter chargeTypeAdapter;
    /**
     * The single entry edited on this screen. It stays null while an existing charge is still
     * loading, which is why most handlers check it first.
     */
    private UserCharge currentCharge; // 当前用户流水
    /**
     * Keypad bottom sheet; expanded shows the keypad, collapsed leaves room for the memo panel or
     * for category management.
     */
    private BottomSheetBehavior bottomSheet;
    /**
     * Kept so onDestroy can unregister the keyboard-detection listener added in initViews.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Logger logger = new Logger();
    /**
     * Set from the intent or saved state; saveCharge turns it into the 1 or 0 flag of the posted
     * ChargeSelection.
     */
    private int showType = SHOW_TYPE_NEW;
    /**
     * True while saveImage copies a picked photo; onKeyboardConfirm refuses to save during that
     * time so the image paths are not missing from the stored charge.
     */
    private boolean imageSaving = false;
    /**
     * True when an existing charge is edited; loadMembers then also keeps that charge's member
     * even if it no longer has state 1, and saveCharge keeps the original client add date.
     */
    private boolean isModifyingCharge = false; // 是否正在修改账单, 默认为没有
    /**
     * Drives the highlighted style of the member buttons in refreshFieldStyles; set on edit and
     * once the member picker has been opened, so even the default member shows as chosen.
     */
    private boolean hasPickedMember = false; // 用于标志是否需要展示已选择好了的样式(即使是"我")

    /**
     * Source retention keeps this annotation in the source only; it is absent from the compiled
     * classes and cannot be seen at run time.
     */
    @Retention(value = RetentionPolicy.SOURCE)
    @interface SourceRetentionMarker {
    }

    /**
     * 新增或修改流水
     */
    public static Intent createIntentForCharge(Context context, String chargeId) {
        // A null or empty chargeId opens a new entry; any other id opens that saved charge for
        // editing.
        Intent intent = new Intent(context, AddRecordActivity.class);
        intent.putExtra(EXTRA_SHOW_TYPE, TextUtils.isEmpty(chargeId) ? SHOW_TYPE_NEW : SHOW_TYPE_EDIT);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    /**
     * 记录某一天的账单
     */
    public static Intent createIntentForDate(Context context, long dateMills) {
        // Always opens a new entry; onCreate takes the date from the extra and stamps the current
        // HH:mm as its time of day.
        Intent aty = new Intent(context, AddRecordActivity.class);
        aty.putExtra(EXTRA_SHOW_TYPE, SHOW_TYPE_NEW);
        aty.putExtra(EXTRA_CHARGE_DATE, dateMills);
        return aty;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before the charge is applied, because releaseSubscriptions and every
        // later step look up views through rootView and use chargeTypeAdapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record);
        initViews();
        // A null Bundle means a fresh start, so the intent decides between edit and new; otherwise
        // the charge and flags saved by onSaveInstanceState are restored.
        if (savedInstanceState == null) {
            String userChargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
            showType = getIntent().getIntExtra(EXTRA_SHOW_TYPE, SHOW_TYPE_NEW);
            // Editing loads the charge asynchronously; currentCharge stays null until
            // loadExistingCharge's callback fills the views, and a load error finishes the
            // activity.
            if (showType == SHOW_TYPE_EDIT) { // 修改账单
                isModifyingCharge = true;
                hasPickedMember = true;
                loadExistingCharge(userChargeId);
            } else { // 快速记账
                // A new entry gets a random UUID as its id and defaults to the current user and
                // that user's current account book.
                currentCharge = new UserCharge(UUID.randomUUID().toString());
                currentCharge.setUser(JZApp.getCurrentUser());
                currentCharge.setBooksType(JZApp.getCurrentUser().getBooksType());
                hasPickedMember = false;
                // -1 is the "no date given" marker; with no date, releaseSubscriptions later sets
                // today's date and time instead.
                long chargeDate = getIntent().getLongExtra(EXTRA_CHARGE_DATE, -1);
                if (chargeDate != -1) {
                    currentCharge.setDate(new Date(chargeDate));
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    currentCharge.setDetailTime(sdf.format(new Date()));
                }
                // In the new-entry path the charge already exists, so the views are filled at
                // once.
                releaseSubscriptions();
            }
        } else {
            // Keys must stay identical to those written in onSaveInstanceState; a mismatch would
            // restore null or false values.
            currentCharge = savedInstanceState.getParcelable("mCharge");
            isModifyingCharge = savedInstanceState.getBoolean("isModifyCharge");
            hasPickedMember = savedInstanceState.getBoolean("hasPickMember");
            showType = savedInstanceState.getInt("mCurrentShowType");
            releaseSubscriptions();
        }
        // Runs after the charge branch in every path; the book list, shortcut offer, login hint
        // and bus subscription do not depend on the charge having loaded.
        loadAccountBooks(false);
        offerDesktopShortcut();
        setWindowBackground();
        subscribeEvents();
    }

    /**
     * Fetches the user's account books on a worker thread and fills the popup list. With
     * scrollToEnd true, the adapter then selects its second-to-last position; onBooksEvent asks
     * for this after a book list change of type 6.
     */
    private void loadAccountBooks(final boolean scrollToEnd) {
        addSubscription(ServiceFactory.getInstance().getBooksTypeService()
                .getBooksTypes(this, JZApp.getCurrentUser())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load is only logged; the popup keeps whatever books it had.
                        logger.d("loadAccountBooks failed!", e);
                    }

                    @Override
                    public void onNext(Object booksTypes) {
                        onBooksLoaded((List<BooksType>) booksTypes);
                    }

                    public void onBooksLoaded(List<BooksType> types) {
                        booksAdapter.setBooks(types);
                        if (scrollToEnd) {
                            booksAdapter.selectPosition(booksAdapter.getItemCount() - 2, true);
                        }
                    }
                }));
    }

    /**
     * Dispatches each bus event by its class: category selections, category list changes, user
     * refreshes, management mode changes, member changes and account book changes. Events of any
     * other class are ignored.
     */
    private void subscribeEvents() {
        // 订阅事件
        addSubscription(JZApp.getEBus()
                .toObservable().subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        if (o instanceof BillSelection) {
                            onBillSelected((BillSelection) o);
                        } else if (o instanceof BillPosition) {
                            onUserBillEvent((BillPosition) o);
                        } else if (o instanceof UserMarker) {
                            onRefreshEvent((UserMarker) o);
                        } else if (o instanceof ChargeCategoryEvent) {
                            toggleManageMode((ChargeCategoryEvent) o);
                        } else if (o instanceof MemberEntry) {
                            // A member event at position 0 replaces the charge's member; any
                            // member event then reloads the member list so the picker matches the
                            // stored members.
                            if (currentCharge != null) {
                                MemberEntry entry = (MemberEntry) o;
                                if (entry.position == 0) {
                                    currentCharge.setMember(entry.member);
                                }
                                loadMembers();
                            }
                        } else if (o instanceof BookColorChangeEvent) {
                            onBooksEvent((BookColorChangeEvent) o);
                        }
                    }
                }));
    }

    /**
     * For users who are not registered, asks the user stat service whether a user exists and, when
     * the answer is true, shows a long snackbar with a login action. Errors from that check are
     * dropped.
     */
    private void setWindowBackground() {
        if (!JZApp.getCurrentUser().isUserRegistered()) { // 是否已注册
            ServiceFactory.getInstance().getUserStatService()
                    .hasUser(this).compose(JZApp.workerThreadChange()).subscribe(new Subscriber() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Object aBoolean) {
                    onRegisterChecked((Boolean) aBoolean);
                }

                public void onRegisterChecked(Boolean aBoolean) {
                    if (aBoolean) {
                        Snackbar.make(rootView, "未登录数据会无法保存到账号哦", Snackbar.LENGTH_LONG)
                                .setAction("登录", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(AddRecordActivity.this, LoginActivity.class));
                                    }
                                })
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Saves the charge as a parcelable together with the three flags; onCreate reads them back
     * under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("mCharge", currentCharge);
        outState.putBoolean("isModifyCharge", isModifyingCharge);
        outState.putInt("mCurrentShowType", showType);
        outState.putBoolean("hasPickMember", hasPickedMember);
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the charge with the given id off the main thread. On success it becomes currentCharge
     * and fills the views; on any error the activity finishes, since there is nothing to edit.
     */
    private void loadExistingCharge(String userChargeId) {
        addSubscription(ServiceFactory.getInstance().getUserChargeService()
                .getCharge(AddRecordActivity.this, userChargeId)
                .compose(JZApp.workerThreadChange())
                .subscribe(new rx.functions.Action1<UserCharge>() {
                    @Override
                    public void call(UserCharge userCharge) {
                        currentCharge = userCharge;
                        releaseSubscriptions();
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        finish();
                    }
                }));
    }

    /**
     * Copies currentCharge into the views, or finishes the activity when there is no charge. Order
     * matters: the date is defaulted before refreshFieldStyles, which reads it, and
     * updateBookTypeView starts loading the categories and members.
     */
    private void releaseSubscriptions() {
        if (currentCharge == null) {
            finish();
        } else {
            NumInputView moneyInput = ((NumInputView) findView(rootView, R.id.account_money));
            // A zero amount leaves the input untouched, so a new entry shows the input's own empty
            // state instead of a formatted 0.
            if (currentCharge.getMoney() != 0) {
                moneyInput.setText(AppUtils.formatMoney(currentCharge.getMoney(), false, false));
                moneyInput.refresh();
            }
            // 展示备注(可能还没保存到数据库)
            ((TextView) findView(rootView, R.id.account_memo)).setText(currentCharge.getMemo());
            ((TextView) findView(rootView, R.id.memo_input)).setText(currentCharge.getMemo());
            // Charges without a date get today and the current HH:mm; a date passed through
            // createIntentForDate is kept.
            if (currentCharge.getDate() == null) {
                currentCharge.setDate(new Date());
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                currentCharge.setDetailTime(sdf.format(new Date()));
            }
            updateBookTypeView();
            refreshFieldStyles();
        }
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    /**
     * Shows the current user's book name, selects income or expense from the charge's category
     * type, and reloads members. With no category yet the type defaults to 1, the same value the
     * expense tab passes to switchRecordType.
     */
    private void updateBookTypeView() {
        if (currentCharge == null) {
            logger.d("update data with null Charge!");
        } else {
            ((TextView) findView(rootView, R.id.books_type))
                    .setText(JZApp.getCurrentUser().getBooksType().getName());
            switchRecordType(currentCharge.getUserBill() == null ? 1 : currentCharge.getUserBill().getType());
            loadMembers();
        }
    }

    /**
     * 初始化视图.
     */
    private void initViews() {
        // Builds every listener of the screen: the book popup, the click targets, the category
        // grid with its padding, row background and drag handling, the keypad, the memo field and
        // the bottom sheet, and last the layout listener that detects the soft keyboard.
        rootView = (View) findViewById(R.id.rootView);
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        setTitle(null);

        initBooksPopup(); // 账本选择

        findView(rootView, R.id.account_camera).setOnClickListener(this);
        findView(rootView, R.id.account_camera2).setOnClickListener(this);
        findView(rootView, R.id.account_date_click).setOnClickListener(this);
        findView(rootView, R.id.account_edit_finish).setOnClickListener(this);
        findView(rootView, R.id.recordType_in).setOnClickListener(this);
        findView(rootView, R.id.recordType_out).setOnClickListener(this);
        findView(rootView, R.id.account_member).setOnClickListener(this);
        findView(rootView, R.id.account_member2).setOnClickListener(this);
        findView(rootView, R.id.books_type_container).setOnClickListener(this);
        findView(rootView, R.id.memo_bottom_hide_anchor).setOnClickListener(this);

        final RecyclerView chargeTypes = ((RecyclerView) findView(rootView, R.id.charge_types));
        final View keyboardBottom = findView(rootView, R.id.keyboard_bottom);
        chargeTypes.setLayoutManager(new GridLayoutManager(this, 5));
        // Posted so both heights are measured. The bottom padding lets the last category rows
        // scroll above the keypad sheet but never exceeds the list's own height; for example a
        // 600px sheet plus a 30px gap gives 630px of padding unless the list is shorter.
        chargeTypes.post(new Runnable() {
            @Override
            public void run() {
                chargeTypes.setPadding(chargeTypes.getPaddingLeft(), chargeTypes.getPaddingTop(),
                        chargeTypes.getPaddingRight(),
                        Math.min(chargeTypes.getHeight(),
                                keyboardBottom.getHeight() + AppUtils.dip2px(getContext(), 10)));
            }
        });
        // Paints a white band behind each row of the 5-column grid, stepping i by the column count
        // so only the first child of each row is used. The first visible row's band starts 10 dip
        // higher to leave a margin at the top.
        chargeTypes.addItemDecoration(new RecyclerView.ItemDecoration() {
            Paint paint = new Paint();

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                int childCount = parent.getChildCount();
                int column = 5;
                for (int i = 0; i < childCount; i += column) {
                    View child = parent.getChildAt(i);
                    int y = 0;
                    if (i == 0) { // 顶部需要留点空间出来
                        y = AppUtils.dip2px(getContext(), 10);
                    }
                    c.drawRect(0, child.getTop() - y, parent.getWidth(), child.getBottom(), paint);
                }
            }
        });
        chargeTypes.setHasFixedSize(true);
        chargeTypeAdapter = new ChargeCategoryAdapter(chargeTypes);
        chargeTypes.setAdapter(chargeTypeAdapter);

        // Turns the first vertical drag of each gesture into a bottom sheet change. The direction
        // comes from comparing the current y with lastY; after a post, the list's scroll ability
        // decides between collapsing the sheet and toggling it. Management mode (1) is left alone.
        chargeTypes.setOnTouchListener(new View.OnTouchListener() {

            boolean handled = false;
            float lastY;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Down, up and cancel reset the flag, so every new gesture can act once more.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        handled = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!handled && chargeTypeAdapter.getMode() != 1) {
                            final boolean down = event.getY() - lastY > 0;
                            lastY = event.getY();
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    final boolean downArrow = ViewCompat.canScrollVertically(v, 1);
                                    final boolean upArrow = ViewCompat.canScrollVertically(v, -1);
                                    // Collapses when a downward move finds the list able to scroll
                                    // in direction 1, or an upward move finds it able to scroll in
                                    // direction -1. Example: a move from y 300 to 320 is downward,
                                    // so the sheet collapses only if canScrollVertically(v, 1) is
                                    // true and is toggled otherwise.
                                    if ((upArrow || downArrow) &&
                                            (!down || downArrow) &&
                                            (down || upArrow)) { // 可滚动, 将该事件交给RecycleView来处理
                                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                    } else {
                                        toggleBottomSheet();
                                    }
                                }
                            });
                            // Marks the gesture as handled so later move events of the same drag
                            // do not toggle the sheet again.
                            handled = true;
                        }
                        break;
                }
                return false; // 必须要返回false, 否则RecycleView的触摸事件不会响应
            }
        });

        final TextView memoView = ((TextView) findView(rootView, R.id.account_memo));
        final EditText memoInput = ((EditText) findView(rootView, R.id.memo_input));
        final TextView memoLengthHint = ((TextView) findView(rootView, R.id.memo_length_hint));
        final NumInputView moneyInput = ((NumInputView) findView(rootView, R.id.account_money));
        final TextView moneyEquation = ((TextView) findView(rootView, R.id.money_equation));
        NumKeyboardView keyboardView = ((NumKeyboardView) findView(rootView, R.id.numKeyboard));
        // The keypad writes straight into the money input; its equation text is mirrored into
        // moneyEquation, and its confirm key starts the save.
        keyboardView.setInputView(moneyInput);
        moneyInput.setOnClickListener(this);
        moneyInput.refresh();
        keyboardView.setKeyboardListener(new NumKeyboardView.KeyboardListener() {
            @Override
            public void onKeyboardConfirm() {
                AddRecordActivity.this.onKeyboardConfirm();
            }

            @Override
            public void onKeyboardChanged(List<NumKeyboardView.Key> keys, String equation) {
                moneyEquation.setText(equation);
            }
        });
        bottomSheet = BottomSheetBehavior.from(findView(rootView, R.id.keyboard_bottom));
        // The screen opens with the keypad showing.
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        memoView.setOnClickListener(this);
        memoInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Analytics.onEvent(JZApp.getAppContext(), "addRecord_memo", "记一笔-备注");
                } else {
                    // The selection is read before focus moves and restored after a post, so the
                    // keypad's cursor in the amount is where it was when the memo lost focus.
                    final int start = moneyInput.getSelectionStart();
                    final int end = moneyInput.getSelectionEnd();
                    moneyInput.post(new Runnable() {
                        @Override
                        public void run() {
                            moneyInput.setSelection(start, end); // 恢复选中位置
                        }
                    });
                }
            }
        });
        memoInput.addTextChangedListener(new TextWatcher() {
            // Memo limit. Text over it is cut back; the delete re-enters afterTextChanged at
            // exactly 500 characters and then updates the mirror label and the counter.
            private final int maxLength = 500;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > maxLength) {
                    showToastResource(R.string.length_limit_500);
                    s.delete(maxLength, s.length());
                } else {
                    // These flags mean "not empty", despite their names. Styles are refreshed only
                    // when the memo label switches between empty and non-empty: typing the first
                    // character gives false then true and refreshes, while the second character
                    // does not.
                    boolean mOldEmpty = memoView.length() > 0;
                    memoView.setText(s.toString());
                    boolean mNewEmpty = memoView.length() > 0;
                    if (mNewEmpty != mOldEmpty) {
                        refreshFieldStyles();
                    }
                    // Counter as length/limit, for example "12/500".
                    memoLengthHint.setText(s.length() + "/" + maxLength);
                }
            }
        });
        moneyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The amount uses the on-screen keypad, so gaining focus hides the system
                // keyboard, brings the keypad back and hides the memo panel.
                if (hasFocus) {
                    AppUtils.hideSoftInput(v); // 自定义输入法
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    findView(rootView, R.id.memo_bottom).setVisibility(View.GONE);
                }
            }
        });
        moneyInput.setOnClickListener(this);
        // Whatever expands the sheet, by drag or by code, also hides the soft keyboard and the
        // memo panel, so the two are never shown at once.
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    AppUtils.hideSoftInput(rootView);
                    findView(rootView, R.id.memo_bottom).setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        final View decorView = rootView.getRootView();
        // Detects the soft keyboard by the part of the window hidden below the visible frame. A
        // change larger than a quarter of the window height counts as the keyboard appearing or
        // vanishing, and a shrink of the hidden part closes the memo panel. Example: in a 1920px
        // window, going from 800px hidden to 0 is a change of 800, more than 480, so
        // dismissMemoPanel runs.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                int newHeight = decorView.getHeight() - visibleFrameHeight();
                if (Math.abs(newHeight - lastHeight) > decorView.getHeight() / 4) { // 超过1/4屏幕大小, 判定为软键盘显示或者隐藏
                    if (newHeight < lastHeight) { // 多数情况下为高度减少,即隐藏时
                        dismissMemoPanel();
                    }
                }
                // Updated on every layout so the next call compares against the latest state; it
                // starts at 0, taken as "no keyboard".
                lastHeight = newHeight;
            }

            private int visibleFrameHeight() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                return r.bottom - r.top;
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Builds the book-selection popup once. Its list's add entry opens the parent-type dialog and
     * closes the popup. The popup is 166 by 255 dip and focusable, and the empty background
     * drawable lets touches outside it dismiss it.
     */
    private void initBooksPopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.pop_books_type_select, null, false);
        RecyclerView accountList = ((RecyclerView) popupView.findViewById(R.id.rv_account_books_list));
        accountList.setLayoutManager(new LinearLayoutManager(this));
        booksAdapter = new AccountBooksTitleAdapter(this);
        booksAdapter.setListener(new AccountBooksTitleAdapter.OnAddBookListener() {
            @Override
            public void onAddClick() {
                showBooksDialog();
                booksPopup.dismiss();
            }
        });
        accountList.setAdapter(booksAdapter);
        booksPopup = new PopupWindow(popupView, AppUtils.dip2px(getContext(), 166),
                AppUtils.dip2px(getContext(), 255), true);
        booksPopup.setTouchable(true);
        booksPopup.setOutsideTouchable(true);
        booksPopup.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
        booksPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Turns the arrow back to 0 degrees after onClick rotated it to 180 when the popup
                // opened.
                findView(rootView, R.id.show_book_type).animate().rotation(0).start();
            }
        });
    }

    /**
     * Flips the sheet between expanded and collapsed. Any other state, such as dragging or
     * settling, counts as not expanded and leads to expanding.
     */
    private void toggleBottomSheet() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * 隐藏备注框
     */
    private void dismissMemoPanel() {
        // Skipped in management mode, where the sheet must stay collapsed. The 50 ms delay lets
        // the keyboard-hide layout finish before the sheet expands and the amount takes focus
        // again.
        if (chargeTypeAdapter.getMode() != 1) {
            rootView.postDelayed(new Runnable() { // 延时一点
                @Override
                public void run() {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    findView(rootView, R.id.memo_bottom).setVisibility(View.GONE);
                    // 恢复输入焦点
                    findView(rootView, R.id.account_money).requestFocus();
                }
            }, 50);
        }
    }

    /**
     * 检查格式，保存到数据库
     */
    private void onKeyboardConfirm() {
        // The confirm key has three roles: it leaves management mode, it is refused while a photo
        // is still being copied, and otherwise it saves.
        if (chargeTypeAdapter.getMode() == 1) {
            chargeTypeAdapter.setMode(0, -1); // 退出管理界面
        } else if (imageSaving) { // 正在保存图片
            showToastResource(R.string.image_saving);
        } else {
            Analytics.onEvent(AddRecordActivity.this, "addRecord_save", "记一笔-保存");
            saveCharge();
        }
    }

    /**
     * 根据填写的信息刷新相关TextView
     */
    private void refreshFieldStyles() {
        // Does nothing without a charge. The date is read without a null check, so callers must
        // first make sure the charge has a date, as releaseSubscriptions does.
        if (currentCharge != null) {
            // 日期
            Calendar calendar = Calendar.getInstance();
            // The date button shows only the two-digit day of the month, for example "05" on the
            // fifth.
            calendar.setTime(currentCharge.getDate());
            ((TextView) findView(rootView, R.id.account_date)).setText(String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)));
            // 成员状态展示
            TextView memberIn = ((TextView) findView(rootView, R.id.account_member));
            TextView memberOut = ((TextView) findView(rootView, R.id.account_member2));
            // Both member buttons, inside and outside the sheet, always show the same name; a
            // charge without a member shows the "Me" label.
            if (currentCharge.getMember() != null) {
                memberIn.setText(currentCharge.getMember().getName());
                memberOut.setText(currentCharge.getMember().getName());
            } else {
                memberIn.setText(R.string.Me);
                memberOut.setText(R.string.Me);
            }
            if (hasPickedMember) {
                memberIn.setBackgroundResource(R.drawable.nbtn_ar_extra_btn_sel);
                memberIn.setTextColor(Color.WHITE);
                memberOut.setBackgroundResource(R.drawable.nbtn_ar_extra_btn_sel);
                memberOut.setTextColor(Color.WHITE);
            } else {
                memberIn.setBackgroundResource(R.drawable.nbtn_ar_extra_btn_nor);
                memberIn.setTextColor(ContextCompat.getColor(this, R.color.c_text_second));
                memberOut.setBackgroundResource(R.drawable.nbtn_ar_extra_btn_nor);
                memberOut.setTextColor(ContextCompat.getColor(this, R.color.c_text_second));
            }
            // 图片
            TextView imgIn = ((TextView) findView(rootView, R.id.account_camera));
            TextView imgOut = ((TextView) findView(rootView, R.id.account_camera2));
            // A charge with a photo path highlights both camera buttons; saveImage and
            // onActivityResult set or clear that path and refresh again.
            if (currentCharge.getImgUrl() != null) {
                imgIn.setBackgroundResource(R.drawable.nbtn_ar_extra_btn_sel);
                imgIn.setTextColor(Color.WHITE);
                imgOut.setBackgroundResource(R.drawable.nbtn_ar_extra_btn_sel);
                imgOut.setTextColor(Color.WHITE);
            } else {
                imgIn.setBackgroundResource(R.drawable.nbtn_ar_extra_btn_nor);
                imgIn.setTextColor(ContextCompat.getColor(this, R.color.c_text_second));
                imgOut.setBackgroundResource(R.drawable.nbtn_ar_extra_btn_nor);
                imgOut.setTextColor(ContextCompat.getColor(this, R.color.c_text_second));
            }
            // 备注
            TextView remarkIn = ((TextView) findView(rootView, R.id.account_memo));
            // The memo style follows the mirror label's text rather than the charge, because the
            // memo reaches the charge only in saveCharge.
            if (remarkIn.length() > 0) {
                remarkIn.setBackgroundResource(R.drawable.nbtn_ar_extra_btn_sel);
                remarkIn.setTextColor(Color.WHITE);
            } else {
                remarkIn.setBackgroundResource(R.drawable.nbtn_ar_extra_btn_nor);
                remarkIn.setTextColor(ContextCompat.getColor(this, R.color.c_text_second));
            }
        }
    }

    @Override
    public void finish() {
        // Uses the slide-down exit animation for every way of leaving, including after a save or a
        // failed load.
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.bottom_out);
    }

    @Override
    public void onMemberPicked(Member member) {
        // Closes the picker if it is open, stores the member on the charge and refreshes the
        // member buttons.
        if (currentCharge != null) {
            if (memberDialog != null && memberDialog.isShowing()) {
                memberDialog.dismiss();
            }
            currentCharge.setMember(member);
            refreshFieldStyles();
        }
    }

    @Override
    public void onBackPressed() {
        // In management mode Back acts like the finish button, which switches mode back to 0, and
        // does not close the screen.
        if (chargeTypeAdapter.getMode() == 1) {
            findView(rootView, R.id.account_edit_finish).performClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 用户选择成员
     */
    private void loadMembers() {
        // Loads the user's members and keeps those with state 1, plus the charge's own member when
        // editing, so an edited charge can still show a member that was removed. Example: members
        // A(state 1), B(state 0), C(state 1), with B on the edited charge, gives A, B, C; for a
        // new charge it gives A, C.
        if (currentCharge != null) {
            addSubscription(ServiceFactory.getInstance().getMemberService()
                    .getMembersByUser(this, JZApp.getCurrentUser())
                    .map(new rx.functions.Func1() {
                        @Override
                        public Object call(Object memberList) {
                            List<Member> members = (List<Member>) memberList;
                            List<Member> showedMembers = new ArrayList<>(members.size());
                            final Member metMember = currentCharge.getMember(); // 该成员需要展示
                            for (Member member : members) {
                                if (member.getState() == 1 || (
                                        isModifyingCharge && // 编辑账单的时候，需要展示该成员(即使被删除了)
                                                member.equals(metMember))) {
                                    showedMembers.add(member);
                                }
                            }
                            return showedMembers;
                        }
                    })
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.d("load user members failed!", e);
                        }

                        @Override
                        public void onNext(Object members) {
                            onMembersLoaded((List<Member>) members);
                        }

                        public void onMembersLoaded(List<Member> members) {
                            showMembers(members);
                        }
                    }));
        }
    }

    /**
     * Creates the picker lazily and gives it the filtered list. When the charge has no member, the
     * first listed member is preselected.
     */
    private void showMembers(List<Member> members) {
        if (currentCharge != null) {
            if (memberDialog == null) {
                memberDialog = new MemberPickDialog(this, this);
            }
            Member memberChecked = currentCharge.getMember();
            if (memberChecked == null) {
                memberChecked = members == null ? null : members.get(0);
            }
            memberDialog.setMembers(members);
            memberDialog.setSelectedMember(memberChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles clicks of the main screen, the book popup, the picture sheet and the parent-type
        // dialog, all registered on this activity.
        switch (v.getId()) {
            case R.id.books_type_container:
                // Opening the book list also leaves management mode, so the category grid is not
                // left in management mode behind the popup.
                if (!booksPopup.isShowing()) {
                    Analytics.onEvent(this, "addRecord_changeBooks", "记一笔-切换账本");
                    booksPopup.showAsDropDown(v, 0, AppUtils.dip2px(getContext(), -8));
                    findView(rootView, R.id.show_book_type).animate().rotation(180).start();
                    if (chargeTypeAdapter.getMode() == 1) {
                        chargeTypeAdapter.setMode(0, -1);
                        toggleManageMode((ChargeCategoryEvent) null);
                    }
                }
                break;
            // Both type tabs expand the keypad and reload categories; 1 shows expenses and 0 shows
            // income, the same codes that updateBookTypeView reads from a category's type.
            case R.id.recordType_out:
                Analytics.onEvent(this, "addRecord_type_out", "记一笔-支出");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                switchRecordType(1);
                break;
            case R.id.recordType_in:
                Analytics.onEvent(this, "addRecord_type_in", "记一笔-收入");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                switchRecordType(0);
                break;
            // Toggles the category grid between mode 0 and management mode 1; toggleManageMode
            // then adjusts the button text, padding and sheet.
            case R.id.account_edit_finish:
                if (chargeTypeAdapter.getMode() == 0) {
                    chargeTypeAdapter.setMode(1, -1);
                } else {
                    chargeTypeAdapter.setMode(0, -1);
                }
                Analytics.onEvent(this, "addRecord_manage", "记一笔-管理");
                toggleManageMode((ChargeCategoryEvent) null);
                break;
            case R.id.account_date_click:
                Analytics.onEvent(this, "addRecord_calendar", "记一笔-日历");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                showCalendar();
                break;
            // Tapping the amount or the hide anchor ends management mode, hides the keyboard and,
            // if the keypad is not fully shown, brings it back through dismissMemoPanel.
            case R.id.account_money:
            case R.id.memo_bottom_hide_anchor:
                if (chargeTypeAdapter.getMode() == 1) {
                    chargeTypeAdapter.setMode(0, -1);
                    toggleManageMode((ChargeCategoryEvent) null);
                }
                AppUtils.hideSoftInput(rootView);
                if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    dismissMemoPanel();
                }
                break;
            case R.id.account_member2:
            case R.id.account_member:
                if (currentCharge != null) {
                    AppUtils.hideSoftInput(v);
                    Analytics.onEvent(this, "addRecord_member", "记一笔-成员");
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    if (memberDialog == null) {
                        memberDialog = new MemberPickDialog(this, this);
                    }
                    // Opening the picker marks the member as chosen at once, so the buttons turn
                    // highlighted even if the user keeps the default member.
                    hasPickedMember = true;
                    refreshFieldStyles();
                    memberDialog.show();
                }
                break;
            case R.id.account_camera2:
            case R.id.account_camera:
                if (currentCharge != null) {
                    AppUtils.hideSoftInput(v);
                    Analytics.onEvent(this, "addRecord_photo", "记一笔-相机");
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    // Without a photo the picture sheet lets the user add one; with a photo the
                    // full image opens, and its result can delete or replace it.
                    if (TextUtils.isEmpty(currentCharge.getImgUrl())) {
                        showPictureDialog();
                    } else {
                        startActivityForResult(
                                AccountBigImageActivity.createIntent(this,
                                        currentCharge.getChargeId(), currentCharge.getImgUrl()), REQUEST_BIG_IMAGE);
                    }
                }
                break;
            case R.id.account_memo:
                // Collapses the keypad to make room, shows the memo panel and places the cursor at
                // the end of the memo before opening the soft keyboard.
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                findView(rootView, R.id.memo_bottom).setVisibility(View.VISIBLE);
                EditText memoInput = ((EditText) findView(rootView, R.id.memo_input));
                memoInput.requestFocus();
                memoInput.setSelection(memoInput.length());
                AppUtils.showSoftInput(memoInput);
                break;
            case R.id.cancel:
                Analytics.onEvent(this, "addRecord_photo_cancel", "记一笔-拍照取消");
                dismissPictureDialog();
                break;
            case R.id.from_album:
                Analytics.onEvent(this, "addRecord_album", "记一笔-相册");
                pickFromAlbum();
                break;
            case R.id.take_picture:
                Analytics.onEvent(this, "addRecord_camera", "记一笔-拍照");
                ImageUtils.takePhoto(AddRecordActivity.this);
                dismissPictureDialog();
                break;
            case R.id.books_add_cancel:
                if (parentTypeDialog != null && parentTypeDialog.isShowing()) {
                    parentTypeDialog.dismiss();
                }
                break;
            // Each button passes its own fixed parent type code.
            case R.id.book_type_richang:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_richang", "选择账本收支-日常");
                startAddBookType(0);
                break;
            case R.id.book_type_shengyi:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_shengyi", "选择账本收支-生意");
                startAddBookType(1);
                break;
            case R.id.book_type_lvxing:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_lvxing", "选择账本收支-旅行");
                startAddBookType(2);
                break;
            case R.id.book_type_zhuangxiu:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_zhuangxiu", "选择账本收支-装修");
                startAddBookType(3);
                break;
            case R.id.book_type_jiehun:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_jiehun", "选择账本收支-结婚");
                startAddBookType(4);
                break;
        }
    }

    /**
     * Opens the book creation screen for the chosen parent type and closes the type dialog, which
     * must exist because these buttons live inside it.
     */
    private void startAddBookType(int parentType) {
        startActivity(AddBookTypeActivity.createAddIntent(this, parentType));
        parentTypeDialog.dismiss();
    }

    /**
     * The parent-type dialog is built once and later only shown again. Its buttons route back to
     * onClick, which turns each one into its type code 0 to 4.
     */
    private void showBooksDialog() {
        if (parentTypeDialog != null) {
            parentTypeDialog.show();
        } else {
            parentTypeDialog = new AlertDialog.Builder(getContext(), R.style.dialog2)
                    .setView(R.layout.view_books_parent_type).show();
            // This local rootView is the dialog's root, not the activity's field of the same name;
            // it gets a 10 dip rounded background.
            View rootView = parentTypeDialog.findViewById(R.id.rootView);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(ContextCompat.getColor(this, R.color.c_fg));
            drawable.setCornerRadius(AppUtils.dip2px(getContext(), 10));
            rootView.setBackgroundDrawable(drawable);
            parentTypeDialog.findViewById(R.id.books_add_cancel).setOnClickListener(this);
            parentTypeDialog.findViewById(R.id.book_type_richang).setOnClickListener(this);
            parentTypeDialog.findViewById(R.id.book_type_shengyi).setOnClickListener(this);
            parentTypeDialog.findViewById(R.id.book_type_jiehun).setOnClickListener(this);
            parentTypeDialog.findViewById(R.id.book_type_zhuangxiu).setOnClickListener(this);
            parentTypeDialog.findViewById(R.id.book_type_lvxing).setOnClickListener(this);
        }
    }

    /**
     * 检查格式，保存到数据库
     */
    private void saveCharge() {
        // Validation order: the memo is copied first, then the amount is checked, then a category
        // is required. Only after all three pass is the service called, so an invalid entry never
        // reaches the database.
        if (currentCharge != null) {
            TextView memoView = (TextView) findView(rootView, R.id.account_memo);
            currentCharge.setMemo(memoView.getText().toString());
            NumInputView moneyInput = (NumInputView) findView(rootView, R.id.account_money);
            try {
                double money;
                // Empty amount text saves as 0. "12.5" becomes 12.5, "-3" is rejected as negative,
                // and text that Double.valueOf cannot parse, such as a bare ".", lands in the
                // catch with the illegal-amount message.
                if (!TextUtils.isEmpty(moneyInput.getText())) { // 可能只设置了分类，而没有设置具体钱数
                    money = Double.valueOf(moneyInput.getText().toString());
                } else {
                    money = 0;
                }
                if (money >= 0) { // 0是合法的
                    currentCharge.setMoney(money);
                } else { // 金额不能为负
                    this.showToastResource(R.string.money_no_negative);
                    return;
                }
            } catch (Exception e) {
                this.showToastResource(R.string.money_illegal);
                return;
            }
            if (currentCharge.getUserBill() == null) {
                this.showToastResource(R.string.please_pick_type);
                return;
            }
            // User and book fall back to the current user's values, for example when a restored or
            // loaded charge lacks them.
            if (currentCharge.getUser() == null) {
                currentCharge.setUser(JZApp.getCurrentUser());
            }
            if (currentCharge.getBooksType() == null) {
                currentCharge.setBooksType(JZApp.getCurrentUser().getBooksType());
            }
            // Only new charges get a client add date; edited ones keep the date they had.
            if (!isModifyingCharge) { // 新增的需要更新流水创建时间
                currentCharge.setClientAddDate(new Date());
            }
            addSubscription(ServiceFactory.getInstance().getUserChargeService()
                    .addOrModifyCharge(getApplicationContext(), currentCharge, true)
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Subscriber() {
                        // After the save stream completes, a delayed sync is scheduled whether or
                        // not the returned count was positive.
                        @Override
                        public void onCompleted() {
                            JZApp.doDelaySync();
                        }

                        @Override
                        public void onError(Throwable e) {
                            AddRecordActivity.this.showToastResource(R.string.save_failed);
                            logger.d("保存失败", e);
                        }

                        @Override
                        public void onNext(Object integer) {
                            onSaved((Integer) integer);
                        }

                        // A count above 0 counts as saved: the charge is posted on the bus with 1
                        // for an edit or 0 for a new entry, image sync starts, and the charge goes
                        // back as the RESULT_OK data before finishing. A count of 0 or less only
                        // shows the failure toast.
                        public void onSaved(Integer integer) {
                            if (integer > 0) {
                                JZApp.getEBus().post(new ChargeSelection(currentCharge,
                                        showType == SHOW_TYPE_EDIT ? 1 : 0));
                                ImageSyncService.startSync(getApplicationContext());
                                Intent data = new Intent();
                                data.putExtra(EXTRA_RESULT_ADD_RECORD, currentCharge);
                                setResult(RESULT_OK, data);
                                finish();
                            } else {
                                showToastResource(R.string.save_failed);
                            }
                        }
                    }));
        }
    }

    /**
     * Leaves management mode, styles the tabs so that type 0 selects the income tab and any other
     * value selects the expense tab, then loads that type's categories.
     */
    private void switchRecordType(int type) {
        TextView typeIn = ((TextView) findView(rootView, R.id.recordType_in));
        TextView typeOut = ((TextView) findView(rootView, R.id.recordType_out));
        if (chargeTypeAdapter.getMode() == 1) {
            chargeTypeAdapter.setMode(0, -1);
            toggleManageMode((ChargeCategoryEvent) null);
        }
        int colorPrimary = ContextCompat.getColor(this, R.color.c_primary);
        if (type == 0) {
            typeIn.setTextColor(Color.WHITE);
            typeOut.setTextColor(colorPrimary);
            typeOut.setBackgroundResource(R.drawable.nbg_title_tab_left_nor);
            typeIn.setBackgroundResource(R.drawable.nbg_title_tab_right_sel);
        } else {
            typeIn.setTextColor(colorPrimary);
            typeOut.setTextColor(Color.WHITE);
            typeOut.setBackgroundResource(R.drawable.nbg_title_tab_left_sel);
            typeIn.setBackgroundResource(R.drawable.nbg_title_tab_right_nor);
        }
        loadUserBills(type);
    }

    /**
     * 某一账户下所有流水分类
     */
    private void loadUserBills(final int type) {
        // The loading indicator stays visible until either callback hides it.
        findView(rootView, R.id.charge_loading).setVisibility(View.VISIBLE);
        User user = JZApp.getCurrentUser();
        BooksType booksType;
        // Categories come from the charge's book, so an edited charge shows its own book's
        // categories; the user's current book is used only when no charge exists yet.
        if (currentCharge == null) { // 默认为当前账户
            booksType = user.getBooksType();
        } else {
            booksType = currentCharge.getBooksType();
        }
        addSubscription(ServiceFactory.getInstance().getUserBillService()
                .getUserBills(getApplicationContext(), user, type, booksType)
                .compose(JZApp.workerThreadChange())
                .subscribe(new rx.functions.Action1<List<UserBill>>() {
                    @Override
                    public void call(final List<UserBill> userBills) {
                        findView(rootView, R.id.charge_loading).setVisibility(View.GONE);
                        findView(rootView, R.id.charge_types).setVisibility(View.VISIBLE);
                        if (userBills == null || userBills.size() == 0) {
                            logger.d("loadUserBill count 0 !!!!!!!!!!!!!!");
                        }
                        // Applied in a post to rootView. An empty result is only logged, and the
                        // grid is still shown and filled with it.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                updateChargeTypes(userBills, type);
                            }
                        });
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        findView(rootView, R.id.charge_loading).setVisibility(View.GONE);
                        showToastResource(R.string.read_type_failed);
                        logger.d("loadUserBill failed!", throwable);
                    }
                }));
    }

    /**
     * Fills the grid and then fixes the selection. With no category, or with one of the other
     * type, position 0 is selected, or -1 when the adapter has one item or none; otherwise, when
     * chargeTypeAdapter.removeBill returns false for the current category, that category is
     * reapplied through onBillSelected without a flight.
     */
    private void updateChargeTypes(final List<UserBill> userBills, final int type) {
        if (currentCharge != null) {
            chargeTypeAdapter.setItems(userBills, false);
            chargeTypeAdapter.setType(type);
            UserBill oldBill = currentCharge.getUserBill();
            if (currentCharge.getUserBill() == null || currentCharge.getUserBill().getType() != type) {
                // 没选择账单或切换了收入支出
                chargeTypeAdapter.selectPosition(chargeTypeAdapter.getItemCount() <= 1 ? -1 : 0);
            } else if (!chargeTypeAdapter.removeBill(currentCharge.getUserBill())) {
                onBillSelected(new BillSelection(oldBill, null));
            }
            onTypesReady();
        }
    }

    private void onTypesReady() {
    }

    @Override
    protected void onDestroy() {
        // removeOnGlobalLayoutListener exists only from API 16 on, hence the version check.
        if (layoutListener != null && Build.VERSION.SDK_INT >= 16) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Cancelling leads to onAnimationEnd, which removes the floating icon window before the
        // activity goes away.
        if (flyAnimator != null) {
            flyAnimator.cancel();
        }
        dismissPopups();
        super.onDestroy();
    }

    /**
     * Closes the calendar and picture dialogs if they are showing, so they do not outlive the
     * activity.
     */
    private void dismissPopups() {
        if (calendarDialog != null && calendarDialog.isShowing()) {
            calendarDialog.dismiss();
        }
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    /**
     * 日期选择
     */
    private void showCalendar() {
        // The calendar is created once, with this activity as its date listener, and opened at the
        // charge's current date.
        if (currentCharge != null) {
            if (calendarDialog == null) {
                calendarDialog = new CalendarDialog(this, this);
            }
            if (currentCharge.getDate() != null) {
                calendarDialog.setDate(currentCharge.getDate());
            }
            calendarDialog.show();
        }
    }

    /**
     * 账单选择
     */
    private void onBillSelected(BillSelection billSelection) {
        // Updates the header icon first, with a flight when positions are given, then stores the
        // category on the charge and scrolls the grid to the adapter's selected position. The cast
        // works because GridLayoutManager extends LinearLayoutManager.
        showBillIcon(billSelection.bill, billSelection.positions);
        if (currentCharge != null) {
            currentCharge.setUserBill(billSelection.bill);
            LinearLayoutManager layoutManager = (LinearLayoutManager)
                    ((RecyclerView) findView(rootView, R.id.charge_types)).getLayoutManager();
            layoutManager.scrollToPosition(chargeTypeAdapter.getSelectedPosition());
        }
    }

    /**
     * Any flight still running is cancelled first. Its cancel handler immediately shows that older
     * category and clears flyAnimator, and only then is the new category shown or flown.
     */
    private void showBillIcon(final UserBill bill, int[] location) {
        final TextView typeName = (TextView) findView(rootView, R.id.type_name);
        final JZImageView imageView = (JZImageView) findView(rootView, R.id.type_icon);
        if (flyAnimator != null) {
            flyAnimator.cancel();
            flyAnimator = null;
        }
        if (bill != null) {
            // A flight needs start coordinates and a header icon that is attached, laid out and
            // visible; in every other case the name, color and icon are set straight away.
            if (location != null &&
                    imageView.getWindowToken() != null &&
                    ViewCompat.isLaidOut(imageView) && imageView.isShown()) {
                flyIconToBook(bill, location[0], location[1], imageView);
            } else {
                typeName.setText(bill.getName());
                typeName.setTextColor(AppUtils.parseColor(bill.getColor()));
                imageView.setImageName(bill.getIcon(), bill.getColor());
            }
            // Choosing a category outside management mode closes the memo panel and brings the
            // keypad back.
            if (chargeTypeAdapter.getMode() != 1) {
                dismissMemoPanel();
            }
        } else {
            // A null category empties the header name and icon.
            typeName.setText("");
            imageView.setImageResource(0);
        }
    }

    /**
     * 飞行效果
     */
    private void flyIconToBook(final UserBill bill, final int startX, final int startY, final View bookIconView) {
        // Flies a copy of the category icon in its own TYPE_TOAST window from the tapped cell to
        // the header icon, along the arc from buildArcPath. Both ends are shifted up by the icon
        // height to match the window placement, and the copy turns from 45 degrees to 0 on the
        // way.
        final int[] location = new int[2];
        bookIconView.getLocationInWindow(location);
        final JZImageView imageView = new JZImageView(this);
        imageView.setImageName(bill.getIcon());
        imageView.setImageColor(AppUtils.parseColor(bill.getColor()));
        final WindowManager windowManager = getWindowManager();
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST);
        layoutParams.width = bookIconView.getWidth();
        layoutParams.height = bookIconView.getHeight();
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = startX;
        layoutParams.y = startY - bookIconView.getHeight();
        // The copy turns around its center, not its top-left corner.
        imageView.setPivotX(layoutParams.width / 2);
        imageView.setPivotY(layoutParams.height / 2);
        try {
            // If the overlay window cannot be added, the category is shown directly and no flight
            // starts.
            windowManager.addView(imageView, layoutParams);
        } catch (Exception e) {
            logger.d("windowManager addView failed!", e);
            showBillIcon(bill, null);
            return;
        }

        Path path = buildArcPath(startX, startY - bookIconView.getHeight(), location[0],
                location[1] - bookIconView.getHeight());
        final PathMeasure measure = new PathMeasure(path, false);
        final float len = measure.getLength();
        // Animates the distance along the path, from 0 to its full length, over 300 ms.
        final ValueAnimator animator = ValueAnimator.ofFloat(0, len).setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float) animation.getAnimatedValue();
                // Tilt falls linearly with distance: halfway along, it is 45 times 0.5, or 22.5
                // degrees.
                imageView.setRotation(ROTATE_DEGREES * (1 - val / len));
                float position[] = new float[2];
                // Converts the distance into the x and y of that point on the arc and moves the
                // overlay window there.
                measure.getPosTan(val, position, null);
                layoutParams.x = (int) position[0];
                layoutParams.y = (int) position[1];
                getWindowManager().updateViewLayout(imageView, layoutParams);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field, shows the category in the header and removes the overlay. A
                // failed removal is ignored, since a window already gone needs no cleanup.
                flyAnimator = null;
                AddRecordActivity.this.showBillIcon(bill, null);
                try {
                    AddRecordActivity.this.getWindowManager().removeView(imageView);
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled flight ends the same way as a finished one, so the overlay is never
                // left on screen.
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        flyAnimator = animator;
        animator.start();
    }

    /**
     * Returns a 60-degree arc from the start point to the end point on a circle whose radius
     * equals their distance. The center lies on the perpendicular bisector, sqrt(3)/2 of that
     * distance from the midpoint, and the side is picked by the sign of the bisector's slope.
     */
    private Path buildArcPath(int x1, int y1, int x2, int y2) {
        Path path = new Path();
        float midX = (x1 + x2) / 2f;
        float midY = (y1 + y2) / 2f;
        // Radius equals the chord length, truncated to an int. For example (0,100) to (100,0)
        // gives r = 141.
        int r = (int) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        // Slope of the perpendicular bisector. In that example tan = 1, so deltaX = 0.866 * 141 /
        // sqrt(2) ≈ 86.4 and the center is at about (136.4, 136.4).
        float tan = -(float) (x1 - x2) / (y1 - y2);
        double deltaX = Math.sqrt(3) / 2 * r / Math.sqrt(tan * tan + 1);
        float cx, cy;
        cx = (float) (midX + deltaX);
        if (tan < 0) {
            cx = (float) (midX - deltaX);
        }
        cy = midY + tan * (cx - midX);
        final float left = cx - r;
        final float top = cy - r;
        final float right = cx + r;
        final float bottom = cy + r;
        // Atan gives angles only between -90 and 90, so 180 or 360 is added to place each point in
        // the right half of the circle. In the example the start is atan(36.4/136.4) + 180 ≈
        // 194.9, the end is atan(136.4/36.4) + 180 ≈ 255.1, and the sweep is about 60 degrees.
        float startAngle = (float) Math.toDegrees(Math.atan((y1 - cy) / (x1 - cx)));
        float endAngle = (float) Math.toDegrees(Math.atan((y2 - cy) / (x2 - cx)));
        float sweepAngle;
        if (tan < 0) {
            startAngle += 360;
            endAngle += 360;
            // With a negative slope, an end angle past the start is moved back 180 degrees so that
            // the sweep runs in the same sense as in the other case.
            if (endAngle > startAngle) {
                endAngle -= 180;
            }
        } else {
            startAngle += 180;
            endAngle += 180;
        }
        sweepAngle = endAngle - startAngle;
        path.addArc(new RectF(left, top, right, bottom), startAngle, sweepAngle);
        return path;
    }

    /**
     * 流水分类改变
     */
    private void onUserBillEvent(BillPosition event) {
        // Reacts only to categories of the type now shown. At position 0 the single category is
        // passed to setItems with the flag true and then to removeBill; any other position reloads
        // the whole list for that type.
        if (event.bill != null && event.bill.getType() == chargeTypeAdapter.getType()) {
            if (event.position == 0) {
                final List<UserBill> singleBillList = new ArrayList<>(1);
                singleBillList.add(event.bill);
                chargeTypeAdapter.setItems(singleBillList, true);
                chargeTypeAdapter.removeBill(event.bill);
            } else {
                loadUserBills(chargeTypeAdapter.getType());
            }
        }
    }

    private void onRefreshEvent(UserMarker currentMarker) {
        // Only a marker for the current user refreshes the book name, categories and members.
        if (currentMarker.current && currentCharge != null) {
            updateBookTypeView();
        }
    }

    /**
     * 账本修改的时候，刷新account
     */
    private void onBooksEvent(BookColorChangeEvent event) {
        // Type 2 moves the charge to the user's current book, drops its category because it
        // belongs to the old book, closes the popup and reloads expense categories. Type 6 reloads
        // the book list and selects near its end.
        if (event.type == 2) {
            currentCharge.setBooksType(JZApp.getCurrentUser().getBooksType());
            currentCharge.setUserBill(null);
            if (booksPopup != null && booksPopup.isShowing()) {
                booksPopup.dismiss();
            }
            ((TextView) findView(rootView, R.id.books_type))
                    .setText(JZApp.getCurrentUser().getBooksType().getName());
            loadUserBills(1); // 默认支出
        } else if (event.type == 6) {
            loadAccountBooks(true);
        }
    }

    /**
     * 切换管理状态
     */
    private void toggleManageMode(ChargeCategoryEvent event) {
        // Applies the adapter's current mode to the screen. Entering mode 1 shows the one-time
        // hint, collapses the sheet after 100 ms and saves the grid's bottom padding in its tag;
        // leaving restores that padding and expands the keypad.
        AppUtils.hideSoftInput(rootView);
        TextView editFinish = (TextView) findView(rootView, R.id.account_edit_finish);
        RecyclerView chargeList = (RecyclerView) findView(rootView, R.id.charge_types);
        if (chargeTypeAdapter.getMode() == 1) {
            showManageHint();
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findView(rootView, R.id.memo_bottom).setVisibility(View.GONE);
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }, 100);
            editFinish.setText(R.string.finish);
            chargeList.setTag(chargeList.getPaddingBottom());
            // In management mode the bottom padding equals the top padding, since the collapsed
            // sheet no longer covers the grid.
            chargeList.setPadding(chargeList.getPaddingLeft(), chargeList.getPaddingTop(),
                    chargeList.getPaddingRight(), chargeList.getPaddingTop());
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            editFinish.setText(R.string.manage);
            if (chargeList.getTag() != null) {
                int paddingBottom = (Integer) chargeList.getTag();
                chargeList.setPadding(chargeList.getPaddingLeft(), chargeList.getPaddingTop(),
                        chargeList.getPaddingRight(), paddingBottom);
            }
        }
        UserBill userBill = chargeTypeAdapter.getSelectedBill();
        // Back in mode 0, the adapter's selected category is reapplied so the header and the
        // charge match the grid again.
        if (chargeTypeAdapter.getMode() == 0) {
            onBillSelected(new BillSelection(userBill, null));
        }
    }

    /**
     * 第一次进入管理状态
     */
    private void showManageHint() {
        // The hint appears until it has been dismissed once; dismissing it stores false under the
        // same preference key.
        if (!AppUtils.getSpBoolean(AddRecordActivity.this, "AddRecordFirstEditBillType", true)) {
            return;
        }
        String prefixText = getString(R.string.type_edit_hint_prefix);
        String suffixText = getString(R.string.type_edit_hint_suffix);
        // The "-" between prefix and suffix is drawn as the delete icon: for a 5-character prefix
        // the span covers index 5 to 6, which is exactly that character.
        SpannableString ss = new SpannableString(prefixText + "-" + suffixText);
        ss.setSpan(new ImageSpan(this,
                        R.drawable.nic_charge_type_delete),
                prefixText.length(),
                prefixText.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        new AlertDialog.Builder(this)
                .setMessage(ss)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AppUtils.putSp(AddRecordActivity.this.getContext(),
                                "AddRecordFirstEditBillType", false);
                    }
                }).show();
    }

    /**
     * 保存选中的图片
     */
    private void saveImage(@Nullable Observable<String> imageObservable) {
        // Copies the chosen image into the app's image directory under a new UUID name on an io
        // thread and shows progress meanwhile. imageSaving blocks saving until the copy either
        // completes or fails.
        if (currentCharge != null && imageObservable != null) {
            showToastResource(R.string.image_saving);
            showProgressDialog();
            final String imageName = UUID.randomUUID().toString();
            final File imageDir = ImageUtils.getImageDir(getApplicationContext());
            imageSaving = true;
            addSubscription(imageObservable.map(new rx.functions.Func1() {
                @Override
                public Object call(Object filePath) {
                    return ImageUtils.saveImageTo((String) filePath, imageDir, imageName);
                }
            }).subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                            imageSaving = false;
                            dismissProgressDialog();
                        }

                        @Override
                        public void onError(Throwable e) {
                            imageSaving = false;
                            dismissProgressDialog();
                            showToastMessage("获取图片失败！");
                            new Logger().d("获取图片失败！", e);
                        }

                        @Override
                        public void onNext(Object s) {
                            onImageSaved((String) s);
                        }

                        // Both paths are built from imageName, the UUID picked before the copy,
                        // with the same compress format: one full-size and one thumbnail. The name
                        // passed in is not used.
                        public void onImageSaved(String fileName) {
                            Bitmap.CompressFormat format = ImageUtils.COMPRESS_FORMAT;
                            currentCharge.setImgUrl(ImageUtils.getImagePath(imageName, format, false));
                            currentCharge.setImgThumbUrl(ImageUtils.getImagePath(imageName, format, true));
                            refreshFieldStyles();
                        }
                    }));
        }
    }

    /**
     * Closes the picture sheet only if it exists and is showing.
     */
    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    /**
     * The picture sheet is built once; its three buttons are handled in onClick.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            BottomSheetDialogBase dialog = new BottomSheetDialogBase(this);
            dialog.setContentView(R.layout.view_account_picture_taker);
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            dialog.findViewById(R.id.cancel).setOnClickListener(this);
            pictureDialog = dialog;
        }
        if (!pictureDialog.isShowing()) {
            pictureDialog.show();
        }
    }

    private void pickFromAlbum() {// 权限检查
        // Runtime permissions apply from API 23 (M); before that, or when read access is already
        // granted, the album opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request is sent only after the user
            // confirms the explanation dialog; both requests ask for read and write access
            // together.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this).setMessage("请授予读取存储卡权限，不然无法读取相册图片")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(AddRecordActivity.this, new
                                                String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                        , REQUEST_STORAGE_PERMISSION);
                            }
                        }).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_STORAGE_PERMISSION);
            }
        } else {
            ImageUtils.openAlbum(this);
            dismissPictureDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // A grant opens the album and closes the picker. A denial goes back through pickFromAlbum
        // only while the platform still offers a rationale.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Only the first result, the read permission listed first in the request, is checked.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImageUtils.openAlbum(this);
                dismissPictureDialog();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                pickFromAlbum();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 获取图片,保存到本地，展示
        if (resultCode == RESULT_OK &&
                (requestCode == 17 ||
                        requestCode == 16)) {
            saveImage(ImageUtils.parseActivityResult(getApplicationContext(), requestCode, resultCode, data));
        }
        if (requestCode == REQUEST_BIG_IMAGE && resultCode == RESULT_OK) {
            if (currentCharge == null) return;
            String imageUrl = data.getStringExtra("RESULT_IMAGE_NAME");
            // A name such as "abc.jpg" is cut at its last dot to "abc", then rebuilt into full and
            // thumbnail paths with the current compress format.
            if (TextUtils.isEmpty(imageUrl)) { // 为空则代表删除了该图片
                currentCharge.setImgThumbUrl(null);
                currentCharge.setImgUrl(null);
            } else {
                String imgName = imageUrl.substring(0, imageUrl.lastIndexOf("."));
                Bitmap.CompressFormat format = ImageUtils.COMPRESS_FORMAT;
                currentCharge.setImgUrl(ImageUtils.getImagePath(imgName, format, false));
                currentCharge.setImgThumbUrl(ImageUtils.getImagePath(imgName, format, true));
            }
            refreshFieldStyles();
        } else if (requestCode == REQUEST_USER_BILL && resultCode == RESULT_OK) {
            UserBill bill = data.getParcelableExtra("RESULT_USER_BILL");
            chargeTypeAdapter.selectBill(bill);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDateSelected(Date date) {
        // Stores the picked date and refreshes the date button. The detail time is left as it was.
        currentCharge.setDate(date);
        refreshFieldStyles();
    }

    /**
     * 给出桌面快捷方式提示,只提示一次
     */
    private void offerDesktopShortcut() {
        // The flag is written before the dialog shows, so the offer is made only once even if the
        // user declines or leaves.
        if (!AppUtils.getSpBoolean(this, "SP_CREATE_SHORT_CUT", false)) {
            AppUtils.putSp(this, "SP_CREATE_SHORT_CUT", true);
            new AlertDialog.Builder(this)
                    .setMessage("是否创建记一笔桌面快捷图标？")
                    .setPositiveButton("创建", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the launcher's install-shortcut broadcast with "duplicate" set
                            // to false; the shortcut starts StartActivity with a URI aimed at this
                            // activity.
                            Intent shortCut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                            shortCut.putExtra("duplicate", false);
                            shortCut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "记一笔");
                            shortCut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                    Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
                            Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                            intent.setData(AppUtils.buildActivityUri(AddRecordActivity.class, null));
                            shortCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                            sendBroadcast(shortCut);
                        }
                    }).setNegativeButton("取消", null)
                    .show();
        }
    }
}
