/*
 * Robolectric tests of the SIP call manager. The JNI manager's shadow acts as the call engine and
 * reports the state of each call. setUp loads the signed-in configuration, registerSip initialises
 * the engine with it and connects, and dial places an outgoing call and waits until it is
 * answered. One test dials twice and checks that the first call is held. The other dials without
 * registering and checks that nothing is left.
 */
package com.belrito.android.common.sip;

import static org.belrito.android.SignedInUser.PASSWORD;
import static org.belrito.android.SignedInUser.configuration;
import static org.belrito.android.SignedInUser.useConfiguration;
import static org.belrito.android.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.jni.TPJniManager;

import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.ShadowTPJniManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SipCallManagerTest {

    /**
     * All of these are looked up from the application in setUp before each test. engine is the
     * Robolectric shadow of jniManager and is used to read the engine's own view of a call.
     */
    private ClientCommonApplication app;
    private TPJniManager jniManager;
    private ShadowTPJniManager engine;
    private SipCallManager sipCallManager;
    private CallControllerBusinessLogic callController;
    private String configurationXml;

    @Before
    public void setUp() throws Exception {
        app = (ClientCommonApplication) RuntimeEnvironment.getApplication();
        jniManager = app.getTPJniManager();
        engine = Shadow.extract(jniManager);
        sipCallManager = app.getSipCallManager();
        callController = app.getCallControllerBusinessLogic();
        signedIn();
    }

    /** The state sign-in leaves: the configuration the XSI stand-in serves to alice, in force. */
    private void signedIn() throws Exception {
        // Keeps the XML that useConfiguration returns, because registerSip must pass that same
        // configuration to init.
        configurationXml = useConfiguration(configuration(PASSWORD));
    }

    /** What sign-in then does for SIP (ConnectionManager.initSIP, loginSIP). */
    private void registerSip() {
        // init must run with the configuration before connectSip. Each assert fails the test at
        // once if registration does not come up.
        jniManager.init(configurationXml, "UC-One test", app.getFilesDir().getPath(), false);
        assertTrue(jniManager.connectSip());
        assertTrue(jniManager.isSipConnected());
    }

    private Call dial(String number) {
        // The count before dialing lets the wait tell the new call apart from calls already there.
        int before = sipCallManager.getAllCalls().size();
        sipCallManager.onOutgoingCall(false, number, false, new ArrayList<String>(), false, number);
        waitFor("the call to " + number + " to be answered", () -> {
            Call current = sipCallManager.getCurrentCall();
            // The call counts as done only when there is exactly one more call and the current
            // call is accepted. getCurrentCall is read again after the wait, so the newly answered
            // call is returned.
            return sipCallManager.getAllCalls().size() == before + 1 && current != null && current.isAccepted();
        });
        return sipCallManager.getCurrentCall();
    }

    @Test
    public void secondCallHoldsTheActiveOne() {
        registerSip();
        final Call first = dial("bob");
        final Call second = dial("carol");

        // Different ids show a second call was created, not the first one reused.
        assertTrue(first.getId() != second.getId());
        assertSame(second, sipCallManager.getCurrentCall());
        // Dialing the second call put the first on hold both in the manager and in the engine,
        // looked up by the first call's id.
        assertTrue(first.isOnHold());
        assertTrue(engine.getCall(first.getId()).held);
        assertFalse(second.isOnHold());
        // One call is held in the background and, with two calls, the manager reports its maximum
        // reached.
        assertTrue(sipCallManager.hasBackgroundCalls());
        assertTrue(sipCallManager.hasReachedMaxNumberOfCalls());
    }

    @Test
    public void callWithoutSipRegistrationFailsAndLeavesNoCall() {
        // registerSip is not called here, so the call goes to an unconnected engine. The manager
        // must drop it, leaving no calls in the manager or the engine and no current call.
        sipCallManager.onOutgoingCall(false, "bob", false, new ArrayList<String>(), false, "bob");
        waitFor("the failed call to be removed", () -> sipCallManager.getAllCalls().isEmpty());
        assertTrue(engine.getCalls().isEmpty());
        assertEquals(null, sipCallManager.getCurrentCall());
    }
}
