/*
 * Exercises calls from the dialpad under Robolectric. One test places a VoIP call and checks its
 * in-call controls against the engine's call record, read through ShadowTPJniManager. The other
 * places a call through, which is connected and controlled over XSI. Both tests set the shared
 * main field from the SignedInUser rule before dialing and use helpers that press controls and
 * keys by label. Asynchronous results are polled with waitFor, and started activities are read
 * from the application's shadow. The keypad shown over a call is found among the views registered
 * with the window manager.
 */
package com.belrito.android.common.calls;

import static org.belrito.android.SignedInUser.choose;
import static org.belrito.android.SignedInUser.pressCallControl;
import static org.belrito.android.SignedInUser.pressCallKey;
import static org.belrito.android.SignedInUser.voipCall;
import static org.belrito.android.SignedInUser.waitFor;
import static org.belrito.android.SignedInUser.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.CommunicationActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.AppStart;
import org.belrito.stubs.host.ShadowTPJniManager;
import org.belrito.stubs.xsi.XsiStandInServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Calls from the dialpad tab: a VoIP call's in-call controls through the engine, and a call through over XSI. */
@RunWith(RobolectricTestRunner.class)
public class CallsJobTest {

    @Rule
    public final SignedInUser user = new SignedInUser();

    /**
     * The application singleton. Its engine, XSI call manager and call-log request are what the
     * assertions inspect.
     */
    private final ClientCommonApplication app = ClientCommonApplication.getInstance();
    private MainActivity main;

    /** The next activity started with that action. */
    private Intent started(String action) {
        Intent[] next = new Intent[1];
        // Fetches started activities until one has the wanted action. Intents with other actions
        // fetched in between are discarded.
        waitFor(action, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && action.equals(next[0].getAction()));
        return next[0];
    }

    /** A VoIP call from the dialpad, its call page shown; returns the engine's call. */
    private ShadowTPJniManager.EngineCall call(String number) {
        voipCall(main, number);
        List<ShadowTPJniManager.EngineCall> calls = engine().getCalls();
        // Takes the last engine call in the list, which is the one just dialed. An empty list
        // would throw instead of returning.
        return calls.get(calls.size() - 1);
    }

    private ShadowTPJniManager engine() {
        // Shadow.extract yields the Robolectric shadow of the app's engine manager, whose call
        // records the test reads.
        return Shadow.extract(app.getTPJniManager());
    }

    @Test
    public void inCallControlsReachTheEngine() throws Exception {
        main = user.mainScreen();
        ShadowTPJniManager.EngineCall call = call("2025550102");
        // No control is touched until the engine reports the call answered.
        waitFor("the call answered", () -> call.answered);
        pressCallControl(main, "Mute");
        assertTrue(call.muted);
        pressCallControl(main, "Speaker");
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        pressCallControl(main, "Keypad");
        keypad(R.id.button1);
        keypad(R.id.button9);
        // Keys 1 and then 9 are appended to the call's DTMF buffer in order, so it reads 19.
        assertEquals("19", call.dtmf.toString());
        pressCallControl(main, "Hold");
        // Hold and resume are awaited because the held flag changes asynchronously.
        waitFor("the call held", () -> call.held);
        pressCallControl(main, "Resume");
        waitFor("the call resumed", () -> !call.held);

        main.findViewById(R.id.callOverflow).performClick();   // the other controls
        // Idling the main looper lets the overflow menu show before Transfer is chosen from it.
        ShadowLooper.idleMainLooper();
        choose("Transfer");
        pressCallKey(main, "2025550103");
        choose(app.getString(R.string.transfer_to_user, "2025550103"));
        waitFor("the call transferred", () -> engine().getCalls().isEmpty());
        assertEquals("sip:2025550103@belrito.test", call.transferredTo);
        waitFor("the call page closed", () -> main.findViewById(R.id.btn_call_hangup) == null);
    }

    /** A key of the keypad shown over the call page. */
    private static void keypad(int key) {
        // The in-call keypad is its own window, so the activity's views do not contain it. All
        // views added to the window manager are searched, and only the first shown match is
        // clicked. If none matches, nothing is pressed and the DTMF assertion fails.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(
                ClientCommonApplication.getInstance().getSystemService(WindowManager.class))).getViews()) {
            if (window.findViewById(key) != null && window.findViewById(key).isShown()) {
                window.findViewById(key).performClick();
                return;
            }
        }
    }

    @Test
    public void aCallThroughIsConnectedByTheServerAndControlledFromItsPage() throws Exception {
        main = user.mainScreen();
        // The dialog opened by this dial is dismissed below so the drawer can be reached.
        pressCallKey(main, "2025550188");   // no own number yet: no call through offered
        assertFalse(AppStart.visibleTexts(main).contains("Call through"));
        ShadowDialog.getLatestDialog().dismiss();

        ListView drawer = main.findViewById(R.id.left_drawer_list_view);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Drawer items are Integer values, not views, so the entry is found by value and
            // clicked with a null view.
            if (Integer.valueOf(4).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, i);   // Call settings
            }
        }
        ShadowLooper.idleMainLooper();
        CallSettingsActivity settings = Robolectric.buildActivity(CallSettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        // The list may fill asynchronously, so the click on item id 13 is retried inside the wait
        // until a dialog is showing.
        waitFor("my telephone number", () -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemIdAtPosition(i) == 13) {
                    list.performItemClick(null, i, 13);
                }
            }
            return ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog own = ShadowDialog.getLatestDialog();
        ((EditText) own.findViewById(R.id.configdialogedit)).setText("2025550191");
        withText(own.getWindow().getDecorView(), app.getString(R.string.ok)).performClick();
        settings.finish();

        pressCallKey(main, "2025550188");
        choose("Call through");
        // The phone dials the IMRN with ACTION_CALL. The scheme-specific part of its tel: URI is
        // the bare number.
        String imrn = started(Intent.ACTION_CALL).getData().getSchemeSpecificPart();

        // the phone calls the IMRN: BroadWorks connects alice's call, the app takes it from the event channel
        XsiStandInServer.mobileCall("2025550191", imrn);
        // Marking the native call off-hook with the IMRN is what leads the app to look for the
        // connected call on the event channel.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, imrn);
        XsiCallManager calls = app.getXsiCallManager();
        waitFor("the call on the event channel", () -> calls.hasCall()
                && "2025550188".equals(calls.getCurrentCall().getAddress()));
        // The first placed call in the server's log is the dialed number, so the call was placed
        // as alice.
        assertEquals("2025550188", user.xsi().getCallLogServiceRequest().getPlacedCallLogs().get(0).getNumber());

        // the call under control is on its own page: hold and resume act on the server's call
        waitFor("the XSI call page", () -> main.findViewById(R.id.tv_call_displayname) != null
                && "2025550188".equals(((TextView) main.findViewById(R.id.tv_call_displayname)).getText().toString()));
        // The first call's id is kept so the two calls can be told apart after the swap.
        String first = calls.getCurrentCall().getCallId();
        pressCallControl(main, "Hold");
        // Hold must show both on the server's call state and on the page as ON HOLD.
        waitFor("the call held", () -> calls.getCurrentCall().isHeld() && AppStart.visibleTexts(main).contains("ON HOLD"));
        pressCallControl(main, "Resume");
        waitFor("the call resumed", () -> !calls.getCurrentCall().isHeld());

        // a second call waits, is answered from the prompt, then swapped and ended
        XsiStandInServer.incomingCall(SignedInUser.USER, "2025550102");
        // The incoming call's start intent is passed to onNewIntent by hand. started() had only
        // read the intent from the application's shadow.
        main.onNewIntent(started(CommunicationActivity.ACTION_XSI_CALL));
        ShadowDialog.getLatestDialog().findViewById(R.id.audio_call_answer_layout).performClick();
        waitFor("two calls", () -> calls.hasBackgroundCall() && calls.getBackgroundCall().isHeld()
                && AppStart.visibleTexts(main).contains("2025550102"));
        pressCallControl(main, "Swap");
        // After Swap, the first call is current again.
        waitFor("the calls swapped", () -> first.equals(calls.getCurrentCall().getCallId()));
        withText(main.getWindow().getDecorView(), "End call").performClick();
        // Ending the current call, the first one, leaves the second as the only call with no
        // background call.
        waitFor("the first call ended", () -> !calls.hasBackgroundCall() && !first.equals(calls.getCurrentCall().getCallId()));
        withText(main.getWindow().getDecorView(), "End call").performClick();
        waitFor("the page closed", () -> main.findViewById(R.id.tv_call_displayname) == null);
        // Lists alice's calls on the server using basic authentication. A body without callId
        // shows both calls were released there too.
        HttpURLConnection server = (HttpURLConnection) new URL(user.baseUrl()
                + "/com.belrito.xsi-actions/v2.0/user/" + SignedInUser.USER + "/calls").openConnection();
        server.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (SignedInUser.USER + ":" + SignedInUser.PASSWORD).getBytes()));
        assertFalse(new String(server.getInputStream().readAllBytes()).contains("callId"));   // none left on the server
    }
}
