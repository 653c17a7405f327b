/*
 * Base for phone/password form screens, built on BaseActivity's toast helpers. initViews expects a
 * layout with the ids toolbar, rel_content and ll_login_root: it clears the toolbar title,
 * installs it with back navigation, scrolls the root when the soft keyboard covers the form, and
 * hides the keyboard on any touch of the root. The validators show a centred toast and return
 * false on bad input, so callers can chain them.
 */
package com.lormevio.accounting.jz;

import android.graphics.Rect;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public abstract class BaseInputActivity extends BaseActivity implements View.OnClickListener{
    protected final String simpleName = this.getClass().getSimpleName();
    private long lastClickTime = 0;
    public void initViews(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.rel_content);
        LinearLayout rootView = (LinearLayout) findViewById(R.id.ll_login_root);
        adjustForKeyboard(rootView, relLayout);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(BaseInputActivity.this);
                // Returning false lets the touch continue to the child views after the keyboard is
                // hidden.
                return false;
            }
        });
    }
    private boolean isClickAllowed() {
        // Clicks within 1000 ms of the last allowed one are refused; only allowed clicks move the
        // timestamp.
        if (System.currentTimeMillis() - lastClickTime <=1000) {
            return false;
        }
    
        lastClickTime = System.currentTimeMillis();
        return true;
    }

    public void adjustForKeyboard(final View rootView, final View contentView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                // Height of the root view minus the bottom of the visible frame; above 200 px it
                // is treated as a shown keyboard.
                int rootInvisibleHeight = (screenHeight - r.bottom);
                logger.log("rootInvisibleHeight "+rootInvisibleHeight);
                if (rootInvisibleHeight > 200) {
                    // Hidden height minus the root's extra space over the content, the status bar
                    // and 180 dp; e.g. 1000 - 200 - 60 - 540 (180 dp at density 3) = 200 px
                    // scrolled. A result of 0 or less leaves the scroll as it is.
                    int srollHeight = rootInvisibleHeight-(rootView.getHeight()-contentView.getHeight())-AppUtils.getStatusBarHeight(rootView.getContext())-AppUtils.dp2px(BaseInputActivity.this, 180.0F);
                    if (srollHeight>0) {
                        logger.log("srollHeight "+srollHeight);
                        rootView.scrollTo(0, srollHeight);
                    }
                }else{
                    rootView.scrollTo(0, 0);
                }
            }
        });
    }

    public boolean validatePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            showCenteredToast(getString(R.string.login_phone_error));
            return false;
        } else if (!AppUtils.isValidPhone(phone)) {
            showCenteredToast(getString(R.string.reg_phone_error));
            return false;
        }
        return true;
    }

    public boolean validatePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            showCenteredToast(getString(R.string.login_pwd_error));
            return false;
        }else if (password.length() <= 5 || password.length() > 18) {
            showCenteredToast(getString(R.string.reg_pwd_error));
            return false;
        }else{
            // The lookaheads reject all-digit and all-letter values, and only letters and digits
            // are allowed: "abc123" passes, "123456" fails.
            if (password.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,18}$")) {
                return true;
            }else {
                showCenteredToast("密码必须是字母和数字的组合");
                return  false;
            }
        }
    }

    public boolean validateCode(String code) {
        if (TextUtils.isEmpty(code)) {
            showCenteredToast("请输入验证码!");
            return false;
        } else if (code.length() <= 3) {
            showCenteredToast("验证码不能小于4位!");
            return false;
        }
        return true;
    }
}
