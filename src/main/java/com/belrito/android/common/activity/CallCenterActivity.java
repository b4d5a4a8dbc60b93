/*
 * Hosts a CallCenterFragment as the whole screen on top of the ActivityBase setup, shown as a
 * dimmed 80%-sized window on tablets.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.CallCenterFragment;

import org.belrito.common.application.ClientCommonApplication;

public class CallCenterActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ClientCommonApplication.getInstance().isTablet()) {
            // Runs after the base setup but before the fragment is attached.
            super.applyDialogTheme();
        }
        attachFragment();
    }

    private void attachFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CallCenterFragment fragment = new CallCenterFragment();
        // Replaces the activity's root content directly, so no layout file is needed.
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }
}
