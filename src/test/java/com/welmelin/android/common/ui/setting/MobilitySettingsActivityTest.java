package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;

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
public class MobilitySettingsActivityTest {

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

    private BroadWorksMobilityData serverMobility() throws Exception {
        XsiRequestManager alice = new XsiRequestManager(ClientCommonApplication.getInstance(),
                new XsiCredentials("alice@belrito.test", "alice-pass", baseUrl, null, false), new XsiListener() {
                    @Override
                    public void onAuthenticationFailed() {
                    }
                }, "MobilitySettingsActivityTest");
        return alice.getBroadWorksMobilityServicesRequest(CallSettings.getInstance().isBroadWorksVersionAbove20());
    }

    @Test
    public void changedSettingsAreStoredOnTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(MobilitySettingsActivity.class,
                new Intent(ClientCommonApplication.getInstance(), MobilitySettingsActivity.class)).setup().get();
        CheckBox active = (CheckBox) activity.findViewById(R.id.mobility_active);
        waitFor(active);
        assertFalse(active.isChecked());
        assertEquals("2025550191", ((EditText) activity.findViewById(R.id.mobility_phone_number)).getText().toString());
        Spinner phonesToRing = (Spinner) activity.findViewById(R.id.mobility_phones_to_ring);
        assertEquals("Fixed", phonesToRing.getSelectedItem());

        active.performClick();
        phonesToRing.setSelection(2);
        activity.onBackPressed();

        BroadWorksMobilityData stored = serverMobility();
        for (int i = 0; i < 200 && !stored.isActive(); i++) {
            Thread.sleep(25);
            stored = serverMobility();
        }
        assertTrue(stored.isActive());
        assertEquals("Both", stored.getPhonesToRing());
        assertEquals("2025550191", stored.getMobilePhoneNumber());
    }
}
