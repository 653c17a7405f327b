/*
 * Lets the user edit a name of at most ten characters, prefilled from the EXTRA_REAL_NAME extra,
 * and saves it by posting a form to ApiUrls.MODIFY_USER_INFO. A response code of 1 returns the
 * typed text under the same EXTRA_REAL_NAME key with RESULT_OK and closes the screen. Any other
 * code shows the server's message, or a generic error toast if there is none. The IME Done action
 * runs the same save path as the button.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import okhttp3.FormBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.ResponseCallback;
import com.lormevio.accounting.util.HttpClient;
import com.lormevio.accounting.ui.ClearEditText;

public class EditNickNameActivtiy extends BaseActivity {

    /**
     * Used both for the incoming prefill and for the name returned in the result.
     */
    public static final String EXTRA_REAL_NAME = "PARAM_REAL_NAME";
    private static final String DEFAULT_ITYPE = "0";
    private View rootView;

    public static Intent createIntent(Context context, String realName) {
        Intent intent = new Intent(context, EditNickNameActivtiy.class);
        intent.putExtra(EXTRA_REAL_NAME, realName);
        return intent;
    }

    @Override
    @RequiresApi(api = 21)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_nick_name);
        rootView = findViewById(R.id.rootview);
        applyToolBar();
        final ClearEditText nickNameEdit = (ClearEditText) findViewById(R.id.edit_nick_name);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows a toast and sends nothing.
                if (TextUtils.isEmpty(nickNameEdit.getText().toString())) {
                    showToastResource(R.string.toast_no_enter_name);
                } else {
                    // onResponse dismisses the dialog as its first step, whatever the code.
                    showProgressDialog();
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    // Form fields: the current user's id, the fixed itype value and the entered
                    // text.
                    formBuilder.add("cuserId", JZApp.getCurrentUser().getUserId())
                            .add("itype", DEFAULT_ITYPE)
                            .add("content", nickNameEdit.getText().toString());
                    HttpClient.post(getContext(), ApiUrls.MODIFY_USER_INFO, formBuilder, new ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            dismissProgressDialog();
                            if (response.getCode() == 1) {
                                Intent data = new Intent();
                                data.putExtra(EXTRA_REAL_NAME, nickNameEdit.getText().toString());
                                setResult(RESULT_OK, data);
                                finish();
                            } else {
                                // Falls back to the generic string when the server gives no
                                // message.
                                if (TextUtils.isEmpty(response.getMessage())) {
                                    showThrottledToast(getString(R.string.friendly_error_toast));
                                } else {
                                    showThrottledToast(response.getMessage());
                                }
                            }
                        }
                    });

                }
            }
        });
        nickNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Longer text is cut to its first 10 characters and the cursor is moved to the
                // end. The setText call re-enters this method, but the length is then 10, so it
                // stops. Pasting 13 characters keeps the first 10.
                if (nickNameEdit.length() > 10) {
                    showToastResource(R.string.limit_name_length_10);
                    nickNameEdit.setText(s.subSequence(0, 10));
                    nickNameEdit.setSelection(nickNameEdit.length());
                }
            }
        });
        nickNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Reuses the save button's listener, so both paths run the same empty check
                    // and request.
                    findViewById(R.id.save).performClick();
                    return true;
                }
                return false;
            }
        });
        // The length listener is already attached at this point, so a prefill longer than 10
        // characters is also cut to 10.
        String realName = getIntent().getStringExtra(EXTRA_REAL_NAME);
        if (!TextUtils.isEmpty(realName)) {// 有就填上
            nickNameEdit.setText(realName);
            nickNameEdit.setSelection(realName.length());//光标设在最后
        }
    }

    private void applyToolBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
    }
}
