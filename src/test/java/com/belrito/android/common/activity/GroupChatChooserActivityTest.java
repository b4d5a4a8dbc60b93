/*
 * Robolectric tests of the group chat chooser's result. Before each test, alice's configuration is
 * applied and the chat state is forced online, its previous value kept. Her address book is filled
 * with Bob, Carol and Dave, one JID each. The choose helper builds the chooser, clicks rows by
 * position and fires the toolbar's first menu item. Each test then reads the result intent for the
 * session id and the chosen JIDs.
 */
package com.belrito.android.common.activity;

import static org.belrito.android.SignedInUser.PASSWORD;
import static org.belrito.android.SignedInUser.configuration;
import static org.belrito.android.SignedInUser.useConfiguration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.AppState;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GroupChatChooserActivityTest {

    /**
     * Chat state found before the test, put back in signedOut because the XMPPConnector singleton
     * outlives each test.
     */
    private int chatState;

    /** The state sign-in leaves for alice: her configuration, chat online, her address book. */
    @Before
    public void signedIn() throws Exception {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        useConfiguration(configuration(PASSWORD));
        AppState chat = XMPPConnector.getInstance(app).getAppState();
        // Read before setState below, so the original value is what gets restored.
        chatState = chat.getState();
        chat.setState(AppState.STATE_ONLINE);

        Addressbook addressbook = app.getXmppContactManager().getAddressbook();
        // Insertion order Bob, Carol, Dave. The first test shows rows 0 and 2 as Bob and Dave, so
        // the list follows this order.
        ArrayList<AbstractContact> contacts = new ArrayList<AbstractContact>();
        contacts.add(contact(1, "Bob", "bob@belrito.test"));
        contacts.add(contact(2, "Carol", "carol@belrito.test"));
        contacts.add(contact(3, "Dave", "dave@belrito.test"));
        addressbook.setContactList(contacts);
        addressbook.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
    }

    /** The chat connection state is kept by a singleton: leave it as found. */
    @After
    public void signedOut() {
        XMPPConnector.getInstance(ClientCommonApplication.getInstance()).getAppState().setState(chatState);
    }

    /**
     * A contact with one id, a first name and a single JID. The JID is the value the chooser
     * returns.
     */
    private static ExtendedContact contact(int id, String name, String jid) {
        ExtendedContact contact = new ExtendedContact();
        contact.setId(id);
        contact.setFirstName(name);
        contact.addJid(jid);
        return contact;
    }

    private static Activity choose(android.content.Intent intent, int... rows) {
        Activity activity = Robolectric.buildActivity(GroupChatChooserActivity.class, intent).setup().get();
        // Runs whatever the activity posted to the main looper, so the list is read after it has
        // been filled.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Gives the list a size and layout before rows are clicked; 480 by 800 is just a
        // screen-sized box.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int row : rows) {
            // Each row view is built fresh from the adapter. Position and id are both the row
            // index.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        // Fires the toolbar's first menu item, which these tests use to confirm the choice. After
        // it the activity must be finishing with RESULT_OK.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        return activity;
    }

    @Test
    public void returnsTheChosenContactsForANewGroupChat() {
        // No session id means a new group chat. Rows 0 and 2 give Bob's and Dave's JIDs in that
        // order, and the session id extra comes back null.
        Activity activity = choose(GroupChatChooserActivity.newIntent(ClientCommonApplication.getInstance(), null), 0, 2);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getStringExtra(GroupChatChooserActivity.SESSION_ID_EXTRA));
        assertEquals(Arrays.asList("bob@belrito.test", "dave@belrito.test"), shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(GroupChatChooserActivity.SELECTED_BUDDIES_EXTRA));
    }

    @Test
    public void occupantsOfTheRoomAreNotChosenAgain() {
        // Room session id, with Bob already in the chat.
        android.content.Intent intent = new android.content.Intent(ClientCommonApplication.getInstance(),
                GroupChatChooserActivity.class)
                .putExtra(GroupChatChooserActivity.SESSION_ID_EXTRA, "room@conference.belrito.test")
                .putStringArrayListExtra(GroupChatChooserActivity.IN_CHAT_BUDDIES,
                        new ArrayList<String>(Arrays.asList("bob@belrito.test")));
        // Rows 0 and 1 are Bob and Carol, but only Carol comes back, so the occupant already in
        // the room is not added again. The room id is passed through unchanged.
        Activity activity = choose(intent, 0, 1);

        assertEquals("room@conference.belrito.test",
                shadowOf(activity).getResultIntent().getStringExtra(GroupChatChooserActivity.SESSION_ID_EXTRA));
        assertEquals(Arrays.asList("carol@belrito.test"), shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(GroupChatChooserActivity.SELECTED_BUDDIES_EXTRA));
    }
}
