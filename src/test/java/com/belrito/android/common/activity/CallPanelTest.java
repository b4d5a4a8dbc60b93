/*
 * Robolectric tests of calls from the dialpad and of their call page, run as a signed-in user with
 * the native engine shadowed by ShadowTPJniManager. Each test opens the main screen, places VoIP
 * calls through SignedInUser helper steps, and waits until the expected state appears. That state
 * is read from the call controller's current calls, the engine's calls, the posted notifications
 * or the texts visible on screen.
 */
package com.belrito.android.common.activity;

import static org.belrito.android.SignedInUser.choose;
import static org.belrito.android.SignedInUser.pressCallControl;
import static org.belrito.android.SignedInUser.pressCallKey;
import static org.belrito.android.SignedInUser.voipCall;
import static org.belrito.android.SignedInUser.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Arrays;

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
import org.robolectric.shadows.ShadowLooper;

/** Calls dialled from the dialpad tab and their page in the conversation panel, through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallPanelTest {

    /**
     * Signs a user in for each test and provides the main screen and helper steps.
     */
    @Rule
    public final SignedInUser user = new SignedInUser();

    private final ClientCommonApplication app = ClientCommonApplication.getInstance();
    private MainActivity main;

    /**
     * Counts calls as the application's call controller sees them, not as the engine does.
     */
    private int calls() {
        return app.getCallControllerBusinessLogic().getCurrentCalls().size();
    }

    @Test
    public void theCallTypeChoiceShowsItsEntries() throws Exception {
        main = user.mainScreen();
        pressCallKey(main, "2001");
        // Runs the queued UI work, so the call type choice is on screen before its texts are read.
        ShadowLooper.idleMainLooper();
        assertTrue(AppStart.visibleTexts(main).contains("VoIP"));
    }

    /** The tabs keep their pages: the contacts list still shows its contacts, the dialpad dials the new call. */
    @Test
    public void newCallInACallLeavesTheTabsWorking() throws Exception {
        SignedInUser.befriend();
        main = user.mainScreen();
        // The first contacts load gets a longer 20 second wait than the other steps.
        waitFor("bob in the contacts list", 20000, () -> AppStart.visibleTexts(main).contains("Bob"));
        voipCall(main, "2001");
        pressCallControl(main, "New call");
        waitFor("the contacts to choose from", () -> AppStart.visibleTexts(main).contains("Bob"));
        pressCallKey(main, "2002");
        // The new call asks two questions in turn: the kind of call, then how to place it.
        choose("Voice call");
        choose("VoIP");
        waitFor("the new call", () -> calls() == 2);
    }

    /** The ongoing-call notification names this party (it is posted last when a call ends or starts). */
    private boolean notified(String party) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing title into "null", which matches no dialled number,
            // so a notification without a title is skipped instead of throwing.
            if (party.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return true;
            }
        }
        return false;
    }

    /** The main screen with two calls: 2001 held, 2002 in progress. */
    private void twoCalls() throws Exception {
        main = user.mainScreen();
        voipCall(main, "2001");
        pressCallControl(main, "Hold");
        // The first call must be held before the second is dialled. The page then shows 2002 as
        // current and 2001 as ON HOLD.
        waitFor("the call held", () -> app.getCallControllerBusinessLogic().getCurrentCall().isOnHold());
        voipCall(main, "2002");
        waitFor("two calls", () -> calls() == 2
                && AppStart.visibleTexts(main).containsAll(Arrays.asList("2002", "ON HOLD")));
    }

    @Test
    public void endingOneOfTwoCallsLeavesTheOthersPage() throws Exception {
        twoCalls();
        // Hangs up the call shown on the page, 2002. The wait then needs one call left and a
        // notification naming 2001.
        main.findViewById(R.id.btn_call_hangup).performClick();
        waitFor("the other call left", () -> calls() == 1 && notified("2001"));
        // Lets the page redraw, then checks that the remaining call still offers End call.
        ShadowLooper.idleMainLooper();
        assertTrue(AppStart.visibleTexts(main).contains("End call"));

        main.findViewById(R.id.btn_call_hangup).performClick();
        // Ending the last call closes the call page, so its hang-up button leaves the view tree.
        waitFor("the call page closed", () -> main.findViewById(R.id.btn_call_hangup) == null);
    }

    @Test
    public void twoCallsAreMergedIntoAConference() throws Exception {
        twoCalls();
        main.findViewById(R.id.callOverflow).performClick();   // the other controls
        choose("Merge");
        // The engine's shadow gives its own count of calls, checked alongside the application's.
        ShadowTPJniManager engine = Shadow.extract(app.getTPJniManager());
        // A merge passes only when the application and the engine each see a single call, that
        // call is a conference, and no held call is left on screen.
        waitFor("one conference", () -> calls() == 1 && engine.getCalls().size() == 1
                && app.getCallControllerBusinessLogic().getCurrentCall().isConference()
                && AppStart.visibleTexts(main).contains("Conference")
                && !AppStart.visibleTexts(main).contains("ON HOLD"));
    }

    @Test
    public void videoStartedByTheEngineShowsTheVideoControls() throws Exception {
        main = user.mainScreen();
        voipCall(main, "2001");
        pressCallControl(main, "Add video");
        // The camera button must be both present and shown, because a view can exist in the tree
        // while hidden.
        waitFor("the video call controls", () -> main.findViewById(R.id.btn_swap_camera) != null
                && main.findViewById(R.id.btn_swap_camera).isShown());
    }
}
