package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.belrito.android.common.configuration.UCSharedPreference;

import org.belrito.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /** Opened from the sign-in screen's settings button (no configuration yet): the switches store at once. */
    @Test
    public void switchesAreStored() {
        UCSharedPreference.setShowAnywhereReminder(true);
        UCSharedPreference.setLogWritingEnabled(false);

        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class)).setup().get();
        CheckBox reminder = (CheckBox) activity.findViewById(R.id.pref_anywhere_reminder);
        CheckBox logs = (CheckBox) activity.findViewById(R.id.pref_log_writing);
        assertTrue(reminder.isChecked());
        assertFalse(logs.isChecked());

        reminder.performClick();
        logs.performClick();

        assertFalse(UCSharedPreference.shouldShowAnywhereReminder());
        assertTrue(UCSharedPreference.isLogWritingEnabled());
    }
}
