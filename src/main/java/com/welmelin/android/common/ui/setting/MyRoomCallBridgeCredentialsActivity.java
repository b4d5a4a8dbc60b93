/*
 * Places the My Room bridge credentials fragment in the activity's content area and finds it again
 * by the same tag when back is pressed. The fragment's own back handling runs first, while it is
 * still attached, and the activity then goes back as usual.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import com.belrito.android.common.activity.SafeAppCompatActivity;

/**
 * The dial-in credentials of the user's My Room bridge: shows the
 * {@link MyRoomCallBridgeCredentialsFragment}, which stores the changes when the user leaves.
 */
public class MyRoomCallBridgeCredentialsActivity extends SafeAppCompatActivity {

    private static final String FRAGMENT_TAG = "MY_ROOM_BRIDGE_CREDENTIALS_FRAGMENT_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(org.belrito.android.R.string.my_room);
        // A new fragment is added only on a first creation. After recreation the fragment manager
        // restores the old one under FRAGMENT_TAG, and replacing it would lose that instance.
        if (savedInstanceState == null && !isFinishing()) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MyRoomCallBridgeCredentialsFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        MyRoomCallBridgeCredentialsFragment fragment =
                (MyRoomCallBridgeCredentialsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            // The fragment's result is not used: super.onBackPressed always follows, so the
            // activity leaves after the fragment has handled the press.
            fragment.onBackPressed();
        }
        super.onBackPressed();
    }
}
