/*
 * Checks the sign-in flow under Robolectric against an XsiStandInServer that is started before
 * each test and stopped after it. Tests reach the sign-in screen either through the launcher or
 * through SignedInUser helpers given the server's URL. They read the outcome from the latest
 * toast, the enabled state of the sign-in button, or the last permission request. Even the right
 * password ends on the invalid-licence message, so no test here reaches the main screen.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.AppStart;
import org.belrito.stubs.xsi.XsiStandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The start as a user meets it: the launcher, the sign-in screen and sign-in through the XSI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final XsiStandInServer xsi = new XsiStandInServer();
    private String serverUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; the returned URL carries the port it took.
        serverUrl = xsi.start(0);
    }

    @After
    public void stopServer() {
        xsi.stop();
    }

    @Test
    public void launcherWithNobodySignedInEndsOnTheSignInScreen() {
        Activity screen = AppStart.launch();
        // With nobody signed in, the launcher must end on LoginActivity, recognised by its URL
        // title text.
        assertTrue(screen instanceof LoginActivity);
        assertTrue(AppStart.visibleTexts(screen).contains(screen.getString(R.string.login_url_title)));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_failed_wrong_username_and_or_password),
                signIn("alice@belrito.test", "wrong"));
    }

    @Test
    public void rightPasswordEndsOnTheInvalidLicence() throws Exception {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_failed_invalid_license),
                signIn("alice@belrito.test", "alice-pass"));
    }

    @Test
    public void emptyPasswordOrForbiddenUserNameDoNotSignIn() {
        LoginActivity login = SignedInUser.signInScreen(serverUrl);
        ((EditText) login.findViewById(R.id.username)).setText("alice/x@belrito.test");
        EditText password = login.findViewById(R.id.password);
        password.setText("alice-pass");
        // Clearing a password that was typed must disable the sign-in button, even with a user
        // name present.
        password.setText("");
        assertFalse(login.findViewById(R.id.signin).isEnabled());

        password.setText("alice-pass");
        // With the password back the button is clickable, but the slash in the user name is
        // refused with a toast and no login starts.
        login.findViewById(R.id.signin).performClick();
        assertEquals(login.getString(R.string.username_input_check), ShadowToast.getTextOfLatestToast());
        assertFalse(ClientCommonApplication.getInstance().getConnectionManager().isLoggingIn());
    }

    @Test
    public void everyMissingPermissionIsAskedFor() {
        LoginActivity login = SignedInUser.signInScreen(serverUrl);
        login.checkAllPermissions();
        // checkAllPermissions first shows a dialog. Choosing OK leads to the request whose
        // permissions are compared below.
        SignedInUser.choose(login.getString(R.string.ok));
        // containsAll lets the request hold more permissions than the three checked.
        assertTrue(Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)));
    }

    /** Signs in through the sign-in screen; returns the message it shows. */
    private String signIn(String user, String password) {
        SignedInUser.signIn(serverUrl, user, password);
        // If no toast was shown, the result is null and the caller's equality check fails.
        return ShadowToast.getTextOfLatestToast();
    }
}
