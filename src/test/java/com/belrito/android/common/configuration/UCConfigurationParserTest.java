/*
 * Checks UCConfigurationParser.loadConfigFromString on four kinds of input: the full configuration
 * from SignedInUser, a sparse document, a malformed document, and documents that are not a
 * configuration at all. Each test parses a string and reads the resulting UCConfiguration. Where
 * XMPP enablement is checked, the config is first set on the application and LicenseManager is
 * asked afterwards. Missing or unparsable values must come out as the UCConfigurationDefaults
 * constants. Truncated, foreign or null input must raise XmlPullParserException.
 */
package com.belrito.android.common.configuration;

import static org.belrito.android.SignedInUser.PASSWORD;
import static org.belrito.android.SignedInUser.configuration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;

import org.belrito.common.application.ClientCommonApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UCConfigurationParserTest {

    @Test
    public void shippedFileGivesTheServersCredentialsAndSettings() throws Exception {
        // configuration(PASSWORD) gives the shipped file with alice's password filled in.
        UCConfiguration config = UCConfigurationParser.loadConfigFromString(configuration(PASSWORD));

        assertEquals("alice@belrito.test", config.getXmppUserName());
        assertEquals("alice-pass", config.getXmppPassword());
        assertEquals("127.0.0.1", config.getXmppDomain());
        assertEquals(5222, config.getXmppRegisterPort());
        assertFalse(config.isXmppSrvEnabled());
        assertTrue(config.hasXmppCredentials());
        // The config is set on the application before LicenseManager is asked whether XMPP is
        // enabled.
        ClientCommonApplication.getInstance().setUCConfiguration(config);
        assertTrue(LicenseManager.getInstance().isXMPPEnabled());
        assertEquals("alice", config.getSipUserName());
        assertTrue(config.hasSipCredentials());
        assertEquals("belrito.test", config.getDomain());
        assertTrue(config.isChatEnabled());
        assertEquals("xmpp", config.getChatType());
        assertEquals("meetme", config.getMyRoomType());
        assertEquals("always-on", config.getVoipOverCeluarState());
        assertEquals(Arrays.asList(SubDirectoryTypes.ENTERPRISE), config.getXsiDirectorySources());
        // 112 is among the configured emergency numbers; an ordinary number is not.
        assertTrue(config.isEmergencyNumberFromConfig("112"));
        assertFalse(config.isEmergencyNumberFromConfig("5551234"));
        // Test calls stay disabled even though a test number, *98, is configured.
        assertFalse(config.isTestCallsEnabled());
        assertEquals("*98", config.getTestNumberList().get(0).getNumber());

        ArrayList<String> tabs = new ArrayList<String>();
        for (OrderedTab tab : config.getOrderedTabsList()) {
            tabs.add(tab.getName());
        }
        // Tabs come back in their configured order.
        assertEquals(Arrays.asList("contacts", "im", "history", "call", "rooms"), tabs);
    }

    @Test
    public void missingSettingsTakeTheDefaults() throws Exception {
        // Only an XMPP user name is given; every other setting is absent.
        UCConfiguration config = UCConfigurationParser.loadConfigFromString(
                "<config><xmpp><credentials username=\"alice@belrito.test\"/></xmpp></config>");

        // without a password XMPP is not used
        assertFalse(config.hasXmppCredentials());
        ClientCommonApplication.getInstance().setUCConfiguration(config);
        assertFalse(LicenseManager.getInstance().isXMPPEnabled());
        assertFalse(config.hasSipCredentials());
        // Comparing with the constants in UCConfigurationDefaults keeps the test in step with any
        // change there.
        assertEquals(UCConfigurationDefaults.XMPP_REGISTER_PORT, config.getXmppRegisterPort());
        assertEquals(UCConfigurationDefaults.CHAT_TYPE, config.getChatType());
        assertEquals(UCConfigurationDefaults.ROOM_HISTORY_SIZE, config.getRoomHistorySize());
        assertTrue(config.getTestNumberList().isEmpty());
        // MainActivity lays out its tabs in their fixed sequence when none are ordered
        assertNull(config.getOrderedTabsList());
        // XmppManager reads the own SIP URI only when a phone number is configured
        assertNull(config.getPhoneNumber());
    }

    @Test
    public void malformedSettingsTakeTheDefaults() throws Exception {
        // Port 52x2 is not a number, srv maybe is not a boolean, and voip-over-cellular sometimes
        // is not an accepted value, so each must fall back to its default.
        UCConfiguration config = UCConfigurationParser.loadConfigFromString("<config>"
                + "<xmpp><server port=\"52x2\" srv=\"maybe\"/></xmpp>"
                + "<calls voip-over-cellular=\"sometimes\"/>"
                + "<tabs><tab name=\"im\" position=\"first\"/><tab name=\"call\" position=\"2\"/></tabs>"
                + "<test-calls enabled=\"true\"/>"
                + "</config>");

        assertEquals(UCConfigurationDefaults.XMPP_REGISTER_PORT, config.getXmppRegisterPort());
        assertEquals(UCConfigurationDefaults.XMPP_SRV_ENABLED, config.isXmppSrvEnabled());
        assertEquals(UCConfigurationDefaults.CELLULAR_DATA_VOIP_CALLS_STATE, config.getVoipOverCeluarState());
        // a tab without a valid position comes after the placed ones
        assertEquals("call", config.getOrderedTabsList().get(0).getName());
        // Worked case: call, with position 2, is first, and im, whose position first is not a
        // number, is placed after it.
        assertEquals("im", config.getOrderedTabsList().get(1).getName());
        // test calls need a number to call (ContextUtils.handleTestCall dials the first)
        assertFalse(config.isTestCallsEnabled());
    }

    @Test
    public void aDocumentThatIsNoConfigurationIsRefused() throws Exception {
        // ConnectionManager turns the exception into a failed configuration download
        for (String document : new String[] { "<config><sip>", "<html><body>Not found</body></html>", null }) {
            // Each of the three documents must throw. One that is accepted reaches fail, which
            // names it in the message.
            try {
                UCConfigurationParser.loadConfigFromString(document);
                fail("accepted " + document);
            } catch (XmlPullParserException expected) {
            }
        }
    }
}
