/*
 * Checks where emergency numbers are routed and how the E911 location page is opened, under
 * Robolectric with alice signed in through SignedInUser. The first test dials 112 with no cellular
 * service and expects a VoIP call. It then sets the telephony shadow to in service and expects 911
 * to go to the native dialer, and opens the location page from the drawer. The second test edits
 * the configuration so the location is required at login. It answers the prompt, posts an address
 * to the page's URL, and expects the success toast.
 */
package com.belrito.android.common.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.view.LeftDrawerItems;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Emergency numbers from the dialpad, and the E911 location update from the drawer and at sign-in. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyJobTest {

    @Rule
    public final SignedInUser user = new SignedInUser();

    @Test
    public void emergencyNumbersGoToTheNativeDialerOrAVoipCallAndTheLocationIsUpdatedFromTheDrawer()
            throws Exception {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        MainActivity main = user.mainScreen();

        // no cellular service: with E911 location in use, a configured number is a VoIP call
        SignedInUser.pressCallKey(main, "112");
        // A one-element array lets the polling lambda keep the intent it fetched.
        Intent[] call = new Intent[1];
        SignedInUser.waitFor("the emergency VoIP call", () -> (call[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("action_voice_call", call[0].getAction());
        // The voice call intent is delivered to the activity by hand, after which the SIP call
        // manager is expected to be calling.
        main.onNewIntent(call[0]);
        SignedInUser.waitFor("the call", () -> app.getSipCallManager().isCurrentlyCalling());
        // The call keeps the number as typed, 112.
        assertEquals("112", app.getSipCallManager().getCurrentCall().getOriginalDialedNumber());
        app.getSipCallManager().hangupCall();
        // Waiting until the call has ended means the next dial does not meet a call still in
        // progress.
        SignedInUser.waitFor("the call ended", () -> !app.getSipCallManager().isCurrentlyCalling());

        // the phone's own network serves emergency numbers: the native dialer gets it
        ServiceState inService = new ServiceState();
        // From here the telephony shadow reports cellular service, which changes how the next
        // emergency number is routed.
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
        SignedInUser.pressCallKey(main, "911");
        Intent dialer = shadowOf(main).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with tel:911 filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:911", dialer.getDataString());

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Idling the looper lets the opened drawer lay out its list before it is searched.
        ShadowLooper.idleMainLooper();
        ListView drawer = main.findViewById(R.id.left_drawer_list_view);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Items are matched by their LeftDrawerItems value rather than by position.
            if (drawer.getAdapter().getItem(i).equals(LeftDrawerItems.UPDATE_EMERGENCY_LOCATION)) {
                drawer.performItemClick(null, i, i);
            }
        }
        Intent location = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, location.getAction());
        // The URL is passed as the failure message. The page must live under the server's /e911
        // path.
        assertTrue(location.getDataString(), location.getDataString().startsWith(user.baseUrl() + "/e911"));
    }

    @Test
    public void theLocationAskedForAtSignInIsVerifiedOnceSavedOnTheProvidersPage() throws Exception {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The replace switches the E911 attributes from optional to required at login, so sign-in
        // prompts for a location. The second lambda answers that prompt.
        user.mainScreen(xml -> xml.replace("at-login=\"false\" required=\"false\"",
                "at-login=\"true\" required=\"true\""), () -> {
                    // Choosing the update option is expected to open the provider's page through a
                    // VIEW intent.
                    SignedInUser.choose(app.getString(R.string.update_911_location));
                    Intent[] page = new Intent[1];
                    SignedInUser.waitFor("the provider's page",
                            () -> (page[0] = shadowOf(app).getNextStartedActivity()) != null);
                    assertEquals(Intent.ACTION_VIEW, page[0].getAction());
                    // the user saves a location there, in the browser
                    return new OkHttpClient().newCall(new Request.Builder().url(page[0].getDataString())
                            .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                                    "address=1+Main+St")).build()).execute().body().string();
                });
        // The success toast shows the app verified the location saved through the page.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.location_updated_successfully)));
    }
}
