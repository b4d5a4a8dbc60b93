/*
 * Robolectric tests that drive the signed-in app with a simulated network change, incoming calls
 * and chat messages, then check the notifications it posts and the screen a tap on one opens. Each
 * test polls with waitFor until shown finds a notification carrying the expected text. It then
 * hands that notification to tap, which replays the notification's saved intent through the
 * launcher screen and builds the main screen the launcher forwards to.
 */
package com.belrito.android.common.notification;

import static org.belrito.android.SignedInUser.shown;
import static org.belrito.android.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.xsilibrary.core.CallLogInfo;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.AppStart;
import org.belrito.stubs.host.ShadowTPJniManager;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Job 18: notifications of arriving events, and the screen a tapped one opens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * JUnit creates a new test class instance for every test method, so each test gets its own
     * instance of this rule.
     */
    @Rule
    public final SignedInUser user = new SignedInUser();

    /**
     * Supplies strings, system services and, through its shadow, the queue of started activities
     * that tap reads.
     */
    private final ClientCommonApplication app = ClientCommonApplication.getInstance();

    /** The user taps the notification: Android starts its launcher screen, which opens the main screen. */
    private MainActivity tap(Notification notification) {
        // The shadow returns the intent the PendingIntent was built from, so the tap is replayed
        // without sending the PendingIntent.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildActivity(LauncherActivity.class, tapped).setup();
        Intent main;
        // Each call removes one intent from the queue, so non-matching starts are discarded;
        // Objects.equals also matches when both actions are null.
        do {   // the main screen with the tapped notification's action (a ringing call may start it too)
            main = shadowOf(app).getNextStartedActivity();
        } while (!MainActivity.class.getName().equals(main.getComponent().getClassName())
                || !Objects.equals(tapped.getAction(), main.getAction()));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Runs the work the new screen posted to the main looper, so callers see its settled
        // views.
        ShadowLooper.idleMainLooper();
        return opened;
    }

    @Test
    public void connectionStateFollowsTheNetworkAndTheTapOpensTheMainScreen() throws Exception {
        MainActivity main = user.mainScreen();
        String connected = app.getString(R.string.connected);
        String noCalls = app.getString(R.string.calls_unavailable);
        // The connected notification must be present first, so the later change is caused by the
        // network switch.
        waitFor("connected", () -> shown(connected) != null);

        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Kept so the same network can be restored after the outage.
        NetworkInfo wifi = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Clearing the active network alone changes nothing visible; the broadcast that follows
        // tells the app's receivers to re-read it.
        network.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The outage must appear both as a notification and as text on the open main screen.
        waitFor("calls unavailable", () -> shown(noCalls) != null && AppStart.visibleTexts(main).contains(noCalls));

        network.setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("connected again", 20000, () -> shown(connected) != null && !AppStart.visibleTexts(main).contains(noCalls));
        // Tapping the connection notification opens the main screen with its tabs.
        assertTrue(tap(shown(connected)).findViewById(R.id.tab_layout).isShown());
    }

    @Test
    public void callsMissedWhileOneRingsNotifyAndTheTapOpensTheHistory() throws Exception {
        user.mainScreen();
        // This call is left ringing, so the two that follow arrive while the line is busy.
        ShadowTPJniManager.incomingCall("2025550102", "Bob Baker", false);
        waitFor("bob's call ringing", () -> app.getSipCallManager().hasRingingCall());
        ShadowTPJniManager.incomingCall("2025550103", "Carol Cooper", false);   // busy: missed
        waitFor("carol's missed call", () -> shown("Missed call from Carol Cooper") != null);
        ShadowTPJniManager.incomingCall("2025550104", "Dave Dunn", false);
        // After a second missed call, the per-caller text is replaced by a count.
        waitFor("two missed calls", () -> shown("2 missed calls") != null);
        List<String> logged = new ArrayList<>();
        // The missed calls must also reach the server call log; the message lists what was logged
        // if either number is absent.
        for (CallLogInfo missed : user.xsi().getCallLogServiceRequest().getMissedCallLogs()) {
            logged.add(missed.getNumber());
        }
        assertTrue(logged.toString(), logged.contains("2025550103") && logged.contains("2025550104"));

        MainActivity history = tap(shown("2 missed calls"));
        waitFor("the missed calls listed", 10000, () -> AppStart.visibleTexts(history).contains("Dave Dunn")
                && AppStart.visibleTexts(history).contains("Carol Cooper"));
        // Opening the history clears the missed-call notification.
        waitFor("the notification gone", () -> shown("2 missed calls") == null);
    }

    @Test
    public void chatMessagesWhileTheChatIsClosedNotifyAndTheTapOpensTheChat() throws Exception {
        SignedInUser.befriend();
        user.mainScreen();
        XMPPConnection bob = SignedInUser.xmpp("bob", "test");
        try {
            Chat chat = bob.getChatManager().createChat(SignedInUser.USER, null);
            chat.sendMessage("");   // typing only: nothing to show
            chat.sendMessage("Are you there?");
            waitFor("the first message's notification", 10000, () -> shown("Are you there?") != null);
            chat.sendMessage("Call me back");
            // The second message updates the existing notification instead of adding one, so the
            // first text must disappear.
            waitFor("the notification updated", () -> shown("Call me back") != null && shown("Are you there?") == null);
            Notification n = shown("Call me back");
            assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // Counts the two messages with text; the typing-only message adds nothing.
            assertEquals(2, n.number);
            // the sound the builder names by number is the app's notification sound
            assertEquals("raw/notification", app.getResources().getResourceName(
                    Integer.parseInt(n.sound.getLastPathSegment())).split(":")[1]);

            MainActivity opened = tap(n);
            waitFor("the chat", () -> AppStart.visibleTexts(opened).contains("Call me back")
                    && AppStart.visibleTexts(opened).contains("Are you there?"));
            waitFor("the notification gone", () -> shown("Call me back") == null);
        } finally {
            // Runs even when a wait fails, so the sender's connection does not outlive the test.
            bob.disconnect();
        }
    }
}
