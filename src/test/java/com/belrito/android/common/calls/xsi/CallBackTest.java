package com.belrito.android.common.calls.xsi;

import static org.belrito.android.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.DialogListItem;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.AppStart;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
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
        shadowOf(telephony).setLine1Number("2025550191");   // this phone: alice's BroadWorks Mobility number
        MainActivity main = user.mainScreen();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(3).select();
        ShadowLooper.idleMainLooper();
        ((EditText) main.findViewById(R.id.digitsText)).setText("2025550188");
        main.findViewById(R.id.voice_button).performClick();
        ShadowLooper.idleMainLooper();
        ListView options = SignedInUser.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < options.getCount(); i++) {
            if (main.getString(R.string.callsettings_broadworks_option_call_back)
                    .equals(((DialogListItem) options.getItemAtPosition(i)).getText().toString())) {
                options.performItemClick(null, i, i);
            }
        }
        waitFor("the call back requested", () -> main.getString(R.string.callsettings_broadworks_mobility_callback_success)
                .equals(ShadowToast.getTextOfLatestToast()));

        // BroadWorks rings this phone and it is answered: the app takes the call from the event channel
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "2025550101");
        XsiCallManager calls = app.getXsiCallManager();
        waitFor("the call on the event channel", () -> calls.hasCall()
                && "2025550188".equals(calls.getCurrentCall().getAddress()));

        assertEquals("2025550188", user.xsi().getCallLogServiceRequest().getPlacedCallLogs().get(0).getNumber());
        main.switchToCallLogTab();
        waitFor("the call in the history", () -> AppStart.visibleTexts(main).contains("2025550188"));
    }
}
