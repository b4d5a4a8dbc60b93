/*
 * Tests one-to-one chat between the signed-in user and bob end to end, with bob signed in over his
 * own XMPP connection. Messages typed on the chat screen are read on bob's side through a packet
 * collector. Bob's reply is checked in the conversation, where its smiley becomes one image span.
 * The chat is then reopened from the Chat tab to check that all three messages are kept. View
 * lookups go through shown, which accepts only views currently on screen.
 */
package com.belrito.android.common.activity;

import static org.belrito.android.SignedInUser.first;
import static org.belrito.android.SignedInUser.waitFor;
import static org.belrito.android.SignedInUser.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: one-to-one chat with bob, from his contact card and from the Chat tab. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

    @Rule
    public final SignedInUser user = new SignedInUser();

    /** The shown view with an id in a view tree. */
    private static View shown(View view, int id) {
        // Depth-first: the view itself is tested before its children, and the first shown match in
        // child order is returned.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the search at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(ListView list, View row) {
        // The position is looked up from the row view, which must be a child of this list.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static String body(PacketCollector bob) {
        // Waits up to 5 seconds for each chat packet and skips those without a body. Returns null
        // once a wait times out.
        for (Message message; (message = (Message) bob.nextResult(5000)) != null; ) {
            if (message.getBody() != null) {
                return message.getBody();
            }
        }
        return null;
    }

    @Test
    public void sendReceiveSmileysAndHistoryKept() throws Exception {
        SignedInUser.befriend();
        MainActivity main = user.mainScreen();
        View screen = main.getWindow().getDecorView();
        XMPPConnection bob = SignedInUser.xmpp("bob", "test");
        try {
            // The collector is created before anything is sent, so none of bob's incoming messages
            // are missed.
            PacketCollector bobGets = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
            waitFor("bob in the contacts list", 10000, () -> withText(screen, "Bob") != null);
            click(main.findViewById(R.id.contactExpandableListView), withText(screen, "Bob"));
            waitFor("bob's contact card", () -> shown(screen, R.id.chat) != null);
            shown(screen, R.id.chat).performClick();
            waitFor("the chat", () -> shown(screen, R.id.edit_chat_msg) != null);

            EditText field = (EditText) shown(screen, R.id.edit_chat_msg);
            View send = shown(screen, R.id.btn_chat_send);
            // The send button is disabled while the field is empty.
            assertFalse("nothing typed, nothing to send", send.isEnabled());
            field.append("Hello bob ");
            shown(screen, R.id.chat_smileys).performClick();
            GridView smileys = first(screen, GridView.class);
            // Picks the first smiley, which goes into the text as ":)" according to the body
            // asserted just after.
            smileys.performItemClick(smileys.getChildAt(0), 0, 0);
            send.performClick();
            assertEquals("Hello bob :)", body(bobGets));
            waitFor("the field emptied", () -> field.length() == 0 && !send.isEnabled());
            field.append("Lunch at 12?");
            send.performClick();
            assertEquals("Lunch at 12?", body(bobGets));

            bob.getChatManager().createChat("alice@belrito.test", null).sendMessage("Fine :-) see you");
            waitFor("bob's answer in the conversation", () -> withText(screen, "Fine \uFFFC see you") != null);
            Spanned answer = (Spanned) ((TextView) withText(screen, "Fine \uFFFC see you")).getText();
            assertEquals(1, answer.getSpans(0, answer.length(), ImageSpan.class).length);

            // back to the main screen, and the chat again from the Chat tab
            main.onBackPressed();
            // Back closes the chat, and the main screen's tabs come back.
            waitFor("the chat closed", () -> shown(screen, R.id.edit_chat_msg) == null);
            TabLayout tabs = main.findViewById(R.id.tab_layout);
            // The Chat tab is at index 1.
            tabs.getTabAt(1).select();
            waitFor("bob's chat in the Chat tab", () -> shown(screen, R.id.chat_tab_listview) != null
                    && ((ListView) shown(screen, R.id.chat_tab_listview)).getChildCount() == 1);
            ListView chats = (ListView) shown(screen, R.id.chat_tab_listview);
            click(chats, chats.getChildAt(0));
            waitFor("the chat again", () -> shown(screen, R.id.edit_chat_msg) != null);
            ListView conversation = (ListView) shown(screen, R.id.list);
            // Two sent messages and one received, in that conversation.
            assertEquals(3, conversation.getCount());
            for (String message : new String[] {"Hello bob \uFFFC", "Lunch at 12?", "Fine \uFFFC see you"}) {
                assertNotNull(message, withText(conversation, message));
            }
        } finally {
            // Bob's connection is closed even when an assertion fails.
            bob.disconnect();
        }
    }
}
