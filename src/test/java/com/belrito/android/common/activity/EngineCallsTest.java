/*
 * Robolectric tests of calls and voicemail notices as the engine reports them to the signed-in
 * main screen. ShadowTPJniManager's static methods inject engine events: an incoming call, which
 * returns its call id, a far-end hangup, or a message-waiting count. The app answers a ringing
 * call by starting an activity with action "action_voice_call". The ringing helper takes that
 * intent, hands it to MainActivity.onNewIntent and returns the prompt dialog. Tests then click the
 * prompt and poll with waitFor until the engine shadow, the SIP call manager and the screen all
 * agree.
 */
package com.belrito.android.common.activity;

import static org.belrito.android.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCSharedPreference;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.AppStart;
import org.belrito.stubs.host.ShadowTPJniManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** Calls and notices the SIP server brings to the main screen through the engine, and calls it logs. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

    /**
     * Rule that provides the signed-in state; its mainScreen() gives the MainActivity each test
     * drives.
     */
    @Rule
    public final SignedInUser user = new SignedInUser();

    private final ClientCommonApplication app = ClientCommonApplication.getInstance();

    /** The call rings: the main screen takes the call intent and shows the call's prompt. */
    private Dialog ringing(MainActivity main) {
        // A one-element array, because the lambda may only capture effectively final locals but
        // has to store the intent it found.
        Intent[] call = new Intent[1];
        // Each poll pops the next started activity. Intents with any other action are consumed and
        // dropped, so polling goes on until the call intent shows up.
        waitFor("the call intent", () -> (call[0] = shadowOf(app).getNextStartedActivity()) != null
                && "action_voice_call".equals(call[0].getAction()));
        // Robolectric records started activities instead of launching them, so the test delivers
        // the call intent to the main screen itself. The prompt is then the latest dialog.
        main.onNewIntent(call[0]);
        return ShadowDialog.getLatestDialog();
    }

    private ShadowTPJniManager.EngineCall engineCall(int callId) {
        // Engine-side record of a call, read from the shadow of the app's TP JNI manager. The
        // decline test waits for this to become null once the call is gone.
        return Shadow.<ShadowTPJniManager>extract(app.getTPJniManager()).getCall(callId);
    }

    /**
     * Rings a call, checks the caller's number is visible and answers it. It returns the call id
     * once the engine shadow reports it answered and the SIP call manager reports it accepted.
     */
    private int answer(MainActivity main, String number, String name) {
        // The last argument is false here; the video test passes true.
        int id = ShadowTPJniManager.incomingCall(number, name, false);
        Dialog prompt = ringing(main);
        assertTrue(AppStart.visibleTexts(main).contains(number));
        prompt.findViewById(R.id.audio_call_answer_layout).performClick();
        waitFor("the call answered", () -> engineCall(id).answered && app.getSipCallManager().getCall(id).isAccepted());
        return id;
    }

    @Test
    public void anIncomingCallIsAnswered() throws Exception {
        answer(user.mainScreen(), "2025550102", "Bob Baker");
    }

    @Test
    public void aVideoCallAcceptedWithVideoIsAnsweredWithVideo() throws Exception {
        MainActivity main = user.mainScreen();
        int id = ShadowTPJniManager.incomingCall("2025550102", "Bob Baker", true);
        // Answered with the video button. The wait then requires both the engine's video flag and
        // a visible swap-camera button on the main screen.
        ringing(main).findViewById(R.id.video_call_answer_layout).performClick();
        waitFor("the call answered with video", () -> engineCall(id).answered && engineCall(id).video
                && main.findViewById(R.id.btn_swap_camera) != null && main.findViewById(R.id.btn_swap_camera).isShown());
    }

    @Test
    public void aCallAnnouncedByPushRings() throws Exception {
        MainActivity main = user.mainScreen();
        // A push message addressed to the app's own package. It carries the registration id the
        // app has stored, plus caller, display name, call id and an SDP body.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", "NewCall").putExtra("registrationId", UCSharedPreference.getRegistrationId())
                .putExtra("sender", "sip:2025550103@belrito.test").putExtra("passertedIdentity", "Carol Cooper")
                .putExtra("callingNumber", "2025550103").putExtra("callId", "push-1").putExtra("sdp", "m=audio 4000");
        // The push is sent as a service start. The test then waits for the same call intent that
        // an engine call produces.
        app.startService(push);
        ringing(main);
        assertTrue(AppStart.visibleTexts(main).contains("2025550103"));
    }

    @Test
    public void aDeclinedCallIsLoggedAsMissed() throws Exception {
        MainActivity main = user.mainScreen();
        int id = ShadowTPJniManager.incomingCall("2025550103", "Carol Cooper", false);
        Dialog prompt = ringing(main);
        assertTrue(AppStart.visibleTexts(main).contains("Decline"));
        prompt.findViewById(R.id.call_reject_layout).performClick();
        // Waits until the call has left both the engine shadow and the SIP call manager before
        // reading the call log from the XSI server.
        waitFor("the call gone", () -> engineCall(id) == null && app.getSipCallManager().getAllCalls().isEmpty());
        // The declined call must be the first entry of the missed-call log.
        assertEquals("2025550103", user.xsi().getCallLogServiceRequest().getMissedCallLogs().get(0).getNumber());
    }

    @Test
    public void aCallTheCallerGivesUpWhileRingingIsMissed() throws Exception {
        MainActivity main = user.mainScreen();
        int id = ShadowTPJniManager.incomingCall("2025550103", "Carol Cooper", false);
        Dialog prompt = ringing(main);
        // The caller hangs up while the prompt is still showing. The prompt must close and a
        // "Missed call from" notice must be shown, naming the caller by display name.
        ShadowTPJniManager.farEndHangsUp(id);
        waitFor("the prompt gone, the call missed", () -> !prompt.isShowing()
                && SignedInUser.shown("Missed call from Carol Cooper") != null);
    }

    @Test
    public void aWaitingCallIsAnsweredAndTheActiveOneHeld() throws Exception {
        MainActivity main = user.mainScreen();
        int first = answer(main, "2025550102", "Bob Baker");
        // The second call arrives while the first is active. Answering it must leave the first
        // held and the second not held.
        int second = answer(main, "2025550103", "Carol Cooper");
        waitFor("the first call held", () -> engineCall(first).held && !engineCall(second).held);
    }

    @Test
    public void theVoicemailCountShowsAfterSignInAndClears() throws Exception {
        // The count is set before the main screen opens, so it is already present at sign-in.
        ShadowTPJniManager.messagesWaiting("alice", 3);
        MainActivity main = user.mainScreen();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is recognised only by its title matching the new_voicemail string.
        waitFor("the voicemail notification", () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> app.getString(R.string.new_voicemail).equals(n.extras.getString(Notification.EXTRA_TITLE))));
        // Tab index 3 holds the badge; MainScreenTest shows that tab's tag is "call". The badge
        // must show the count, 3.
        TextView badge = ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).getCustomView()
                .findViewById(R.id.tab_badge);
        waitFor("the dialpad badge", () -> badge.isShown() && "3".equals(badge.getText().toString()));

        // A count of 0 must remove the voicemail notification again.
        ShadowTPJniManager.messagesWaiting("alice", 0);
        waitFor("the notification gone", () -> shadowOf(notifications).getAllNotifications().stream()
                .noneMatch(n -> app.getString(R.string.new_voicemail).equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void aCallTheFarEndHangsUpClosesItsPageAndIsListedInTheHistory() throws Exception {
        MainActivity main = user.mainScreen();
        // Places an outgoing call, then has the far end hang up the current call. The call page
        // counts as closed once its hang-up button is no longer found.
        SignedInUser.voipCall(main, "2025550199");
        ShadowTPJniManager.farEndHangsUp(app.getSipCallManager().getCurrentCall().getId());
        waitFor("the call page closed", () -> main.findViewById(R.id.btn_call_hangup) == null);

        // The number must then appear in the call log tab.
        main.switchToCallLogTab();
        waitFor("the call in the history", () -> AppStart.visibleTexts(main).contains("2025550199"));
    }
}
