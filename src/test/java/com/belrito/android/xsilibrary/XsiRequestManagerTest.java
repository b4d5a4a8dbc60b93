/*
 * Exercises XsiRequestManager over HTTP against a local XSI server that is started before each
 * test and stopped after it. Each test builds managers for alice or bob whose credentials point at
 * that server's base URL, then checks that reads, writes and searches reach the server and that
 * failures come back as the expected exception types. Writes are verified through a new manager,
 * so the value read back comes from the server and not from anything the writing manager kept. A
 * listener shared by every manager counts authentication failures.
 */
package com.belrito.android.xsilibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.belrito.stubs.xsi.XsiStandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** XsiRequestManager against the XSI stand-in server, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class XsiRequestManagerTest {

    private final XsiStandInServer server = new XsiStandInServer();
    private String baseUrl;
    /**
     * Counted by every manager's listener. Each test runs on a fresh instance, so the count starts
     * at zero.
     */
    private int authenticationFailures;

    @Before
    public void startServer() throws Exception {
        // start is passed 0 and returns the base URL that every manager below is built with.
        baseUrl = server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private XsiRequestManager manager(String user, String password) {
        // Only onAuthenticationFailed is overridden, to count refusals for
        // wrongPasswordRaisesUnauthorized.
        XsiListener listener = new XsiListener() {
            @Override
            public void onAuthenticationFailed() {
                authenticationFailures++;
            }
        };
        // The credentials carry this test's base URL, so every request goes to the server started
        // in startServer.
        return new XsiRequestManager(RuntimeEnvironment.getApplication(),
                new XsiCredentials(user, password, baseUrl, null, false), listener, "XsiRequestManagerTest");
    }

    @Test
    public void profileAndServicesAreReadWithoutTheBusinessCommunicatorLicence() throws XsiException {
        XsiRequestManager alice = manager("alice@belrito.test", "alice-pass");

        UserProfileData profile = alice.getProfileRequest();
        assertEquals("Alice Archer", profile.getName());
        assertEquals("belrito-group", profile.getGroupId());
        assertTrue(profile.isEnterprise());

        // These features are reported as supported even though both Business Communicator licence
        // lookups below return null.
        CallSettingsData services = alice.getCallSettingsSupportedServicesRequest();
        assertTrue(services.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDALWAYS));
        assertTrue(services.isFeatureSupported(Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY));
        assertTrue(services.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLCENTER));
        // Basic call logs are licensed separately from the Business Communicator licences.
        assertTrue(services.hasBasicCallLogsLicense());
        assertNull(services.getBusinessCommunicatorMobileLicense());
        assertNull(services.getBusinessCommunicatorTabletLicense());
    }

    @Test
    public void callForwardingIsWrittenAndReadBack() throws XsiException {
        XsiRequestManager alice = manager("alice@belrito.test", "alice-pass");
        // Starts inactive, so the active reading later can only come from the write.
        assertFalse(alice.getCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS).isActive());

        // The first and third constructor arguments are read back below as isActive and
        // isRingSplashEnabled.
        alice.putCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS,
                new CallForwardData(true, "2025550199", true, 0));

        // A new manager reads the value back, so it comes from the server and not from state held
        // by the manager that wrote it.
        CallForwardData read = manager("alice@belrito.test", "alice-pass")
                .getCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS);
        assertTrue(read.isActive());
        assertEquals("2025550199", read.getForwardNumber());
        assertTrue(read.isRingSplashEnabled());
        // Another user's setting is untouched
        assertFalse(manager("bob@belrito.test", "bob-pass")
                .getCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS).isActive());
    }

    @Test
    public void directorySearchFindsTheMatchOrNothing() throws Exception {
        XsiRequestManager alice = manager("alice@belrito.test", "alice-pass");

        // "bak" matches only the start of Bob Baker's last name, and no other directory entry.
        ArrayList<ContactInfo> found = search(alice, "bak");
        assertEquals(1, found.size());
        ContactInfo bob = found.get(0);
        assertEquals("Bob Baker", bob.getDisplayName());
        assertEquals("bob@belrito.test", bob.getImpId());
        assertEquals("2025550102", bob.getDefaultNumber());
        assertTrue(bob.isDirectory());

        // first and last name together
        assertEquals(bob, search(alice, "bob baker").get(0));
        // Both words must match the same entry: bob's first name combined with alice's last name
        // finds no one.
        assertTrue(search(alice, "bob archer").isEmpty());
        assertTrue(search(alice, "nobody").isEmpty());
    }

    /**
     * Turns the callback-based searchDirectory into a blocking call. Either callback releases the
     * latch; the result comes out through a final list and the failure through a one-element
     * array, and a failure is rethrown on the test thread.
     */
    private static ArrayList<ContactInfo> search(XsiRequestManager manager, String text) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
        final XsiException[] failure = new XsiException[1];
        manager.searchDirectory(text, new DirectoryContactsSearchListener() {
            @Override
            public void onSearchCompleted(ArrayList<ContactInfo> response, String criteria) {
                result.addAll(response);
                done.countDown();
            }

            @Override
            public void onSearchFailed(XsiException ex) {
                failure[0] = ex;
                done.countDown();
            }
        }, 0, Collections.singletonList(SubDirectoryTypes.ENTERPRISE));
        // Waits at most ten seconds, so a listener that never fires fails here instead of hanging
        // the test.
        assertTrue("search finished", done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw failure[0];
        }
        return result;
    }

    @Test
    public void callLogsAreListedAndOneIsDeleted() throws XsiException {
        XsiRequestManager alice = manager("alice@belrito.test", "alice-pass");
        CallLogData logs = alice.getCallLogServiceRequest();
        // Three logs, one per list: after the missed call is deleted, the placed and received
        // lists still hold one each.
        assertEquals(3, logs.getAllCallLogs().size());
        CallLogInfo missed = logs.getMissedCallLogs().get(0);
        assertEquals("1003", missed.getId());
        assertEquals("Bob Baker", missed.getName());
        // newest first
        assertEquals(missed, logs.getAllCallLogs().get(0));

        // The log object itself is passed to the delete, and success is reported as a boolean.
        assertTrue(alice.deleteUserCallLogRequest(missed));

        // Fetched again, so the counts reflect the server after the delete.
        logs = alice.getCallLogServiceRequest();
        assertTrue(logs.getMissedCallLogs().isEmpty());
        assertEquals(1, logs.getPlacedCallLogs().size());
        assertEquals(1, logs.getReceivedCallLogs().size());
    }

    @Test
    public void configurationIsDownloadedFromTheMobileDeviceWithDigestCredentials() throws Exception {
        XsiRequestManager alice = manager("alice@belrito.test", "alice-pass");
        AccessDevice mobile = null;
        // Goes through every access device and keeps the last one whose type matches the mobile
        // Business Communicator.
        for (AccessDevice device : alice.getAccessDevices()) {
            if (device.isDeviceMobile("Business Communicator - Mobile")) {
                mobile = device;
            }
        }
        // The configuration file name is appended to the device type URL that the server reports.
        String url = mobile.getDeviceTypeUrl() + "mobile-config.xml";

        // Authenticates with the device's own user name and password from the access device list,
        // not with alice's XSI credentials.
        String config = read(alice.downloadConfiguration(url, mobile.getUserName(), mobile.getPassword()));
        // The downloaded configuration carries alice's credentials and her full address as the
        // user name.
        assertTrue(config.contains("<credentials username=\"alice\" password=\"alice-pass\"/>"));
        assertTrue(config.contains("username=\"alice@belrito.test\""));

        try {
            // Same URL and user name, but a wrong password must end in UnauthorizedXsiException.
            alice.downloadConfiguration(url, mobile.getUserName(), "wrong-pass");
            fail("a wrong device password is refused");
        } catch (UnauthorizedXsiException expected) {
            // refused after one digest answer
        }
    }

    /**
     * Reads the whole Reader in chunks of 4096 chars; the loop ends when read returns -1 at end of
     * stream.
     */
    private static String read(Reader reader) throws IOException {
        StringBuilder out = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0;) {
            out.append(buffer, 0, n);
        }
        return out.toString();
    }

    @Test
    public void wrongPasswordRaisesUnauthorized() throws XsiException {
        try {
            // Bad credentials on an ordinary request surface as UnauthorizedXsiException, and the
            // listener is told exactly once.
            manager("alice@belrito.test", "wrong-pass").getCallSettingsSupportedServicesRequest();
            fail("a wrong password is refused");
        } catch (UnauthorizedXsiException expected) {
            assertEquals(1, authenticationFailures);
        }
    }

    @Test
    public void xsiErrorDocumentBecomesXsiError() throws XsiException {
        // Bob has no Call Forwarding Busy: the server answers with an ErrorInfo document
        try {
            manager("bob@belrito.test", "bob-pass").getCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDBUSY);
            fail("an unassigned service is an error");
        } catch (XsiRequestException expected) {
            // The server's ErrorInfo document is parsed into an XsiError that carries its numeric
            // code and a message naming the service.
            assertEquals(4008, expected.getXsiError().getErrorCode());
            assertTrue(expected.getXsiError().getErrorMessage().contains("CallForwardingBusy"));
        }
    }
}
