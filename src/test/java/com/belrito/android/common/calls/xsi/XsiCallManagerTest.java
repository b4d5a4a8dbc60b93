package com.belrito.android.common.calls.xsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.welmelin.android.common.ui.setting.CallSettings;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class XsiCallManagerTest {

    private static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void mobileCallUnderCallControlIsHeldAndResumed() throws Exception {
        ClientCommonApplication app = (ClientCommonApplication) RuntimeEnvironment.getApplication();
        // the state sign-in leaves: alice's configuration (with the call-control window) and her Mobility service
        String configurationXml = new String(Files.readAllBytes(Paths.get("stubs/xsi/config.xml")), StandardCharsets.UTF_8)
                .replace("%USERNAME%", "alice").replace("%PASSWORD%", "alice-pass").replace("%DOMAIN%", "belrito.test")
                .replace("extended-call-control-window=\"false\"", "extended-call-control-window=\"true\"");
        app.setUCConfiguration(UCConfigurationParser.loadConfigFromString(configurationXml));
        UCSharedPreference.setLastLoggedInUser("alice@belrito.test");
        BroadWorksMobilityData mobility = new BroadWorksMobilityData();
        mobility.setActive(true);
        mobility.setHasCallControl(true);
        CallSettings.getInstance().setMobilityData(mobility);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("+15551230001");

        final XsiCallManager xsiCallManager = app.getXsiCallManager();

        // a call on alice's mobile, which BroadWorks Mobility anchors (placed from another of her XSI clients)
        XsiSettings settings = new XsiSettings();
        settings.setUserName("alice@belrito.test");
        new XsiManager(settings).newCall("+15551239999", null, null, null, null, null, null, new IResultCallback() {
            @Override
            public void onRequestFinished(int code, Variant result) {
            }
        });

        // the mobile's call starts: the app takes it under call control
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+15551239999");
        waitFor("the call under call control", () -> xsiCallManager.hasCall() && xsiCallManager.isCallControlEnabled());
        final XsiCall call = xsiCallManager.getCurrentCall();
        assertEquals("+15551239999", call.getAddress());
        assertFalse(call.isHeld());

        xsiCallManager.toggleHold();
        waitFor("the call held", () -> xsiCallManager.getCurrentCall().isHeld());

        xsiCallManager.toggleHold();
        waitFor("the call resumed", () -> xsiCallManager.getCurrentCall().isActive());

        xsiCallManager.endCall();
        waitFor("the call released", () -> !xsiCallManager.hasCall());
    }
}
