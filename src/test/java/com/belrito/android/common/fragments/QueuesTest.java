/*
 * Drives the call center queues screen, opened from the main screen's left drawer. The test leaves
 * a queue with its switch and waits for XSI to report that queue unavailable, then reopens the
 * screen to check the switches. It then sets the agent unavailable, with and without an
 * unavailable code, and reads back what the server keeps. openQueues builds CallCenterActivity
 * from the intent the drawer started and waits until all three queue numbers are shown.
 * unavailable runs the status write's AsyncTask inline before polling the server.
 */
package com.belrito.android.common.fragments;

import static org.belrito.android.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.belrito.android.common.activity.CallCenterActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.view.LeftDrawerItems;
import com.belrito.android.xsilibrary.core.CallCenterData;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.AppStart;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.function.Predicate;

/** Call center queues: left in the queue list, they show again with their numbers when reopened; the agent's state. */
@RunWith(RobolectricTestRunner.class)
public class QueuesTest {

    @Rule
    public final SignedInUser user = new SignedInUser();

    /**
     * The screen counts as loaded only once all of these numbers are visible, and only then are
     * the switches read.
     */
    private static final String[] NUMBERS = {"2025550150", "2025550151", "2025550152"};

    private Activity openQueues(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ShadowLooper.idleMainLooper();
        ListView drawer = main.findViewById(R.id.left_drawer_list_view);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Drawer items are compared to the boxed LeftDrawerItems.QUEUES, and each matching
            // position is clicked.
            if (Integer.valueOf(LeftDrawerItems.QUEUES).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        // The started intent is taken from the application's shadow and used to build the activity
        // by hand.
        Activity queues = Robolectric.buildActivity(CallCenterActivity.class,
                shadowOf(ClientCommonApplication.getInstance()).getNextStartedActivity()).setup().get();
        waitFor("the queues with their numbers", () -> AppStart.visibleTexts(queues).containsAll(Arrays.asList(NUMBERS)));
        return queues;
    }

    private static Switch toggle(Activity queues, int row) {
        // getChildAt uses laid-out rows, so row indexes only work while all three rows are on
        // screen.
        return ((ListView) queues.findViewById(R.id.queues)).getChildAt(row).findViewById(R.id.toggle_queue);
    }

    @Test
    public void aQueueLeftShowsAgainWithItsNumberWhenReopened() throws Exception {
        MainActivity main = user.mainScreen();
        Activity queues = openQueues(main);
        assertTrue(toggle(queues, 1).isChecked());
        toggle(queues, 1).performClick();   // leave the support queue
        // fetchUntil polls the server until queue 1 reports unavailable, and the assertion
        // confirms the value returned.
        assertFalse(SignedInUser.fetchUntil(() -> user.xsi().getCallCenterServicesRequest(user.xsi().getProfileRequest())
                .getCallCenterQueues().get(1), queue -> !queue.isAvailable()).isAvailable());
        queues.finish();

        Activity again = openQueues(main);
        // On reopening, only the first switch is on, and the left queue's switch stays enabled so
        // it can be joined again.
        assertEquals(Arrays.asList(true, false, false),
                Arrays.asList(toggle(again, 0).isChecked(), toggle(again, 1).isChecked(), toggle(again, 2).isChecked()));
        assertTrue(toggle(again, 1).isEnabled());

        // unavailable for a meeting: the server gets the state with its code
        assertEquals("200", unavailable(again, "Meeting", data -> "Unavailable".equals(data.getAgentACDState())));
        // then with no code: the server keeps none, and the queues opened again show none
        assertEquals("", unavailable(again, "None", data -> !"200".equals(data.getAgentUnavailableCode())));
        again.finish();
        // After the code is cleared, the reopened screen must not show the "Meeting" code.
        assertFalse(AppStart.visibleTexts(openQueues(main)).toString().contains("Meeting"));
    }

    /** Unavailable with the code chosen: the code the server keeps once the write is seen. */
    private String unavailable(Activity queues, String code, Predicate<CallCenterData> written) throws Exception {
        ((Spinner) queues.findViewById(R.id.status_spinner)).setSelection(3);
        // Runnable::run runs each task on the calling thread, so the write happens inside choose;
        // reset afterwards restores the default executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the write's thread runs as soon as it is started
        SignedInUser.choose(code);
        ShadowPausedAsyncTask.reset();
        // The server is polled until the predicate holds, and the unavailable code it then holds
        // is returned: "200" for Meeting and "" for None.
        return SignedInUser.fetchUntil(() -> user.xsi().getCallCenterServicesRequest(user.xsi().getProfileRequest()),
                written).getAgentUnavailableCode();
    }
}
