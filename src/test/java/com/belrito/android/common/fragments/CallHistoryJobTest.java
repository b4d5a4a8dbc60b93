/*
 * Drives the History tab of the main screen for a signed-in user. The first test uses call logs
 * served over XSI and the second uses logs from the phone's own database. Each test waits until
 * the list shows the expected count and switches between the missed and all filters. It then opens
 * an entry's card or context menu and checks the effect both in the list and in the backing store,
 * which is the XSI call-log request or MTASDBAdapter. The SignedInUser rule supplies the session,
 * the main screen, the XSI stub and the dialog helpers used throughout.
 */
package com.belrito.android.common.fragments;

import static org.belrito.android.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.mtas.MTASDBAdapter;
import com.belrito.android.xsilibrary.core.CallLogData;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.AppStart;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The History tab: the call logs, the missed filter, an entry's details and call, remove, delete all. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryJobTest {

    @Rule
    public final SignedInUser user = new SignedInUser();

    /** The History tab once it lists the logs expected. */
    private static ListView history(MainActivity main, int logs) {
        // The helper waits until the adapter count and the number of laid-out child views both
        // equal logs. Checking getCount alone could return before the rows exist, and the later
        // getChildAt calls would then get null.
        main.switchToCallLogTab();
        ListView list = main.findViewById(R.id.callloglist);
        waitFor("the call logs", () -> list.getCount() == logs && list.getChildCount() == logs);
        return list;
    }

    private static void filter(MainActivity main, int button) {
        // Running the queued main-looper tasks right after the click lets the caller assert the
        // filtered count at once, without polling.
        main.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theServersLogsAreFilteredOpenedCalledRemovedAndDeleted() throws Exception {
        MainActivity main = user.mainScreen();
        // The server stub serves three logs, and only one of them passes the missed filter.
        ListView list = history(main, 3);
        filter(main, R.id.btn_log_filter_missed);
        assertEquals(1, list.getCount());
        filter(main, R.id.btn_log_filter_all);

        // the details of Carol's call, and a call to her on the mobile network from there
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The tap on the second row is processed before the card fragment is looked up by its tag.
        ShadowLooper.idleMainLooper();
        View card = main.getSupportFragmentManager().findFragmentByTag("CALL_LOG_CONTACT_CARD_FRAGMENT_TAG").getView();
        assertTrue(AppStart.visibleTexts(main).contains(main.getString(R.string.contextmenu_call_details)));
        assertEquals("2025550103", ((android.widget.TextView) card.findViewById(R.id.phoneno_link)).getText().toString());
        card.findViewById(R.id.voice_call).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing the mobile option must start an activity with a tel: URI for the number shown
        // on the card.
        SignedInUser.choose(main.getString(R.string.callsettings_broadworks_option_mobile));
        assertEquals("tel:2025550103",
                shadowOf(ClientCommonApplication.getInstance()).getNextStartedActivity().getDataString());
        // Back closes the card so that the list rows can be used again.
        main.onBackPressed();

        // the call placed to Bob removed through its menu
        list.showContextMenuForChild(list.getChildAt(2));
        // After the context menu for the third row opens, removing that entry leaves two rows. The
        // server then has no placed-call logs but still two logs in all.
        ShadowLooper.idleMainLooper();
        SignedInUser.choose(main.getString(R.string.remove));
        waitFor("one log removed", () -> list.getCount() == 2);
        CallLogData logs = user.xsi().getCallLogServiceRequest();
        assertTrue(logs.getPlacedCallLogs().isEmpty());
        assertEquals(2, logs.getAllCallLogs().size());

        // delete all: cancelled once, then confirmed
        Menu menu = shadowOf(main).getOptionsMenu();
        // The delete-all action is run twice: Cancel leaves both server logs, and OK empties the
        // list and the server and shows the empty-list text.
        menu.performIdentifierAction(R.id.delete_all_logs, 0);
        SignedInUser.choose(main.getString(R.string.cancel));
        assertEquals(2, user.xsi().getCallLogServiceRequest().getAllCallLogs().size());
        menu.performIdentifierAction(R.id.delete_all_logs, 0);
        SignedInUser.choose(main.getString(R.string.ok));
        waitFor("no logs", () -> list.getCount() == 0);
        assertTrue(AppStart.visibleTexts(main).contains(main.getString(R.string.calllognull)));
        assertTrue(user.xsi().getCallLogServiceRequest().getAllCallLogs().isEmpty());
    }

    /** Local call logs (the configuration names them): the phone's own, kept in its database. */
    @Test
    public void thePhonesOwnLogsAreFilteredAndRemoved() throws Exception {
        user.mainScreen();
        // The stub's base URL replaces the XSI root placeholder and the log type is switched from
        // xsi to local. The app is then launched again so that it reads the new configuration.
        SignedInUser.useConfiguration(SignedInUser.configuration(SignedInUser.PASSWORD)
                .replace("%XSIROOT%", user.baseUrl()).replace("type=\"xsi\"", "type=\"local\""));
        MainActivity main = (MainActivity) AppStart.launch(); // the app opened again from the launcher
        MTASDBAdapter db = new MTASDBAdapter().open();
        // The two rows differ in their third argument, and the missed filter later shows only the
        // first one's number.
        db.createCallLog("2025550102", System.currentTimeMillis(), 32);
        db.createCallLog("2025550103", System.currentTimeMillis() - 60000, 128);
        db.close();
        ListView list = history(main, 2);
        filter(main, R.id.btn_log_filter_missed);
        assertEquals(1, list.getCount());
        assertTrue(AppStart.visibleTexts(main).contains("2025550102"));
        filter(main, R.id.btn_log_filter_all);

        // The first row is removed through its context menu, and the database is then reopened to
        // check that one row remains on disk.
        list.showContextMenuForChild(list.getChildAt(0));
        ShadowLooper.idleMainLooper();
        SignedInUser.choose(main.getString(R.string.remove));
        waitFor("one log removed", () -> list.getCount() == 1);
        db.open();
        assertEquals(1, db.getAllCallLogs().size());
        db.close();
    }
}
