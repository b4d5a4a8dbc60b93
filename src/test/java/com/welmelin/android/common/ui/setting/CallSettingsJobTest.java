/*
 * Drives alice's call settings end to end under Robolectric. A signed-in user rule supplies the
 * main screen, an XSI manager and polling helpers. The test opens Call settings from the drawer
 * and changes services through the app's own dialogs and screens. Each change is then read back
 * from the server: through the XSI manager, or, for the My Room bridge, through a separate XMPP
 * connection that reads private storage, the vCard and the room's disco info. Helpers find list
 * rows by item id, reopen a setting until its dialog shows, and press OK while idling the main
 * looper, and fetchUntil repeats a fetch until an asynchronous upload is visible.
 */
package com.welmelin.android.common.ui.setting;

import static org.belrito.android.SignedInUser.fetchUntil;
import static org.belrito.android.SignedInUser.waitFor;
import static org.belrito.android.SignedInUser.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SimRingData;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DefaultPrivateData;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Iterator;
import java.util.concurrent.Callable;

/** Drawer → Call settings: alice's BroadWorks services changed on the screens, read back from the server. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsJobTest {

    @Rule
    public final SignedInUser user = new SignedInUser();

    private final ClientCommonApplication app = ClientCommonApplication.getInstance();

    /** Taps a list row (by its item id) and returns the screen it opens, if any. */
    private <T extends Activity> T open(ListView list, long id, Class<T> type) {
        // Rows can appear only after the settings list is filled, so this waits for the id before
        // clicking by position.
        waitFor("row " + id, () -> position(list, id) >= 0);
        int position = position(list, id);
        // The click passes a null view, and the position is looked up because the row index and
        // the item id differ.
        list.performItemClick(null, position, id);
        ShadowLooper.idleMainLooper();
        // With a type, the activity started by the click is built from its intent and set up. With
        // null, the tap is expected to open a dialog, which dialog() relies on.
        return type == null ? null : Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Types the My Room bridge's dial-in number, conference id and moderator PIN, and leaves the page. */
    private void saveBridge(ListView list, String... values) {
        MyRoomCallBridgeCredentialsActivity bridge = open(list, 14, MyRoomCallBridgeCredentialsActivity.class);
        // The preference rows live in the fragment placed in the activity's content view.
        ListView fields = ((PreferenceFragment) bridge.getFragmentManager().findFragmentById(android.R.id.content))
                .getView().findViewById(android.R.id.list);
        // Values go to the first values.length preference rows in order. Each row's edit dialog
        // gets the value in its EditText, and then its positive button is pressed.
        for (int i = 0; i < values.length; i++) {
            fields.performItemClick(null, i, i);
            AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
            SignedInUser.first(edit.getWindow().getDecorView(), EditText.class).setText(values[i]);
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        bridge.onBackPressed();
        ShadowLooper.idleMainLooper(); // the XMPP service takes the upload
    }

    /** A conference field of a room's info, "" when it has no value. */
    private static String value(Form info, String field) {
        // Room configuration fields carry the muc#roomconfig_ prefix; only the first value is
        // taken.
        Iterator<String> values = info.getField("muc#roomconfig_" + field).getValues();
        return values.hasNext() ? values.next() : "";
    }

    private static int position(ListView list, long id) {
        // Linear search over the adapter. It returns -1 while the id is not yet present, which is
        // what open() waits on.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /** The setting's summary as the list shows it. */
    private static String summary(ListView list, long id) {
        int position = position(list, id);
        // Builds a fresh row from the adapter instead of reading a laid-out child, so the summary
        // reflects the current data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    /** Opens a setting's dialog (the one holding the view given) once its data is fetched. */
    private Dialog dialog(ListView list, long id, int view) {
        // Each poll taps the row again only when no dialog is showing, so a tap that opened
        // nothing is retried. Checking for the given view tells this setting's dialog apart from
        // any other that is showing.
        waitFor("the dialog of " + id, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) {
                open(list, id, null);
            }
            return dialog != null && dialog.isShowing() && dialog.findViewById(view) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(Dialog dialog) {
        // OK is found by its text in the dialog's view tree, and the looper is then idled so the
        // work posted by the click runs.
        withText(dialog.getWindow().getDecorView(), dialog.getContext().getString(R.string.ok)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The dialing service chosen stays with the app, as until a sign-out. */
    @After
    public void signOut() {
        CallSettings.clear();
    }

    @Test
    public void changedSettingsAreWrittenToTheServer() throws Exception {
        MainActivity main = user.mainScreen();
        ListView drawer = main.findViewById(R.id.left_drawer_list_view);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Clicks the drawer row whose item equals the Integer 4; that click starts the
            // activity built below.
            if (Integer.valueOf(4).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        // The activity the drawer started is built from its intent, in the same way open() does
        // it.
        CallSettingsActivity settings = Robolectric.buildActivity(CallSettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        XsiRequestManager xsi = user.xsi();

        // forwarding of all calls: on without a number is refused, then on to a number
        Dialog forward = dialog(list, 1, R.id.configchkboxenable);
        ((CheckBox) forward.findViewById(R.id.configchkboxenable)).setChecked(true);
        // Enabled with the number field still empty: OK shows the no-number toast and leaves the
        // dialog open.
        ok(forward);
        waitFor("the missing number", () -> app.getString(R.string.nophonenumber).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(forward.isShowing());
        ((EditText) forward.findViewById(R.id.configdialogedit)).setText("2025550199");
        ok(forward);
        waitFor("forwarding on", () -> app.getString(R.string.call_setting_on).equals(summary(list, 1)));
        // Read straight from the server through XSI, not from anything the app cached.
        assertEquals("2025550199", xsi.getCallForwardServicesRequest(201).getForwardNumber());
        assertTrue(xsi.getCallForwardServicesRequest(201).isActive());

        // remote office at a number: then the server can call alice back there
        Dialog office = dialog(list, 5, R.id.configchkboxenable);
        ((CheckBox) office.findViewById(R.id.configchkboxenable)).setChecked(true);
        ((EditText) office.findViewById(R.id.configdialogedit)).setText("2025550188");
        ok(office);
        // For remote office the summary shows the number itself rather than on or off.
        waitFor("remote office on", () -> "2025550188".equals(summary(list, 5)));
        assertTrue(xsi.getCallForwardServicesRequest(205).isActive());
        Dialog dialing = dialog(list, 9, R.id.mobility_callback);
        View callBack = dialing.findViewById(R.id.mobility_callback);
        // Checked after remote office is on; the call-back option must be enabled at this point.
        assertTrue(callBack.isEnabled());
        callBack.performClick();
        ok(dialing);
        // There is no server read here, because the dialing choice is kept in the app; the summary
        // is the only check.
        assertEquals(app.getString(R.string.callsettings_broadworks_option_call_back), summary(list, 9));

        // call waiting off
        Dialog waiting = dialog(list, 12, R.id.configchkboxenable);
        ((CheckBox) waiting.findViewById(R.id.configchkboxenable)).setChecked(false);
        ok(waiting);
        waitFor("call waiting off", () -> app.getString(R.string.call_setting_off).equals(summary(list, 12)));
        // Call waiting is read as a plain boolean, which is false once the change reached the
        // server.
        assertFalse(xsi.getCallWaitingServicesRequest());

        // BroadWorks Mobility: active, ringing both phones
        MobilitySettingsActivity mobility = open(list, 8, MobilitySettingsActivity.class);
        CheckBox active = mobility.findViewById(R.id.mobility_active);
        // The checkbox stays disabled until the mobility settings are fetched, and the number
        // checked next comes from that fetch.
        waitFor("mobility fetched", active::isEnabled);
        assertEquals("2025550191", ((EditText) mobility.findViewById(R.id.mobility_phone_number)).getText().toString());
        active.performClick();
        ((Spinner) mobility.findViewById(R.id.mobility_phones_to_ring)).setSelection(2);
        mobility.onBackPressed();
        // Spinner position 2 is read back as "Both". The server is polled until it reports
        // mobility active, because the save happens after the screen is left.
        assertEquals("Both", fetchUntil(() -> xsi.getBroadWorksMobilityServicesRequest(true),
                data -> data.isActive()).getPhonesToRing());

        // simultaneous ring: an empty number is not added, two numbers are
        SimRingActivity simRing = open(list, 11, SimRingActivity.class);
        CheckBox ring = simRing.findViewById(R.id.sim_ring_enabled);
        // The checkbox stays disabled until the current simultaneous ring data has been fetched.
        waitFor("sim ring fetched", ring::isEnabled);
        ring.performClick();
        EditText number = simRing.findViewById(R.id.sim_ring_new_location);
        // The blank entry is rejected, so three adds leave two rows.
        for (String typed : new String[] {" ", "2025550123", "2025550124"}) {
            number.setText(typed);
            simRing.findViewById(R.id.sim_ring_add_location).performClick();
        }
        assertEquals(2, ((ListView) simRing.findViewById(R.id.sim_ring_locations)).getCount());
        simRing.onBackPressed();
        // The server keeps the numbers in the order they were added: the second number typed is
        // item 1.
        SimRingData stored = fetchUntil(xsi::getSimRingServicesRequest, data -> data.getSimRingItems().size() == 2);
        assertTrue(stored.isEnabled());
        assertEquals("2025550124", stored.getSimRingItems().get(1).getAddress());

        // the personal assistant: in a meeting, calls transferred to an attendant
        PersonalAssistantActivity assistant = open(list, 17, PersonalAssistantActivity.class);
        ListView presence = assistant.findViewById(R.id.personal_assistant_presence);
        waitFor("the assistant fetched", presence::isEnabled);
        // Presence item 4 is read back from the server as "Meeting".
        presence.performItemClick(null, 4, 4);
        ((CheckBox) assistant.findViewById(R.id.personal_assistant_transfer)).setChecked(true);
        ((EditText) assistant.findViewById(R.id.personal_assistant_attendant)).setText("2025550150");
        assistant.onBackPressed();
        PersonalAssistantData assisting = fetchUntil(xsi::getPersonalAssistantServiceRequest,
                data -> "Meeting".equals(data.getPresence()));
        assertTrue(assisting.isTransferToAttendantEnabled());
        assertEquals("2025550150", assisting.getAttendantNumber());

        // the My Room bridge: kept in alice's private storage on the XMPP server
        saveBridge(list, "2025550100", "4711", "1234");
        // The app's own bridge data holds the conference id right after the save.
        assertEquals("4711", app.getMyRoomDataManager().getMyRoomBridgeData().getConferenceId());
        // A second connection as alice reads what the app stored, separate from the app's own
        // connection.
        XMPPConnection alice = SignedInUser.xmpp("alice", "check");
        try {
            PrivateDataManager storage = new PrivateDataManager(alice);
            // Polled until the dial-in number appears, because the upload can finish after the
            // page is left.
            String stored2 = fetchUntil(() -> storage.getPrivateData("my-room-call-bridge", "bsft-private-storage")
                    .toXML(), xml -> xml.contains("<dial>2025550100</dial>"));
            // The security PIN, which was not typed, is stored as an empty element between the
            // conference id and the other fields.
            assertTrue(stored2, stored2.contains("<confId>4711</confId><securityPin></securityPin>")
                    && stored2.contains("<moderatorPin>1234</moderatorPin>"));
            // and in her room's fields and her card's call room (which others' "call room" dials)
            Callable<VCard> card = () -> {
                VCard read = new VCard();
                read.load(alice);
                return read;
            };
            VCard saved = fetchUntil(card, read -> read.getField("CALLROOMID") != null);
            // CALLROOMID holds the dial-in number and the conference id joined by ';' and
            // Base64-encoded without line wraps, here "2025550100;4711".
            assertEquals("2025550100;4711", new String(Base64.decode(saved.getField("CALLROOMID"), Base64.NO_WRAP)));
            // CHATROOMID decodes to the room's address, which service discovery then queries for
            // its configuration fields.
            String room = new String(Base64.decode(saved.getField("CHATROOMID"), Base64.NO_WRAP));
            Form info = Form.getFormFrom(ServiceDiscoveryManager.getInstanceFor(alice).discoverInfo(room));
            assertEquals("2025550100", value(info, "conferencedialinnumber"));
            assertEquals("4711", value(info, "conferenceid"));
            // emptied: the card's call room and the room's fields are emptied with it
            saveBridge(list, "", "", "");
            // TextUtils.isEmpty accepts both a missing field and an empty one, but the assertion
            // requires the field to be present and empty.
            assertEquals("", fetchUntil(card, read -> TextUtils.isEmpty(read.getField("CALLROOMID"))).getField("CALLROOMID"));
            info = Form.getFormFrom(ServiceDiscoveryManager.getInstanceFor(alice).discoverInfo(room));
            assertEquals("", value(info, "conferenceid"));
            // no bridge left for the next sign-in: prosody forgets an empty element
            storage.setPrivateData(new DefaultPrivateData("my-room-call-bridge", "bsft-private-storage"));
        } finally {
            // Disconnected in finally, so the extra session ends even when an assertion fails.
            alice.disconnect();
        }
    }
}
