/*
 * Robolectric tests that hand the signed-in app events Android would deliver. These are screen-off
 * and screen-on broadcasts, service starts for the failback timer and push messages, a
 * headset-button intent, a fired alarm and activity lifecycle calls. Helpers cover the shared
 * steps: signing in, choosing a calling option, building a call push, firing the wake alarm and
 * ageing the idle timer. app is only set by signIn, which every test calls first. Private fields
 * of app classes are read and written with ReflectionHelpers, so the field names used here must
 * match that code.
 */
package com.belrito.android.service;

import static org.belrito.android.SignedInUser.shown;
import static org.belrito.android.SignedInUser.waitFor;
import static org.belrito.android.SignedInUser.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppComponentFactory;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.sip.SipCallManager;
import com.google.android.gms.iid.InstanceID;

import androidx.test.platform.app.InstrumentationRegistry;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.AppStart;
import org.belrito.stubs.host.ShadowXsiManager;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Parts that the system starts or hands events to: failback, native-call overlay, headset buttons, push (job 19),
 * the Wi-Fi wake alarm, the screen going off and on and the app going to the background and back (job 23).
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    @Rule
    public final SignedInUser user = new SignedInUser();

    /**
     * Null until signIn runs; every helper reads it, so no helper may be used before signIn.
     */
    private ClientCommonApplication app;

    private MainActivity signIn() throws Exception {
        app = ClientCommonApplication.getInstance();
        return user.mainScreen();
    }

    /** A minute passes while the app's idle timer runs. */
    private void aMinutePasses() {
        // The idle manager is only reached by reflection, so it is held as an Object. The wait
        // makes sure the idle thread exists before its clock is moved.
        Object idle = app.getIdleStateManager();
        waitFor("the idle timer", () -> ReflectionHelpers.getField(idle, "idleThread") != null);
        // Setting lastUsageTime to now minus 60000 ms makes the last use look a minute old, so the
        // timer sees a minute of idleness without the test waiting that long.
        ReflectionHelpers.setField(idle, "lastUsageTime", System.currentTimeMillis() - 60000);
    }

    /** Long press on the dialpad's call button: the calling options; one is chosen. */
    private void dial(MainActivity main, String number, int option) {
        // The call tab must be shown before the digits field and call button are used, and idling
        // lets the switch finish.
        main.findViewById(R.id.id_tab_call).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) main.findViewById(R.id.digitsText)).setText(number);
        main.findViewById(R.id.voice_button).performLongClick();
        ShadowLooper.idleMainLooper();
        // The long press opens the options in a dialog. The option is found by its string and
        // clicked through the list's item click, so the list's listener runs as it would for a
        // tap.
        View options = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView list = SignedInUser.first(options, ListView.class);
        View item = withText(options, main.getString(option));
        list.performItemClick(item, list.getPositionForView(item), 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void failbackWithTheScreenOnOrOffReleasesItsWakeLock() throws Exception {
        signIn();
        // Clearing wake locks first means any lock seen later was taken after this point.
        ShadowPowerManager.clearWakeLocks();
        // Runs once with the screen on and once with it off; the screen-off broadcast is sent only
        // on the second pass.
        for (boolean screenOff : new boolean[] {false, true}) {
            if (screenOff) {
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));   // as the system does
                waitFor("the screen off", app::isScreenOff);
            }
            app.startService(new Intent(app, FailbackTimerService.class)); // the failback alarm fires
            // Each pass needs a lock taken since the clear, the latest lock released, and failback
            // no longer in progress.
            waitFor("the failback done and its wake lock released", () -> ShadowPowerManager.getLatestWakeLock() != null
                    && !ShadowPowerManager.getLatestWakeLock().isHeld() && !FailbackTimerService.isFailbackInProgress());
        }
    }

    @Test
    public void callOnTheNativeDialerShowsTheOverlayThatBringsTheAppBack() throws Exception {
        // The mobile option hands the call to the native dialer, which shows up as an ACTION_CALL
        // activity start.
        dial(signIn(), "5550100", R.string.callsettings_broadworks_option_mobile);
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());

        View overlay = null;
        // The overlay is the view added to the window manager with type TYPE_PHONE; if several
        // match, the last one found is used. Clicking it must start the launcher screen.
        for (View view : Shadow.<ShadowWindowManagerImpl>extract(app.getSystemService(WindowManager.class)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) {
                overlay = view;
            }
        }
        assertNotNull("the overlay", overlay);
        overlay.performClick();
        assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headsetButtonPressEndsTheCall() throws Exception {
        // The VoIP option places the call through the app's own SIP calls, which must be answered
        // before the button is pressed.
        dial(signIn(), "bob", R.string.callsettings_broadworks_option_voip);
        SipCallManager calls = app.getSipCallManager();
        waitFor("the call answered", () -> calls.getCurrentCall() != null && calls.getCurrentCall().isAccepted());

        // A press is a down event followed by an up event, each delivered as its own intent.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
            // as Android delivers it: to the manifest's receiver, created by the app's component factory
            String name = app.getPackageManager().queryBroadcastReceivers(press, 0).get(0).activityInfo.name;
            BroadcastReceiver receiver = new AppComponentFactory().instantiateReceiver(app.getClassLoader(), name, press);
            // A pending result is attached as Android does for a manifest receiver, so the
            // receiver can use goAsync or the result methods as it would on a device.
            receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0));
            receiver.onReceive(app, press);
            Thread.sleep(100);
        }
        waitFor("the call to end", () -> calls.getAllCalls().isEmpty());
    }

    /** A push message for a new call, as Google's GcmReceiver hands it on to the app's listener. */
    private void pushCall(String registrationId, String number) {
        // The extras mirror a NewCall push. registrationId decides whether the app takes it, as
        // the push test shows when a push with a foreign id is dropped.
        app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", app.getString(R.string.gcm_defaultSenderId)).putExtra("type", "NewCall")
                .putExtra("registrationId", registrationId).putExtra("sender", "sip:" + number + "@belrito.test")
                .putExtra("passertedIdentity", "Bob Baker").putExtra("callingNumber", number)
                .putExtra("appearance", "1").putExtra("callId", "push-" + number));
    }

    @Test
    public void pushRegisteredAtSignInRingsANewCall() throws Exception {
        MainActivity main = signIn();
        // Both ids must be stored in preferences before they can be checked against the servers
        // below.
        waitFor("the push registrations", 10000, () -> !TextUtils.isEmpty(UCSharedPreference.getRegistrationId())
                && !TextUtils.isEmpty(UCSharedPreference.getUmsRegistrationId()));
        // The instance token is fetched again for the app's sender id so it can be compared with
        // what the XSI side stored.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        // the XSI server keeps the registration with the instance's token, the messaging server the device
        Map<String, ?> xsiUsers = ReflectionHelpers.getStaticField(ShadowXsiManager.class, "users");
        Map<String, Object[]> registrations = ReflectionHelpers.getField(xsiUsers.get(SignedInUser.USER), "pushRegistrations");
        assertEquals(Arrays.asList(token), Arrays.asList(registrations.get(UCSharedPreference.getRegistrationId())));
        // The messaging server keeps registrations as strings of the form user/id.
        Set<String> devices = ReflectionHelpers.getField(user.server(), "umsRegistrations");
        assertTrue(devices.contains(SignedInUser.USER + "/" + UCSharedPreference.getUmsRegistrationId()));

        SipCallManager calls = app.getSipCallManager();
        pushCall("another-app", "2025550199");   // not for this app: dropped
        // The sleep and idle give the dropped push time to be handled, so the empty call list
        // reflects a real outcome and is not just early.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(calls.getAllCalls().isEmpty());
        pushCall(UCSharedPreference.getRegistrationId(), "2025550102");
        Intent[] ring = new Intent[1];
        // Started activities are drained until the voice-call start. Its intent is then delivered
        // to the open main screen, which must show the number and hold exactly one call.
        waitFor("the call to ring", () -> (ring[0] = shadowOf(app).getNextStartedActivity()) != null
                && "action_voice_call".equals(ring[0].getAction()));
        main.onNewIntent(ring[0]);
        assertTrue(AppStart.visibleTexts(main).contains("2025550102"));
        assertEquals(1, calls.getAllCalls().size());
    }

    @Test
    public void chatPushWithChatSignedOutInTheBackgroundFetchesTheMessageOnce() throws Exception {
        SignedInUser.befriend();
        MainActivity main = signIn();
        // The chat-push connection must be up before chat is taken offline, so the message can
        // only arrive by push.
        waitFor("chat push registered", 10000, app::arePNForChatConnected);
        Thread.sleep(200);   // later than the app's in-use check after the main screen's start
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        aMinutePasses();
        waitFor("signed out of chat", 15000, () -> !app.isXmppConnected());

        // bob's message reaches the messaging server, which pushes it to alice's phone
        long stamp = System.currentTimeMillis();
        // The push carries the extras the messaging server returns for the message. The same
        // intent is started twice to show the message is fetched only once.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", app.getString(R.string.gcm_defaultSenderId));
        user.server().receiveChatMessage("bob@belrito.test", SignedInUser.USER, "Lunch?", "ums-1", stamp)
                .get(0).forEach(push::putExtra);
        app.startService(push);
        waitFor("the message's notification", () -> shown("Lunch?") != null);
        // The stored message timestamp must equal the one sent with the message.
        assertEquals(stamp, UCSharedPreference.getUmsMessageTimestamp());
        app.startService(push);   // the same push again: nothing new
        // The sleep and idle let the repeated push finish before the checks, so a second fetch
        // would show in the notification and the chat list.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals("Bob", shown("Lunch?").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tab 1 holds the chat list, which must have one row for the sender with the message and
        // an unread count of 1, not 2.
        main.<TabLayout>findViewById(R.id.tab_layout).getTabAt(1).select();
        ListView chats = main.findViewById(R.id.chat_tab_listview);
        waitFor("bob's chat with one new message", () -> chats.getChildCount() == 1 && withText(chats, "Bob") != null
                && withText(chats, "Lunch?") != null && withText(chats, "1") != null);
    }

    /** The repeating Wi-Fi wake alarm goes off. */
    private void wakeAlarmFires() {
        // Only a repeating alarm, with an interval above 0, whose saved intent targets
        // WiFiWakeService counts. The first such alarm is fired and the looper idled. If none is
        // scheduled the test fails with an AssertionError.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.interval > 0 && WiFiWakeService.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no Wi-Fi wake alarm");
    }

    @Test
    public void wifiWakeAlarmRefreshesTheRegistrationAndKeepsPushAlive() throws Exception {
        signIn();
        // Resetting the static time to 0 makes a registration refresh due. It must stay 0 while
        // there is no network.
        ReflectionHelpers.setStaticField(WiFiWakeService.class, "lastRefreshRegisterTimeSent", 0L); // a refresh is due
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo wifi = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // The network is removed only for the first firing and restored right after, before the
        // asserts.
        network.setActiveNetworkInfo(null);
        wakeAlarmFires();     // no network: nothing to keep alive
        network.setActiveNetworkInfo(wifi);
        assertEquals(0L, (long) ReflectionHelpers.getStaticField(WiFiWakeService.class, "lastRefreshRegisterTimeSent"));
        // The firing without a network sent no heartbeat broadcasts.
        assertTrue(heartbeats().isEmpty());

        wakeAlarmFires();
        waitFor("the registration refreshed",
                () -> (long) ReflectionHelpers.getStaticField(WiFiWakeService.class, "lastRefreshRegisterTimeSent") > 0);
        // With Wi-Fi back, the firing refreshes the registration and sends both heartbeats in this
        // order.
        assertEquals(Arrays.asList("com.google.android.intent.action.GTALK_HEARTBEAT",
                "com.google.android.intent.action.MCS_HEARTBEAT"), heartbeats());
    }

    /** The heartbeats the app sent to the push service. */
    private List<String> heartbeats() {
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast the app sent whose action ends in _HEARTBEAT counts, in the order it
            // was sent.
            if (broadcast.getAction().endsWith("_HEARTBEAT")) {
                sent.add(broadcast.getAction());
            }
        }
        return sent;
    }

    @Test
    public void screenOffOrTheAppInTheBackgroundForAMinuteTakesChatOfflineUntilBack() throws Exception {
        SignedInUser.befriend();
        MainActivity main = signIn();
        XMPPConnection bob = SignedInUser.xmpp("bob", "watch");
        try {
            // Online means the other client's roster sees the user as available. signedOut also
            // requires the app's own XMPP connection to be closed, so both sides must agree.
            BooleanSupplier aliceOnline = () -> bob.getRoster().getPresence(SignedInUser.USER).isAvailable();
            BooleanSupplier signedOut = () -> !aliceOnline.getAsBoolean() && !app.isXmppConnected();
            waitFor("alice online", 10000, aliceOnline);

            // 100 ms after an activity's state changes the app checks that it is in use (which ends the idle
            // timer); the user turns the screen off later than that
            Thread.sleep(200);
            // Screen off plus a minute of idleness must take chat offline, and screen on must
            // bring it back.
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            aMinutePasses();
            waitFor("alice offline with the screen off", 15000, signedOut);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            waitFor("alice online with the screen on", 10000, aliceOnline);

            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            // Pause then stop, in Android's order, put the app in the background. With a minute of
            // idleness chat must go offline again, and restart, start and resume must bring it
            // back.
            instrumentation.callActivityOnPause(main);   // the user leaves the app
            instrumentation.callActivityOnStop(main);
            aMinutePasses();
            waitFor("alice offline with the app in the background", 15000, signedOut);
            instrumentation.callActivityOnRestart(main);
            instrumentation.callActivityOnStart(main);
            instrumentation.callActivityOnResume(main);
            waitFor("alice online with the app in front", 10000, aliceOnline);
        } finally {
            bob.disconnect();
        }
    }
}
