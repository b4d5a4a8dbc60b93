/*
 * Drives login, logout and reconnection for three server channels (XSI requests, SIP through the
 * JNI manager, and XMPP) plus call and chat push registration. Each channel keeps its own state
 * field. Login sets the XSI, SIP and XMPP states to waiting and starts each channel on its own
 * thread; every callback moves its state on and calls verifyLoginCompleted, which reports an
 * outcome once none of the three is still waiting. Logout mirrors this through
 * verifyLogoutCompleted, which checks SIP and XMPP only. While logged in, a network broadcast
 * receiver and a backoff reconnect thread re-check connectivity and restart any channel that
 * dropped.
 */
package com.belrito.android.common.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.jni.SipConnectionJniCallbacks;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.push.UCOneRegistrationIntentService;
import com.belrito.android.common.utils.DeviceUtils;
import com.belrito.android.service.WiFiWakeService;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;
import com.belrito.call911.ICall911EventsListener;
import com.belrito.ums.UmsManager;
import com.belrito.xsicore.XsiManager;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.CommonFunction;
import com.welmelin.android.common.util.ContextUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.xbill.DNS.ResolverConfig;

/**
 * logic to notify UC-One Android client if client is really connected
 */
public class ConnectionManager implements XMPPConnectionListener, SipConnectionJniCallbacks, ICall911EventsListener {
    private static final String TAG = Log.getTagClient(ConnectionManager.class);

    /**
     * Values for the per-channel state fields below. They are only ever compared for equality, so
     * all that matters is that each value is distinct.
     */
    private static final int STATE_WAITING_LOGIN_RESULT = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_DISCONNECTED = 3;
    private static final int STATE_RECONNECTING = 5;
    private static final int STATE_WAITING_LOGOUT_RESULT = 7;
    private static final int STATE_SINGLE_CONNECTING = 9;    //only login
    private static final int STATE_SINGLE_DISCONNECTING = 11; //only logout
    private static final int STATE_FOREGROUND_CONNECTING = 13; // only switch to foreground
    private static final int STATE_BACKGROUND_DISCONNECTING = 15; //only switch to background
    private static final int STATE_BACKGROUND_DISCONNECTED = 19; //xmpp under background
    private static final int STATE_SINGLE_DISCONNECTED = 17; //only logout

    /**
     * Login modes held in loginType. A quick login moves QUICK_LOGIN to QUICK_LOGIN_INIT_SIP once
     * SIP is started from stored data, then to COMPLETED_QUICK_LOGIN when SIP connects.
     * verifyLoginCompleted resets the mode to PENDING_LOGIN at the end of each attempt.
     */
    public static final int PENDING_LOGIN = 0;
    public static final int FULL_LOGIN = 1;
    public static final int QUICK_LOGIN = 2;
    public static final int COMPLETED_QUICK_LOGIN = 4;
    public static final int QUICK_LOGIN_INIT_SIP = 3;
    /**
     * Bounds for xmppTimeout, which onXMPPConnectionFailed doubles after each failure: 10000,
     * 20000, 40000, then capped at 60000. It returns to the default on a successful connect or a
     * disconnect.
     */
    private static final int MAX_XMPP_TIMEOUT = 60000;
    private static final int DEFAULT_XMPP_TIMEOUT = 10000;

    /**
     * These are volatile because the login thread, the per-channel worker threads, the engine
     * callbacks and the reconnect thread all read and write them.
     */
    private volatile int xsiState = STATE_DISCONNECTED;
    private volatile int sipState = STATE_DISCONNECTED;
    private volatile int xmppState = STATE_DISCONNECTED;
    private volatile int pnState = STATE_DISCONNECTED;
    private volatile int pnChatState = STATE_DISCONNECTED;
    /**
     * Checked by initSIP, verifyLoginCompleted and onConnected to choose between full init and
     * config update, and between success callbacks and connectivity-change callbacks.
     */
    private volatile int loginType = PENDING_LOGIN;

    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    /**
     * Plain list with duplicates rejected by addConnectionEventListener. logout clears it.
     */
    private ArrayList<ConnectionEventListener> connectionEventListeners = new ArrayList<ConnectionEventListener>();
    /**
     * Every add and iteration also synchronizes on this list, so addLoginListener's
     * contains-then-add and its login-type switch cannot interleave with a notification loop.
     */
    private CopyOnWriteArrayList<LoginEventsListener> loginListeners = new CopyOnWriteArrayList<LoginEventsListener>();
    /**
     * A new receiver is created on each login. verifyLoginCompleted registers it only after a
     * successful login, and the SIP branch of onDisconnected unregisters it when logout completes.
     * loginSIP and forceUpdateNetworkState dereference it, so login must run first.
     */
    private NetworkReciever networkReciever;
    /**
     * Gates startReconnectThread after login. SIP init clears it, and so does a SIP failure with
     * any error type other than 2. onConnected sets it, as do a connection loss or disconnect
     * while waiting for the SIP login result.
     */
    private boolean hasValidCredentials;
    /**
     * At most one instance exists. startReconnectThread creates it only when the field is null,
     * and stopReconnectThread nulls it.
     */
    private ReconnectThread reconnectThread;
    /**
     * Set by cancelLogin(listener). It is consumed by verifyLoginCompleted when nothing connected,
     * or by verifyLogoutCompleted after the cancel-triggered logout, and either way listeners then
     * get the canceled message.
     */
    private boolean isCancel;
    /**
     * Makes notifyUI fire at most once per connection loss. onConnected and logout reset it.
     */
    private boolean isConnectionLostNotified;

    /**
     * Static, so it is resolved once from the application singleton when the class loads.
     */
    private static ConnectivityManager cm = (ConnectivityManager) ClientCommonApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    private int xmppTimeout = DEFAULT_XMPP_TIMEOUT;
    /**
     * Filled by the login thread, by dmLogin or lazily by getCallSettingsData. It is stored with
     * the restore info after a login and cleared on logout.
     */
    private CallSettingsData callSettingsData;
    private Call911 emergencyCall;
    /**
     * Raw text of the configuration that was last loaded. It is fed to the SIP engine init or
     * update and saved as restore info, then cleared once login is verified, on cancel, or when a
     * new login starts.
     */
    private String configurationXml;

    public void addConnectionEventListener(ConnectionEventListener connectionEventListener) {
        if (!connectionEventListeners.contains(connectionEventListener)) {
            connectionEventListeners.add(connectionEventListener);
        }
    }

    public void removeConnectionEventListener(ConnectionEventListener connectionEventListener) {
        if (connectionEventListeners.contains(connectionEventListener)) {
            connectionEventListeners.remove(connectionEventListener);
        }
    }

    /**
     * Sets only the XSI, SIP and XMPP states to disconnected, so isLoggingIn becomes false. It
     * notifies no listener and leaves the push states untouched.
     */
    public void cancelLogin() {
        xsiState = STATE_DISCONNECTED;
        sipState = STATE_DISCONNECTED;
        xmppState = STATE_DISCONNECTED;
        configurationXml = null;
    }

    /**
     * Resumes the login after the UI has dealt with the permissions request raised in
     * handleConfiguration.
     */
    public void onPermissionsHandled() {
        handleShowEmergencyDialog();
    }

    /**
     * Records that the user accepted the one-time emergency dialog, then starts the three
     * channels. A new thread is used because getCallSettingsData may issue an XSI request when no
     * settings are cached.
     */
    public void continueLogin() {
        UCSharedPreference.acceptOneTimeEmergencyDialog();

        Thread loginThread = new Thread() {
            @Override
            public void run() {
                initSIP();
                initXMPP();
                initXSI(getCallSettingsData());
            }
        };
        loginThread.start();
    }

    /**
     * Entry point for a login. All three login states are set to waiting before the thread starts,
     * so verifyLoginCompleted holds back until XSI, SIP and XMPP have each reported.
     */
    public void login(LoginEventsListener loginListener, final int loginType) {
        configurationXml = null;
        addLoginListener(loginListener, loginType);
        this.loginType = loginType;
        // loginSIP calls updateNetworkState on this receiver, so it must exist before any SIP
        // login.
        networkReciever = new NetworkReciever();
        xsiState = STATE_WAITING_LOGIN_RESULT;
        sipState = STATE_WAITING_LOGIN_RESULT;
        xmppState = STATE_WAITING_LOGIN_RESULT;

        Thread loginThread = new Thread("loginThread") {
            @Override
            public void run() {
                // With stored restore info, a quick login starts SIP from the saved call settings
                // and configuration before any network round trip. The XSI login below then runs
                // in every case.
                callSettingsData = null;
                if (ConnectionManager.this.loginType == QUICK_LOGIN) {
                    Log.d(TAG, "start");
                    if (UCSharedPreference.hasRestoreInfo()) {
                        Log.d(TAG, "start decrypt call settings");
                        callSettingsData = UCSharedPreference.getStoredCallSettings();
                        Log.d(TAG, "end decrypt call settings");
                        if (callSettingsData != null) {
                            Log.d(TAG, "start init call settings data");
                            String licenseName;
                            if (app.isTablet()) {
                                licenseName = callSettingsData.getBusinessCommunicatorTabletLicense();
                            } else {
                                licenseName = callSettingsData.getBusinessCommunicatorMobileLicense();
                            }
                            // A missing license fails the login at once, without contacting the
                            // server.
                            if (licenseName == null) {
                                onLoginFailed(R.string.login_failed_invalid_license);
                                return;
                            }

                            LicenseManager.getInstance().setLicense(licenseName);
                            LicenseManager.getInstance().populateLicenses(callSettingsData);
                            Log.d(TAG, "start decrypt config");
                            String tempConfigXML = UCSharedPreference.getStoredUCConfig();
                            Log.d(TAG, "end decrypt config");
                            // If the stored configuration parses, SIP starts right away, and
                            // loginType becomes QUICK_LOGIN_INIT_SIP so later initSIP calls only
                            // update the engine config. Any parse exception is ignored and the XSI
                            // login proceeds as usual.
                            try {
                                UCConfiguration tempConfig = UCConfigurationParser.loadConfigFromString(tempConfigXML);
                                if (tempConfig != null) {
                                    ClientCommonApplication.getInstance().setUCConfiguration(tempConfig);
                                    configurationXml = tempConfigXML;
                                    initSIP();
                                    ConnectionManager.this.loginType = QUICK_LOGIN_INIT_SIP;
                                }

                            } catch (Exception e) {
                            }
                        }
                    }
                }

                //prepare quick login data
                xsiLogin();
            }

            // Fetches supported services, checks the license, picks an access device, downloads
            // its configuration and hands over to handleConfiguration. Credential errors give the
            // wrong-credentials message. Any other XsiException falls back to dmLogin.
            private void xsiLogin() {
                ClientCommonApplication.getInstance().setIsOldLoginType(false);
                XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
                try {
                    callSettingsData = xsiRequestManager.getCallSettingsSupportedServicesRequest();
                } catch (MissingCredentialsException | UnauthorizedXsiException e) {
                    onLoginFailed(R.string.login_failed_wrong_username_and_or_password);
                    return;
                } catch (XsiException e) {
                    dmLogin();
                    return;
                }
                if (callSettingsData != null) {
                    String licenseName;
                    String cfgName;
                    if (app.isTablet()) {
                        licenseName = callSettingsData.getBusinessCommunicatorTabletLicense();
                        cfgName = "tablet-config.xml";
                    } else {
                        licenseName = callSettingsData.getBusinessCommunicatorMobileLicense();
                        cfgName = "mobile-config.xml";
                    }
                    if (licenseName == null) {
                        onLoginFailed(R.string.login_failed_invalid_license);
                    } else {
                        // In device-lock builds the configuration file is named after the value
                        // from DeviceUtils.getBWMACNumber with ".xml" appended, instead of the
                        // tablet or mobile file name.
                        if (UCBuildTimeProperties.DEVICE_LOCK) {
                            cfgName = DeviceUtils.getBWMACNumber(app) + ".xml";
                        }

                        LicenseManager.getInstance().setLicense(licenseName);
                        LicenseManager.getInstance().populateLicenses(callSettingsData);
                        ArrayList<AccessDevice> accessDevices = null;
                        AccessDevice selectedDevice = null;
                        // A failing access-device request is treated the same as an empty list.
                        try {
                            accessDevices = xsiRequestManager.getAccessDevices();
                        } catch (XsiException e) {
                        }
                        if (accessDevices == null || accessDevices.isEmpty()) {
                            onLoginFailed(R.string.login_failed_no_device_assigned_to_the_user);
                            return;
                        }
                        // The first device whose type matches tablet or mobile, according to the
                        // app, is the one used.
                        for (AccessDevice device : accessDevices) {
                            if (app.isTablet()) {
                                if (device.isDeviceTablet(UCBuildTimeProperties.DEVICE_TYPE_TABLET)) {
                                    selectedDevice = device;
                                    break;
                                }
                            } else {
                                if (device.isDeviceMobile(UCBuildTimeProperties.DEVICE_TYPE_MOBILE)) {
                                    selectedDevice = device;
                                    break;
                                }
                            }
                        }

                        if (selectedDevice == null) {
                            onLoginFailed(R.string.login_failed_no_device_assigned_to_the_user);
                            return;
                        }
                        // The URL is the device type URL with the file name appended directly; no
                        // separator is added. The device's own credentials are used for the
                        // download.
                        if (downloadConfiguration(selectedDevice.getDeviceTypeUrl() + cfgName,
                                selectedDevice.getUserName(), selectedDevice.getPassword())) {
                            handleConfiguration();
                        } else {
                            if (UCBuildTimeProperties.DEVICE_LOCK) {
                                onLoginFailed(R.string.failed_to_retrieve_config);
                            } else {
                                onLoginFailed(R.string.login_failed);
                            }
                        }
                    }
                }
            }

            // Fallback used when the services request fails for a reason other than credentials.
            // It sets a fixed license, downloads the configuration from the stored server URL with
            // the last logged-in credentials, marks the old login type, and then requires the
            // services request to succeed.
            private void dmLogin() {
                LicenseManager.getInstance().setLicense("broadtouch business communicator mobile - video");
                if (downloadConfiguration(UCSharedPreference.getServerUrl(),
                        UCSharedPreference.getLastLoggedInUser(), app.getLastLoggedInPassword())) {
                    ClientCommonApplication.getInstance().setIsOldLoginType(true);
                    try {
                        callSettingsData = app.getXsiRequestManager().getCallSettingsSupportedServicesRequest();
                        LicenseManager.getInstance().populateLicenses(callSettingsData);
                    } catch (XsiException e) {
                        onLoginFailed(R.string.login_failed);
                        return;
                    }
                    handleConfiguration();
                } else {
                    onLoginFailed(R.string.login_failed);
                }
            }

            // Applies the downloaded configuration. It recreates the push managers and unregisters
            // any push kind the configuration disables. It starts SIP for a quick login that had
            // no stored data, then either continues to the emergency checks or asks listeners for
            // permissions.
            private void handleConfiguration() {
                boolean disablePNs = false,
                        disableChatPNs = false;

                app.getPushNotificationsManager().recreateXsiManager();
                app.getPushNotificationsManager().recreateUmsManager();
                if (!app.getUCConfiguration().arePushNotificationsEnabled()) {
                    disablePNs = true;
                }
                if (!app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
                    disableChatPNs = true;
                }
                // Restore info is dropped only when both push kinds are disabled, since it feeds
                // the push restore in verifyLoginCompleted.
                if (disablePNs && disableChatPNs && UCSharedPreference.hasRestoreInfo()) {
                    UCSharedPreference.clearRestoreInfo();
                }
                if (disablePNs) {
                    pnState = STATE_DISCONNECTED;
                    if (!TextUtils.isEmpty(UCSharedPreference.getRegistrationId())) {
                        // Unregistering an existing registration turns the attempt into a full
                        // login. initSIP then runs a full engine init, and success is reported to
                        // login listeners rather than as a connectivity change.
                        ConnectionManager.this.loginType = FULL_LOGIN;
                        Intent intentPN = new Intent(app, UCOneRegistrationIntentService.class);
                        intentPN.setAction("action_unregister_call");
                        app.startService(intentPN);
                    }
                }
                if (disableChatPNs) {
                    pnChatState = STATE_DISCONNECTED;
                    if (!TextUtils.isEmpty(UCSharedPreference.getUmsRegistrationId())) {
                        ConnectionManager.this.loginType = FULL_LOGIN;
                        Intent intentPN = new Intent(app, UCOneRegistrationIntentService.class);
                        intentPN.setAction("action_unregister_chat");
                        app.startService(intentPN);
                    }
                }
                // QUICK_LOGIN still holding here means the stored-data path did not start SIP, so
                // SIP is started now from the downloaded configuration.
                if (ConnectionManager.this.loginType == QUICK_LOGIN) {
                    initSIP();
                    ConnectionManager.this.loginType = QUICK_LOGIN_INIT_SIP;
                }
                boolean isRestoreSession = UCSharedPreference.hasRestoreInfo();
                // A restored session goes straight on even without all permissions. Otherwise
                // login pauses until onPermissionsHandled is called.
                if (app.getPermissionManager().hasAllPermissions() || isRestoreSession) {
                    handleShowEmergencyDialog();
                } else {
                    synchronized (loginListeners) {
                        for (LoginEventsListener loginEventsListener : loginListeners) {
                            loginEventsListener.onPermissionsRequired();
                        }
                    }
                }
            }

            // Resets the three login states, so isLoggingIn turns false, and gives every login
            // listener the localized message. The push states are not touched.
            private void onLoginFailed(int messageResourceId) {
                xsiState = STATE_DISCONNECTED;
                sipState = STATE_DISCONNECTED;
                xmppState = STATE_DISCONNECTED;
                synchronized (loginListeners) {
                    for (LoginEventsListener loginEventsListener : loginListeners) {
                        loginEventsListener.onLoginFailed(app.getString(messageResourceId));
                    }
                }
            }
        };
        loginThread.start();

    }

    /**
     * Chooses one of three outcomes. If the emergency confirmation dialog is due, listeners are
     * asked to confirm. Otherwise, if location update at login is enabled, listeners are asked to
     * update the location. Otherwise all three channels start. A restored session always takes the
     * last branch.
     */
    private void handleShowEmergencyDialog() {
        boolean isRestoreSession = UCSharedPreference.hasRestoreInfo();
        if (shouldShowEmergencyDialog() && !isRestoreSession) {
            onLoginRequiresConfirmation();
        } else if (app.getUCConfiguration().isEnableUpdateEmergencyLocationAtLogin() && !isRestoreSession) {
            // isBasic is true when the configuration does not require the location update, and
            // false when it does.
            if(app.getUCConfiguration().isUpdateEmergencyLocationRequired()) {
                onLoginUpdateEmergencyLocation(false);
            } else{
                onLoginUpdateEmergencyLocation(true);
            }
        } else {
            // initSIP runs on the caller's thread up to the point where loginSIP spawns its own
            // thread. initXMPP and initXSI start their own threads.
            initSIP();
            initXMPP();
            initXSI(callSettingsData);
        }
    }

    private void onLoginRequiresConfirmation() {
        synchronized (loginListeners) {
            for (LoginEventsListener loginEventsListener : loginListeners) {
                loginEventsListener.onLoginRequiresConfirmation();
            }
        }
    }

    private void onLoginUpdateEmergencyLocation(boolean isBasic) {
        synchronized (loginListeners) {
            for (LoginEventsListener loginEventsListener : loginListeners) {
                loginEventsListener.onLoginUpdateEmergencyLocation(isBasic);
            }
        }
    }

    /**
     * Clears the chat manager first. When XMPP is disabled, its failure callback is invoked
     * directly so xmppState leaves the waiting state and verifyLoginCompleted can finish.
     */
    private void initXMPP() {
        MockMSRPChatManager.getInstance().clear();
        if (app.isXmppEnabled()) {
            loginXMPP(false);
        } else {
            onXMPPConnectionFailed();
        }
    }

    /**
     * Chooses among three paths. After a quick-login SIP start, only the engine config is updated.
     * With SIP enabled, the engine is initialized and then logged in. With SIP disabled, or in
     * VoIP mode that is configured but not active, SIP is marked disconnected and
     * verifyLoginCompleted runs straight away.
     */
    private void initSIP() {
        if (loginType == QUICK_LOGIN_INIT_SIP && app.isSipEnabled()) {
            app.getTPJniManager().updateConfig(configurationXml);
        } else {
            if (app.isSipEnabled()) {
                // Each fresh engine init clears this flag; the SIP callbacks set it again.
                hasValidCredentials = false;
                app.getTPJniManager().init(configurationXml, CommonFunction.generateUserAgent(app), app.getFilesDir().getPath(),
                        app.getUCConfiguration().arePushNotificationsEnabled());

                if (app.getUCConfiguration().isVoipModeEnabled() && !UCSharedPreference.isVoipModeActive()) {
                    // Forcing FULL_LOGIN makes verifyLoginCompleted report to login listeners even
                    // when SIP is skipped.
                    loginType = FULL_LOGIN;
                    sipState = STATE_DISCONNECTED;
                    verifyLoginCompleted();
                } else {
                    loginSIP();
                }
            } else {
                loginType = FULL_LOGIN;
                sipState = STATE_DISCONNECTED;
                verifyLoginCompleted();
            }
        }
    }

    /**
     * Every XSI request here is optional and its failure is ignored. Once the thread finishes,
     * xsiState is connected, so a login that reaches this point takes the success branch of
     * verifyLoginCompleted as soon as SIP and XMPP settle.
     */
    private void initXSI(final CallSettingsData callSettingsData) {
        Thread initXSIThread = new Thread("initXSIThread") {
            @Override
            public void run() {
                Log.v(TAG, "[reconnect] initXSI");
                XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
                try {
                    UserProfileData userProfile = xsiRequestManager.getProfileRequest();
                    ClientCommonApplication.getInstance().setUserProfileData(userProfile);
                } catch (XsiException e) {

                }

                try {
                    BroadWorksVersion broadWorksVerison = xsiRequestManager.getVersion();
                    CallSettings.getInstance().setBroadWorksVersion(broadWorksVerison);
                    Log.d(TAG, "BW Version: " + broadWorksVerison);
                } catch (XsiException e1) {
                }

                if (callSettingsData != null) {
                    // This depends on the version fetched just above, so the version request must
                    // come first. Without call settings, the enabled-services step is skipped.
                    CallSettings.getInstance().setServiceInfo(xsiRequestManager.getBroadWorksEnabledServicesRequest(callSettingsData, CallSettings.getInstance().isBroadWorksVersionAbove20()));
                }
                // Fetch the call recording mode when the service is supported
                if (callSettingsData != null && callSettingsData.isFeatureSupported(219)) {
                    // The recording mode is requested only when the call settings list feature 219
                    // as supported.
                    try {
                        CallRecordingManager.getInstance().setMode(xsiRequestManager.getCallRecordingModeServiceRequest());
                    } catch (XsiException e) {
                    }
                }

                // Fetch Feature Access Codes
                UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
                // Feature access codes are fetched only when call park, call pull or call push
                // notifications are enabled.
                if (config.isCallParkEnabled() || config.isCallPullEnabled()
                        || config.arePushNotificationsEnabled()) {
                    try {
                        ClientCommonApplication.getInstance().setFeatureAccessCodes(xsiRequestManager.getFACServiceRequest());
                    } catch (XsiException e) {
                    }
                }
                xsiState = STATE_CONNECTED;
                Log.v(TAG, "[reconnect] initXSI - connected");
                verifyLoginCompleted();
                ClientCommonApplication.getInstance().getMyRoomDataManager().storeOwnConferenceData();
            }
        };
        initXSIThread.start();
    }

    /**
     * Returns true when the confirmation dialog is enabled and is either still due once or
     * recurring, or when the device lacks phone capabilities and the configuration asks for the
     * emergency-dialing warning. Example: dialog enabled, already shown and not recurring, on a
     * phone-capable device, gives false.
     */
    private boolean shouldShowEmergencyDialog(){
        return (ClientCommonApplication.getInstance().getUCConfiguration().isConfirmationDialogEnabled()
                &&(UCSharedPreference.shouldShowConfirmationDialog()
                || ClientCommonApplication.getInstance().getUCConfiguration().isConfirmationDialogRecurring()))
                || (!ContextUtils.hasPhoneCapabilities(app)
                && ClientCommonApplication.getInstance().getUCConfiguration().shouldShowWarningDialogForEmergencyDialing());
    }

    /**
     * Only flags the cancel; threads already running keep going. verifyLoginCompleted later either
     * logs out (if anything connected) or reports the canceled message for a full login.
     */
    public void cancelLogin(LoginEventsListener loginListener) {
        isCancel = true;
        addLoginListener(loginListener, loginType);
    }

    /**
     * Stops reconnection, handles push teardown and clears the event listeners. SIP and XMPP are
     * set to wait for logout so their disconnect callbacks reach verifyLogoutCompleted; XSI is
     * simply marked disconnected on the logout thread.
     */
    public void logout(LoginEventsListener logoutListener) {
        Log.d(TAG, "[reconnect] logout");
        stopReconnectThread();
        // With call push enabled, restore info is cleared and an unregister is started. Otherwise
        // any existing XsiManager is detached and released, and exceptions are ignored.
        if (app.getUCConfiguration().arePushNotificationsEnabled()) {
            UCSharedPreference.clearRestoreInfo();
            Intent intentPN = new Intent(app, UCOneRegistrationIntentService.class);
            intentPN.setAction("action_unregister_call");
            app.startService(intentPN);
            pnState = STATE_DISCONNECTED;
        } else {
            try {
                XsiManager xsiManager = app.getPushNotificationsManager().getXsiManager();
                if (xsiManager != null) {
                    app.getPushNotificationsManager().clearXsiManager();
                    xsiManager.release();
                }
            } catch (Exception e) {
            }
        }
        if (app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
            UCSharedPreference.clearRestoreInfo();
            Intent intentPN = new Intent(app, UCOneRegistrationIntentService.class);
            intentPN.setAction("action_unregister_chat");
            app.startService(intentPN);
            pnChatState = STATE_DISCONNECTED;
        } else {
            try {
                UmsManager umsManager = app.getPushNotificationsManager().getUmsManager();
                if (umsManager != null) {
                    app.getPushNotificationsManager().clearUmsManager();
                    umsManager.release();
                }
            } catch (Exception e) {
            }
        }
        // The event listeners are cleared before teardown starts, so UI components get no
        // connectivity changes during logout.
        connectionEventListeners.clear();
        isConnectionLostNotified = false;
        callSettingsData = null;
        // These states are set before the thread starts, so that any disconnect callback from SIP
        // or XMPP is handled as a logout result.
        sipState = STATE_WAITING_LOGOUT_RESULT;
        xmppState = STATE_WAITING_LOGOUT_RESULT;
        // A null listener, as passed by the cancel path in verifyLoginCompleted, is ignored by
        // addLoginListener.
        addLoginListener(logoutListener, loginType);
        Thread logoutThread = new Thread("logoutThread") {
            @Override
            public void run() {
                // logoutSIP and logoutXMPP each start their own thread, so this thread only
                // dispatches them.
                logoutSIP();
                MockMSRPChatManager.getInstance().clear();
                logoutXMPP();
                xsiState = STATE_DISCONNECTED;
            }
        };
        logoutThread.start();
    }

    /**
     * The single-disconnect states keep checkConnectivityState from bringing XMPP back, and
     * reconnectXMPP skips SINGLE_DISCONNECTING.
     */
    public void logoutXMPPOnly() {
        xmppState = STATE_SINGLE_DISCONNECTING;
        for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
            connectionEventListener.onLogoutXmppOnlyStarted();
        }
        logoutXMPP();
    }

    /**
     * SINGLE_CONNECTING makes onXMPPConnected report onXmppOnlyConnect, and makes a failure report
     * onXmppOnlyConnectFailed.
     */
    public void loginXMPPOnly() {
        xmppState = STATE_SINGLE_CONNECTING;
        for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
            connectionEventListener.onLoginXmppOnlyStarted();
        }
        loginXMPP(true);
    }

    /**
     * From connected, XMPP is closed. From disconnected, it goes straight to
     * background-disconnected. From a connecting state, it is only marked
     * background-disconnecting: onXMPPConnected then logs out, and onXMPPConnectionFailed settles
     * it as background-disconnected. Other states are left alone.
     */
    public synchronized void logoutXMPPOnBackground() {
        if (xmppState == STATE_CONNECTED) {
            xmppState = STATE_BACKGROUND_DISCONNECTING;
            logoutXMPP();
        } else if (xmppState == STATE_DISCONNECTED) {
            xmppState = STATE_BACKGROUND_DISCONNECTED;
        } else if (xmppState == STATE_FOREGROUND_CONNECTING
                || xmppState == STATE_SINGLE_CONNECTING
                || xmppState == STATE_RECONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTING;
        }
    }

    /**
     * This is synchronized with logoutXMPPOnBackground. If a background close is still in
     * progress, only the state changes, and onXMPPDisconnected sees FOREGROUND_CONNECTING and logs
     * in again once the close completes.
     */
    public synchronized void loginXMPPOnForeground() {
        if (xmppState == STATE_BACKGROUND_DISCONNECTED) {
            xmppState = STATE_FOREGROUND_CONNECTING;
            loginXMPP(true);
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING) {
            xmppState = STATE_FOREGROUND_CONNECTING;
        }
    }

    /**
     * When XMPP is not connected, onXMPPDisconnected is called directly, so the state machine
     * advances the same way it would after a real close.
     */
    private void logoutXMPP() {
        Thread logoutThread = new Thread("logoutXMPPThread") {
            @Override
            public void run() {
                Log.d(TAG, "[reconnect] logoutXMPP");
                XmppManager xmppManager = app.getXmppManager();
                if (app.isXmppConnected()) {
                    xmppManager.closeXmpp();
                } else {
                    onXMPPDisconnected();
                }
            }
        };
        logoutThread.start();
    }

    /**
     * When SIP is not connected, onDisconnected is called directly, so a SIP that is already down
     * still completes a logout.
     */
    private void logoutSIP() {
        Thread logoutThread = new Thread("logoutSIPThread") {
            @Override
            public void run() {
                Log.d(TAG, "[reconnect] logoutSIP");
                if (app.isSipConnected()) {
                    app.getTPJniManager().disconnectSip();
                    app.getSipCallManager().onSipConnectionLost();
                } else {
                    onDisconnected();
                }
            }
        };
        logoutThread.start();
    }

    /**
     * An empty URL returns false without any request. On success the parsed configuration is
     * installed in the app and its raw text kept in configurationXml. Any Throwable is logged and
     * gives false.
     */
    private boolean downloadConfiguration(String urlString, String userName, String password) {
        if (!TextUtils.isEmpty(urlString)) {
            Reader configFile = null;
            try {
                Log.v(TAG, "[reconnect] downloadConfiguration in with URL=" + urlString);
                XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
                configFile = xsiRequestManager.downloadConfiguration(urlString, userName, password);
                String configXML = getString(configFile);
                if (configXML != null) {
                    UCConfiguration config = loadConfigurationFromString(configXML);
                    if (config != null) {
                        app.setUCConfiguration(config);
                        configurationXml = configXML;
                        return true;
                    }
                }
            } catch (Throwable ex) {
                Log.e(TAG, "[reconnect] downloadConfiguration exception", ex);
            }
        }
        return false;
    }

    private void notifyLoginSuccess() {
        synchronized (loginListeners) {
            for (LoginEventsListener loginEventsListener : loginListeners) {
                loginEventsListener.onLoginSuccess();
            }
        }
    }

    /**
     * Number of characters read per call in getString.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Reads until read returns -1, then closes the reader. Example: 40000 characters arrive as
     * reads of at most 16384 each, for instance 16384, 16384 and 7232. On empty input it returns
     * an empty string.
     */
    private static String getString(Reader reader) throws IOException {
        char[] arr = new char[BUFFER_SIZE];
        StringBuilder buffer = new StringBuilder();
        int numCharsRead;
        while ((numCharsRead = reader.read(arr, 0, arr.length)) != -1) {
            buffer.append(arr, 0, numCharsRead);
        }
        reader.close();
        return buffer.toString();
    }

    /**
     * Turns any parse exception into null, which downloadConfiguration treats as a failed
     * download.
     */
    private UCConfiguration loadConfigurationFromString(String xml) {
        UCConfiguration config;
        try {
            config = UCConfigurationParser.loadConfigFromString(xml);
        } catch (Exception e) {
            Log.e(TAG, "[reconnect]", e);
            config = null;
        }
        return config;
    }

    /**
     * Passes this manager as the XMPP listener together with the current backoff timeout.
     * isReconnect is false only for the initial login from initXMPP.
     */
    private void loginXMPP(final boolean isReconnect) {
        Thread loginXMPPThread = new Thread("loginXMPPThread") {
            @Override
            public void run() {
                Log.v(TAG, "[reconnect] loginXMPP");
                XmppManager xmppManager = app.getXmppManager();
                xmppManager.loginXmpp(ConnectionManager.this, xmppTimeout, isReconnect);
            }
        };
        loginXMPPThread.start();
    }

    /**
     * This holds the manager's monitor, the same one used by verifyLoginCompleted, the XMPP
     * background and foreground switches, and updateNetworkState. GPS registration and the header
     * update run before the network state refresh and the SIP connect.
     */
    private void loginSIP() {
        Thread loginSIPThread = new Thread("loginSIPThread") {
            @Override
            public void run() {
                synchronized (ConnectionManager.this) {
                    Log.v(TAG, "[reconnect] loginSIP");

                    app.getPaniHeaderInfoProvider().registerForGPSEvents();
                    app.getPaniHeaderInfoProvider().updatePaniHeaderInfo();
                    networkReciever.updateNetworkState();
                    if (app.getTPJniManager().connectSip()) {
                        Log.d(TAG, "[reconnect] connectSip executed!");
                    }
                }
            }
        };
        loginSIPThread.start();
    }

    /**
     * Returns early while any of XSI, SIP or XMPP is still waiting. If at least one is connected,
     * the login succeeds. Example: XSI connected with SIP and XMPP disconnected still counts as
     * success. Otherwise a full login gets a failure or cancel message and the SIP engine is
     * unloaded.
     */
    private synchronized void verifyLoginCompleted() {
        Log.v(TAG, "[reconnect] verifyLoginCompleted");
        if (xsiState == STATE_WAITING_LOGIN_RESULT ||
                sipState == STATE_WAITING_LOGIN_RESULT ||
                xmppState == STATE_WAITING_LOGIN_RESULT) {
            return;
        }
        if (xsiState == STATE_CONNECTED ||
                sipState == STATE_CONNECTED ||
                xmppState == STATE_CONNECTED) {

            // The network receiver is registered only here, after a successful login.
            app.registerReceiver(networkReciever, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));

            // Canceling after something connected runs a full logout, and verifyLogoutCompleted
            // then reports the cancel.
            if (isCancel) {
                logout(null);
            } else {
                app.setLoggedIn(true);
                WiFiWakeService.setAlarm(app);
                app.notifyActivityStateChanged();

                boolean disablePNs = false,
                        disableChatPNs = false;
                if (!app.getUCConfiguration().arePushNotificationsEnabled()) {
                    disablePNs = true;
                }
                if (!app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
                    disableChatPNs = true;
                }
                // With restore info, user settings are restored and each enabled push kind counts
                // as connected if its stored token is non-empty; its manager is fetched in that
                // case. Without restore info, the configuration and settings are saved and
                // registration is started for each enabled kind.
                if (!disablePNs || !disableChatPNs) {
                    if (UCSharedPreference.hasRestoreInfo()) {
                        UCSharedPreference.restoreUserSettings();
                        if (!disablePNs) {
                            pnState = TextUtils.isEmpty(UCSharedPreference.getToken()) ?
                                    STATE_DISCONNECTED : STATE_CONNECTED;
                            if (pnState == STATE_CONNECTED) {
                                try {
                                    app.getPushNotificationsManager().getXsiManager();
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (!disableChatPNs) {
                            pnChatState = TextUtils.isEmpty(UCSharedPreference.getUmsToken()) ?
                                    STATE_DISCONNECTED : STATE_CONNECTED;
                            if (pnChatState == STATE_CONNECTED) {
                                try {
                                    app.getPushNotificationsManager().getUmsManager();
                                } catch (Exception e) {
                                }
                            }
                        }
                    } else {
                        UCSharedPreference.storeRestoreInfo(configurationXml, callSettingsData);
                        if (!disablePNs) {
                            Intent intentPN = new Intent(app, UCOneRegistrationIntentService.class);
                            intentPN.setAction("action_register_call");
                            app.startService(intentPN);
                            pnState = STATE_WAITING_LOGIN_RESULT;
                        }
                        if (!disableChatPNs) {
                            Intent intentPN = new Intent(app, UCOneRegistrationIntentService.class);
                            intentPN.setAction("action_register_chat");
                            app.startService(intentPN);
                            pnChatState = STATE_WAITING_LOGIN_RESULT;
                        }
                    }
                }
                // Cleared once it has been saved with the restore info or is no longer needed.
                configurationXml = null;
                // A quick login was already reported, either by handleNewLoginType or by
                // onConnected, so it only sends a connectivity change.
                if (loginType == FULL_LOGIN) {
                    notifyLoginSuccess();
                } else {
                    for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                        connectionEventListener.onConnectivityChange();
                    }
                }
                // Reconnection starts only if SIP has shown valid credentials.
                if (hasValidCredentials) {
                    startReconnectThread();
                }
            }
        } else {
            // The failure and cancel messages go only to full logins. Any other mode just unloads
            // the engine and resets.
            if (isCancel) {
                isCancel = false;
                if (loginType == FULL_LOGIN) {
                    synchronized (loginListeners) {
                        for (LoginEventsListener loginListener : loginListeners) {
                            loginListener.onLoginFailed(app.getString(R.string.login_canceled));
                        }
                    }
                }
            } else {
                if (loginType == FULL_LOGIN) {
                    synchronized (loginListeners) {
                        for (LoginEventsListener loginListener : loginListeners) {
                            loginListener.onLoginFailed(app.getString(R.string.login_failed));
                        }
                    }
                }
            }

            if (app.isSipEnabled()) {
                app.getTPJniManager().unload();
            }
        }
        // This runs on every non-early return, success or failure.
        loginType = PENDING_LOGIN;
    }

    /**
     * Only SIP and XMPP are checked. Whichever of their logout callbacks arrives second triggers
     * the logged-out handling and the listener callbacks.
     */
    private synchronized void verifyLogoutCompleted() {
        Log.v(TAG, "[reconnect] verifyLogoutCompleted");
        if (sipState == STATE_DISCONNECTED && xmppState == STATE_DISCONNECTED) { //only check for sip and xmpp
            ClientCommonApplication.getInstance().setLoggedIn(false);
            WiFiWakeService.cancelAlarm(app);
            if (isCancel) {
                isCancel = false;
                synchronized (loginListeners) {
                    for (LoginEventsListener loginListener : loginListeners) {
                        loginListener.onLoginFailed(app.getString(R.string.login_canceled));
                    }
                }
            } else {
                synchronized (loginListeners) {
                    for (LoginEventsListener loginListener : loginListeners) {
                        loginListener.onLogoutSuccess();
                    }
                }
            }
        }
    }

    /**
     * Called on each reconnect-thread tick. With a network, it refreshes DNS, restarts each
     * channel that should be up but is not, and stops the thread once nothing needs restarting.
     * Without a network, it notifies the UI once and stops the thread, and the network receiver
     * starts it again later.
     */
    private void checkConnectivityState() {
        Log.d(TAG, "[reconnect] checkConnectivityState");
        if (hasNetworkConnectivity()) {
            //refresh dns
            refreshDNS();

            Log.d(TAG, "[reconnect] hasNetwork");
            // XMPP counts as needing reconnect unless it was deliberately disconnected, either for
            // the background or through the single-channel calls.
            boolean isXMPPDisconnected = !app.isXmppConnected() && app.isXmppEnabled()
                    && xmppState != STATE_BACKGROUND_DISCONNECTED
                    && xmppState != STATE_BACKGROUND_DISCONNECTING
                    && xmppState != STATE_SINGLE_DISCONNECTED
                    && xmppState != STATE_SINGLE_DISCONNECTING;
            // SIP is skipped when VoIP mode is configured but not active, matching what initSIP
            // does.
            boolean isSipDisconnected = !app.isSipConnected() && app.isSipEnabled()
                    &&(!app.getUCConfiguration().isVoipModeEnabled()
                    || UCSharedPreference.isVoipModeActive());
            // Only an explicit disconnected push state is retried; waiting and reconnecting states
            // are left to the registration callbacks.
            boolean arePNDisconnected = app.getUCConfiguration().arePushNotificationsEnabled() && pnState == STATE_DISCONNECTED;
            boolean areChatPNDisconnected = app.getUCConfiguration().arePushNotificationsForChatEnabled() && pnChatState == STATE_DISCONNECTED;
            Log.d(TAG, "[reconnect] checkConnectivityState isXMPPDisconnected "
                    + isXMPPDisconnected + " isSipDisconnected " + isSipDisconnected
                    + " arePNDisconnected " + arePNDisconnected
                    + " areChatPNDisconnected " + areChatPNDisconnected);
            if (isXMPPDisconnected || isSipDisconnected || arePNDisconnected || areChatPNDisconnected) {
                if (isXMPPDisconnected) {
                    reconnectXMPP();
                }
                if (isSipDisconnected) {
                    reconnectSIP();
                }
                if (arePNDisconnected) {
                    reconnectPN();
                }
                if (areChatPNDisconnected) {
                    reconnectPNChat();
                }
            } else {
                stopReconnectThread();
            }
        } else {
            notifyUI();
            stopReconnectThread();
        }
    }

    /**
     * Acts only when SIP is enabled, and only once per loss until onConnected or logout resets the
     * flag.
     */
    private void notifyUI() {
        if (!isConnectionLostNotified && app.isSipEnabled()) {
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onConnectivityChange();
            }
            app.getSipCallManager().onSipConnectionLost();
            isConnectionLostNotified = true;
        }
    }

    /**
     * Starts nothing if a thread already exists or the app is not logged in.
     */
    private synchronized void startReconnectThread() {
        Log.v(TAG, "[reconnect] startReconnectThread");
        if (reconnectThread == null && app.isLoggedIn()) {
            reconnectThread = new ReconnectThread();
            reconnectThread.start();
        }
    }

    private synchronized void stopReconnectThread() {
        Log.v(TAG, "[reconnect] stopReconnectThread");
        if (reconnectThread != null) {
            reconnectThread.stopReconnectThread();
            reconnectThread = null;
        }
    }

    /**
     * Sleeps first and then checks. The interval doubles from 5000: 5000, 10000, 20000, 40000,
     * then stays at 60000.
     */
    private class ReconnectThread extends Thread {
        private static final int MAX_RECONNECT_INTERVAL = 60000; // 1m
        private static final int START_RECONNECT_INTERVAL = 5000; //5s
        private int reconnectInterval = START_RECONNECT_INTERVAL;
        private boolean shouldStop = false;

        /**
         * The interrupt cuts short the current sleep so the loop sees shouldStop right away.
         */
        public void stopReconnectThread() {
            Log.v(TAG, "[reconnect] stopReconnectThread");
            shouldStop = true;
            this.interrupt();
        }

        @Override
        public void run() {
            while (!shouldStop) {
                Log.v(TAG, "[reconnect] runReconnectThread loop");
                try {
                    Thread.sleep(reconnectInterval);
                } catch (InterruptedException e) {
                }
                // checkConnectivityState may stop this very thread through the outer
                // stopReconnectThread, so shouldStop is checked again after it.
                if (shouldStop) {
                    break;
                }
                checkConnectivityState();

                if (shouldStop) {
                    break;
                }
                if (reconnectInterval < MAX_RECONNECT_INTERVAL) {
                    Log.d(TAG, "[reconnect] ReconnectThread - increment timeout");
                    reconnectInterval *= 2;
                    if (reconnectInterval > MAX_RECONNECT_INTERVAL) {
                        reconnectInterval = MAX_RECONNECT_INTERVAL;
                    }
                }
            }
        }
    }

    /**
     * Skipped while a logout is pending. RECONNECTING makes the SIP callbacks treat the result as
     * a reconnect attempt.
     */
    private void reconnectSIP() {
        if (app.isSipEnabled() && sipState != STATE_WAITING_LOGOUT_RESULT) {
            Log.d(TAG, "[reconnect] reconnectSIP: oldSipState = " + sipState);
            sipState = STATE_RECONNECTING;
            loginSIP();
            notifyUI();
        }
    }

    /**
     * Skipped during logout and after a deliberate disconnect. SINGLE_CONNECTING is kept so that a
     * success is still reported as an XMPP-only connect.
     */
    private synchronized void reconnectXMPP() {
        if (app.isXmppEnabled()
                && xmppState != STATE_WAITING_LOGOUT_RESULT
                && xmppState != STATE_BACKGROUND_DISCONNECTING
                && xmppState != STATE_SINGLE_DISCONNECTING) {
            Log.d(TAG, "[reconnect] reconnectXMPP");
            if (xmppState != STATE_SINGLE_CONNECTING) {
                xmppState = STATE_RECONNECTING;
            }
            loginXMPP(true);
        }
    }

    /**
     * RECONNECTING blocks repeat starts until onPNRegisterSuccesfull or onPNRegisterFailed sets
     * the state again.
     */
    private void reconnectPN() {
        if (app.getUCConfiguration().arePushNotificationsEnabled() && pnState == STATE_DISCONNECTED) {
            Log.d(TAG, "[reconnect] reconnectPN");
            pnState = STATE_RECONNECTING;
            Intent intentPN = new Intent(app, UCOneRegistrationIntentService.class);
            intentPN.setAction("action_register_call");
            app.startService(intentPN);
        }
    }

    /**
     * RECONNECTING blocks repeat starts until onChatPNRegisterSuccesfull or onChatPNRegisterFailed
     * sets the state again.
     */
    private void reconnectPNChat() {
        if (app.getUCConfiguration().arePushNotificationsForChatEnabled() && pnChatState == STATE_DISCONNECTED) {
            Log.d(TAG, "[reconnect] reconnectPNChat");
            pnChatState = STATE_RECONNECTING;
            Intent intentPN = new Intent(app, UCOneRegistrationIntentService.class);
            intentPN.setAction("action_register_chat");
            app.startService(intentPN);
        }
    }

    /**
     * SIP engine callback. From connected, it marks SIP disconnected, starts reconnection and
     * notifies the UI. While waiting for login, it ends SIP's part of the login with credentials
     * counted as valid. From reconnecting, it retries. While waiting for logout, it completes the
     * logout through onDisconnected.
     */
    @Override
    public void onConnectionLost() {
        Log.v(TAG, "[reconnect] onConnectionLost: oldSipState = " + sipState);

        app.getPaniHeaderInfoProvider().unregisterForGPSEvents();

        if (sipState == STATE_CONNECTED) {
            sipState = STATE_DISCONNECTED;
            startReconnectThread();
            notifyUI();
        } else if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_DISCONNECTED;
            hasValidCredentials = true;
            loginType = FULL_LOGIN;
            verifyLoginCompleted();
        } else if (sipState == STATE_RECONNECTING) {
            sipState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (sipState == STATE_WAITING_LOGOUT_RESULT) {
            onDisconnected();
        }
    }

    @Override
    public void onConnectionFailed(int errorType) {
        Log.v(TAG, "[reconnect] onConnectionFailed: oldSipState = " + sipState + " , error = " + errorType);

        app.getPaniHeaderInfoProvider().unregisterForGPSEvents();

        // Error type 2 keeps the credential flag; every other type clears it, so
        // verifyLoginCompleted will not start reconnection.
        if (errorType != 2) {
            hasValidCredentials = false;
        }
        // A failed login attempt ends SIP's part of the login, and error types 3 and 4 also show a
        // toast. A failed reconnect only marks SIP disconnected; the reconnect thread is not
        // restarted here.
        if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_DISCONNECTED;
            loginType = FULL_LOGIN;
            verifyLoginCompleted();
            if (errorType == 3 || errorType == 4) {
                BackgroundToast.show(app, app.getString(R.string.wrong_sip_credentials_message));
            }
        } else if (sipState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] sip reconnected failed due to wrong credentials");
            sipState = STATE_DISCONNECTED;
        }
    }

    /**
     * When the login was waiting and this is a quick login that started SIP early, success is
     * reported here. COMPLETED_QUICK_LOGIN then makes verifyLoginCompleted send only a
     * connectivity change, not a second success. Reconnects, including single-channel ones, only
     * notify the event listeners.
     */
    @Override
    public void onConnected() {
        Log.v(TAG, "[reconnect] onConnected: oldSipState = " + sipState);
        if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_CONNECTED;
            if (loginType == QUICK_LOGIN_INIT_SIP) {
                loginType = COMPLETED_QUICK_LOGIN;
                app.setLoggedIn(true);
                WiFiWakeService.setAlarm(app);
                app.notifyActivityStateChanged();
                notifyLoginSuccess();
            }
            Log.v(TAG, "[reconnect] onConnected - SIP connected");

            verifyLoginCompleted();
        } else if (sipState == STATE_RECONNECTING
                || sipState == STATE_DISCONNECTED
                || sipState == STATE_SINGLE_CONNECTING) {
            Log.d(TAG, "[reconnect] sip reconnected");
            sipState = STATE_CONNECTED;
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onConnectivityChange();
            }
        }
        hasValidCredentials = true;
        isConnectionLostNotified = false;
    }

    /**
     * A disconnect while waiting for login ends SIP's login part. A disconnect while reconnecting
     * retries. A disconnect while waiting for logout unregisters the receiver, ignoring failure if
     * it was never registered, then completes the logout and unloads the engine. From connected,
     * it is handled as a connection loss. A single-channel disconnect only notifies the UI.
     */
    @Override
    public void onDisconnected() {
        Log.v(TAG, "[reconnect] onDisconnected: oldSipState = " + sipState);

        app.getPaniHeaderInfoProvider().unregisterForGPSEvents();

        if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_DISCONNECTED;
            hasValidCredentials = true;
            loginType = FULL_LOGIN;
            verifyLoginCompleted();
        } else if (sipState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] sip reconnected failed");
            sipState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (sipState == STATE_WAITING_LOGOUT_RESULT) {
            try {
                app.unregisterReceiver(networkReciever);
            } catch (Exception e) {
            }
            sipState = STATE_DISCONNECTED;
            verifyLogoutCompleted();
            if (app.isSipEnabled()) {
                app.getTPJniManager().unload();
            }
        } else if (sipState == STATE_CONNECTED) {
            onConnectionLost();
        } else if (sipState == STATE_SINGLE_DISCONNECTING) {
            notifyUI();
        }
    }

    /**
     * From connected, pending chats are stored for a later restore, listeners are notified,
     * presence is cleared and reconnection starts. While connecting, the loss counts as a failure.
     * While waiting for logout, it counts as a disconnect.
     */
    @Override
    public void onXMPPConnectionLost() {
        Log.v(TAG, "[reconnect] onXMPPConnectionLost");
        if (xmppState == STATE_CONNECTED) {
            xmppState = STATE_DISCONNECTED;
            MockMSRPChatManager.getInstance().storePendingChatBeans();
            notifyXmppConnectionLost();
            if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                ClientCommonApplication.getInstance().getXmppContactManager().clearPresenceInformation();
            }
            startReconnectThread();
        } else if (xmppState == STATE_WAITING_LOGIN_RESULT
                || xmppState == STATE_RECONNECTING
                || xmppState == STATE_FOREGROUND_CONNECTING
                || xmppState == STATE_SINGLE_CONNECTING) {
            onXMPPConnectionFailed();
        } else if (xmppState == STATE_WAITING_LOGOUT_RESULT) {
            onXMPPDisconnected();
        }
    }

    @Override
    public void onXMPPReconnected() {
        Log.v(TAG, "[reconnect] onXMPPReconnected");
        xmppState = STATE_CONNECTED;
        app.getOwnPresenceManager().onConnectionRestored();
        MockMSRPChatManager.getInstance().restorePendingChatBeans();
    }

    /**
     * Resets the timeout backoff. If the state says XMPP should be down, it is logged out again
     * and this returns without restoring presence. The remaining states, connected and
     * background-disconnected, keep their state and only notify listeners.
     */
    @Override
    public void onXMPPConnected() {
        Log.v(TAG, "[reconnect] onXMPPConnected");
        xmppTimeout = DEFAULT_XMPP_TIMEOUT;
        if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            xmppState = STATE_CONNECTED;
            Log.v(TAG, "[reconnect] onXMPPConnected - connected");
            // Chat push counts as connected only if it is enabled and a chat token is stored.
            boolean arePNForChatEnabled =
                    app.getUCConfiguration().arePushNotificationsForChatEnabled() &&
                            !TextUtils.isEmpty(UCSharedPreference.getUmsToken());
            if (arePNForChatEnabled) {
                pnChatState = STATE_CONNECTED;
            }
            verifyLoginCompleted();
        } else if (xmppState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] xmpp reconnected");
            xmppState = STATE_CONNECTED;
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onConnectivityChange();
            }
            MockMSRPChatManager.getInstance().restorePendingChatBeans();
        } else if (xmppState == STATE_SINGLE_CONNECTING) {
            xmppState = STATE_CONNECTED;
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onXmppOnlyConnect();
            }
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            xmppState = STATE_CONNECTED;
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING
                || xmppState == STATE_DISCONNECTED
                || xmppState == STATE_WAITING_LOGOUT_RESULT
                || xmppState == STATE_SINGLE_DISCONNECTING
                || xmppState == STATE_SINGLE_DISCONNECTED) {
            logoutXMPP();
            return;
        } else {
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onConnectivityChange();
            }
        }

        app.getOwnPresenceManager().onConnectionRestored();
    }

    /**
     * The timeout doubles before the state is checked, so the next login attempt waits longer
     * whatever the state was. Listeners are always notified of the loss.
     */
    @Override
    public void onXMPPConnectionFailed() {
        xmppTimeout *= 2;
        if (xmppTimeout > MAX_XMPP_TIMEOUT) {
            xmppTimeout = MAX_XMPP_TIMEOUT;
        }
        Log.v(TAG, "[reconnect] onXMPPConnectionFailed");
        if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            xmppState = STATE_DISCONNECTED;
            verifyLoginCompleted();
        } else if (xmppState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] xmpp reconnect failed");
            xmppState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (xmppState == STATE_SINGLE_CONNECTING) {
            xmppState = STATE_DISCONNECTED;
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onXmppOnlyConnectFailed();
            }
            startReconnectThread();
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            xmppState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTED;
        } else if (xmppState == STATE_SINGLE_DISCONNECTING) {
            xmppState = STATE_SINGLE_DISCONNECTED;
        }
        notifyXmppConnectionLost();
    }

    /**
     * The second chain checks the state as the first chain left it. A reconnect failure here only
     * marks XMPP disconnected and does not restart the reconnect thread.
     */
    @Override
    public void onXMPPConnectionUnauthorised() {
        Log.v(TAG, "[reconnect] onConnectionUnauthorised");
        if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            xmppState = STATE_DISCONNECTED;
            verifyLoginCompleted();
            synchronized (loginListeners) {
                for (LoginEventsListener loginListener : loginListeners) {
                    loginListener.onXMPPConnectionUnauthorised();
                }
            }
        } else if (xmppState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] xmpp reconnect failed");
            xmppState = STATE_DISCONNECTED;
        }
        if (xmppState == STATE_SINGLE_CONNECTING) {
            xmppState = STATE_DISCONNECTED;
            for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                connectionEventListener.onXmppOnlyConnectFailed();
            }
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            xmppState = STATE_DISCONNECTED;
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTED;
        }
        notifyXmppConnectionLost();
    }

    /**
     * Clears the stored XMPP credentials. From foreground-connecting, it logs in again and leaves
     * the state for onXMPPConnected to finish. Any state not listed is handled as a connection
     * loss and returns early, which keeps the pending chats that the loss handler stored.
     */
    @Override
    public void onXMPPDisconnected() {
        Log.v(TAG, "[reconnect] onXMPPDisconnected");
        xmppTimeout = DEFAULT_XMPP_TIMEOUT;
        app.getXmppManager().clearCredentials();
        if (xmppState == STATE_SINGLE_DISCONNECTING) {
            xmppState = STATE_SINGLE_DISCONNECTED;
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTED;
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            loginXMPP(true);
        } else if (xmppState == STATE_WAITING_LOGOUT_RESULT) {
            xmppState = STATE_DISCONNECTED;
            app.getXmppContactManager().clearAll(true);
            verifyLogoutCompleted();
        } else {
            onXMPPConnectionLost();
            return;
        }
        MockMSRPChatManager.getInstance().clearPendingChatBeans();
        notifyXmppConnectionLost();
    }

    /**
     * Tells presence the connection is gone, clears chats and notifies every event listener.
     */
    private void notifyXmppConnectionLost() {
        app.getOwnPresenceManager().onConnectionLost();
        MockMSRPChatManager.getInstance().clearChats();
        for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
            connectionEventListener.onConnectivityChange();
        }
    }

    public boolean hasNetworkConnectivity() {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean result = netInfo != null && netInfo.isConnected();
        Log.v(TAG, "[reconnect] hasNetwork " + result);
        return result;
    }

    /**
     * Returns the active network's type name, or an empty string when there is no active network.
     */
    public String getNetworkType() {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo == null ? "" : netInfo.getTypeName();
    }

    /**
     * Get the type of the active network
     *
     * @return the network type, or -1 if there is no active network
     */
    public int getNetworkTypeId() {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo == null ? -1 : netInfo.getType();
    }

    /**
     * Requested lazily and saved on success. A failed request returns null, and the next call
     * tries again.
     */
    public CallSettingsData getCallSettingsData() {
        if (callSettingsData == null) {
            try {
                callSettingsData = app.getXsiRequestManager().getCallSettingsSupportedServicesRequest();
                UCSharedPreference.storeCallSettings(callSettingsData);
            } catch (XsiException e) {
            }
        }
        return callSettingsData;
    }

    /**
     * Acts only with no reconnect thread running, while logged in, and with some enabled channel
     * down. It synchronizes on networkReciever, so login must have created it.
     */
    public void forceUpdateNetworkState() {
        synchronized (networkReciever) {
            if (reconnectThread == null && app.isLoggedIn()
                    && (app.isSipEnabled() && !app.isSipConnected() || app.isXmppEnabled() && !app.isXmppConnected())) {
                networkReciever.updateNetworkState();
            }
        }
    }

    /**
     * Remembers the last network ID and connected flag, and reacts only when either of them
     * changes.
     */
    private class NetworkReciever extends BroadcastReceiver {
        private String previousNetworkID = null;
        private boolean previousNetworkConnectedState = false;

        public NetworkReciever() {
            refreshDNS();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // request identify when network state changed
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // onReceive runs on the main thread, while updateNetworkState takes the manager's
                // lock and calls into the SIP engine, so it is moved to its own thread.
                new Thread() {
                    @Override
                    public void run() {
                        updateNetworkState();
                    }
                }.start();
            }
        }

        /**
         * On the first call previousNetworkID is null, so the ID comparison always differs and the
         * method acts. Example: a change from "WIFI:x" connected to "" disconnected also counts as
         * a change.
         */
        public void updateNetworkState() {
            synchronized (ConnectionManager.this) {
                Log.v(TAG, "[reconnect] onNetwork State change Receive");
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                String networkID = getNetworkID();

                boolean updateNetState = !networkID.equals(previousNetworkID) ||
                        isConnected != previousNetworkConnectedState;

                Log.v(TAG, "[reconnect] updateNetworkState -> isConnected: " + isConnected +
                        ", previousNetworkConnectedState: " + previousNetworkConnectedState +
                        ", networkID: " + networkID + ", previousNetworkID: " + previousNetworkID);

                if (updateNetState) {
                    Log.v(TAG, "[reconnect] onNetwork State change Receive: send net unavailable");
                    // SIP is told the network is gone before being told about the new one, so a
                    // switch between networks is reported as a drop followed by the new network.
                    if (app.isSipEnabled()) {
                        app.getTPJniManager().internetUnavailable();
                        if (isConnected) {
                            notifyInternetAvailable(activeNetwork.getTypeName(), networkID);
                        }
                    }
                    // XMPP is closed only on loss of connectivity. On a switch, the reconnect
                    // thread deals with it.
                    if (!isConnected && app.isXmppEnabled()) {
                        ClientCommonApplication.getInstance().getXmppManager().closeXmpp();
                    }

                    app.getXsiCallManager().internetUnavailable();
                    if (isConnected) {
                        app.getXsiCallManager().internetAvailable();
                        app.setIsCelluarNetwork(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
                    }
                    // Reconnection is not started while logout is pending.
                    if (sipState != STATE_WAITING_LOGOUT_RESULT
                            && xmppState != STATE_WAITING_LOGOUT_RESULT) {
                        startReconnectThread();
                    }

                    // The previous values are recorded only after the change has been acted on.
                    previousNetworkID = networkID;
                    previousNetworkConnectedState = isConnected;
                }
            }
        }

        /**
         * Maps the type name "WIFI" to 0, "MOBILE" to 1 and any other name to 2 for the engine
         * call.
         */
        private void notifyInternetAvailable(String currentNetworkType, String networkID) {
            int networkType;
            if (currentNetworkType.equals("WIFI")) {
                networkType = 0;
            } else if (currentNetworkType.equals("MOBILE")) {
                networkType = 1;
            } else {
                networkType = 2;
            }
            Log.v(TAG, "[reconnect] onNetwork State change Receive: send net available");
            app.getTPJniManager().internetAvailable(networkType, networkID);
        }

        /**
         * Returns an empty string when disconnected. A null extra info is appended as the text
         * "null", giving for example "MOBILE:null".
         */
        private String getNetworkID() {
            String networkID = "";
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected) {
                StringBuilder sb = new StringBuilder();
                sb.append(activeNetwork.getTypeName()).append(':').append(activeNetwork.getExtraInfo());
                networkID = sb.toString();
            }
            return networkID;
        }
    }

    /**
     * Re-reads the DNS resolver configuration on a separate thread so the caller does not wait for
     * it.
     */
    private void refreshDNS() {
        new Thread(){
            @Override
            public void run() {
                ResolverConfig.refresh();
            }
        }.start();
    }

    /**
     * Emergency location callback, forwarded to every login listener.
     */
    @Override
    public void onVerificationSuccessful() {
        Log.d(TAG, "onVerificationSuccessful");
        synchronized (loginListeners) {
            for (LoginEventsListener loginEventsListener : loginListeners) {
                loginEventsListener.onLocationVerificationSuccessfulUpdated();
            }
        }
    }

    /**
     * The error code is not forwarded; listeners only learn that verification failed.
     */
    @Override
    public void onVerificationFailed(int errorCode) {
        Log.d(TAG, "onVerificationFailed");
        synchronized (loginListeners) {
            for (LoginEventsListener loginEventsListener : loginListeners) {
                loginEventsListener.onLocationVerificationFailed();
            }
        }
    }

    /**
     * Forwards the URL returned by prependUserAndPassToUrl to every login listener.
     */
    @Override
    public void onRedirectUrl(String urlToRedirect) {
        Log.d(TAG, "onRedirectUrl");
        final String url = prependUserAndPassToUrl(urlToRedirect);
        synchronized (loginListeners) {
            for (LoginEventsListener loginEventsListener : loginListeners) {
                loginEventsListener.onRedirectUrl(url);
            }
        }

    }

    private String prependUserAndPassToUrl(String url) {
        ClientCommonApplication.getInstance().getUCConfiguration().getUpdateEmergencyLocationURL();
        return url;
    }

    @Override
    public void onWaitingForStatus() {
        Log.d(TAG, "onWaitingForStatus");
        synchronized (loginListeners) {
            for (LoginEventsListener loginEventsListener : loginListeners) {
                loginEventsListener.onWaitingForStatus();
            }
        }
    }

    /**
     * Builds the emergency verification configuration from the given credentials and the
     * configured URL, timeout and user agent. The new instance replaces emergencyCall. Either a
     * false start result or an exception reports onLocationVerificationFailed to listeners.
     */
    public void sendEmergencyLocationConfig(String username, String password) {
        final Call911Configuration call911Configuration = new Call911Configuration();
        call911Configuration.setIgnoreSslErrors(false);
        call911Configuration.setUserAgent(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserAgent());
        call911Configuration.setUsername(username);
        call911Configuration.setPassword(password);
        call911Configuration.setSessionRequestURL(app.getUCConfiguration().getUpdateEmergencyLocationURL());
        call911Configuration.setExpirationTimeout(app.getUCConfiguration().getUpdateEmergencyLocationVerificationTimeout());
        try {
            emergencyCall = new Call911(call911Configuration);
            emergencyCall.addEventsListener(this);
            if (!emergencyCall.startVerifyLocation()) {
                synchronized (loginListeners) {
                    for (LoginEventsListener loginEventsListener : loginListeners) {
                        loginEventsListener.onLocationVerificationFailed();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Call911 failed", e);
            synchronized (loginListeners) {
                for (LoginEventsListener loginEventsListener : loginListeners) {
                    loginEventsListener.onLocationVerificationFailed();
                }
            }
        }
    }

    /**
     * Releases the verification and clears the field, so later stopVerifyLocation calls do
     * nothing.
     */
    public void releaseEmergencyCall() {
        if (emergencyCall != null) {
            emergencyCall.release();
            emergencyCall = null;
        }
    }

    public void stopVerifyLocation() {
        if (emergencyCall != null) {
            emergencyCall.stopVerifyLocation(0);
        }
    }

    /**
     * A null listener is ignored. A listener that is already registered always passes its type to
     * handleNewLoginType. A new listener does so only while a login is in progress.
     */
    public void addLoginListener(LoginEventsListener loginListener, int loginType) {
        synchronized (loginListeners) {
            if (loginListener != null) {
                if (loginListeners.contains(loginListener)) {
                    handleNewLoginType(loginType);
                } else {
                    loginListeners.add(loginListener);
                    if (isLoggingIn()) {
                        handleNewLoginType(loginType);
                    }
                }
            }
        }
    }

    /**
     * Switches a running full login to a quick login, reporting success right away
     * when a configuration is already available and SIP is no longer pending.
     *
     * @param loginType the newly requested login type
     */
    private void handleNewLoginType(int loginType) {
        // Any other pair, such as quick over quick or any type over a pending login, leaves
        // loginType unchanged.
        if (loginType == QUICK_LOGIN && this.loginType == FULL_LOGIN) {
            this.loginType = loginType;
            if (app.hasUCConfiguration() && sipState != STATE_WAITING_LOGIN_RESULT) {
                app.setLoggedIn(true);
                WiFiWakeService.setAlarm(app);
                app.notifyActivityStateChanged();

                notifyLoginSuccess();
            }
        }
    }

    public void removeLoginListener(LoginEventsListener loginListener) {
        synchronized (loginListeners) {
            loginListeners.remove(loginListener);
        }
    }

    /**
     * Only XSI, SIP and XMPP are considered; the push states play no part.
     */
    public boolean isLoggingIn() {
        return xsiState == STATE_WAITING_LOGIN_RESULT
                || sipState == STATE_WAITING_LOGIN_RESULT
                || xmppState == STATE_WAITING_LOGIN_RESULT;
    }

    public void onPNRegisterSuccesfull() {
        pnState = STATE_CONNECTED;
        for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
            connectionEventListener.onConnectivityChange();
        }
    }

    /**
     * The disconnected state makes checkConnectivityState retry through reconnectPN.
     */
    public void onPNRegisterFailed() {
        pnState = STATE_DISCONNECTED;
        startReconnectThread();
        for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
            connectionEventListener.onConnectivityChange();
        }
    }

    /**
     * Waiting and reconnecting states make both this method and arePNConnected return false.
     */
    public boolean arePNDisconnected() {
        return pnState == STATE_DISCONNECTED;
    }

    public boolean arePNConnected() {
        return pnState == STATE_CONNECTED;
    }

    public boolean arePNForChatConnected() {
        return pnChatState == STATE_CONNECTED;
    }

    /**
     * Unlike onPNRegisterSuccesfull, this sends no connectivity change.
     */
    public void onChatPNRegisterSuccesfull() {
        pnChatState = STATE_CONNECTED;
    }

    public void onChatPNRegisterFailed() {
        pnChatState = STATE_DISCONNECTED;
        startReconnectThread();
    }

    /**
     * onConnected moves SIP_SINGLE_CONNECTING to connected and notifies listeners. loginSIP needs
     * the receiver that login creates.
     */
    public void loginSipOnly() {
        sipState = STATE_SINGLE_CONNECTING;
        loginSIP();
    }

    /**
     * For this state, onDisconnected only notifies the UI and leaves sipState unchanged.
     */
    public void logoutSipOnly() {
        sipState = STATE_SINGLE_DISCONNECTING;
        logoutSIP();
    }
}
