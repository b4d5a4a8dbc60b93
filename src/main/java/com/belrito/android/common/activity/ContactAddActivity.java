/*
 * Hosts a contact-adding screen. On creation it switches to a dialog theme on tablets, then puts a
 * new ContactAddFragment in the activity's content area, passing it the launching intent's extras
 * unchanged as its arguments.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.ContactAddFragment;

import org.belrito.common.application.ClientCommonApplication;

public class ContactAddActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ClientCommonApplication.getInstance().isTablet()) {
            super.applyDialogTheme();
        }

        Bundle extras = getIntent().getExtras();
        ContactAddFragment fragment = new ContactAddFragment();
        FragmentManager fm =
            getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // getExtras returns null when the intent carries no extras, and the fragment then receives
        // null arguments.
        fragment.setArguments(extras);


        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }


}
