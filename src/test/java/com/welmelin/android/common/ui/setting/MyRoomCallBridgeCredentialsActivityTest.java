package com.welmelin.android.common.ui.setting;

import static org.belrito.android.SignedInUser.PASSWORD;
import static org.belrito.android.SignedInUser.configuration;
import static org.belrito.android.SignedInUser.useConfiguration;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceFragment;

import com.belrito.android.common.preference.EditTextPreference;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyRoomCallBridgeCredentialsActivityTest {

    private static void enter(PreferenceFragment fragment, String key, String value) {
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);
        // what the preference's edit dialog does on OK
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setText(value);
        }
    }

    /** Opened from the call settings with no bridge known yet: the credentials typed in become the bridge. */
    @Test
    public void typedCredentialsBecomeTheRoomsBridge() throws Exception {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        useConfiguration(configuration(PASSWORD));

        MyRoomCallBridgeCredentialsActivity activity = Robolectric.buildActivity(MyRoomCallBridgeCredentialsActivity.class,
                new Intent(app, MyRoomCallBridgeCredentialsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        enter(fragment, "dial", "2025550100");
        enter(fragment, "conf_id", "4711");
        enter(fragment, "moderator_pin", "1234");
        activity.onBackPressed();

        MeetMeConferenceRoomData bridge = app.getMyRoomDataManager().getMyRoomBridgeData();
        assertEquals("2025550100", bridge.getBridge().getNumber());
        assertEquals("4711", bridge.getConferenceId());
        assertEquals("1234", bridge.getModeratorPin());
        assertEquals("", bridge.getSecurityPin());
    }
}
