package com.belrito.android.common.calls.xsi;

import static org.belrito.android.SignedInUser.PASSWORD;
import static org.belrito.android.SignedInUser.USER;
import static org.belrito.android.SignedInUser.configuration;
import static org.belrito.android.SignedInUser.useConfiguration;
import static org.belrito.android.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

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

@RunWith(RobolectricTestRunner.class)
public class XsiCallManagerTest {

    @Test
    public void mobileCallUnderCallControlIsHeldAndResumed() throws Exception {
        ClientCommonApplication app = (ClientCommonApplication) RuntimeEnvironment.getApplication();
        // the state sign-in leaves: alice's configuration (with the call-control window) and her Mobility service
        useConfiguration(configuration(PASSWORD)
                .replace("extended-call-control-window=\"false\"", "extended-call-control-window=\"true\""));
        UCSharedPreference.setLastLoggedInUser(USER);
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
        settings.setUserName(USER);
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
