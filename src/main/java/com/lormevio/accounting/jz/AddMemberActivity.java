/*
 * Adds a new member or edits an existing one. onCreate decides the mode by whether the Intent
 * carries a Member; a new member gets a random UUID id, the current user and state 1.
 * applyToolbarStyle then builds the form, prefilling the name and color from the member and
 * drawing the color preview by simulating a click. The OK button runs setWindowBackground, which
 * checks the name, stores the color as RGB hex and calls restoreMember in edit mode or addMember
 * in add mode. When the call completes, a MemberEntry event is posted and the screen closes.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ColorCardAdapter;
import com.lormevio.accounting.manager.MemberService;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.event.MemberEntry;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.util.AppUtils;

import rx.Subscriber;

import java.util.UUID;

public class AddMemberActivity extends BaseActivity {

    /**
     * Written only when a non-null member is passed, so its absence means add mode.
     */
    private static final String EXTRA_MEMBER = "PARAM_MEMBER";

    private EditText nameInput;
    private ColorCardAdapter colorAdapter;
    /**
     * Shows the selected color as the background of a rounded rectangle.
     */
    private ImageView colorPreview;

    private boolean isEditMode;
    private Member member;

    /**
     * Passing null gives an add-mode Intent.
     */
    public static Intent createIntent(Context context, @Nullable Member member) {
        Intent intent = new Intent(context, AddMemberActivity.class);
        if (member != null) {
            intent.putExtra(EXTRA_MEMBER, member);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        Member member = this.getIntent().getParcelableExtra(EXTRA_MEMBER);
        if (member != null) {
            isEditMode = true;
            this.member = member;
        } else {
            isEditMode = false;
            this.member = new Member(UUID.randomUUID().toString());
            this.member.setUser(JZApp.getCurrentUser());
            this.member.setState(1);
        }
        applyToolbarStyle();
    }

    private void applyToolbarStyle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(isEditMode ? "修改成员" : "添加成员");
        colorPreview = (ImageView) findViewById(R.id.member_color);
        nameInput = (EditText) findViewById(R.id.member_name);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the name at 5 characters: typing a sixth keeps the first five and puts the
                // cursor at the end; the re-fired callback sees a length of 5 and stops.
                if (s.length() > 5) {
                    showThrottledToast("只能输入5个字哦");
                    nameInput.setText(s.subSequence(0, 5));
                    nameInput.setSelection(5);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });

        nameInput.setText(member.getName());
        // Places the cursor after any prefilled name.
        nameInput.setSelection(nameInput.length());

        GridView colorList = (GridView) findViewById(R.id.member_color_list);
        colorAdapter = new ColorCardAdapter(this, R.array.userbill_pool_colors);
        colorList.setAdapter(colorAdapter);
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorAdapter.setSelectedIndex(position);
                // Builds a new drawable on each click with a 2dp corner radius converted to
                // pixels, filled with the selected color.
                GradientDrawable color = new GradientDrawable();
                color.setCornerRadius(AppUtils.dip2px(getContext(), 2.0F));
                color.setColor(colorAdapter.getSelectedColor());
                colorPreview.setBackgroundDrawable(color);
            }
        });

        String color = member.getColor();
        if (TextUtils.isEmpty(color)) {
            // With no stored color, selectColor is given 0; otherwise the stored hex string is
            // parsed.
            colorAdapter.selectColor(0);
        } else {
            colorAdapter.selectColor(AppUtils.parseColor(color));
        }
        // 模拟点击选中项，刷新颜色预览
        colorList.performItemClick(colorList, colorAdapter.getSelectedIndex(), colorAdapter.getSelectedIndex());

        findViewById(R.id.member_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWindowBackground();
            }
        });
    }

    private void setWindowBackground() {
        // The name is taken as typed, without trimming; only a fully empty field is refused.
        String name = nameInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            nameInput.setError("请输入成员名称");
            showThrottledToast("请输入成员名称");
        } else {
            member.setName(name);
            // Drops alpha the same way as for books: 0xFF3A7BD5 is stored as "#3A7BD5".
            String colorHexFormat = String.format("#%06X", 0xFFFFFF & colorAdapter.getSelectedColor());
            member.setColor(colorHexFormat);
            MemberService memberService = ServiceFactory.getInstance().getMemberService();
            // Edit mode calls restoreMember and add mode calls addMember. Both results go to the
            // same subscriber.
            addSubscription((isEditMode ? memberService.restoreMember(this, member) : memberService.addMember(this, member))
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onNext(Object o) {
                            int result = (int) o;
                            handleSaveResult(result);
                        }

                        @Override
                        public void onCompleted() {
                            // The event carries the member with 1 for edit and 0 for add; finish
                            // runs only on completion, so an error leaves the form open.
                            JZApp.getEBus().post(new MemberEntry(member, isEditMode ? 1 : 0));
                            finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The exception's message is appended to the toast text.
                            showThrottledToast("添加成员失败：" + e.getMessage());
                            logger.d("addMember failed!", e);
                        }

                        public void handleSaveResult(Integer result) {

                        }
                    }));
        }
    }
}
