/*
 * Robolectric tests for two small screens. Cancelling the IM message editor must come back with
 * RESULT_CANCELED. The expanded status screen must show the contact name and the full status text
 * it is given as intent extras. Before each test, the application singleton gets a new
 * UCConfiguration. Each activity is then built through its whole lifecycle with setup() before it
 * is checked.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCConfiguration;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditIMMessageActivityTest {

    @Before
    public void signedIn() {
        // the state sign-in leaves: a configuration
        ClientCommonApplication.getInstance().setUCConfiguration(new UCConfiguration());
    }

    /**
     * Explicit intent on the Robolectric application context, so buildActivity receives an intent
     * that names the activity class it builds.
     */
    private static Intent intent(Class<? extends Activity> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void cancelReturnsNoMessage() {
        // The editor is given a non-empty status, "x". Only the result code is checked afterwards.
        EditIMMessageActivity activity = Robolectric.buildActivity(EditIMMessageActivity.class,
                intent(EditIMMessageActivity.class).putExtra("extra_im_status", "x")).setup().get();
        // The result code is read from the activity's shadow. It must be RESULT_CANCELED after
        // cancel, whatever status came in.
        activity.findViewById(R.id.im_message_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void expandedStatusShowsTheWholeMessage() {
        ExpandedIMStatusActivity activity = Robolectric.buildActivity(ExpandedIMStatusActivity.class,
                intent(ExpandedIMStatusActivity.class).putExtra("extra_contact_name", "Bob")
                        .putExtra("extra_contact_status", "On holiday until Monday, call Alice instead")).setup().get();
        // Both views are compared with the exact extras that went in, the long status included,
        // character for character.
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.expanded_contact_name)).getText().toString());
        assertEquals("On holiday until Monday, call Alice instead",
                ((TextView) activity.findViewById(R.id.expanded_contact_status)).getText().toString());
    }
}
