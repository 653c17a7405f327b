/*
 * Mirrors one stored string in a switch: onCreate reads it once to set the switch, and each change
 * writes the new state straight back, so there is no separate save step.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.CompoundButton;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

/**
 * 同步设置: whether the automatic sync may also run over mobile data ("true", the default) or
 * waits for Wi-Fi ("false"), kept under SP_KEY_SYNC_ALL_NET where SyncService reads it.
 */
public class SyncSetupActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private static final String SP_KEY_SYNC_ALL_NET = "SP_KEY_SYNC_ALL_NET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_setup);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        String syncAllNet = AppUtils.getSp(this, SP_KEY_SYNC_ALL_NET);
        SwitchCompat allNetSwitch = (SwitchCompat) findViewById(R.id.sync_all_net_switch);
        // An empty value (never set) counts as on; otherwise the switch is on only for text that
        // Boolean.valueOf reads as true, such as "true".
        allNetSwitch.setChecked(TextUtils.isEmpty(syncAllNet) || Boolean.valueOf(syncAllNet));
        // Attached after setChecked so the initial state is not written back.
        allNetSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppUtils.setSp(getApplicationContext(), SP_KEY_SYNC_ALL_NET, String.valueOf(isChecked));
    }
}
