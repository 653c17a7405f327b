/*
 * Shows the password-set confirmation screen, where tapping either the close frame or the confirm
 * text just finishes the activity.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;

public class SetupPwdSuccessActivity extends BaseActivity implements View.OnClickListener {

    private FrameLayout flCloseView;
    private TextView confirmView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_pwd_success);
        applyToolbarStyle();
    }

    private void applyToolbarStyle() {
        flCloseView = (FrameLayout) findViewById(R.id.fl_close);
        flCloseView.setOnClickListener(this);
        confirmView = (TextView) findViewById(R.id.tv_comfirm);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Both ids behave identically, and any other id does nothing.
        switch (v.getId()) {
            case R.id.fl_close:
                finish();
                break;
            case R.id.tv_comfirm:
                finish();
                break;
        }
    }
}
