package com.belrito.android.common.calls.xsi;

import static org.belrito.android.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.belrito.android.common.activity.MainActivity;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.AppStart;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A call back placed from the dialpad over XSI: BroadWorks rings this phone, the app sees the call on the event channel. */
@RunWith(RobolectricTestRunner.class)
public class CallBackTest {

    @Rule
    public final SignedInUser user = new SignedInUser();

    @Test
    public void aCallBackIsSeenOnTheEventChannelAndListedInTheHistory() throws Exception {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // This is the number BroadWorks rings for the call back.
        shadowOf(telephony).setLine1Number("2025550191");   // this phone: alice's BroadWorks Mobility number
        MainActivity main = user.mainScreen();
        SignedInUser.pressCallKey(main, "2025550188");
        SignedInUser.choose(main.getString(R.string.callsettings_broadworks_option_call_back));
        // The success toast shows the server accepted the call back request.
        waitFor("the call back requested", () -> main.getString(R.string.callsettings_broadworks_mobility_callback_success)
                .equals(ShadowToast.getTextOfLatestToast()));

        // BroadWorks rings this phone and it is answered: the app takes the call from the event channel
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "2025550101");
        XsiCallManager calls = app.getXsiCallManager();
        // The call's address is the number dialed, not this phone's own number.
        waitFor("the call on the event channel", () -> calls.hasCall()
                && "2025550188".equals(calls.getCurrentCall().getAddress()));

        // The placed-call log holds the dialed number.
        assertEquals("2025550188", user.xsi().getCallLogServiceRequest().getPlacedCallLogs().get(0).getNumber());
        main.switchToCallLogTab();
        waitFor("the call in the history", () -> AppStart.visibleTexts(main).contains("2025550188"));
    }
}
