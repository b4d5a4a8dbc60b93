/*
 * Lets the user edit their own presence message: the current text arrives in the EXTRA_IM_STATUS
 * extra and fills the field with the cursor at its end. The OK button returns the trimmed text to
 * the caller with RESULT_OK, and the cancel button returns RESULT_CANCELED with no data. Both
 * buttons finish the activity.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belrito.android.common.fragments.PresenceEditFragment;

import org.belrito.android.R;

/**
 * Edits the own presence message (the "extra_im_status" extra); OK returns it as
 * {@link PresenceEditFragment#EXTRA_MESSAGE}, cancel returns nothing.
 */
public class EditIMMessageActivity extends SafeAppCompatActivity {

    public static final String EXTRA_IM_STATUS = "extra_im_status";

    private EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_presence_edit);
        setContentView(R.layout.edit_im_message_activity);
        message = (EditText) findViewById(R.id.im_message);
        String status = getIntent().getStringExtra(EXTRA_IM_STATUS);
        // Prefills only on first creation, because after a recreation the EditText restores the
        // user's edited text on its own, and writing the extra again would overwrite those edits.
        if (status != null && savedInstanceState == null) {
            message.setText(status);
            // Puts the cursor after the last character, e.g. at index 4 for "Busy", so typing
            // continues the message.
            message.setSelection(status.length());
        }
        findViewById(R.id.im_message_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // Trimmed, so a message of only spaces comes back as an empty string.
                result.putExtra(PresenceEditFragment.EXTRA_MESSAGE, message.getText().toString().trim());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.im_message_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
