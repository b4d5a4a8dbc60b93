package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CallSettingsActivityTest {

    /** alice signed in against the XSI stand-in: her configuration and XSI credentials. */
    @Rule
    public final SignedInUser alice = new SignedInUser();

    /** Opened from the main screen's drawer: the call settings, which lead to the My Room bridge credentials. */
    @Test
    public void showsTheCallSettingsAndOpensTheBridgeCredentials() throws Exception {
        Activity activity = Robolectric.buildActivity(CallSettingsActivity.class,
                new Intent(ClientCommonApplication.getInstance(), CallSettingsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        int bridge = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == 14) { // FEATURE_MY_ROOM_BRIDGE
                bridge = i;
            }
        }
        assertTrue("My Room bridge listed", bridge >= 0);
        list.performItemClick(null, bridge, 14);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyRoomCallBridgeCredentialsActivity.class.getName(), next.getComponent().getClassName());
    }
}
