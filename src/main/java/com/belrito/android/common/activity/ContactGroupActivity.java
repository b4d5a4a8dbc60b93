/*
 * Hosts a ContactsGroupFragment in the content area, themed as a dialog on tablets. The intent's
 * extras decide which constructor builds the fragment. A group id together with the list of
 * buddies already in that group selects the group-specific form. No extras, or no group id,
 * selects the no-argument form.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.ContactsGroupFragment;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class ContactGroupActivity extends ActivityBase {

    public static final String GROUP_ID_EXTRA = "GROUP_ID_EXTRA";
    public static final String IN_GROUP_BUDDIES = "IN_GROUP_BUDDIES";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ClientCommonApplication.getInstance().isTablet()) {
            super.applyDialogTheme();
        }

        FragmentManager fm =
            getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Intent intent = getIntent();
        ContactsGroupFragment fragment;

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // -101 is the sentinel for a missing id: without GROUP_ID_EXTRA, getInt returns it and
            // the no-argument fragment is chosen.
            int groupId = bundle.getInt(GROUP_ID_EXTRA, -101);
            // This is null when the extra is absent, and it is passed to the fragment as it is.
            ArrayList<String> buddiesInGroup =
                bundle.getStringArrayList(IN_GROUP_BUDDIES);
            if (groupId != -101) {
                fragment = new ContactsGroupFragment(groupId, buddiesInGroup);
            } else {
                fragment = new ContactsGroupFragment();
            }
        } else {
            fragment = new ContactsGroupFragment();
        }
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

}
