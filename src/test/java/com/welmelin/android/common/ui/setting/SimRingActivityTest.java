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
import android.widget.ListView;

import com.belrito.android.xsilibrary.core.SimRingData;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimRingActivityTest {

    /** alice signed in against the XSI stand-in: her configuration and XSI credentials. */
    @Rule
    public final SignedInUser alice = new SignedInUser();

    @Test
    public void addedPhoneRingsWithTheUsersPhone() throws Exception {
        Activity activity = Robolectric.buildActivity(SimRingActivity.class,
                new Intent(ClientCommonApplication.getInstance(), SimRingActivity.class)).setup().get();
        CheckBox enabled = (CheckBox) activity.findViewById(R.id.sim_ring_enabled);
        waitFor("settings fetched", enabled::isEnabled);
        assertFalse(enabled.isChecked());

        enabled.performClick();
        ((EditText) activity.findViewById(R.id.sim_ring_new_location)).setText("2025550123");
        activity.findViewById(R.id.sim_ring_add_location).performClick();
        assertEquals(1, ((ListView) activity.findViewById(R.id.sim_ring_locations)).getAdapter().getCount());
        activity.onBackPressed();

        SimRingData stored = fetchUntil(() -> alice.xsi().getSimRingServicesRequest(),
                simRing -> !simRing.getSimRingItems().isEmpty());
        assertTrue(stored.isEnabled());
        assertEquals(1, stored.getSimRingItems().size());
        assertEquals("2025550123", stored.getSimRingItems().get(0).getAddress());
    }
}
