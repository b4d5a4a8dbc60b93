/*
 * Drives the main screen under Robolectric to check group chat and rooms against a live XMPP
 * server. Where a test needs a second participant, it opens a second account, bob, through Smack.
 * Each test gets alice's main activity from the SignedInUser rule, switches tabs by position
 * through select, and polls with SignedInUser.waitFor until the asynchronous chat state shows. The
 * bob field is shared between a test and the @After hook, which disconnects it only when that test
 * set it.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.stubs.host.AppStart;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 9 and 10: a group chat with bob from the chooser, my room, project rooms found by search; bob on his own client. */
@RunWith(RobolectricTestRunner.class)
public class RoomsJobTest {

    @Rule
    public final SignedInUser user = new SignedInUser();
    /**
     * Bob's own XMPP connection is held in a field so that signOut can close it even when an
     * assertion fails partway through a test.
     */
    private XMPPConnection bob;

    @After
    public void signOut() {
        // JUnit creates a fresh instance for each test, so this stays null in
        // myRoomIsJoinedFromTheRoomsTab, which never connects bob.
        if (bob != null) {
            bob.disconnect();
        }
    }

    /**
     * Tabs are addressed by position: 1 is used before the chooser, 4 for the rooms tab. An index
     * past the last tab makes getTabAt return null.
     */
    private static void select(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
    }

    /** Bob's next message in the room with this text, or null. */
    private static Message nextWith(MultiUserChat room, String text) {
        Message received;
        // Skips every room message whose body differs. Each wait lasts up to 10 s, so the loop
        // ends on the first match or on the first 10 s with no message, returning null.
        do {
            received = (Message) room.nextMessage(10000);
        } while (received != null && !text.equals(received.getBody()));
        return received;
    }

    @Test
    public void groupChatWithBobFromTheChooser() throws Exception {
        SignedInUser.befriend();
        MainActivity main = user.mainScreen();
        // Bob signs in on his own connection, apart from the app's.
        bob = SignedInUser.xmpp("bob", "test");
        // The chooser below lists contacts and must find Bob's row, so the test waits for Bob to
        // render in the roster first.
        SignedInUser.waitFor("bob in the contacts list", 10000, () -> AppStart.visibleTexts(main).contains("Bob"));
        select(main, 1);
        // A one-element array lets the listener lambda store the address, since locals captured by
        // a lambda must be effectively final.
        String[] invitedTo = new String[1];
        // Registered before the menu click so that an early invitation is not missed. It records
        // the room address of any packet carrying an x element in the jabber:x:conference
        // namespace.
        bob.addPacketListener(packet -> invitedTo[0] = ((GroupChatInvitation) packet.getExtension("x",
                "jabber:x:conference")).getRoomAddress(), new PacketExtensionFilter("x", "jabber:x:conference"));

        shadowOf(main).clickMenuItem(R.id.new_chat_group);
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser is built by hand from the recorded intent so that its result intent can be
        // read back afterwards.
        Activity choose = Robolectric.buildActivity(GroupChatChooserActivity.class, chooser.intent).setup().get();
        ListView contacts = choose.findViewById(R.id.list);
        // Builds each row from the adapter and clicks only the rows containing the text Bob, which
        // selects him.
        for (int i = 0; i < contacts.getCount(); i++) {
            View row = contacts.getAdapter().getView(i, null, contacts);
            if (SignedInUser.withText(row, "Bob") != null) {
                contacts.performItemClick(row, i, i);
            }
        }
        Toolbar toolbar = choose.findViewById(R.id.tool_bar);
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        // Hands the chooser's result to the main activity as onActivityResult would. The wait
        // below expects this to lead to bob's invitation.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());

        SignedInUser.waitFor("bob's invitation", 15000, () -> invitedTo[0] != null);
        // Bob must join the room to receive the message alice sends.
        MultiUserChat room = new MultiUserChat(bob, invitedTo[0]);
        room.join("bob");
        SignedInUser.waitFor("the group chat", () -> main.findViewById(R.id.edit_chat_msg) != null
                && main.findViewById(R.id.edit_chat_msg).isShown());
        ((EditText) main.findViewById(R.id.edit_chat_msg)).setText("hello bob");
        main.findViewById(R.id.btn_chat_send).performClick();
        assertEquals(invitedTo[0] + "/alice@belrito.test", nextWith(room, "hello bob").getFrom());
    }

    @Test
    public void myRoomIsJoinedFromTheRoomsTab() throws Exception {
        MainActivity main = user.mainScreen();
        select(main, 4);
        // The leave view appears once alice's own room has been laid out on tab 4.
        SignedInUser.waitFor("my room", () -> main.findViewById(R.id.leave) != null);
        List<CharSequence> captions = new ArrayList<>();
        // Captions are collected in a fixed order, so the assertion checks both their text and
        // their sequence.
        for (int caption : new int[] {R.id.chatLabel, R.id.callLabel, R.id.dial_in_title, R.id.dial_in_number,
                R.id.conference_id, R.id.moderator_pin, R.id.security_pin}) {
            captions.add(((TextView) main.findViewById(caption)).getText().toString());
        }
        assertEquals(Arrays.asList("Chat", "Call", "Dial-in information", "Dial-in number", "Conference ID",
                "Moderator PIN", "Security PIN"), captions);
        // The same view reads Join room until the room is joined. The click is made only in that
        // case, so a room the tab has already joined is not left.
        if (AppStart.visibleTexts(main).contains(main.getString(R.string.join_room))) {
            main.findViewById(R.id.leave).performClick(); // "Join room", where the tab's own join did not show yet
        }
        // Up to 25 s for the label to change to Leave room, which marks the join as complete.
        SignedInUser.waitFor("my room joined", 25000,
                () -> AppStart.visibleTexts(main).contains(main.getString(R.string.leave_room)));
    }

    @Test
    public void projectRoomFoundBySearchIsJoined() throws Exception {
        // The nanoTime suffix keeps the name unique, so the search below can expect exactly one
        // hit.
        String name = "bars-proj-" + System.nanoTime();
        bob = SignedInUser.xmpp("bob", "test");
        // Bob creates the room by joining it, so he is its only occupant before alice arrives.
        MultiUserChat room = new MultiUserChat(bob, name + "@conference.belrito.test");
        room.join("bob");
        MainActivity main = user.mainScreen();
        select(main, 4);
        main.findViewById(R.id.btn_rooms).performClick();
        SignedInUser.waitFor("the search field", () -> main.findViewById(R.id.search_chat_rooms_editfield) != null);
        ((EditText) main.findViewById(R.id.search_chat_rooms_editfield)).setText(name);
        ListView found = main.findViewById(R.id.roomsList);
        SignedInUser.waitFor("the room found", 15000, () -> found.getCount() == 1);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        // Two occupants, bob plus alice, seen from bob's side show that alice's click on the
        // search hit joined the room.
        SignedInUser.waitFor("alice in the room", 15000, () -> room.getOccupantsCount() == 2);
    }
}
