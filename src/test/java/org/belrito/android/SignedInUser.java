package org.belrito.android;

import static org.junit.Assert.fail;

import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.XsiRequestManager;

import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.xsi.XsiStandInServer;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Test fixture: alice signed in against the XSI stand-in. As a rule it runs the stand-in for each test and leaves
 * the state sign-in leaves (her configuration, the XSI URL, her name and password); its static members serve the
 * tests that need only a part of that.
 */
public class SignedInUser extends ExternalResource {

    public static final String USER = "alice@belrito.test";
    public static final String PASSWORD = "alice-pass";

    private final XsiStandInServer server = new XsiStandInServer();
    private String baseUrl;

    @Override
    protected void before() throws Exception {
        baseUrl = server.start(0);
        useConfiguration(configuration(PASSWORD));
        UCSharedPreference.setXsiURL(baseUrl);
        UCSharedPreference.setLastLoggedInUser(USER);
        ClientCommonApplication.getInstance().setLastLoggedInPassword(PASSWORD);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The configuration file as the XSI stand-in serves it to alice, with the password given. */
    public static String configuration(String password) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/xsi/config.xml")), StandardCharsets.UTF_8)
                .replace("%USERNAME%", "alice").replace("%PASSWORD%", password).replace("%DOMAIN%", "belrito.test");
    }

    /** Puts the configuration in force, as sign-in does; returns its text. */
    public static String useConfiguration(String xml) throws XmlPullParserException, IOException {
        ClientCommonApplication.getInstance().setUCConfiguration(UCConfigurationParser.loadConfigFromString(xml));
        return xml;
    }

    /** alice's own XSI client against the stand-in. */
    public XsiRequestManager xsi() {
        return new XsiRequestManager(ClientCommonApplication.getInstance(),
                new XsiCredentials(USER, PASSWORD, baseUrl, null, false), new XsiListener() {
                    @Override
                    public void onAuthenticationFailed() {
                    }
                }, "SignedInUser");
    }

    /** Idles the main looper until the condition holds; fails after 5 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Fetches again every 25 ms, for at most 5 s, until the answer is done; returns the last answer. */
    public static <T> T fetchUntil(Callable<T> fetch, Predicate<T> done) throws Exception {
        T answer = fetch.call();
        for (int i = 0; i < 200 && !done.test(answer); i++) {
            Thread.sleep(25);
            answer = fetch.call();
        }
        return answer;
    }
}
