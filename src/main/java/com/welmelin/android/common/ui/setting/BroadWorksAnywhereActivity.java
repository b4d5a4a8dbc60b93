/*
 * Settings activity whose onCreate runs the base class setup and then sets one fixed layout
 * resource as its content view, with no further logic.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import com.belrito.android.common.activity.SafeAppCompatActivity;

import org.belrito.android.R;

public class BroadWorksAnywhereActivity extends SafeAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadworks_anywhere_layout);
    }
}
