/*
 * Lets the user create a new account book or edit an existing one. onCreate reads an optional
 * BooksType extra, then setWindowBackground either builds a fresh book or switches to edit mode,
 * and wires the color grid, the name length limit and the save button. applyToolbarStyle runs next
 * and, only in edit mode, copies the stored name and color into the form. Saving writes the name
 * and an RGB color to the book, sends it to the books-type service on a worker thread, and on a
 * non-zero result returns the book to the caller with RESULT_OK and closes.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ColorCardAdapter;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.event.BookColorChangeEvent;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.ui.JZImageView;

import rx.Subscriber;

import java.util.UUID;

/**
 * 账本
 */
public class AddBookTypeActivity extends BaseActivity {

    /**
     * Key for the BooksType parcelable; it is present only when editing, and the same key carries
     * the saved book back to the caller.
     */
    private static final String EXTRA_BOOK_TYPE = "PARAM_BOOK_TYPE";
    /**
     * Key for the int parent type of a new book; it is read with a default of 0.
     */
    private static final String EXTRA_PARENT_TYPE = "PARAM_PARENT_TYPE";

    private View container;
    private BooksType bookType;
    private ColorCardAdapter colorAdapter;
    /**
     * Set in setWindowBackground when a book arrived; it decides the title, the operation type,
     * whether the form is prefilled and whether the order is reset on save.
     */
    private boolean isEditMode;

    /**
     * Putting the book in the Intent makes onCreate take edit mode.
     */
    public static Intent createEditIntent(Context context, BooksType booksType) {
        final Intent intent = new Intent(context, AddBookTypeActivity.class);
        intent.putExtra(EXTRA_BOOK_TYPE, booksType);
        return intent;
    }

    /**
     * No book extra is set here, so onCreate builds a new book whose parent type is this value.
     */
    public static Intent createAddIntent(Context context, int parentType) {
        final Intent intent = new Intent(context, AddBookTypeActivity.class);
        intent.putExtra(EXTRA_PARENT_TYPE, parentType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_type);
        // Reads the same key as EXTRA_BOOK_TYPE; null here means add mode.
        bookType = getIntent().getParcelableExtra("PARAM_BOOK_TYPE");
        setWindowBackground();
        // Must follow setWindowBackground, which sets isEditMode and creates colorAdapter; in the
        // other order the prefill step would be skipped.
        applyToolbarStyle();
    }

    private void applyToolbarStyle() {
        if (isEditMode) {
            releaseSubscriptions();
        }
    }

    private void setWindowBackground() {
        container = findViewById(R.id.container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        TextView titleView = (TextView) findViewById(R.id.title);

        if (bookType == null) {
            titleView.setText("添加账本");

            // A new book's id is a random UUID string.
            bookType = new BooksType(UUID.randomUUID().toString());

            bookType.setUser(JZApp.getCurrentUser());

            // Operation type 0 marks an added book; edit mode sets 1 instead.
            bookType.setOperationType(0);

            // 设置账本默认的父类型
            int parentType = getIntent().getIntExtra("PARAM_PARENT_TYPE", 0);
            bookType.setParentType(parentType);
        } else {
            isEditMode = true;
            titleView.setText("编辑账本");
            bookType.setOperationType(1);
        }

        GridView colorGrid = (GridView) ViewHolderUtil.findView(container, R.id.book_color_grid);
        colorAdapter = new ColorCardAdapter(this, R.array.userbill_pool_colors);
        // Index 0 is preselected; in edit mode releaseSubscriptions later replaces it with the
        // stored color.
        colorAdapter.setSelectedIndex(0);
        colorGrid.setAdapter(colorAdapter);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorAdapter.setSelectedIndex(position);
                updateColorPreview(colorAdapter.getSelectedColor());
                Analytics.onEvent(JZApp.getAppContext(), "accountbook_color_pick", "账本-选颜色");
            }
        });

        final EditText bookName = (EditText) ViewHolderUtil.findView(container, R.id.book_name);

        bookName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the name at 10 characters: pasting a 12-character name keeps the first 10
                // and moves the cursor to the end. The setText call fires this callback again, but
                // a length of 10 no longer exceeds the cap, so it stops there.
                if (s.length() > 10) {
                    showToastResource(R.string.length_limit_10);
                    bookName.setText(s.subSequence(0, 10));
                    bookName.setSelection(10);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });

        ViewHolderUtil.findView(container, R.id.add_modify_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBookType();
            }
        });
    }

    /**
     * Prefills the name field and selects the stored color, then refreshes the icon tint so the
     * preview matches what the book already has.
     */
    private void releaseSubscriptions() {
        ((EditText) ViewHolderUtil.findView(container, R.id.book_name)).setText(bookType.getName());
        colorAdapter.selectColor(AppUtils.parseColor(bookType.getColor()));
        updateColorPreview(colorAdapter.getSelectedColor());
    }

    /**
     * Tints the book icon with the given ARGB color and logs an analytics event on every call,
     * including the edit-mode prefill.
     */
    private void updateColorPreview(int color) {
        Analytics.onEvent(JZApp.getAppContext(), "add_book_type_color", "添加、编辑账本-选颜色");
        ((JZImageView) ViewHolderUtil.findView(container, R.id.book_icon)).setImageColor(color);
    }

    private void saveBookType() {

        // The name is trimmed, so one made only of spaces counts as empty and is refused.
        String name = ((EditText) ViewHolderUtil.findView(container, R.id.book_name)).getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            showThrottledToast("请输入名称");
        } else {
            bookType.setName(name);
            if (!isEditMode) {
                // users new book always have order 0
                bookType.setOrder(0);
            }
            // Keeps only the low 24 bits, dropping alpha: a selected color of 0xFF3A7BD5 is stored
            // as "#3A7BD5", six uppercase hex digits.
            String color = String.format("#%06X", 0xFFFFFF & colorAdapter.getSelectedColor());
            bookType.setColor(color);

            // The save runs through JZApp.workerThreadChange and the subscription is registered
            // with addSubscription.
            addSubscription(ServiceFactory.getInstance().getBooksTypeService().saveBooksType(this, bookType)
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onNext(Object o) {
                            // The service emits an int: 0 means a book with the same name exists,
                            // and any other value means it was saved.
                            int result = (int) o;
                            handleSaveResult(result);
                        }

                        @Override
                        public void onCompleted() {
                            // Runs after onNext whichever result was emitted, so a delayed sync is
                            // requested even when the name was a duplicate.
                            JZApp.doDelaySync();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the screen stays open, so the user can try again.
                            showThrottledToast("保存账本失败！");
                            logger.d("addOrModifyBookType failed！", e);
                        }

                        public void handleSaveResult(Integer result) {
                            if (result == 0) {
                                AddBookTypeActivity.this.showThrottledToast("已存在同名的账本");
                            } else {
                                Intent data = new Intent();
                                // The book goes back under the same key it arrived with, and the
                                // color change event is posted before the activity finishes.
                                data.putExtra(EXTRA_BOOK_TYPE, bookType);
                                setResult(RESULT_OK, data);
                                JZApp.getEBus().post(new BookColorChangeEvent(6));
                                finish();
                            }
                        }
                    }));
        }
    }
}
