package com.belrito.android.xmpp;

import static org.belrito.android.SignedInUser.configuration;
import static org.belrito.android.SignedInUser.useConfiguration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belrito.android.common.connection.XMPPConnectionListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.service.XMPPCommunicationService;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * XMPP through the app's own classes against the prosody that stubs/prosody/start.sh runs on 127.0.0.1:5222.
 * Alice is the app's user; bob is a second client on a plain Smack connection.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {

    private ClientCommonApplication app;
    private ServiceController<XMPPCommunicationService> service;
    private int startId;
    private final RecordingListener connection = new RecordingListener();
    private XMPPConnection bob;

    /** The state sign-in leaves: alice's configuration as the XSI stand-in serves it. */
    private void signIn(String password) throws Exception {
        useConfiguration(configuration(password));
    }

    @Before
    public void setUp() throws Exception {
        // the connector is a process-wide singleton; every test runs in a fresh application
        Field instance = XMPPConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = ClientCommonApplication.getInstance();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        if (bob != null) {
            bob.disconnect();
        }
        if (service != null && app.getXmppManager().isConnected()) {
            app.getXmppManager().closeXmpp();
            waitFor(() -> service == null);
        } else if (service != null) {
            service.destroy();
        }
    }

    /** Hands the commands the app sent to the XMPP service on, as Android would, and runs the main looper. */
    private void pump() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!XMPPCommunicationService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(XMPPCommunicationService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                pump();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void loginAlice() throws Exception {
        signIn("alice-pass");
        app.getXmppManager().loginXmpp(connection, 10000, false);
        waitFor(() -> connection.connected);
        assertTrue(app.getXmppManager().isConnected());
    }

    private static XMPPConnection login(String user) throws Exception {
        return login(user, "test");
    }

    private static XMPPConnection login(String user, String resource) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "belrito.test");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, user + "-pass", resource);
        return connection;
    }

    private static boolean isMutual(XMPPConnection connection, String jid) {
        RosterEntry entry = connection.getRoster().getEntry(jid);
        return entry != null && entry.getType() == RosterPacket.ItemType.both;
    }

    /** Alice and bob see each other's presence (their rosters stay on the server). */
    private void befriend() throws Exception {
        XMPPConnection alice = login("alice", "setup");
        XMPPConnection bob = login("bob", "setup");
        try {
            alice.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            if (!isMutual(alice, "bob@belrito.test") || !isMutual(bob, "alice@belrito.test")) {
                alice.getRoster().createEntry("bob@belrito.test", "Bob", null);
                bob.getRoster().createEntry("alice@belrito.test", "Alice", null);
            }
            waitFor(() -> isMutual(alice, "bob@belrito.test") && isMutual(bob, "alice@belrito.test"));
        } finally {
            alice.disconnect();
            bob.disconnect();
        }
    }

    /** Alice signs in through the app, bob on his own connection, once he sees her online. */
    private void loginBoth() throws Exception {
        befriend();
        loginAlice();
        bob = login("bob");
        waitFor(() -> bob.getRoster().getPresence("alice@belrito.test").isAvailable());
    }

    @Test
    public void chatMessageIsReceivedAndStored() throws Exception {
        loginBoth();

        String body = "hello alice " + System.nanoTime();
        bob.getChatManager().createChat("alice@belrito.test", null).sendMessage(body);

        waitFor(() -> {
            for (DBMessage message : app.getXmppManager().loadMessages("bob@belrito.test")) {
                if (body.equals(message.getMessage())) {
                    return message.isReceived();
                }
            }
            return false;
        });
    }

    @Test
    public void ownPresenceIsSeenByTheOtherUser() throws Exception {
        loginBoth();

        app.getXmppManager().publishPresence(-30, "at lunch");

        waitFor(() -> {
            Presence presence = bob.getRoster().getPresence("alice@belrito.test");
            return presence.isAvailable() && presence.getMode() == Presence.Mode.away
                    && "at lunch".equals(presence.getStatus());
        });
        assertEquals(-30, app.getXmppManager().getCurrentUserStatus());
    }

    @Test
    public void roomIsCreatedAndItsMessagesReachTheOccupants() throws Exception {
        loginBoth();
        final String[] invitedTo = new String[1];
        bob.addPacketListener(packet -> invitedTo[0] = ((GroupChatInvitation) packet.getExtension("x",
                "jabber:x:conference")).getRoomAddress(), new PacketExtensionFilter("x", "jabber:x:conference"));

        String room = "room" + System.nanoTime() + "@conference.belrito.test";
        app.getXmppManager().createGroupChat(room, "bob@belrito.test");
        waitFor(() -> app.getXmppManager().getRoom(room) != null && invitedTo[0] != null);
        assertEquals(room, invitedTo[0]);

        MultiUserChat bobInRoom = new MultiUserChat(bob, room);
        bobInRoom.join("bob");
        waitFor(() -> app.getXmppManager().getRoom(room).getOccupantsCount() == 2);
        app.getXmppManager().getRoom(room).sendMessage("hello room");

        Message received;
        do {
            received = (Message) bobInRoom.nextMessage(10000);
        } while (received != null && !"hello room".equals(received.getBody()));
        assertEquals(room + "/alice@belrito.test", received.getFrom());
    }

    private boolean addressbookHas(String name) {
        for (AbstractContact contact : app.getXmppContactManager().getAddressbook().getContactList()) {
            if (name.equals(contact.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void contactAddedToTheContactStoreIsReadBackAfterReconnecting() throws Exception {
        loginAlice();
        String name = "Carol " + System.nanoTime();
        // as ContactTask adds a contact
        XMPPContactManager contactManager = app.getXmppContactManager();
        Addressbook addressbook = contactManager.getAddressbook();
        ExtendedContact carol = new ExtendedContact();
        carol.setName(name);
        carol.createHomePhone("5551234");
        addressbook.updateContact(carol);
        app.getXmppManager().editExtendedContact(carol, addressbook);
        String uploaded = "last_upload_timestamp_alice@belrito.test";
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).contains(uploaded));

        app.getXmppManager().closeXmpp();
        waitFor(() -> service == null);
        // nothing of the store is left on the device
        contactManager.clearAll(false);
        app.deleteFile("alice@belrito.test");
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        assertFalse(addressbookHas(name));

        connection.connected = false;
        app.getXmppManager().loginXmpp(connection, 10000, true);
        waitFor(() -> addressbookHas(name));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        signIn("wrong-pass");
        app.getXmppManager().loginXmpp(connection, 10000, false);
        waitFor(() -> connection.failed);
        assertFalse(connection.connected);
        assertFalse(app.getXmppManager().isConnected());
    }

    private static class RecordingListener implements XMPPConnectionListener {
        volatile boolean connected;
        volatile boolean failed;

        @Override
        public void onXMPPConnectionFailed() {
            failed = true;
        }

        @Override
        public void onXMPPConnected() {
            connected = true;
        }

        @Override
        public void onXMPPDisconnected() {
        }

        @Override
        public void onXMPPConnectionLost() {
        }

        @Override
        public void onXMPPReconnected() {
        }

        @Override
        public void onXMPPConnectionUnauthorised() {
        }
    }
}
