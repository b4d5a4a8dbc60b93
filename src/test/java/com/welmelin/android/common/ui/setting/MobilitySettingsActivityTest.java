package com.welmelin.android.common.ui.setting;

import static org.belrito.android.SignedInUser.fetchUntil;
import static org.belrito.android.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobilitySettingsActivityTest {

    /** alice signed in against the XSI stand-in: her configuration and XSI credentials. */
    @Rule
    public final SignedInUser alice = new SignedInUser();

    @Test
    public void changedSettingsAreStoredOnTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(MobilitySettingsActivity.class,
                new Intent(ClientCommonApplication.getInstance(), MobilitySettingsActivity.class)).setup().get();
        CheckBox active = (CheckBox) activity.findViewById(R.id.mobility_active);
        waitFor("settings fetched", active::isEnabled);
        assertFalse(active.isChecked());
        assertEquals("2025550191", ((EditText) activity.findViewById(R.id.mobility_phone_number)).getText().toString());
        Spinner phonesToRing = (Spinner) activity.findViewById(R.id.mobility_phones_to_ring);
        assertEquals("Fixed", phonesToRing.getSelectedItem());

        active.performClick();
        phonesToRing.setSelection(2);
        activity.onBackPressed();

        BroadWorksMobilityData stored = fetchUntil(() -> alice.xsi()
                .getBroadWorksMobilityServicesRequest(CallSettings.getInstance().isBroadWorksVersionAbove20()),
                BroadWorksMobilityData::isActive);
        assertTrue(stored.isActive());
        assertEquals("Both", stored.getPhonesToRing());
        assertEquals("2025550191", stored.getMobilePhoneNumber());
    }
}
