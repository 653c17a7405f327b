/*
 * Shows a fixed about screen: it makes the layout's toolbar the action bar, clears its title, and
 * fills the version line with the build's version name.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;

/**
 * 关于: the app's name and version.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.screens3_about_version,
                BaseBuildInfo.VERSION_NAME));
    }
}
