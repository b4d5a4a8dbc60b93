/*
 * Hosts a PresenceEditFragment in the content area, using a dialog theme on tablets. It keeps a
 * reference to the fragment so that permission results delivered to the activity can be handed on.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.PresenceEditFragment;

import org.belrito.common.application.ClientCommonApplication;

public class PresenceEditActivity extends ActivityBase {

    private PresenceEditFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (ClientCommonApplication.getInstance().isTablet()) {
            super.applyDialogTheme();
        }

        FragmentManager fm =
            getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        fragment = new PresenceEditFragment();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    /**
     * Permission results go only to the fragment, not to the superclass. Results that arrive
     * before onCreate sets the field are dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
