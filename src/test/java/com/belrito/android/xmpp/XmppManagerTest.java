/*
 * Drives the app's XMPP manager under Robolectric against a local XMPP server. Each test installs
 * alice's configuration, logs in through loginXmpp with a recording listener, and then waits on
 * the listener's flags or on stored state while pumping the main looper. The connector singleton
 * is reset before each test, and any live session is closed afterwards, so no connection carries
 * over between tests. One test round-trips a contact through the server's store, clearing every
 * local copy in between; the other checks that a wrong password reaches the failure callback.
 */
package com.belrito.android.xmpp;

import static org.belrito.android.SignedInUser.befriend;
import static org.belrito.android.SignedInUser.configuration;
import static org.belrito.android.SignedInUser.useConfiguration;
import static org.belrito.android.SignedInUser.xmpp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.belrito.android.common.connection.XMPPConnectionListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * XMPP through the app's own classes against the prosody that stubs/prosody/start.sh runs on 127.0.0.1:5222.
 * Alice is the app's user; bob is a second client on a plain Smack connection.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {

    private ClientCommonApplication app;
    /**
     * One listener serves every login in a test, so its flags must be reset by hand before a
     * second login.
     */
    private final RecordingListener connection = new RecordingListener();
    private XMPPConnection bob;

    /** The state sign-in leaves: alice's configuration as the XSI stand-in serves it. */
    private void signIn(String password) throws Exception {
        // Only the configuration is installed here; the connection itself is opened later by
        // loginXmpp.
        useConfiguration(configuration(password));
    }

    @Before
    public void setUp() throws Exception {
        // the connector is a process-wide singleton; every test runs in a fresh application
        ReflectionHelpers.setStaticField(XMPPConnector.class, "instance", null);
        app = ClientCommonApplication.getInstance();
        // Sends Robolectric's log output to the console, so the app's XMPP logging shows during a
        // run.
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        if (bob != null) {
            bob.disconnect();
        }
        // Waits until the close has taken effect before the next test resets the connector.
        if (app.getXmppManager().isConnected()) {
            app.getXmppManager().closeXmpp();
            waitFor(() -> !app.getXmppManager().isConnected());
        }
    }

    private void waitFor(Callable<Boolean> condition) {
        // Polls for up to 15 seconds. Each pass idles the main looper so callbacks posted to it
        // can run, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // The timeout's AssertionError is rethrown unchanged. Any other exception from the
            // condition is wrapped by the next catch, so callers need not declare it.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void loginAlice() throws Exception {
        signIn("alice-pass");
        // The listener records the outcome, and the test waits on its connected flag rather than
        // polling the manager.
        app.getXmppManager().loginXmpp(connection, 10000, false);
        waitFor(() -> connection.connected);
        assertTrue(app.getXmppManager().isConnected());
    }

    /**
     * Scans the current addressbook for an exact, case-sensitive match on the display name.
     */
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
        // The nanoTime suffix makes the name unique per run, so a contact left on the server by an
        // earlier run cannot satisfy the final wait.
        String name = "Carol " + System.nanoTime();
        // as ContactTask adds a contact
        XMPPContactManager contactManager = app.getXmppContactManager();
        Addressbook addressbook = contactManager.getAddressbook();
        ExtendedContact carol = new ExtendedContact();
        carol.setName(name);
        carol.createHomePhone("5551234");
        addressbook.updateContact(carol);
        app.getXmppManager().editExtendedContact(carol, addressbook);
        // The upload counts as done once a preference with this key, which ends in alice's
        // address, appears.
        String uploaded = "last_upload_timestamp_alice@belrito.test";
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).contains(uploaded));

        app.getXmppManager().closeXmpp();
        waitFor(() -> connection.disconnected);
        // nothing of the store is left on the device
        contactManager.clearAll(false);
        // The file named after alice's address is deleted and the preferences cleared, so a
        // contact that shows up later can only have come from the server.
        app.deleteFile("alice@belrito.test");
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Confirms the local copy is gone before reconnecting, so the final wait proves a
        // download.
        assertFalse(addressbookHas(name));

        // Reset because the same listener is reused for the second login.
        connection.connected = false;
        app.getXmppManager().loginXmpp(connection, 10000, true);
        waitFor(() -> addressbookHas(name));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        signIn("wrong-pass");
        app.getXmppManager().loginXmpp(connection, 10000, false);
        // A refused login sets only the failed flag; neither the listener nor the manager reports
        // a connection.
        waitFor(() -> connection.failed);
        assertFalse(connection.connected);
        assertFalse(app.getXmppManager().isConnected());
    }

    /**
     * Records the three callbacks the tests wait on as volatile flags, because they can be set on
     * another thread while waitFor reads them; the other callbacks do nothing.
     */
    private static class RecordingListener implements XMPPConnectionListener {
        volatile boolean connected;
        volatile boolean failed;
        volatile boolean disconnected;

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
            disconnected = true;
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
