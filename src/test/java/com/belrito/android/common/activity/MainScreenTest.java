package com.belrito.android.common.activity;

import org.belrito.android.SignedInUser;
import org.belrito.stubs.host.AppStart;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen that sign-in opens, behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final SignedInUser user = new SignedInUser();

    @Test
    public void afterSignInTheContactsListShowsTheRosterFromTheServer() throws Exception {
        SignedInUser.befriend();
        MainActivity main = user.mainScreen();
        SignedInUser.waitFor("bob in the contacts list", 10000, () -> AppStart.visibleTexts(main).contains("Bob"));
    }
}
