package org.belrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.LoginActivity;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.CallCenterBusinessLogic;
import com.belrito.android.common.module.CallFunctionManager;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.belrito.android.common.module.XsiCallFunctionManager;
import com.belrito.android.xmpp.XMPPChatManagerUIListener;
import com.belrito.android.xmpp.XMPPMessageUIListener;
import com.belrito.android.xsilibrary.contact.LocalContactsManager;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.receiver.ScreenReceiver;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.belrito.android.service.FailbackTimerService;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.xmpp.android.core.XMPPConnector;

import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.XsiRequestManager;

import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.AppStart;
import org.belrito.stubs.xsi.XsiStandInServer;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Test fixture: alice signed in against the XSI stand-in. As a rule it runs the stand-in for each test and leaves
 * the state sign-in leaves (her configuration, the XSI URL, her name and password); its static members serve the
 * tests that need only a part of that. {@link #mainScreen()} begins behind the licence: sign-in through the
 * sign-in screen ends on "invalid license", the test's own call grants the licence and sign-in goes on as
 * ConnectionManager does past the check, up to the MainActivity that sign-in opens.
 */
public class SignedInUser extends ExternalResource {

    public static final String USER = "alice@belrito.test";
    /**
     * This follows the pattern xmpp() logs in with: the user + "-pass".
     */
    public static final String PASSWORD = "alice-pass";

    private final XsiStandInServer server = new XsiStandInServer();
    private String baseUrl;

    @Override
    protected void before() throws Exception {
        // the app's singletons are static: every test runs in a fresh application, as a fresh process would
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Nulling "instance" makes the next getInstance() build anew. A singleton left off this
        // list carries state from one test to the next.
        for (Class<?> singleton : new Class<?>[] {XMPPConnector.class, ScreenReceiver.class, CallSettings.class,
                MockMSRPChatManager.class, XMPPMessageUIListener.class, XMPPChatManagerUIListener.class,
                LicenseManager.class, CallFunctionManager.class, XsiCallFunctionManager.class,
                CallCenterBusinessLogic.class, PersonalAssistantBusinessLogic.class, CallRecordingManager.class,
                LocalContactsManager.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        // This static set is not reached by nulling the instance, so it is cleared on its own.
        ReflectionHelpers.<Set<String>>getStaticField(MockMSRPChatManager.class, "newMessageChats").clear();
        // This comes after the nulling, so the application's own fields point at the fresh
        // singletons that getInstance() now returns.
        ReflectionHelpers.setField(app, "screenReceiver", ScreenReceiver.getInstance());
        ReflectionHelpers.setField(app, "mockMSRPChatManager", MockMSRPChatManager.getInstance());
        ReflectionHelpers.setField(app, "licenseManager", LicenseManager.getInstance());
        // FailbackTimerService keeps the application in a static field, which is rebound here as
        // well.
        ReflectionHelpers.setStaticField(FailbackTimerService.class, "app", app);
        // so are Smack's connection listeners: those that earlier tests' chat services added go
        ReflectionHelpers.<Set<ConnectionCreationListener>>getStaticField(Connection.class,
                "connectionEstablishedListeners").removeIf(l -> l.getClass().getName().startsWith("com.belrito."));
        // This uses port 0, unlike the DEFAULT_PORT that AppStart uses. The URL it returns is what
        // sign-in and xsi() use.
        baseUrl = server.start(0);
        useConfiguration(configuration(PASSWORD));
        UCSharedPreference.setXsiURL(baseUrl);
        UCSharedPreference.setLastLoggedInUser(USER);
        ClientCommonApplication.getInstance().setLastLoggedInPassword(PASSWORD);
    }

    @Override
    protected void after() {
        // the app leaves chat, so that its XMPP session doesn't stay beside the next test's on the same resource
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        try {
            if (app.isXmppConnected()) {
                app.getConnectionManager().logoutXMPPOnly();
                waitFor("out of chat", 10000, () -> !app.isXmppConnected());
            }
        } finally {
            server.stop();   // not left to serve the next tests
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public XsiStandInServer server() {
        return server;
    }

    /**
     * Signs alice in through the sign-in screen; past the "invalid license" refusal the test's own call grants the
     * licence and sign-in goes on as ConnectionManager does past its check. Returns the MainActivity it opens.
     */
    public MainActivity mainScreen() throws Exception {
        return mainScreen(null, () -> null);
    }

    /**
     * As {@link #mainScreen()}, with the configuration that sign-in downloads changed (as its server could serve it;
     * none: null), and the questions sign-in then asks (the emergency dialogs) answered by the test.
     */
    public MainActivity mainScreen(UnaryOperator<String> configuration, Callable<?> answers) throws Exception {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        LoginActivity login = signIn(baseUrl, USER, PASSWORD);
        // The refusal is expected. Any other message, or none, fails here, before the licence is
        // granted.
        assertEquals(app.getString(R.string.login_failed_invalid_license), ShadowToast.getTextOfLatestToast());

        ConnectionManager connection = app.getConnectionManager();
        LicenseManager.getInstance().setLicense("broadtouch business communicator mobile - video");
        // populateLicenses reads the call settings data that the connection already holds.
        LicenseManager.getInstance().populateLicenses(connection.getCallSettingsData());

        // past the check: the sign-in screen still listens, every part waits for its login
        for (String state : new String[] {"xsiState", "sipState", "xmppState"}) {
            ReflectionHelpers.setField(connection, state, 0);
        }
        // The sign-in screen's own listener is attached again, so it reacts to the full login as
        // it does after a passed check.
        connection.addLoginListener(ReflectionHelpers.getField(login, "connectionEventListener"),
                ConnectionManager.FULL_LOGIN);
        AccessDevice selected = null;
        // This takes the first device that fits the form factor. If none fits, selected stays null
        // and the download call below throws.
        for (AccessDevice device : app.getXsiRequestManager().getAccessDevices()) {
            if (app.isTablet() ? device.isDeviceTablet(UCBuildTimeProperties.DEVICE_TYPE_TABLET)
                    : device.isDeviceMobile(UCBuildTimeProperties.DEVICE_TYPE_MOBILE)) {
                selected = device;
                break;
            }
        }
        // downloadConfiguration is not public, so it is called by reflection. It must return true.
        // Its URL is the device type URL + "mobile-config.xml", or + "tablet-config.xml" on a
        // tablet.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(connection, "downloadConfiguration",
                ClassParameter.from(String.class, selected.getDeviceTypeUrl()
                        + (app.isTablet() ? "tablet-config.xml" : "mobile-config.xml")),
                ClassParameter.from(String.class, selected.getUserName()),
                ClassParameter.from(String.class, selected.getPassword())));
        if (configuration != null) {
            // The test's change gets the XML just downloaded. It is put in force before the push
            // managers are recreated and the emergency dialogs are shown.
            useConfiguration(configuration.apply(ReflectionHelpers.getField(connection, "configurationXml")));
        }
        app.getPushNotificationsManager().recreateXsiManager();
        app.getPushNotificationsManager().recreateUmsManager();
        // the user has granted the permissions the sign-in screen asks for
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(app.getPermissionManager().hasAllPermissions());
        // The emergency dialogs are opened here, and answers.call() runs at once so the test can
        // answer them. The default answers do nothing.
        ReflectionHelpers.callInstanceMethod(connection, "handleShowEmergencyDialog");
        answers.call();

        // This is a one-element array because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        waitFor("the main screen", 60000, () -> {
            // Started activities that are not MainActivity are taken from the queue and dropped.
            // Sign-in gets up to 60 s.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        // Robolectric only records started intents, so MainActivity is built here from the one
        // sign-in sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * The sign-in screen as a user fills it in from the launcher: the server URL, the licence text accepted, the
     * user and the password; returns the screen once it shows a message.
     */
    public static LoginActivity signIn(String serverUrl, String user, String password) {
        LoginActivity login = signInScreen(serverUrl);
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signin).performClick();
        // This returns on the first toast, whatever it says, and gives up after 20 s. Callers
        // check the text.
        waitFor("the sign-in message", 20000, () -> ShadowToast.getTextOfLatestToast() != null);
        return login;
    }

    /** The sign-in screen from the launcher, the server URL typed and the licence text accepted. */
    public static LoginActivity signInScreen(String serverUrl) {
        LoginActivity login = (LoginActivity) AppStart.launch();
        // The first dialog after launch must be the one asking for the server URL. With no dialog
        // this throws.
        View dialogView = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        first(dialogView, EditText.class).setText(serverUrl);
        withText(dialogView, login.getString(R.string.ok)).performClick();
        ShadowLooper.idleMainLooper();

        CheckBox accept = login.findViewById(R.id.accept);
        // The licence text is accepted only if it is shown. Otherwise this step is skipped.
        if (accept.isShown()) {
            accept.setChecked(true);
            login.findViewById(R.id.accept_continue).performClick();
        }
        return login;
    }

    /** The first shown view of a type in a view tree. */
    public static <T extends View> T first(View view, Class<T> type) {
        // This is a depth-first search in tree order, and it gives null when nothing matches. A
        // hidden group's children are not shown either, so they never match.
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

    /** The text view showing a text (ignoring case) in a view tree. */
    public static View withText(View view, String text) {
        // Unlike first(), this does not check that the view is shown, so a hidden view with the
        // text can be returned.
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

    /** The shown notification whose text is this, or null. */
    public static Notification shown(String text) {
        for (Notification n : shadowOf(ClientCommonApplication.getInstance().getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text
            // matches only the text "null".
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /** The main screen's dialpad tab: the number typed, the call key pressed. */
    public static void pressCallKey(MainActivity main, String number) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Every tab tagged "call" is selected. If none is, the number goes into whatever tab
            // is showing.
            if ("call".equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        ShadowLooper.idleMainLooper();
        ((EditText) main.findViewById(R.id.digitsText)).setText(number);
        main.findViewById(R.id.voice_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A VoIP call from the dialpad: the main screen takes its call intent and shows the call page. */
    public static void voipCall(MainActivity main, String number) {
        pressCallKey(main, number);
        // The call key opens a dialog to choose how to call, and the VoIP entry is picked from it.
        choose("VoIP");
        Intent[] call = new Intent[1];
        // Each poll takes one intent from the queue. Intents other than action_voice_call are
        // dropped.
        waitFor("the call intent", () -> (call[0] = shadowOf(main.getApplication()).getNextStartedActivity()) != null
                && "action_voice_call".equals(call[0].getAction()));
        // Robolectric does not deliver the intent, so it is handed over by hand.
        main.onNewIntent(call[0]);
        waitFor("the call page", () -> AppStart.visibleTexts(main).contains("End call"));
    }

    /** Presses the shown call control with that title. */
    public static void pressCallControl(MainActivity main, String control) {
        ArrayList<View> titles = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(titles, control, View.FIND_VIEWS_WITH_TEXT);
        for (View title : titles) {
            if (title.isShown()) {
                ((View) title.getParent()).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps a text of the dialog shown: an entry of its list, or a button. */
    public static void choose(String text) {
        ShadowLooper.idleMainLooper();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View entry = withText(dialog, text);
        ListView list = first(dialog, ListView.class);
        // A list entry is clicked through the list, so the item-click listener fires. The child
        // index is the position minus the first visible position: position 7 with 5 first gives
        // child 2.
        int position = list == null ? AdapterView.INVALID_POSITION : list.getPositionForView(entry);
        if (position == AdapterView.INVALID_POSITION) {
            // If the text is not found and the dialog has no list, entry is null and this throws.
            entry.performClick();
        } else {
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                    list.getItemIdAtPosition(position));
        }
        ShadowLooper.idleMainLooper();
    }

    /** A plain XMPP client of a user (alice, bob) on prosody, as another device of that user. */
    public static XMPPConnection xmpp(String user, String resource) throws Exception {
        // Prosody listens on the local host at port 5222 for the domain belrito.test, with TLS
        // turned off.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "belrito.test");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, user + "-pass", resource);
        return connection;
    }

    private static boolean isMutual(XMPPConnection connection, String jid) {
        RosterEntry entry = connection.getRoster().getEntry(jid);
        // Only "both" counts, meaning each side is subscribed to the other's presence.
        return entry != null && entry.getType() == RosterPacket.ItemType.both;
    }

    /** Alice and bob have each other in their rosters, with presence both ways (kept on the server). */
    public static void befriend() throws Exception {
        XMPPConnection alice = xmpp("alice", "setup");
        XMPPConnection bob = xmpp("bob", "setup");
        try {
            // With accept_all, each side approves the other's subscription request without asking.
            alice.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            // Rosters are kept on the server, so entries are created only when the pair is not
            // mutual yet.
            if (!isMutual(alice, "bob@belrito.test") || !isMutual(bob, "alice@belrito.test")) {
                alice.getRoster().createEntry("bob@belrito.test", "Bob", null);
                bob.getRoster().createEntry("alice@belrito.test", "Alice", null);
            }
            waitFor("alice and bob in each other's roster",
                    () -> isMutual(alice, "bob@belrito.test") && isMutual(bob, "alice@belrito.test"));
        } finally {
            // This is in finally, so the "setup" sessions never outlive this method.
            alice.disconnect();
            bob.disconnect();
        }
    }

    /** The configuration file as the XSI stand-in serves it to alice, with the password given. */
    public static String configuration(String password) throws IOException {
        // The path is relative to the working directory. The placeholders are filled for alice on
        // belrito.test.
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

    /** Idles the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 15000, condition);
    }

    /** Idles the main looper until the condition holds; fails after the time given (ms). */
    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        // This uses a wall-clock deadline. A condition that already holds returns at once, without
        // idling.
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // The main looper runs queued work, and the sleep gives other threads time to act.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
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
        // This allows 200 tries at 25 ms, about 5 s. The last answer is returned even if it is not
        // done, so callers must check it.
        for (int i = 0; i < 200 && !done.test(answer); i++) {
            Thread.sleep(25);
            answer = fetch.call();
        }
        return answer;
    }
}
