/*
 * Acts as the process-wide Android Application object. A static block loads the native telephony
 * libraries once, and onCreate returns early if that failed; otherwise it publishes the singleton
 * and sets up logging, language, call handling and the native stack. Most collaborators are built
 * lazily by getters that create them on first use under a class-level lock, and clearResources
 * drops the login-scoped ones on logout. setLoggedIn drives the login lifecycle. The
 * connection-state queries combine license checks, the UC configuration and the cellular flag. The
 * class also keeps a bounded per-user list of XMPP resources and runs a short timer that reports
 * background or usage state to the idle manager.
 */
package org.belrito.common.application;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.belrito.android.common.activity.LoginActivity;
import com.belrito.android.common.calls.MyRoomDataManager;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.connection.PaniHeaderInfoProvider;
import com.belrito.android.common.contacts.CallInfoLoader;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.android.common.module.CallIntentHelper;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.common.push.PushNotificationsManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.task.WakeLockManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.receiver.ScreenReceiver;
import com.belrito.android.service.NotificationService;
import com.belrito.android.utils.ExceptionHandler;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.FullJIDInfo;
import com.belrito.android.xmpp.IdleStateManager;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.bmeintegration.BMEIntegration;
import com.belrito.call911.Call911;
import com.belrito.cpuinfo.CpuInfo;
import com.belrito.dns.DnsUtils;
import com.belrito.uss.IUssLoggingCallbackListener;
import com.belrito.uss.UnifiedScreenSharing;
import com.belrito.xsicore.XsiManager;
import com.crashlytics.android.Crashlytics;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.CommonFunction;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.android.R;

/**
 * Holds the shared state of a session (voicemail and missed-call counters, password, profile,
 * configuration) next to the lazily created managers, so other code reaches all of them through
 * getInstance.
 */
@SuppressLint("NewApi")
public class ClientCommonApplication extends Application {

    /**
     * Names given to System.loadLibrary, which resolves each one to lib<name>.so in the app's
     * native library directory.
     */
    private static final String LIBRARY_GNUSTL_SHARED = "gnustl_shared";
    private static final String LIBRARY_TP2 = "tp2";
    private static final String LIBRARY_WEBRTC_DSP = "webrtcnative-jni";
    private static final String LIBRARY_TP2_JNI = "tp2_integration";
    private static final String LIBRARY_TP2_JNI_NEON = "tp2_integration_neon";
    private static final String LIBRARY_UC_COMMON_CORE = "uc-common-core";
    private static final String LIBRARY_USS_CLIENT = "ussclient";
    /**
     * Cap on stored resources per user@domain key; addResource evicts the oldest entry when a new
     * full JID arrives and the list already holds five.
     */
    private static final int MAX_XMPP_RESOURCE_LIST_SIZE = 5;
    /**
     * Assigned in onCreate only after the libraries load, so it stays null in a process where
     * loading failed.
     */
    private static ClientCommonApplication instance;
    private static final String TAG = Log.getTagClient(ClientCommonApplication.class);
    /**
     * Final result of the static block; onCreate and onConfigurationChanged check it and skip
     * their setup when it is false.
     */
    private static final boolean areLibsLoaded;
    static {
        // cpuFamily stays 0 when CpuInfo's native part isn't loaded, so no library load is
        // attempted and areLibsLoaded ends up false.
        int cpuFamily = 0;
        long cpuFeatures = 0;
        boolean areLoaded = false;
        if (CpuInfo.isLoaded()) {
            cpuFamily = CpuInfo.getCpuFamily();
            cpuFeatures = CpuInfo.getCpuFeatures();
        }
        // CPU family 1 is ARM, 4 is ARM64
        if (cpuFamily == 1
                || cpuFamily == 4) {
            // areLoaded becomes true only after every step in this block has returned, so any
            // Throwable thrown partway, such as UnsatisfiedLinkError, leaves it false.
            try {
                Log.d("JniManager", "Load TP2");
                System.loadLibrary(LIBRARY_TP2);
                // feature bit 4 is NEON on ARM
                Log.d("JniManager",
                        "NEON is " + ((cpuFamily == 1
                                && (cpuFeatures & 4L) != 0) ? "supported" : "not supported"));
                DnsUtils.initialize();
                Log.d("JniManager", "Load uc-common-core");
                System.loadLibrary(LIBRARY_UC_COMMON_CORE);
                Log.d("JniManager", "Load TP2-JNI");
                System.loadLibrary(LIBRARY_TP2_JNI);
                BMEIntegration.initializeWithExternalRenderers(false);
                areLoaded = true;
                Log.d("JniManager", "Load Lib successfully");
            } catch (Throwable t) {
            }
        }
        areLibsLoaded = areLoaded;
    }

    public static boolean areLibsLoaded() {
        return areLibsLoaded;
    }

    /**
     * Voicemail count behind the notification; subscriptionNotify sets it and logout resets it to
     * 0.
     */
    private int vmCount;
    private int newMissedCallsCount = 0;
    /**
     * Gates doLogout and the background branch of NotificationTimerTask; it changes only through
     * setLoggedIn.
     */
    private boolean isLoggedIn;
    /**
     * The pending NotificationTimerTask, cancelled and replaced on each
     * notifyActivityStateChanged.
     */
    private TimerTask timerTask;
    /**
     * Null until setUCConfiguration runs; getUCConfiguration substitutes a fresh default, while
     * the connection checks below read this field directly.
     */
    private UCConfiguration config;
    private FeatureAccessCodes featureAccessCodes;
    /**
     * One shared receiver: setLoggedIn registers and unregisters it, and isScreenOff and
     * registerScreenstateListener go through it.
     */
    private ScreenReceiver screenReceiver = ScreenReceiver.getInstance();
    /**
     * When true, recreateXsiRequestManager takes the server URL from the configuration's XSI root
     * instead of the stored preference.
     */
    private boolean isOldLoginProcedure = false;
    /**
     * Starts empty, is copied into XsiCredentials whenever the request manager is built, and
     * becomes null in clearResources.
     */
    private String lastLoggedInPassword = "";
    /**
     * Set by callers and cleared to null in clearResources at logout.
     */
    private UserProfileData userProfileData;
    private CallIntentHelper callIntentHelper;
    private UnifiedScreenSharing unifiedScreenSharing;
    /**
     * Plain holders for the video view size and its measured flag, written and read back unchanged
     * through the setters and getters below.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    private boolean mIsVideoFragmentMeasured;
    private LicenseManager licenseManager;
    private MockMSRPChatManager mockMSRPChatManager = MockMSRPChatManager.getInstance();

    /**
     * Maps a user@domain key to at most MAX_XMPP_RESOURCE_LIST_SIZE resources, oldest first; each
     * method that reads or changes it locks on the map object, and clearResources replaces it with
     * a new empty map.
     */
    private HashMap<String, List<FullJIDInfo>> xmppResourceMap = new HashMap<String, List<FullJIDInfo>>();
    /**
     * Created in onCreate; setUCConfiguration and setFeatureAccessCodes both push configuration
     * into it.
     */
    private CallControllerBusinessLogic callControllerBusinessLogic;

    public int getVMCount() {
        return vmCount;
    }

    public int getNewMissedCallsCount() {
        return newMissedCallsCount;
    }

    public String getLastLoggedInPassword() {
        return lastLoggedInPassword;
    }

    public void setLastLoggedInPassword(String lastLoggedInPassword) {
        this.lastLoggedInPassword = lastLoggedInPassword;
    }

    public FeatureAccessCodes getFeatureAccessCodes() {
        return featureAccessCodes;
    }

    /**
     * Stores the codes, passes the call-park flag to the call controller, then sends every code
     * string to the native layer as one array. callControllerBusinessLogic is created in onCreate,
     * so this must run after onCreate.
     */
    public void setFeatureAccessCodes(FeatureAccessCodes fac) {
        featureAccessCodes = fac;

        // update call controller business logic
        callControllerBusinessLogic.updateConfiguration(config, featureAccessCodes.hasCallParkFACs());

        // update JniManager
        Collection<FeatureAccessCode> collection = fac.getFACs();
        // index walks 0 to size-1 in the collection's iteration order, so an array sized from the
        // collection ends up with no gaps.
        int index = 0;
        String[] list = new String[collection.size()];
        for (FeatureAccessCode facCode : collection) {
            list[index++] = facCode.getCode();
        }
        getTPJniManager().setFACNumbers(list);
    }

    private CallInfoLoader callInfoLoader;

    /**
     * Creates one loader on first use, using double-checked locking on the class object; the
     * manager getters below follow the same pattern, each with its own lock class.
     */
    public CallInfoLoader getCallInfoLoader() {
        if (callInfoLoader == null) {
            synchronized (CallInfoLoader.class) {
                if (callInfoLoader == null) {
                    callInfoLoader = new CallInfoLoader();
                }
            }
        }
        return callInfoLoader;
    }

    private XmppManager xmppManager;

    /**
     * Not touched by clearResources, so one XMPP manager lives for the whole process.
     */
    public XmppManager getXmppManager() {
        if (xmppManager == null) {
            synchronized (XmppManager.class) {
                if (xmppManager == null) {
                    xmppManager = new XmppManager();
                }
            }
        }
        return xmppManager;
    }

    private XMPPContactManager xmppContactManager;

    /**
     * After clearResources sets the field to null at logout, the next call builds a fresh
     * instance.
     */
    public XMPPContactManager getXmppContactManager() {
        if (xmppContactManager == null) {
            synchronized (XMPPContactManager.class) {
                if (xmppContactManager == null) {
                    xmppContactManager = new XMPPContactManager();
                }
            }
        }
        return xmppContactManager;
    }

    private SipCallManager sipCallManager;

    /**
     * Also called eagerly in onCreate and kept across logouts.
     */
    public SipCallManager getSipCallManager() {
        if (sipCallManager == null) {
            synchronized (SipCallManager.class) {
                if (sipCallManager == null) {
                    sipCallManager = new SipCallManager();
                }
            }
        }
        return sipCallManager;
    }

    private XsiCallManager xsiCallManager;

    /**
     * The field can be replaced outside this getter: setIsOldLoginType swaps in a new instance
     * under the same lock, clearResources drops it, and setLoggedIn(true) calls this getter to
     * create it.
     */
    public XsiCallManager getXsiCallManager() {
        if (xsiCallManager == null) {
            synchronized (XsiCallManager.class) {
                if (xsiCallManager == null) {
                    xsiCallManager = new XsiCallManager();
                }
            }
        }
        return xsiCallManager;
    }

    /**
     * On first use, forwards the library's log callback to Log.d, enables that logging, then reads
     * the raw screen_sharing resource fully into memory and adds it as a certificate. An exception
     * raised after construction is printed and swallowed, and the field keeps the instance even
     * though the later setup steps did not run.
     */
    public UnifiedScreenSharing getUnifiedScreenSharing() {
        if (unifiedScreenSharing == null) {
            synchronized (UnifiedScreenSharing.class) {
                if (unifiedScreenSharing == null) {

                    try {
                        unifiedScreenSharing = new UnifiedScreenSharing();

                        unifiedScreenSharing.registerUssLogingCallback(new IUssLoggingCallbackListener() {
                            @Override
                            public void onLog(String log, String level) {
                                Log.d(TAG, "[screen-sharing]:" + level + ": " + log);
                            }
                        });

                        unifiedScreenSharing.enableLoggingCalback(true);

                        InputStream is = getResources().openRawResource(R.raw.screen_sharing);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        int i;
                        // Copies in 10240-byte chunks until read returns -1 at end of stream; a
                        // 25000-byte resource takes reads of 10240, 10240 and 4520 bytes.
                        byte[] buff = new byte[10240];
                        while ((i = is.read(buff, 0, buff.length)) > 0) {
                            baos.write(buff, 0, i);
                        }

                        // The whole resource goes in as one byte array; the boolean result is only
                        // logged.
                        boolean isAdded = unifiedScreenSharing.addCertificate(baos.toByteArray());
                        Log.d(TAG, "[screen-sharing] isAdded: " + isAdded);

                        baos.close();
                        is.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return unifiedScreenSharing;
    }

    public CallIntentHelper getCallIntentHelper() {
        if (callIntentHelper == null) {
            synchronized (CallIntentHelper.class) {
                if (callIntentHelper == null) {
                    callIntentHelper = new CallIntentHelper(this);
                }
            }
        }
        return callIntentHelper;
    }

    private OwnAvatarManager ownAvatarManager;

    public OwnAvatarManager getOwnAvatarManager() {
        if (ownAvatarManager == null) {
            synchronized (OwnAvatarManager.class) {
                if (ownAvatarManager == null) {
                    ownAvatarManager = new OwnAvatarManager();
                }
            }
        }
        return ownAvatarManager;
    }

    private OwnPresenceManager ownPresenceManager;

    public OwnPresenceManager getOwnPresenceManager() {
        if (ownPresenceManager == null) {
            synchronized (OwnPresenceManager.class) {
                if (ownPresenceManager == null) {
                    ownPresenceManager = new OwnPresenceManager();
                }
            }
        }
        return ownPresenceManager;
    }

    private ContactAvatarManager contactAvatarManager;

    public ContactAvatarManager getContactAvatarManager() {
        if (contactAvatarManager == null) {
            synchronized (ContactAvatarManager.class) {
                if (contactAvatarManager == null) {
                    contactAvatarManager = new ContactAvatarManager(this);
                }
            }
        }
        return contactAvatarManager;
    }

    private BackgroundEventManager backgroundEventManager;

    public BackgroundEventManager getBackgroundEventManager() {
        if (backgroundEventManager == null) {
            synchronized (BackgroundEventManager.class) {
                if (backgroundEventManager == null) {
                    backgroundEventManager = new BackgroundEventManager();
                }
            }
        }
        return backgroundEventManager;
    }

    private XmppAvatarManager xmppAvatarManager;

    public XmppAvatarManager getXmppAvatarManager() {
        if (xmppAvatarManager == null) {
            synchronized (XmppAvatarManager.class) {
                if (xmppAvatarManager == null) {
                    xmppAvatarManager = new XmppAvatarManager();
                }
            }
        }
        return xmppAvatarManager;
    }

    private ApplicationNotificationManager appNotificationManager;

    public ApplicationNotificationManager getAppNotificationManager() {
        if (appNotificationManager == null) {
            synchronized (ApplicationNotificationManager.class) {
                if (appNotificationManager == null) {
                    appNotificationManager = new ApplicationNotificationManager();
                }
            }
        }
        return appNotificationManager;
    }

    private XsiRequestManager xsiRequestManager;

    /**
     * Builds the manager through recreateXsiRequestManager inside the lock. The user, password and
     * URLs it captures are those current at first use, and later changes take effect only when
     * setIsOldLoginType rebuilds the manager or clearResources nulls it.
     */
    public XsiRequestManager getXsiRequestManager() {
        if (xsiRequestManager == null) {
            synchronized (XsiRequestManager.class) {
                if (xsiRequestManager == null) {
                    recreateXsiRequestManager();
                }
            }
        }
        return xsiRequestManager;
    }

    private PhoneCallStateHandler telephoneCallStateHandler;

    /**
     * Also called in onCreate, so the handler exists from startup onward.
     */
    public PhoneCallStateHandler getPhoneCallStateHandler() {
        if (telephoneCallStateHandler == null) {
            synchronized (PhoneCallStateHandler.class) {
                if (telephoneCallStateHandler == null) {
                    telephoneCallStateHandler = new PhoneCallStateHandler(this);
                }
            }
        }
        return telephoneCallStateHandler;
    }

    /**
     * Reads the server URL and the actions path from shared preferences; in the old login
     * procedure, a set configuration's XSI root overrides the server URL. It replaces the field
     * unconditionally, whoever calls it.
     */
    private void recreateXsiRequestManager() {
        String xsiServerURL = UCSharedPreference.getServerUrl();
        String xsiActionsURL = UCSharedPreference.getXsiActionsPath();
        if (isOldLoginProcedure) {
            UCConfiguration config = getUCConfiguration();
            if (config != null) {
                xsiServerURL = config.getXsiRoot();
            }
        }

        xsiRequestManager = new XsiRequestManager(this,
                getXsiCredentials(xsiServerURL, xsiActionsURL), getXsiListener(), CommonFunction.generateUserAgent(ClientCommonApplication.this));
    }

    private WakeLockManager wakeLockManager;

    public WakeLockManager getWakeLockManager() {
        if (wakeLockManager == null) {
            synchronized (WakeLockManager.class) {
                if (wakeLockManager == null) {
                    wakeLockManager = new WakeLockManager(this);
                }
            }
        }
        return wakeLockManager;
    }

    private PushNotificationsManager pushNotificationsManager;

    public PushNotificationsManager getPushNotificationsManager() {
        if (pushNotificationsManager == null) {
            synchronized (PushNotificationsManager.class) {
                if (pushNotificationsManager == null) {
                    pushNotificationsManager = new PushNotificationsManager(this);
                }
            }
        }
        return pushNotificationsManager;
    }

    private PermissionManager permissionManager;

    public PermissionManager getPermissionManager() {
        if (permissionManager == null) {
            synchronized (PermissionManager.class) {
                if (permissionManager == null) {
                    permissionManager = new PermissionManager();
                }
            }
        }
        return permissionManager;
    }

    /**
     * Switching the procedure rebuilds the XSI request manager with the URL rule for the new mode,
     * and replaces the call manager after clearing the old one's call logic so no call state
     * carries over.
     */
    public void setIsOldLoginType(boolean isOldLoginType) {
        isOldLoginProcedure = isOldLoginType;

        recreateXsiRequestManager();

        synchronized (XsiCallManager.class) {
            if (xsiCallManager != null) {
                xsiCallManager.clearXsiCallLogic();
            }
            xsiCallManager = new XsiCallManager();
        }
    }

    public boolean isOldLoginProcedure() {
        return isOldLoginProcedure;
    }

    /**
     * Pairs the last logged-in user from preferences with the in-memory password, which is
     * whatever was set before this call and may be empty or null.
     */
    private XsiCredentials getXsiCredentials(String xsiServerURL, String xsiActionsURL) {
        return new XsiCredentials(UCSharedPreference.getLastLoggedInUser(),
                lastLoggedInPassword, xsiServerURL, xsiActionsURL,
                UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
    }

    /**
     * An authentication failure reported by the XSI layer leads to doLogout with reason 10.
     */
    private XsiListener getXsiListener() {
        return new XsiListener() {

            @Override
            public void onAuthenticationFailed() {
                doLogout(10);
            }
        };
    }

    /**
     * Passes reason 20 to doLogout, while onPNForceLogout passes 30, so each source arrives at
     * LoginActivity as a distinct EXTRA_LOGOUT_REASON value.
     */
    public void onForceLogout() {
        doLogout(20);
    }

    public void onPNForceLogout() {
        doLogout(30);
    }

    /**
     * Does nothing unless logged in, so a failure callback after logout doesn't reopen the login
     * screen. Otherwise it starts LoginActivity with the logout action and reason, adding
     * FLAG_ACTIVITY_CLEAR_TASK to the intent built by IntentUtils.
     */
    private void doLogout(int logoutReason) {
        if (isLoggedIn) {
            Intent intent = IntentUtils.createSingleTopActivityIntent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("com.belrito.android.common.activity.LoginActivity.ACTION_LOGOUT");
            intent.putExtra("com.belrito.android.common.activity.LoginActivity.EXTRA_LOGOUT_REASON", logoutReason);
            startActivity(intent);
        }
    }

    private TPJniManager tpJniManager;

    /**
     * handleLogging reaches this getter before onCreate calls startTP, so logging settings are in
     * place before the native stack starts.
     */
    public TPJniManager getTPJniManager() {
        if (tpJniManager == null) {
            synchronized (TPJniManager.class) {
                if (tpJniManager == null) {
                    tpJniManager = new TPJniManager();
                }
            }
        }
        return tpJniManager;
    }

    private ConnectionManager connectionManager;

    public ConnectionManager getConnectionManager() {
        if (connectionManager == null) {
            synchronized (ConnectionManager.class) {
                if (connectionManager == null) {
                    connectionManager = new ConnectionManager();
                }
            }
        }
        return connectionManager;
    }

    private MyRoomDataManager myRoomManager;

    public MyRoomDataManager getMyRoomDataManager() {
        if (myRoomManager == null) {
            synchronized (MyRoomDataManager.class) {
                if (myRoomManager == null) {
                    myRoomManager = new MyRoomDataManager();
                }
            }
        }
        return myRoomManager;
    }

    private SecurityClassificationManager securityClassificationManager;

    public SecurityClassificationManager getSecurityClassificationManager() {
        if (securityClassificationManager == null) {
            synchronized (SecurityClassificationManager.class) {
                if (securityClassificationManager == null) {
                    securityClassificationManager = new SecurityClassificationManager();
                }
            }
        }
        return securityClassificationManager;
    }

    private IdleStateManager idleStateManager;

    /**
     * The first creation also registers the manager with the screen receiver so screen on and off
     * events reach it; this happens inside the lock, so registration runs once per instance.
     */
    public IdleStateManager getIdleStateManager() {
        if (idleStateManager == null) {
            synchronized (IdleStateManager.class) {
                if (idleStateManager == null) {
                    idleStateManager = new IdleStateManager();
                    registerScreenstateListener(idleStateManager);
                }
            }
        }
        return idleStateManager;
    }

    /**
     * Set only through setIsCelluarNetwork and false by default, so SIP is judged as non-cellular
     * until a caller says otherwise.
     */
    private boolean isCelluarNetwork;

    /**
     * Pushes the new configuration and the current call-park flag to the call controller; it
     * relies on featureAccessCodes and callControllerBusinessLogic, both set in onCreate.
     */
    public void setUCConfiguration(UCConfiguration config) {
        this.config = config;
        callControllerBusinessLogic
                .updateConfiguration(this.config, featureAccessCodes.hasCallParkFACs());
    }

    public UCConfiguration getUCConfiguration() {
        // Never returns null: callers get a new default configuration until one is set, and
        // hasUCConfiguration tells the two cases apart.
        return (config == null) ? (new UCConfiguration()) : config;
    }

    public boolean hasUCConfiguration() {
        return (config != null);
    }

    /**
     * If the libraries failed to load, this returns right after super.onCreate, leaving instance
     * null and every field at its default. Otherwise logging is configured before the first Log.d
     * here, and the native stack is started before the form factor and call controller are set up.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (!areLibsLoaded) {
            return;
        }

        instance = this;

        licenseManager = LicenseManager.getInstance();

        handleLogging();
        Log.d(TAG, "[maintenance] onCreate");
        updateLanguage();

        getPhoneCallStateHandler();
        getSipCallManager();
        paniHeaderInfoProvider = new PaniHeaderInfoProvider(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Placeholder codes built from null until setFeatureAccessCodes supplies the server's;
        // setUCConfiguration reads this field.
        featureAccessCodes = new FeatureAccessCodes(null);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is handed to startTP
        // rather than acquired here.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TPWakeLock");
        getTPJniManager().startTP(wakeLock);
        getTPJniManager().initWebRTC(this);

        // Example: with no fixed form factor, a screen of SCREENLAYOUT_SIZE_LARGE or XLARGE counts
        // as a tablet and SIZE_NORMAL counts as a phone.
        Configuration config = getResources().getConfiguration();
        String formFactor = UCBuildTimeProperties.FORM_FACTOR;
        if ("phone".equalsIgnoreCase(formFactor)) {
            mIsTablet = false;
        } else if ("tablet".equalsIgnoreCase(formFactor)) {
            mIsTablet = true;
        } else {
            // no fixed form factor, decide by screen size
            mIsTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        if (mIsTablet) {
            Log.d(TAG, "Device: Tablet. Version: " + getString(R.string.version_tablet));
        } else {
            Log.d(TAG, "Device: Phone. Version: " + getString(R.string.version_mobile));
        }

        callControllerBusinessLogic = new CallControllerBusinessLogic(this);
        // FLAG_DEBUGGABLE reflects the build's debuggable setting, so isDebuggable reports the
        // build type and not a user preference.
        isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        XsiManager.debugHelper();
        UnifiedScreenSharing.debugHelper();
        Call911.debugHelper();
    }

    /**
     * One Timer thread runs every scheduled NotificationTimerTask in turn.
     */
    private Timer timer = new Timer();

    /**
     * True only when one of the app's activities is in front and the screen is on.
     */
    public boolean hasFocus() {
        return (!isAppRunAtBackground() && !isScreenOff());
    }

    /**
     * Asks ActivityManager for the top task and treats the app as in front when the top activity's
     * class name resolves with Class.forName through this class's loader. An empty task list or an
     * unresolvable class counts as background.
     */
    public boolean isAppRunAtBackground() {
        boolean isBackground = true;
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);
            ComponentName componentInfo = taskInfo.topActivity;
            String activityClassName = componentInfo.getClassName();
            try {
                Class.forName(activityClassName);
                isBackground = false;
            } catch (ClassNotFoundException e) {

            }
        }
        return isBackground;
    }

    /**
     * Runs once on the timer thread 100 ms after notifyActivityStateChanged. In the background,
     * logged in and with no active call, it reports background state. In every other case it
     * reports usage, first requesting a partial wake lock when a call runs in the background.
     * wakeLockManager is read directly, so no lock is requested unless getWakeLockManager has
     * already created it.
     */
    private class NotificationTimerTask extends TimerTask {
        @Override
        public void run() {
            if (!getSipCallManager().isCurrentlyCalling()
                    && isAppRunAtBackground() && isLoggedIn()){
                getIdleStateManager().notifyBackground();
            } else {
                if(isAppRunAtBackground() && wakeLockManager!=null&&getSipCallManager().isCurrentlyCalling()){
                    wakeLockManager.requestPartialWakeLock();
                    Log.d(TAG, "[videocall] releaseWakeLocks");
                }
                getIdleStateManager().notifyUsage();
            }
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "[maintenance] onLowMemory");
        super.onLowMemory();
    }

    /**
     * Only logs the callback and forwards the level to the framework; nothing is freed here.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG,"[maintenance] onTrimMemory");
        super.onTrimMemory(level);

    }

    private boolean isDebuggable;

    public boolean isDebuggable() {
        return isDebuggable;
    }

    /**
     * Reapplies the saved language after each configuration change; like onCreate, it is skipped
     * when the libraries failed to load.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (areLibsLoaded) {
            updateLanguage();
        }
    }

    private BluetoothAdapter bluetoothAdapter;

    /**
     * getDefaultAdapter returns null on devices without Bluetooth; the adapter is read once in
     * onCreate.
     */
    public boolean hasBluetoothHardware() {
        return bluetoothAdapter != null;
    }

    /**
     * First sets native logging to off. If logging is enabled in preferences, it then enables Java
     * logging, picks file output from a second preference, and passes the same choices plus the
     * log directory and version name to native code. Crash reporting is set up last in both cases.
     */
    private void handleLogging() {
        boolean isLoggingEnabled = UCSharedPreference.isLoggingEnabled();
        String versionName = "";
        try {
            // versionName stays empty if the package lookup fails, and that empty value is then
            // passed to native logging.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            Log.setApplicationName(getString(getApplicationInfo().labelRes), versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        getTPJniManager()
                .setLoggingInfo(false, false, "", "");
        if (isLoggingEnabled) {
            Log.enableLogging();
            boolean isLogWritingEnabled = UCSharedPreference.isLogWritingEnabled();
            if (isLogWritingEnabled) {
                Log.enableWriteToFile();
            } else {
                Log.disableWriteToFile();
            }
            getTPJniManager().setLoggingInfo(true, isLogWritingEnabled,
                    Log.getLogsDirectory().getAbsolutePath(), versionName);
        } else {
            Log.disableLogging();
            Log.disableWriteToFile();
        }
        initCrashReporting();
    }

    /**
     * Turns the local exception handler on or off from preferences. When reporting is on and
     * crashes aren't saved locally, it initializes Fabric with Crashlytics once per process.
     * Returns true only in that remote case, also when Fabric was already initialized.
     */
    private boolean initCrashReporting() {
        boolean areCrashesSaved = false;

        boolean isCrashReportingEnabled = UCSharedPreference.isCrashReportingEnabled();
        ExceptionHandler.getInstance().setEnabled(isCrashReportingEnabled);

        if (isCrashReportingEnabled && !UCBuildTimeProperties.SAVE_CRASHES_LOCALLY) {
            if (!Fabric.isInitialized()) {
                final Crashlytics crashlyticsKit = new Crashlytics();
                final Fabric fabric = new Fabric.Builder(this).kits(crashlyticsKit).appIdentifier("org.belrito.android").build();
                Fabric.with(fabric);
            }

            areCrashesSaved = true;
        }

        return areCrashesSaved;
    }

    /**
     * Re-runs crash reporting setup so the preference is read fresh, and logs the message at ERROR
     * level only when remote reporting is active.
     */
    public void logNativeCrash(String message) {
        if (initCrashReporting()) {
            Crashlytics.log(android.util.Log.ERROR, TAG, message);
        }
    }

    private PaniHeaderInfoProvider paniHeaderInfoProvider;

    public PaniHeaderInfoProvider getPaniHeaderInfoProvider() {
        return paniHeaderInfoProvider;
    }

    /**
     * Null before onCreate and in a process where the native libraries failed to load.
     */
    public static ClientCommonApplication getInstance() {
        return instance;
    }

    /**
     * Under the map lock, replaces an entry with the same full JID, which moves it to the end, or
     * appends a new one, evicting the oldest when the list already holds the cap. Example: a list
     * a,b,c,d,e plus a new f becomes b,c,d,e,f, while re-adding c gives a,b,d,e,c.
     */
    public void addResource(String userAtDomain, FullJIDInfo resource) {
        synchronized (xmppResourceMap) {
            List<FullJIDInfo> list = xmppResourceMap.get(userAtDomain);
            if (list != null) {
                Iterator<FullJIDInfo> iterator = list.iterator();
                while (iterator.hasNext()) {
                    FullJIDInfo extension = iterator.next();
                    if (extension.getFullJID().equals(resource.getFullJID())) {
                        // The list is changed while iterating, so the method returns before the
                        // iterator is used again.
                        list.remove(extension);
                        list.add(resource);
                        xmppResourceMap.put(userAtDomain, list);
                        return;
                    }
                }
                // An equality test is enough because every insertion path keeps the list size at
                // or below the cap.
                if (list.size() == MAX_XMPP_RESOURCE_LIST_SIZE) {
                    list.remove(0);
                }
                list.add(resource);
                xmppResourceMap.put(userAtDomain, list);
            } else {
                list = new ArrayList<FullJIDInfo>();
                list.add(resource);
                xmppResourceMap.put(userAtDomain, list);
            }

        }
    }

    /**
     * Removes the first entry whose full JID matches; an unknown user or JID leaves the map as it
     * is. An emptied list stays in the map, so getResources can return an empty list instead of
     * null.
     */
    public void removeResource(String userAtDomain, String fullJID) {
        synchronized (xmppResourceMap) {
            List<FullJIDInfo> list = xmppResourceMap.get(userAtDomain);
            if (list != null) {
                Iterator<FullJIDInfo> iterator = list.iterator();
                while (iterator.hasNext()) {
                    FullJIDInfo extension = iterator.next();
                    if (extension.getFullJID().equals(fullJID)) {
                        list.remove(extension);
                        xmppResourceMap.put(userAtDomain, list);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the list held in the map itself, not a copy, so callers see later additions and
     * removals; null when the user has no entry.
     */
    public List<FullJIDInfo> getResources(String userAtDomain) {
        List<FullJIDInfo> resources = null;
        synchronized (xmppResourceMap) {
            resources = xmppResourceMap.get(userAtDomain);
        }
        return resources;
    }

    // -----------------------------------------------
    // start Notification Area
    // -----------------------------------------------

    public void subscriptionNotify(int counter) {
        // Shows the voicemail notification only when the count is positive and a voicemail center
        // number is configured; otherwise vmCount drops to 0 and the notification is cancelled.
        // Example: counter 3 with an empty center number still clears it.
        if ((counter > 0) && !TextUtils.isEmpty(config.getVoicemailCenterNumber())) {
            vmCount = counter;
            getAppNotificationManager().showVoicemailNotification(vmCount);
        } else {
            vmCount = 0;
            getAppNotificationManager().cancelVoicemailNotification();
        }
    }

    /**
     * Clears the voicemail count and all notifications before handing the teardown, with the
     * listener, to ConnectionManager; the login flag changes only through setLoggedIn.
     */
    public void logout(LoginEventsListener listener) {
        vmCount = 0;
        getAppNotificationManager().cancelAll();
        getConnectionManager().logout(listener);
    }

    public void notifyNewMissedCall() {
        newMissedCallsCount++;
    }

    public void notifyNewMissedCallsResolved() {
        newMissedCallsCount = 0;
    }

    /**
     * True when SIP is usable under the current network rules or XMPP is licensed and enabled;
     * neither case needs an established connection.
     */
    public boolean hasLiveConnection() {
        return isSipActive() || isXmppEnabled();
    }

    public boolean isSipEnabled() {
        return LicenseManager.getInstance().isAudioLicensed();
    }

    /**
     * SIP needs audio licensing and, when the configuration enables VoIP mode, the user's switch
     * to be on. On cellular it also needs VoIP over cellular not to be turned off by the user
     * (user-control) or by configuration (always-off). Example: on cellular with user-control and
     * the preference off this returns false, while the same settings off cellular can return true.
     */
    public boolean isSipActive() {
        boolean isVoipModeUserEnabled = !config.isVoipModeEnabled() || UCSharedPreference.isVoipModeActive();

        boolean isValvOverCelluarUserDisabled = ("user-control".equals(config.getVoipOverCeluarState()) &&
                !UCSharedPreference.isVoipOverCeluarEnabled());
        boolean isVoipOverCeluarDiabledByConfiguration = "always-off".equals(config.getVoipOverCeluarState());
        boolean isVoipOverCeluarInactive = isValvOverCelluarUserDisabled || isVoipOverCeluarDiabledByConfiguration;
        return (isSipEnabled() && isVoipModeUserEnabled && !(isCelluarNetwork && isVoipOverCeluarInactive));
    }

    /**
     * Only the always-on-warn state on a cellular network asks for a warning, and SIP stays active
     * in that state.
     */
    public boolean shouldShowVoipCallWarning() {
        return (isCelluarNetwork && "always-on-warn".equals(config.getVoipOverCeluarState()));
    }

    public boolean isXmppEnabled() {
        return LicenseManager.getInstance().isChatLicensed() && LicenseManager.getInstance().isXMPPEnabled();
    }

    /**
     * PANI needs a set configuration, an active SIP path and the configuration's own flag.
     */
    public boolean isPaniEnabled() {
        return (config != null && isSipActive() && config.isPaniEnabled());
    }

    /**
     * Licensing is checked first, so the native layer is asked only when SIP is licensed.
     */
    public boolean isSipConnected() {
        return isSipEnabled() ? getTPJniManager().isSipConnected() : false;
    }

    public boolean isXmppConnected() {
        return isXmppEnabled() ? getXmppManager().isConnected() : false;
    }

    /**
     * Each push check returns false when the configuration disables the feature, whatever the
     * connection manager reports, so arePNDisconnected and arePNConnected can both be false.
     */
    public boolean arePNDisconnected() {
        return (config.arePushNotificationsEnabled() ? (getConnectionManager()
                .arePNDisconnected()) : false);
    }

    public boolean arePNConnected() {
        return (config.arePushNotificationsEnabled() ? (getConnectionManager()
                .arePNConnected()) : false);
    }

    public boolean arePNForChatConnected() {
        return (config.arePushNotificationsForChatEnabled() ? (getConnectionManager()
                .arePNForChatConnected()) : false);
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * On login, creates the XSI call manager, starts NotificationService, registers the screen
     * receiver and handles location services. On logout, stops the service, unregisters the
     * receiver and drops the login-scoped objects. The flag is set first, so code reached from
     * these calls already sees the new state.
     */
    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;

        Intent i = new Intent(this, NotificationService.class);
        if (isLoggedIn) {
            getXsiCallManager(); // create missed call logic
            this.startService(i);
            screenReceiver.register(this);
            BWLocationUtils.handleBWServices();
        } else {
            this.stopService(i);
            screenReceiver.unregister(this);
            clearResources();
        }
    }

    /**
     * Releases screen sharing and the XSI call logic before dropping them, and nulls the per-login
     * managers so their getters build fresh ones next session. Process-wide managers such as SIP,
     * XMPP, connection and TPJni are kept.
     */
    private void clearResources() {
        lastLoggedInPassword = null;
        xsiRequestManager = null;
        if (xsiCallManager != null) {
            xsiCallManager.clearXsiCallLogic();
            xsiCallManager = null;
        }
        if (unifiedScreenSharing != null) {
            unifiedScreenSharing.release();
            unifiedScreenSharing = null;
        }
        xmppContactManager = null;
        ownAvatarManager = null;
        ownPresenceManager = null;
        myRoomManager = null;
        securityClassificationManager = null;
        contactAvatarManager = null;
        xmppAvatarManager = null;
        xmppResourceMap = new HashMap<String, List<FullJIDInfo>>();
        userProfileData = null;
        CallSettings.clear();
    }

    // update Language
    public void updateLanguage() {
        // Three stored codes that carry a region map to specific Locales; any other value is
        // treated as a bare language code. Example: es-rAR becomes Locale("es", "AR"), while de
        // becomes Locale("de").
        String lang = UCSharedPreference.getLanguage();
        Locale locale;
        if ("fr-rCA".equals(lang)) {
            locale = Locale.CANADA_FRENCH;
        } else if ("es-rAR".equals(lang)) {
            locale = new Locale("es", "AR");
        } else if ("zh-rTW".equals(lang)) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            locale = new Locale(lang);

        }
        // The locale is set both as the JVM default and in the app's resources, so formatting and
        // string lookup agree.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);
    }

    /**
     * Debounces activity changes: cancels a pending task, purges it from the timer queue and
     * schedules a new one 100 ms out, so a burst of calls leads to one run. Example: calls at 0 ms
     * and 50 ms run the task once, near 150 ms.
     */
    public void notifyActivityStateChanged() {
        if (timerTask != null) {
            timerTask.cancel();
            timer.purge();
        }
        timerTask = new NotificationTimerTask();
        timer.schedule(timerTask, 100);
    }

    //
    // end Notification Area
    // -----------------------------------------------
    public void registerScreenstateListener(ScreenStateListener listener) {
        // Listeners are kept by the shared ScreenReceiver, which setLoggedIn registers only while
        // the user is logged in.
        screenReceiver.addScreenStateListener(listener);
    }

    public boolean isScreenOff() {
        return screenReceiver.isScreenOff();
    }

    private boolean mIsTablet;

    public boolean isTablet() {
        return mIsTablet;
    }

    public void setUserProfileData(UserProfileData userProfileData) {
        this.userProfileData = userProfileData;
    }

    public UserProfileData getUserProfileData() {
        return userProfileData;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void setVideoHeight(int mVideoHeight) {
        this.mVideoHeight = mVideoHeight;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public void setVideoWidth(int mVideoWidth) {
        this.mVideoWidth = mVideoWidth;
    }


    public boolean isVideoFragmentMeasured() {
        return mIsVideoFragmentMeasured;
    }

    public void setVideoFragmentMeasured(boolean isMeasured) {
        this.mIsVideoFragmentMeasured = isMeasured;
    }

    public CallControllerBusinessLogic getCallControllerBusinessLogic() {
        return callControllerBusinessLogic;
    }

    /**
     * Infers the device's natural orientation from the current rotation and orientation. Example:
     * rotation 90 with portrait orientation means the natural orientation is landscape, so this
     * returns true.
     */
    public boolean isDefaultOrientationLandscape() {
        boolean isDefaultOrientationLandscape = false;

        Configuration config = getResources().getConfiguration();

        WindowManager wManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        int rotation = wManager.getDefaultDisplay().getRotation();

        // if rotation is 0 or 180 and orientation is landscape, or if rotation
        // is 90 or 270 and orientation is portrait
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            isDefaultOrientationLandscape = true;
        }

        return isDefaultOrientationLandscape;
    }

    /**
     * Keeps the last number set by a caller; clearResources leaves it untouched, so it survives
     * logout.
     */
    private String lastEmergencyNumber;

    public String getLastEmergencyNumber() {
        return lastEmergencyNumber;
    }

    public void setLastEmergencyNumber(String number) {
        lastEmergencyNumber = number;
    }

    /**
     * Feeds isSipActive and shouldShowVoipCallWarning, so callers must update it whenever the
     * network type changes.
     */
    public void setIsCelluarNetwork(boolean isCelluarNetwork) {
        this.isCelluarNetwork = isCelluarNetwork;
    }

}
