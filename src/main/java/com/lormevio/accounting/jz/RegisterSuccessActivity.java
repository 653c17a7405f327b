/*
 * Shows the post-registration screen with two exits. Closing or pressing back starts MainActivity
 * with CLEAR_TASK and finishes; the lock-password button opens LockPwdActivity through
 * createIntent and finishes. createIntent passes setup type 0 and carries a MainActivity intent as
 * an extra under the after-setup key.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;

public class RegisterSuccessActivity extends BaseActivity implements View.OnClickListener{
    private static final String EXTRA_SETUP_TYPE = "PARAM_SETUP_TYPE";
    private static final int SETUP_TYPE_LOCK_PWD = 0;
    private static final String EXTRA_AFTER_SETUP = "PARAM_AFTER_SETUP";
    private FrameLayout close;
    private TextView setLockPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_success);
        applyToolbarStyle();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fl_close:
                Intent intent = new Intent(RegisterSuccessActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                RegisterSuccessActivity.this.finish();
                break;
            case R.id.tv_setLockPwd:
                startActivity(createIntent(this));
                RegisterSuccessActivity.this.finish();
                break;
        }
    }

    /**
     * Back is routed to MainActivity like the close button, rather than only finishing this
     * screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(RegisterSuccessActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        RegisterSuccessActivity.this.startActivity(intent);
        RegisterSuccessActivity.this.finish();
    }

    private void applyToolbarStyle(){
        close=(FrameLayout)findViewById(R.id.fl_close);
        close.setOnClickListener(this);
        setLockPwd=(TextView)findViewById(R.id.tv_setLockPwd);
        setLockPwd.setOnClickListener(this);
    }
    /**
     * Builds the lock-password setup intent. The MainActivity intent is only stored as an extra,
     * not started here.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(EXTRA_SETUP_TYPE, SETUP_TYPE_LOCK_PWD);
        Intent intentAfter = new Intent(context, MainActivity.class);
        intentAfter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_AFTER_SETUP, intentAfter);
        return intent;
    }
}
