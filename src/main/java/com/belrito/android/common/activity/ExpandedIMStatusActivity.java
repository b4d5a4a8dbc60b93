/*
 * Shows a contact's full presence text on its own screen. The name and status arrive as intent
 * extras, and the name serves both as the screen title and as the heading above the status.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.widget.TextView;

import org.belrito.android.R;

/**
 * Shows a contact's whole presence message ("extra_contact_status") under its name
 * ("extra_contact_name"), for messages too long for the contact card.
 */
public class ExpandedIMStatusActivity extends SafeAppCompatActivity {

    public static final String EXTRA_CONTACT_NAME = "extra_contact_name";
    public static final String EXTRA_CONTACT_STATUS = "extra_contact_status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expanded_im_status_activity);
        // Read as CharSequence so styled text keeps its spans; an extra the caller didn't set
        // gives null.
        CharSequence name = getIntent().getCharSequenceExtra(EXTRA_CONTACT_NAME);
        CharSequence status = getIntent().getCharSequenceExtra(EXTRA_CONTACT_STATUS);
        setTitle(name);
        ((TextView) findViewById(R.id.expanded_contact_name)).setText(name);
        ((TextView) findViewById(R.id.expanded_contact_status)).setText(status);
    }
}
