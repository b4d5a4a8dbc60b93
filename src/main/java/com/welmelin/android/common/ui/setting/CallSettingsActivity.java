/*
 * Hosts the call settings fragment as the whole content of the activity.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import com.belrito.android.common.activity.SafeAppCompatActivity;

/**
 * The call settings screen (BroadWorks services of the user): shows the {@link CallSettingsFragment}.
 */
public class CallSettingsActivity extends SafeAppCompatActivity {

    public static final String CALL_SETTINGS_FRAGMENT_TAG = "CALL_SETTINGS_FRAGMENT_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the tagged fragment itself, so it is added
        // only on a fresh start, and not while the activity is already finishing.
        if (savedInstanceState == null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new CallSettingsFragment(), CALL_SETTINGS_FRAGMENT_TAG)
                    .commit();
        }
    }
}
