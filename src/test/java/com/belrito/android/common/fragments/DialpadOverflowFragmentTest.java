/*
 * Hosts DialpadOverflowFragment in a minimal activity that records every command the fragment
 * reports. With the signed-in user's configuration and feature access codes, the test checks that
 * the overflow list holds a single entry, call pull. It then checks that tapping the entry
 * delivers that command to the host.
 */
package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belrito.android.common.adapter.DialogListItem;

import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialpadOverflowFragmentTest {

    @Rule
    public final SignedInUser alice = new SignedInUser();

    /** The dial pad's host (MainActivity) hears the overflow command chosen. */
    public static class Host extends FragmentActivity implements DialpadOverflowFragment.OnDialpadOverflowEventListener {
        /**
         * This view id is given to the FrameLayout so the fragment transaction has a container to
         * add into.
         */
        static final int CONTAINER = 0x7f7f0002;
        /**
         * Each reported command is appended here in order.
         */
        final List<Integer> commands = new ArrayList<Integer>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }

        @Override
        public void onDialpadOverflowEvent(int command) {
            commands.add(command);
        }
    }

    /** alice's configuration offers call pull, and her feature access codes (from XSI) have its code. */
    @Test
    public void offersTheConfiguredCallFunctions() throws Exception {
        // The feature access codes from the XSI stub are set on the application before the
        // fragment is created, so they are present when its list is built.
        ClientCommonApplication.getInstance().setFeatureAccessCodes(alice.xsi().getFACServiceRequest());

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DialpadOverflowFragment overflow = new DialpadOverflowFragment();
        host.getSupportFragmentManager().beginTransaction().add(Host.CONTAINER, overflow).commit();
        // The commit is posted to the main looper, and idling it runs the transaction so the
        // fragment's list exists.
        ShadowLooper.idleMainLooper();

        ListView list = overflow.getListView();
        assertEquals(1, list.getAdapter().getCount()); // call park and VoIP mode are off
        assertEquals(DialpadOverflowFragment.COMMAND_CALL_PULL,
                ((DialogListItem) list.getAdapter().getItem(0)).getCommand());
        // Position 0 is clicked with no view.
        list.performItemClick(null, 0, 0);

        // The list's text form shows exactly one reported command, with the value 0.
        assertEquals("[0]", host.commands.toString());
    }
}
