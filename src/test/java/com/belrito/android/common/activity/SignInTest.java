package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.belrito.android.R;
import org.belrito.stubs.host.AppStart;
import org.belrito.stubs.xsi.XsiStandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start as a user meets it: the launcher, the sign-in screen and sign-in through the XSI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final XsiStandInServer xsi = new XsiStandInServer();
    private String serverUrl;

    @Before
    public void startServer() throws Exception {
        serverUrl = xsi.start(0);
    }

    @After
    public void stopServer() {
        xsi.stop();
    }

    @Test
    public void launcherWithNobodySignedInEndsOnTheSignInScreen() {
        Activity screen = AppStart.launch();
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

    /** Types the server URL, accepts the licence text, signs in; returns the message the screen shows. */
    private String signIn(String user, String password) throws Exception {
        Activity login = AppStart.launch();
        Dialog urlDialog = ShadowDialog.getLatestDialog();
        View dialogView = urlDialog.getWindow().getDecorView();
        first(dialogView, EditText.class).setText(serverUrl);
        withText(dialogView, login.getString(R.string.ok)).performClick();
        ShadowLooper.idleMainLooper();

        CheckBox accept = login.findViewById(R.id.accept);
        if (accept.isShown()) {
            accept.setChecked(true);
            login.findViewById(R.id.accept_continue).performClick();
        }
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signin).performClick();

        long end = System.currentTimeMillis() + 20000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
