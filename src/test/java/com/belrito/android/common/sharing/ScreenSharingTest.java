/*
 * A Robolectric test on an extra-large screen that joins the user's own chat room and has a second
 * XMPP client announce screen shares as chat messages. The app's screen-sharing object is read
 * through its shadow, whose room list tells which share is active. The communication fragment's
 * current page tells what the screen shows. A share sent in a one-to-one chat replaces the room's
 * share, a new room share replaces that, and leaving the room with a confirmed dialog empties the
 * list.
 */
package com.belrito.android.common.sharing;

import static org.belrito.android.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.view.CommunicationPageIndicator;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.stubs.host.AppStart;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.ShadowUnifiedScreenSharing;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Job 20 on a tablet: a share announced in my room opens the sharing page, another chat's share takes its place;
 * leaving the room stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class ScreenSharingTest {

    @Rule
    public final SignedInUser user = new SignedInUser();

    /** A share message as the sharing client sends it, for a sharing room. */
    private static String share(String id) {
        // Builds the XML body of a share message in which only the room id varies. Each call
        // therefore makes a share the shadow's room list can tell apart, such as share-1 versus
        // share-2.
        return "<uss-share><room-ip>uss://127.0.0.1:4443</room-ip><room-id>" + id + "</room-id>"
                + "<room-address>bob@belrito.test</room-address></uss-share>";
    }

    @Test
    public void aShareInMyRoomIsShownAndStopsWhenLeaving() throws Exception {
        SignedInUser.befriend();
        MainActivity main = user.mainScreen();
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Shadow.extract gives Robolectric's shadow of the app's sharing object; its getRooms
        // lists the shares in progress.
        ShadowUnifiedScreenSharing sharing = Shadow.extract(app.getUnifiedScreenSharing());
        XMPPConnection bob = SignedInUser.xmpp("bob", "test");
        try {
            // The own room id stays empty until the chat manager learns it, and the room's chat
            // cannot be looked up without it.
            waitFor("my room known", 15000, () -> !MockMSRPChatManager.getInstance().getOwnRoomId().isEmpty());
            ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(4).select();
            // A one-element array lets the lambda store the chat it finds, because locals captured
            // by a lambda must be effectively final.
            ChatBean[] chat = new ChatBean[1];
            waitFor("my room joined", 30000, () -> {
                // Each poll clicks the join control whenever its text is showing, so joining is
                // retried until the room's chat exists.
                if (AppStart.visibleTexts(main).contains(main.getString(R.string.join_room))) {
                    main.findViewById(R.id.leave).performClick(); // "Join room", where the tab's own join did not show
                }
                // Assigning inside the return both records the chat for later steps and ends the
                // wait once it is non-null.
                return (chat[0] = MockMSRPChatManager.getInstance()
                        .findChatByXmppUri(MockMSRPChatManager.getInstance().getOwnRoomId())) != null;
            });
            // The chat's session id is used as the room name, so the second client joins the same
            // room the app is in.
            MultiUserChat room = new MultiUserChat(bob, chat[0].getSessionId());
            room.join("bob");
            room.sendMessage(share("share-1"));
            // Once the chat reports an active share, the page must already be the share page and
            // the shadow must hold share-1.
            waitFor("the share", 10000, () -> chat[0].hasActiveSharing());
            assertEquals(CommunicationPageIndicator.PAGE_SHARE, main.getCommunicationFragment().getCurrentPage());
            assertTrue(sharing.getRooms().contains("share-1"));

            // a share in bob's chat takes the sharing page's place, and one in the room again
            bob.getChatManager().createChat("alice@belrito.test", null).sendMessage(share("share-2"));
            // Comparing with a one-element list checks that the room's share was dropped, not just
            // that share-2 was added. The same holds for share-3 below.
            waitFor("the share of bob's chat", () -> sharing.getRooms().equals(Arrays.asList("share-2")));
            room.sendMessage(share("share-3"));
            waitFor("the room's share again", () -> sharing.getRooms().equals(Arrays.asList("share-3")));

            // Leaving asks for confirmation. Clicking OK in the latest dialog confirms it, after
            // which no share may remain.
            main.findViewById(R.id.leave).performClick();
            SignedInUser.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    main.getString(R.string.ok)).performClick();
            waitFor("the share stopped", () -> sharing.getRooms().isEmpty());
        } finally {
            bob.disconnect();
        }
    }
}
