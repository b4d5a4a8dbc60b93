package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.SimRingData;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.xsi.XsiStandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SimRingActivityTest {

    private final XsiStandInServer server = new XsiStandInServer();
    private String baseUrl;

    /** alice signed in against the XSI stand-in: her configuration and XSI credentials. */
    @Before
    public void signedIn() throws Exception {
        baseUrl = server.start(0);
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        String config = new String(Files.readAllBytes(Paths.get("stubs/xsi/config.xml")), StandardCharsets.UTF_8)
                .replace("%USERNAME%", "alice").replace("%PASSWORD%", "alice-pass").replace("%DOMAIN%", "belrito.test");
        app.setUCConfiguration(UCConfigurationParser.loadConfigFromString(config));
        UCSharedPreference.setXsiURL(baseUrl);
        UCSharedPreference.setLastLoggedInUser("alice@belrito.test");
        app.setLastLoggedInPassword("alice-pass");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(CheckBox fetched) throws InterruptedException {
        for (int i = 0; i < 200 && !fetched.isEnabled(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("settings fetched", fetched.isEnabled());
    }

    private SimRingData serverSimRing() throws Exception {
        XsiRequestManager alice = new XsiRequestManager(ClientCommonApplication.getInstance(),
                new XsiCredentials("alice@belrito.test", "alice-pass", baseUrl, null, false), new XsiListener() {
                    @Override
                    public void onAuthenticationFailed() {
                    }
                }, "SimRingActivityTest");
        return alice.getSimRingServicesRequest();
    }

    @Test
    public void addedPhoneRingsWithTheUsersPhone() throws Exception {
        Activity activity = Robolectric.buildActivity(SimRingActivity.class,
                new Intent(ClientCommonApplication.getInstance(), SimRingActivity.class)).setup().get();
        CheckBox enabled = (CheckBox) activity.findViewById(R.id.sim_ring_enabled);
        waitFor(enabled);
        assertFalse(enabled.isChecked());

        enabled.performClick();
        ((EditText) activity.findViewById(R.id.sim_ring_new_location)).setText("2025550123");
        activity.findViewById(R.id.sim_ring_add_location).performClick();
        assertEquals(1, ((ListView) activity.findViewById(R.id.sim_ring_locations)).getAdapter().getCount());
        activity.onBackPressed();

        SimRingData stored = serverSimRing();
        for (int i = 0; i < 200 && stored.getSimRingItems().isEmpty(); i++) {
            Thread.sleep(25);
            stored = serverSimRing();
        }
        assertTrue(stored.isEnabled());
        assertEquals(1, stored.getSimRingItems().size());
        assertEquals("2025550123", stored.getSimRingItems().get(0).getAddress());
    }
}
