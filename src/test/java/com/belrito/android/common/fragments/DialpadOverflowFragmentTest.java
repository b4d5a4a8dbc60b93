package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.XsiRequestManager;

import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.xsi.XsiStandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialpadOverflowFragmentTest {

    /** The dial pad's host (MainActivity) hears the overflow command chosen. */
    public static class Host extends FragmentActivity implements DialpadOverflowFragment.OnDialpadOverflowEventListener {
        static final int CONTAINER = 0x7f7f0002;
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
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        String config = new String(Files.readAllBytes(Paths.get("stubs/xsi/config.xml")), StandardCharsets.UTF_8)
                .replace("%USERNAME%", "alice").replace("%PASSWORD%", "alice-pass").replace("%DOMAIN%", "belrito.test");
        app.setUCConfiguration(UCConfigurationParser.loadConfigFromString(config));
        XsiStandInServer server = new XsiStandInServer();
        try {
            XsiRequestManager alice = new XsiRequestManager(app, new XsiCredentials("alice@belrito.test", "alice-pass",
                    server.start(0), null, false), new XsiListener() {
                        @Override
                        public void onAuthenticationFailed() {
                        }
                    }, "DialpadOverflowFragmentTest");
            app.setFeatureAccessCodes(alice.getFACServiceRequest());
        } finally {
            server.stop();
        }

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DialpadOverflowFragment overflow = new DialpadOverflowFragment();
        host.getSupportFragmentManager().beginTransaction().add(Host.CONTAINER, overflow).commit();
        ShadowLooper.idleMainLooper();

        ListView list = overflow.getListView();
        assertEquals(1, list.getAdapter().getCount()); // call park and VoIP mode are off
        assertEquals(DialpadOverflowFragment.COMMAND_CALL_PULL,
                ((DialogListItem) list.getAdapter().getItem(0)).getCommand());
        list.performItemClick(null, 0, 0);

        assertEquals("[0]", host.commands.toString());
    }
}
