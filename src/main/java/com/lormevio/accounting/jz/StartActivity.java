package com.lormevio.accounting.jz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

/**
 * The launcher. The first run shows the guide (IntroFragment) until its begin button is tapped;
 * then, and on every later start, it opens MainActivity. A data Uri (a desktop shortcut or a
 * reminder) is kept in JZApp for MainActivity.onResume to open.
 */
public class StartActivity extends BaseActivity {

    private static final String SP_KEY_INTRO_SHOWN = "SP_KEY_INTRO_SHOWN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data != null) {
            JZApp.setPendingUri(data);
        }
        if (AppUtils.getBoolean(this, SP_KEY_INTRO_SHOWN, false)) {
            openMain();
        } else {
            setContentView(R.layout.activity_start);
            IntroFragment introFragment = new IntroFragment();
            introFragment.setBeginClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.putBoolean(getContext(), SP_KEY_INTRO_SHOWN, true);
                    openMain();
                }
            });
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.start_content, introFragment)
                    .commit();
        }
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
