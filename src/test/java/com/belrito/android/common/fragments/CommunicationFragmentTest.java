package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.view.CommunicationPageIndicator;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CommunicationFragmentTest {

    /** A conversation panel's host, as MainActivity hosts it through its PanelController. */
    public static class Host extends FragmentActivity implements CommunicationViewEventListener {
        static final int PANEL = 0x7f7f0001;
        PanelController panelController;
        int emptied;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout panel = new FrameLayout(this);
            panel.setId(PANEL);
            setContentView(panel);
            panelController = new PanelController(getSupportFragmentManager(), PANEL);
        }

        @Override
        public void onEmptyCommunicationFragment() {
            emptied++;
            panelController.removeFragment(PanelController.COMMUNICATION_FRAGMENT_TAG);
        }
    }

    @Test
    public void showsTheCallAndClosesWhenTheCallEnds() {
        ClientCommonApplication.getInstance().setUCConfiguration(new UCConfiguration());
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Bundle args = new Bundle();
        args.putBoolean("handle_current_call", true);
        args.putBoolean("is_all_focus", true);
        host.panelController.showFragment(PanelController.COMMUNICATION_FRAGMENT_TAG, args);
        ShadowLooper.idleMainLooper();

        CommunicationFragment panel = (CommunicationFragment) host.panelController
                .getFragment(PanelController.COMMUNICATION_FRAGMENT_TAG);
        assertNotNull(panel.getCallFragment());
        assertTrue(panel.isCallFragmentVisible());
        assertEquals(CommunicationPageIndicator.PAGE_CALL, panel.getCurrentPage());

        // the call controller tells the panel that the last call ended
        panel.onCallEnded();
        ShadowLooper.idleMainLooper();

        assertNull(panel.getCallFragment());
        assertEquals(1, host.emptied);
    }
}
