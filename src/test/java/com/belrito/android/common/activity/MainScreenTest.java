/*
 * Robolectric tests of the main screen a signed-in user reaches. They check that a befriended
 * contact from the server shows up in the contacts list. They also check the tab order and labels,
 * the options menu, the dial pad on tab 3 and the drawer entries. About and Help are opened from
 * the drawer. Sign-out runs from the drawer button through the confirm dialog to a LoginActivity
 * started with ACTION_LOGOUT. The test builds that activity itself and then waits until the app
 * reports it is no longer logged in.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.view.LeftDrawerItems;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.AppStart;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen that sign-in opens, behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final SignedInUser user = new SignedInUser();

    @Test
    public void afterSignInTheContactsListShowsTheRosterFromTheServer() throws Exception {
        // Befriending comes before the main screen opens, so the roster fetched at sign-in already
        // holds Bob. The wait uses the longer limit of 10000.
        SignedInUser.befriend();
        MainActivity main = user.mainScreen();
        SignedInUser.waitFor("bob in the contacts list", 10000, () -> AppStart.visibleTexts(main).contains("Bob"));
    }

    @Test
    public void tabsDrawerMenuAndSignOut() throws Exception {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        MainActivity main = user.mainScreen();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        List<Object> tags = new ArrayList<>();
        // Tab tags are collected in order; index 3 is "call", which the dial pad step below relies
        // on.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tags.add(tabs.getTabAt(i).getTag());
        }
        assertEquals(Arrays.asList("contacts", "im", "history", "call", "rooms"), tags);
        // Only four labels are checked as visible; the rooms tab's label is not.
        assertTrue(AppStart.visibleTexts(main).containsAll(Arrays.asList(main.getString(R.string.tabname_contact),
                main.getString(R.string.tabname_chat), main.getString(R.string.tabname_history),
                main.getString(R.string.tabname_call))));
        Menu menu = shadowOf(main).getOptionsMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertTrue(titles.containsAll(Arrays.asList(main.getString(R.string.contact_search_hint),
                main.getString(R.string.add_contact))));

        // Selecting the "call" tab must bring up a visible dial pad.
        tabs.getTabAt(3).select();
        SignedInUser.waitFor("the dialpad", () -> main.findViewById(R.id.dialPad) != null
                && main.findViewById(R.id.dialPad).isShown());

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Lets the drawer's opening run before its visible texts are read.
        ShadowLooper.idleMainLooper();
        assertTrue(AppStart.visibleTexts(main).contains(main.getString(R.string.pre_call_settings)));
        ListAdapter drawer = ((ListView) main.findViewById(R.id.left_drawer_list_view)).getAdapter();
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            // Adapter items are the LeftDrawerItems values themselves, which is what clickEntry
            // compares against.
            entries.add(drawer.getItem(i));
        }
        assertTrue(entries.containsAll(Arrays.asList(LeftDrawerItems.CALL_SETTINGS,
                LeftDrawerItems.APPLICATION_PREFERENCES, LeftDrawerItems.ABOUT, LeftDrawerItems.HELP)));

        main.findViewById(R.id.left_drawer_sigout_view).performClick();
        SignedInUser.waitFor("the sign-out question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        // The OK button is found by its text inside the dialog's decor view.
        SignedInUser.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.ok))
                .performClick();
        Intent signIn;
        // Skips other started activities until the login one. There is no end check: a null from
        // getNextStartedActivity, or an intent without a component, throws here.
        do {
            signIn = shadowOf(app).getNextStartedActivity();
        } while (!LoginActivity.class.getName().equals(signIn.getComponent().getClassName()));
        assertEquals(LoginActivity.ACTION_LOGOUT, signIn.getAction());
        // Builds the login screen with the logout intent. The sign-out then completes, and
        // isLoggedIn must turn false within the longer limit.
        Robolectric.buildActivity(LoginActivity.class, signIn).setup();
        SignedInUser.waitFor("signed out", 10000, () -> !app.isLoggedIn());
    }

    @Test
    public void aboutAndHelpFromTheDrawer() throws Exception {
        MainActivity main = user.mainScreen();
        ListView drawer = main.findViewById(R.id.left_drawer_list_view);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ShadowLooper.idleMainLooper();

        clickEntry(drawer, LeftDrawerItems.ABOUT);
        // The About intent is the next activity the main screen started, and the test builds that
        // screen from it.
        Intent about = shadowOf(main).getNextStartedActivity();
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        TextView version = screen.findViewById(R.id.client_version);
        // The version text must contain the package's versionName. The actual text is the failure
        // message.
        assertTrue(version.getText().toString(), version.getText().toString().contains(
                main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName));
        assertTrue(((TextView) screen.findViewById(R.id.client_eula_text_view)).getText().toString()
                .startsWith(main.getString(R.string.app_copyright)));

        clickEntry(drawer, LeftDrawerItems.HELP);
        Intent help = shadowOf(main).getNextStartedActivity();
        // Help opens a VIEW intent whose data is the helplink string.
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(main.getString(R.string.helplink), help.getDataString());
    }

    /**
     * Linear scan for the first adapter item equal to the entry. The int is boxed, so it matches
     * only an Integer of the same value. The item is clicked with a null view; if no item matches,
     * an AssertionError naming the entry is thrown.
     */
    private static void clickEntry(ListView drawer, int entry) {
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getAdapter().getItem(i).equals(entry)) {
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + entry);
    }
}
