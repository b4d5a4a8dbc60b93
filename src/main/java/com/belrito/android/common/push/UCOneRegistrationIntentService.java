/*
 * Registers and unregisters this device for push notifications with two servers: XSI for call and
 * voicemail events, and UMS for chat. Each intent action runs on a new thread, so onHandleIntent
 * returns before the work is done, and server replies arrive in callbacks. UCSharedPreference
 * keeps one token and registration ID pair for each server. A refresh compares the current
 * InstanceID token with the stored one; when they differ, it deletes the old server registration
 * and registers again from inside the delete callback. Managers come from the application's push
 * notifications manager, and unregistering clears them there before releasing its own reference.
 */
package com.belrito.android.common.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.ums.UmsManager;
import com.belrito.xsicore.XsiManager;
import com.google.android.gms.iid.InstanceID;
import com.welmelin.android.common.util.CommonFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class UCOneRegistrationIntentService extends IntentService {

    private static final String TAG = Log.getTagClient(UCOneRegistrationIntentService.class);

    /**
     * Sent as the platform name in both the XSI and the UMS registration requests.
     */
    private static final String ANDROID = "Android";

    /**
     * When true, refreshXsiToken deletes and re-registers even if the token has not changed; the
     * UMS refresh ignores this flag.
     */
    public static final String EXTRA_FORCE_REFRESH = "extra_force_refresh";

    /**
     * Actions matched in onHandleIntent; any other action, including a null one, does nothing.
     */
    public static final String ACTION_REGISTER = "action_register";
    public static final String ACTION_REGISTER_CALL = "action_register_call";
    public static final String ACTION_REGISTER_CHAT = "action_register_chat";
    public static final String ACTION_UNREGISTER = "action_unregister";
    public static final String ACTION_UNREGISTER_CALL = "action_unregister_call";
    public static final String ACTION_UNREGISTER_CHAT = "action_unregister_chat";
    public static final String ACTION_ALLOW_TERMINATION = "action_allow_termination";

    // Notification Events
    private static final String INCOMING_CALL = "NEW_CALL";
    /**
     * The call events are added to an XSI registration together, and only under the VoIP condition
     * checked in sendRegistrationToServer; MWI is added only when MWI is enabled.
     */
    private static final String CALL_STATUS_UPDATE = "CALL_UPD";
    private static final String MWI = "MWI";
    private static final String RNG_SPLSH = "RNG_SPLSH";
    private static final String NEW_TXT_MSG = "NEW_TXT_MSG";

    // Topics required for Push Notifications
    private static final String[] TOPICS = { "global"};

    /**
     * Client Timeout properties
     */
    protected static final int HTTP_CONNECTION_TIMEOUT_MILLISECONDS = 15000;
    protected static final int HTTP_SOCKET_TIMEOUT_MILLISECONDS = 20000;

    public UCOneRegistrationIntentService() {

        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String action = intent.getAction();
        // Defaults to false when the extra is absent.
        final boolean forceRefresh = intent.getBooleanExtra(EXTRA_FORCE_REFRESH, false);

        if (ACTION_REGISTER.equals(action)) {

            // The service's own queue does not serialize this work, because each branch starts a
            // raw thread; two intents can therefore run their register and unregister steps at the
            // same time against the same stored token and registration ID.
            new Thread() {
                @Override
                public void run() {

                    refreshToken(forceRefresh);
                }
            }.start();

        } else if (ACTION_REGISTER_CALL.equals(action)) {

            new Thread() {
                @Override
                public void run() {

                    refreshXsiToken(forceRefresh);
                }
            }.start();

        } else if (ACTION_REGISTER_CHAT.equals(action)) {

            new Thread() {
                @Override
                public void run() {

                    refreshUmsToken();
                }
            }.start();

        } else if (ACTION_UNREGISTER.equals(action)) {

            new Thread() {
                @Override
                public void run() {

                    unregister();
                }
            }.start();

        } else if (ACTION_UNREGISTER_CALL.equals(action)) {

            new Thread() {
                @Override
                public void run() {

                    unregisterXsi();
                }
            }.start();

        } else if (ACTION_UNREGISTER_CHAT.equals(action)) {

            new Thread() {
                @Override
                public void run() {

                    unregisterUms();
                }
            }.start();

        } else if (ACTION_ALLOW_TERMINATION.equals(action)) {

            new Thread() {
                @Override
                public void run() {

                    // This action only ever enables termination; nothing shown passes false.
                    handleSharedCallAppearance(true);
                }
            }.start();

        }
    }

    private void unregister() {

        // Each call catches its own exceptions, so the UMS unregister still runs when the XSI one
        // fails.
        unregisterXsi();
        unregisterUms();
    }

    private void unregisterXsi() {

        try {
            // The manager is taken before it is cleared from the push notifications manager, so
            // this local reference stays usable for the delete call and release().
            final XsiManager xsiManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager();
            ClientCommonApplication.getInstance().getPushNotificationsManager().clearXsiManager();
            String registrationID = UCSharedPreference.getRegistrationId();
            // With no stored ID, no server call is made, so the stored token is dropped and the
            // manager released at once. Only null is checked here; an empty ID goes on to the
            // delete request.
            if (registrationID == null) {
                UCSharedPreference.setToken(null);
                xsiManager.release();
            } else {
                xsiManager.deletePushNotificationRegistration(registrationID, null, new IResultCallback() {
                    @Override
                    public void onRequestFinished(int code, Variant data) {
                        // The token is always cleared, but the registration ID is cleared only on
                        // code 0. After a failed delete, the ID stays stored, so a later refresh
                        // or unregister still sees it.
                        UCSharedPreference.setToken(null);
                        if (code == 0) {
                            UCSharedPreference.setRegistrationId(null);
                        }
                        xsiManager.release();
                        Log.d(TAG, "Code: " + code + "--->" + data);
                    }
                });
            }
        } catch (Exception e) {
            // A failure before the callback leaves the stored token and ID untouched.
            Log.e(TAG, "sendDeregistrationToServer failed.", e);
        }
    }

    private void unregisterUms() {

        try {
            final UmsManager umsManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getUmsManager();
            ClientCommonApplication.getInstance().getPushNotificationsManager().clearUmsManager();
            String registrationID = UCSharedPreference.getUmsRegistrationId();
            if (registrationID == null) {
                UCSharedPreference.setUmsToken(null);
                umsManager.release();
            } else {
                // The own full JID from the XMPP manager identifies the user to UMS, alongside the
                // stored device ID.
                umsManager.unregisterDevice(ClientCommonApplication.getInstance().getXmppManager().getOwnFullJid(), registrationID,
                        new UmsManager.IGenericResult() {
                            @Override
                            public void onRequestFinished(int code, UmsManager.Status status, Object result) {
                                UCSharedPreference.setUmsToken(null);
                                if (code == 0) {
                                    UCSharedPreference.setUmsRegistrationId(null);
                                }
                                umsManager.release();
                                Log.d(TAG, "Code: " + code + "--->" + status);
                            }
                        });
            }
        } catch (Exception e) {
            Log.e(TAG, "sendDeregistrationToServer failed.", e);
        }
    }

    private void refreshToken(boolean forceRefresh) {

        // Each server is gated by its own configuration flag. The XSI refresh, including its token
        // fetch, finishes its synchronous part on this thread before the UMS refresh starts.
        if (ClientCommonApplication.getInstance().getUCConfiguration().arePushNotificationsEnabled()) {
            refreshXsiToken(forceRefresh);
        }

        if (ClientCommonApplication.getInstance().getUCConfiguration().arePushNotificationsForChatEnabled()) {
            refreshUmsToken();
        }
    }

    private void refreshXsiToken(boolean forceRefresh) {

        String registrationId = UCSharedPreference.getRegistrationId();

        // A null or empty ID means there is no current registration, so a fresh one is made
        // without comparing tokens.
        if (TextUtils.isEmpty(registrationId)) {

            registerXsiPush();

        } else {
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                String registeredToken = UCSharedPreference.getToken();
                // For example, with stored token "A" and current token "A", nothing happens unless
                // forceRefresh is true. If the current token is "B", the old registration is
                // deleted and replaced.
                if (!token.equals(registeredToken) || forceRefresh) {
                    final XsiManager xsiManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager();
                    // The callback clears both stored values and re-registers whatever code the
                    // delete returns, so a failed delete still leads to a new registration with a
                    // new ID.
                    xsiManager.deletePushNotificationRegistration(registrationId, null, new IResultCallback() {
                        @Override
                        public void onRequestFinished(int code, Variant data) {
                            UCSharedPreference.setToken(null);
                            UCSharedPreference.setRegistrationId(null);
                            Log.d(TAG, "Code: " + code + "--->" + data);
                            registerXsiPush();
                        }
                    });
                }
            } catch (Exception e) {
                // This also catches failures of the token fetch itself, not only of the deletion.
                Log.e(TAG, "sendDeregistrationToServer failed.", e);
            }
        }
    }

    private void refreshUmsToken() {

        String registrationId = UCSharedPreference.getUmsRegistrationId();

        if (TextUtils.isEmpty(registrationId)) {

            registerUmsPush();

        } else {
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                String registeredToken = UCSharedPreference.getUmsToken();
                // Unlike the XSI path, there is no force flag, so an unchanged token always leaves
                // the registration as it is.
                if (!token.equals(registeredToken)) {
                    final UmsManager umsManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getUmsManager();
                    // Same pattern as the XSI refresh: clear the stored values and re-register in
                    // the callback whatever the result code.
                    umsManager.unregisterDevice(ClientCommonApplication.getInstance().getXmppManager().getOwnFullJid(), registrationId,
                            new UmsManager.IGenericResult() {
                                @Override
                                public void onRequestFinished(int code, UmsManager.Status status, Object result) {
                                    UCSharedPreference.setUmsToken(null);
                                    UCSharedPreference.setUmsRegistrationId(null);
                                    Log.d(TAG, "Code: " + code + "--->" + status);
                                    registerUmsPush();
                                }
                            });
                }
            } catch (Exception e) {
                Log.e(TAG, "sendDeregistrationToServer failed.", e);
            }
        }
    }

    /**
     * Obtains a GCM token and registers it with the XSI server.
     */
    private void registerXsiPush() {

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            final String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Log.i(TAG, "GCM Registration Token obtained");
            sendRegistrationToServer(token);
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);

            // Covers failures before the request is sent; a server rejection is reported
            // separately from the registration callback.
            ClientCommonApplication.getInstance().getConnectionManager().onPNRegisterFailed();
        }
    }

    /**
     * UMS counterpart of registerXsiPush; failures to get the token or send the request are
     * reported through onChatPNRegisterFailed.
     */
    private void registerUmsPush() {

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            final String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Log.i(TAG, "GCM Registration Token obtained");
            sendUmsRegistrationToServer(token);
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);

            ClientCommonApplication.getInstance().getConnectionManager().onChatPNRegisterFailed();
        }
    }

    /**
     * Persist registration to UMS server.
     *
     * @param token GCM token
     */
    private void sendUmsRegistrationToServer(final String token) throws Exception {

        // Get build information
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        final String version = pInfo.versionName;
        final String packageName = pInfo.packageName;
        // A new device ID is generated on every registration and stored only after a code 0 reply.
        final String registrationId = CommonFunction.generateUmsUdid();
        UmsManager umsManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getUmsManager();

        umsManager.registerDevice(ClientCommonApplication.getInstance().getXmppManager().getOwnFullJid(), registrationId, packageName, ANDROID,
                Build.VERSION.SDK_INT + "", version, token, new UmsManager.IGenericResult() {
                    @Override
                    public void onRequestFinished(int code, UmsManager.Status status, Object result) {
                        // The token and ID are saved only on success, because the refresh and
                        // unregister paths read them to decide what to delete.
                        if (code == 0) {
                            // Save Registration Token
                            UCSharedPreference.setUmsToken(token);
                            // Save Registration ID
                            UCSharedPreference.setUmsRegistrationId(registrationId);

                            ClientCommonApplication.getInstance().getConnectionManager().onChatPNRegisterSuccesfull();
                            MockMSRPChatManager.getInstance().getUMSMessageChangeLog();
                        } else {
                            // On failure nothing is stored, so after a refresh both values stay
                            // cleared and the next refresh registers from scratch.
                            ClientCommonApplication.getInstance().getConnectionManager().onChatPNRegisterFailed();
                        }
                        Log.d(TAG, "Code chat: " + code + "--->" + status);
                    }
                });
    }

    /**
     * Finds the first access device that matches this device's form factor and asks XSI to set
     * allow-termination on its line port. A null or empty device list does nothing, and the server
     * result is only logged.
     */
    private void handleSharedCallAppearance(boolean allowTermination) {
        try {
            final ClientCommonApplication applicationClient = ClientCommonApplication.getInstance();
            XsiRequestManager accXsiRequestManager = applicationClient.getXsiRequestManager();
            ArrayList<AccessDevice> accessDevices = accXsiRequestManager.getAccessDevices();

            if (accessDevices == null || accessDevices.isEmpty()) {
                return;
            }

            for (AccessDevice accessDevice : accessDevices) {
                // && binds tighter than ||, so this reads as (tablet and tablet device) or (not
                // tablet and mobile device).
                if (applicationClient.isTablet() && accessDevice.isDeviceTablet(UCBuildTimeProperties.DEVICE_TYPE_TABLET)
                        || !applicationClient.isTablet() && accessDevice.isDeviceMobile(UCBuildTimeProperties.DEVICE_TYPE_MOBILE)) {
                    XsiManager xsiManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager();
                    xsiManager.allowTermination(accessDevice.getDeviceLinePort(), allowTermination, new IResultCallback() {
                        @Override
                        public void onRequestFinished(int code, Variant data) {
                            Log.d(TAG, "handleSharedCallAppearanceCode: " + code + "--->" + data);
                        }
                    });
                    // Only the first matching device is updated.
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle SharedCallAppearance", e);
        }
    }

    /**
     * Registers the GCM token and the notification events with the XSI server.
     *
     * @param token GCM token
     * @throws Exception
     */
    private void sendRegistrationToServer(final String token) throws Exception {

        XsiManager.PushNotificationToken pushNotificationToken = new XsiManager.PushNotificationToken();
        ArrayList<String> notificationEvents = new ArrayList<String>();
        ClientCommonApplication applicationClient = ClientCommonApplication.getInstance();

        // Call events are included when VoIP mode is not enabled in the configuration, or is
        // enabled and currently active. For example, with VoIP enabled but inactive and MWI
        // enabled, the list is just MWI; if both checks fail, the list sent is empty.
        if (!applicationClient.getUCConfiguration().isVoipModeEnabled() || UCSharedPreference.isVoipModeActive()) {
            // Notification Events
            notificationEvents.addAll(Arrays.asList(INCOMING_CALL, CALL_STATUS_UPDATE, RNG_SPLSH));
        }
        if (applicationClient.getUCConfiguration().areMWIEnabled()) {
            // Voice mail events
            notificationEvents.add(MWI);
        }

        pushNotificationToken.m_name = token;
        pushNotificationToken.m_notificationEvents = notificationEvents;
        // A single token is registered per request.
        XsiManager.PushNotificationToken[] tokens = {pushNotificationToken};

        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        String version = pInfo.versionName;
        // The package name is passed in the slot named appBuild.
        String appBuild = pInfo.packageName;
        // A fresh registration ID is made for each attempt and saved only if the server accepts
        // it.
        final String registrationId = CommonFunction.generateRegistrationId();
        final XsiManager xsiManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager();
        xsiManager.newPushNotificationRegistration(appBuild, version, registrationId, ANDROID, Build.VERSION.SDK_INT + "", tokens,
                new IResultCallback() {
                    @Override
                    public void onRequestFinished(int code, Variant data) {
                        // On code 0, the token and ID are stored for later refresh and unregister
                        // checks, the connection manager is told of success, and then
                        // BWLocationUtils.handleBWServices runs.
                        if (code == 0) {
                            // Save Registration Token
                            UCSharedPreference.setToken(token);
                            // Save Registration ID
                            UCSharedPreference.setRegistrationId(registrationId);

                            // Notify ApplicationClient
                            ClientCommonApplication.getInstance().getConnectionManager().onPNRegisterSuccesfull();

                            BWLocationUtils.handleBWServices();

                        } else {
                            ClientCommonApplication.getInstance().getConnectionManager().onPNRegisterFailed();
                        }
                        Log.d(TAG, "Code: " + code + "--->" + data);
                    }
                });
    }
}
