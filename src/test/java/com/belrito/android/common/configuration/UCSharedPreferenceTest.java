/*
 * Checks that the login restore data written to the default shared preferences, and a remembered
 * password kept on the account, never hold the password, the configuration XML or the phone number
 * as plain text. It also checks that both read back correctly once the process restarts. Each test
 * writes its data through UCSharedPreference and then inspects the raw stores. It then calls
 * restart, which drops the in-memory copies and Android's cached preference objects so that later
 * reads must come from the files. Finally it clears what was stored and checks that nothing is
 * left.
 */
package com.belrito.android.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrito.android.common.calls.OutgoingCallOptions;
import com.belrito.android.common.utils.CryptoUtils;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.welmelin.android.common.ui.setting.CallSettings;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UCSharedPreferenceTest {

    /**
     * The user name is both the stored last user and the name the account password is encrypted
     * for; the second test shows that decrypting under another name gives an empty string.
     */
    private static final String USER = "alice@belrito.test";
    /**
     * The configuration carries the same password, so the test can check that it is hidden in the
     * preferences and still comes out of UCConfigurationParser after the restart.
     */
    private static final String CONFIG = "<config><xmpp><credentials username=\"alice@belrito.test\" "
            + "password=\"alice-pass\"/></xmpp></config>";

    /** As after the process restarts: the app's memory is gone, the preferences are read again from their files. */
    private static void restart(ClientCommonApplication app) throws Exception {
        // The instance from before is kept so the final assertion can prove a new
        // SharedPreferences object was built from the file.
        SharedPreferences before = PreferenceManager.getDefaultSharedPreferences(app);
        // The password and call settings held in memory are emptied; otherwise the later
        // assertions could pass from memory instead of from storage.
        app.setLastLoggedInPassword(null);
        CallSettings.clear();
        // ContextImpl keeps a static per-process map of loaded SharedPreferences; clearing it by
        // reflection makes the next getDefaultSharedPreferences load the file again.
        Class<?> contextImpl = Class.forName("android.app.ContextImpl");
        Field cache = contextImpl.getDeclaredField("sSharedPrefsCache");
        cache.setAccessible(true);
        synchronized (contextImpl) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
        // This fails if the map was not cleared, because the same cached object would come back.
        assertNotSame(before, PreferenceManager.getDefaultSharedPreferences(app));
    }

    @Test
    public void restoreInformationIsReadBackEncryptedAfterARestart() throws Exception {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        UCSharedPreference.setLastLoggedInUser(USER);
        app.setLastLoggedInPassword("alice-pass");
        CallSettings.getInstance().setOutgoingCallOption(OutgoingCallOptions.VOIP);
        CallSettings.getInstance().setOwnPhoneNumber("+15551234");
        CallSettingsData callSettingsData = new CallSettingsData();
        // Feature 205 is set both supported and enabled so that each flag can be checked on its
        // own after the restore.
        callSettingsData.setFeatureSupported(205, true);
        callSettingsData.setFeatureEnabled(205, true);

        UCSharedPreference.storeRestoreInfo(CONFIG, callSettingsData);

        // Every stored value is scanned as text for three fragments: the password, the XML opening
        // tag, and the phone digits without the plus sign, so a formatted number is caught too.
        for (Object value : PreferenceManager.getDefaultSharedPreferences(app).getAll().values()) {
            assertFalse(String.valueOf(value).contains("alice-pass"));
            assertFalse(String.valueOf(value).contains("<config"));
            assertFalse(String.valueOf(value).contains("5551234"));
        }

        restart(app);

        // After the restart only the files remain, so a true result here comes from storage.
        assertTrue(UCSharedPreference.hasRestoreInfo());
        // LoginActivity restores the session and signs in again with the stored user and password
        UCSharedPreference.restoreInfo();
        // restoreInfo has put the user and the decrypted password back into memory.
        assertEquals(USER, UCSharedPreference.getLastLoggedInUser());
        assertEquals("alice-pass", app.getLastLoggedInPassword());
        // ConnectionManager's quick sign-in reads back the call settings and the configuration
        CallSettingsData storedCallSettings = UCSharedPreference.getStoredCallSettings();
        assertTrue(storedCallSettings.isFeatureSupported(205));
        assertTrue(storedCallSettings.isFeatureEnabled(205));
        // Parsing the stored string and finding the password in it shows the configuration is
        // readable after decryption, not merely present.
        UCConfiguration config = UCConfigurationParser.loadConfigFromString(UCSharedPreference.getStoredUCConfig());
        assertEquals("alice-pass", config.getXmppPassword());
        // The CallSettings singleton was emptied by restart, and this call fills its outgoing
        // option and own number again.
        UCSharedPreference.restoreUserSettings();
        assertEquals(OutgoingCallOptions.VOIP, CallSettings.getInstance().getOutgoingCallOption());
        assertEquals("+15551234", CallSettings.getInstance().getOwnPhoneNumber(app));

        // Once cleared, hasRestoreInfo is false and both getters return null rather than empty
        // objects.
        UCSharedPreference.clearRestoreInfo();
        assertFalse(UCSharedPreference.hasRestoreInfo());
        assertNull(UCSharedPreference.getStoredUCConfig());
        assertNull(UCSharedPreference.getStoredCallSettings());
    }

    @Test
    public void aRememberedPasswordIsKeptEncryptedInTheAccountForItsUserOnly() throws Exception {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        AccountManager accountManager = AccountManager.get(app);
        Account account = new Account(USER, app.getString(R.string.account_type));

        // With true, the password is stored on the account for this user; it must be present and
        // must not contain the plain text.
        UCSharedPreference.handleStorePassword(accountManager, true, USER, "alice-pass");
        String stored = accountManager.getPassword(account);
        assertNotNull(stored);
        assertFalse(stored.contains("alice-pass"));

        restart(app);
        // as LoginActivity reads it back
        assertEquals("alice-pass", CryptoUtils.decrypt(app, USER, accountManager.getPassword(account)));
        // Decrypting with a different user name yields an empty string, so the stored value only
        // opens for the user it was written for.
        assertEquals("", CryptoUtils.decrypt(app, "bob@belrito.test", accountManager.getPassword(account)));

        // With false, the stored password is removed, and getPassword then returns null.
        UCSharedPreference.handleStorePassword(accountManager, false, USER, "alice-pass");
        assertNull(accountManager.getPassword(account));
    }
}
