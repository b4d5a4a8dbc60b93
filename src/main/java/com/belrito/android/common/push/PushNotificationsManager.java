/*
 * Receives raw push Bundles and filters them by registration id. Each accepted one becomes a typed
 * notification in a FIFO list, and the list is drained one head at a time. When no UC
 * configuration is loaded, the head is left queued while a login runs with this object as
 * listener, and onLoginSuccess restarts draining on a new thread. Handled notifications go to the
 * SIP call manager, chat manager, XMPP manager or UI, depending on their type. Separately, the
 * class lazily builds XSI and UMS client managers from stored settings, guarded by a class-level
 * lock.
 */
package com.belrito.android.common.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.rest.Settings;
import com.belrito.ums.UmsManager;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.welmelin.android.common.util.CommonFunction;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class PushNotificationsManager implements LoginEventsListener {

    private static final String SUB_TAG = "[PUSH-NOTIFICATION] ";
    private static final String TAG = Log.getTagClient(PushNotificationsManager.class);

    private ClientCommonApplication app;
    /**
     * FIFO queue shared between the push thread and the login-success thread; every access is done
     * while synchronized on this list.
     */
    private ArrayList<PushNotification> notifications = new ArrayList<PushNotification>();
    /**
     * Counts silent text pushes discarded since the last one that was let through; it wraps back
     * to 0 on the eleventh.
     */
    private int silentCounter = 0;
    private XsiManager xsiManager;
    private UmsManager umsManager;

    public PushNotificationsManager(ClientCommonApplication app) {
        this.app = app;
    }

    /**
     * Parses the type, builds the matching subclass, queues it and then tries to drain the queue.
     * Types with no branch below (for example vCard or SelfPresence) are not queued, but the drain
     * still runs for whatever is already waiting.
     */
    public void onNewPushNotification(Bundle data) {
        String type = data.getString("type");
        Log.d(TAG, SUB_TAG + "type=" + type);

        String registrationId = UCSharedPreference.getRegistrationId();
        String pnRegId = data.getString("registrationId", "");

        // Text and read-receipt pushes are accepted without any id check. Every other type needs a
        // non-empty stored registration id equal to the Bundle's "registrationId", whose missing
        // value defaults to "".
        if (PushNotification.TYPE_NEW_TEXT_MESSAGE.equals(type) || PushNotification.TYPE_MSG_READ.equals(type)
                || (!TextUtils.isEmpty(registrationId) && registrationId.equals(pnRegId))) {
            synchronized (notifications) {
                if (PushNotification.TYPE_NEW_CALL.equals(type)) {
                    NewCallPushNotification pn = new NewCallPushNotification();
                    pn.extractInfo(data);
                    notifications.add(pn);
                } else if (PushNotification.TYPE_DEREGISTRATION.equals(type)) {
                    DeregistrationPushNotification pn = new DeregistrationPushNotification();
                    pn.extractInfo(data);
                    notifications.add(pn);
                } else if (PushNotification.TYPE_CALL_STATUS_CHANGE.equals(type)) {
                    CallStatusChangePushNotification pn = new CallStatusChangePushNotification();
                    pn.extractInfo(data);
                    notifications.add(pn);
                } else if (PushNotification.TYPE_VOICE_MAIL.equals(type)) {
                    VMPushNotification pn = new VMPushNotification();
                    pn.extractInfo(data);
                    notifications.add(pn);
                } else if (PushNotification.TYPE_RING_SPLASH.equals(type)) {
                    RingSplashPushNotification pn = new RingSplashPushNotification();
                    pn.extractInfo(data);
                    notifications.add(pn);
                } else if (PushNotification.TYPE_NEW_TEXT_MESSAGE.equals(type)) {
                    NewTextPushNotification pn = new NewTextPushNotification();
                    pn.extractInfo(data);
                    notifications.add(pn);
                } else if (PushNotification.TYPE_MSG_READ.equals(type)) {
                    MsgReadPushNotification pn = new MsgReadPushNotification();
                    pn.extractInfo(data);
                    notifications.add(pn);
                } else if (PushNotification.TYPE_MUC_INVITE.equals(type)) {
                    MucInvitePushNotivication pn = new MucInvitePushNotivication();
                    pn.extractInfo(data);
                    notifications.add(pn);
                }
            }

            // Called outside the block above, but it takes the same lock again before touching the
            // queue.
            processNextNotification();
        } else {
            Log.e(TAG, SUB_TAG + "received PN with reg id=" + pnRegId + " that isn't for this app!");
        }
    }


    /**
     * Always looks only at the head. It removes the head and recurses when the notification was
     * handled or dropped. When a login is needed, the head is left in place so the same
     * notification is retried once onLoginSuccess calls back in. Recursion depth grows with the
     * number of items drained in one pass.
     */
    private void processNextNotification() {
        synchronized (notifications) {
            if (!notifications.isEmpty()) {
                PushNotification pn = notifications.get(0);
                // Throttle: the first ten silent texts in a row are discarded without processing,
                // the eleventh resets the counter and is handled normally, and then the cycle
                // repeats.
                if (pn instanceof NewTextPushNotification && ((NewTextPushNotification) pn).isSilent()) {
                    if (silentCounter < 10) {
                        silentCounter++;
                        notifications.remove(pn);
                        processNextNotification();
                        return;
                    } else {
                        silentCounter = 0;
                    }
                }
                // Deregistration needing no login is consumed immediately, whether or not a UC
                // configuration exists. The cast relies on only DeregistrationPushNotification
                // carrying TYPE_DEREGISTRATION.
                if (pn.loginTypeRequired() == 0 && PushNotification.TYPE_DEREGISTRATION.equalsIgnoreCase(pn.getType())) {
                    notifications.remove(pn);
                    String reason = ((DeregistrationPushNotification) pn).getReason();

                    if ("DeviceTokenLimitExceeded".equals(reason)) {
                        BackgroundToast.show(app, app.getString(R.string.push_notification_deregister));
                        // Every other queued notification is discarded as well, because the
                        // account is being signed out.
                        notifications.clear();

                        // Without a loaded configuration there is no session to end, so only the
                        // stored restore data, token and registration id are wiped. Otherwise an
                        // in-progress login is cancelled, or the application runs its forced
                        // logout.
                        if (!app.hasUCConfiguration()) {
                            UCSharedPreference.clearRestoreInfo();
                            UCSharedPreference.setToken(null);
                            UCSharedPreference.setRegistrationId(null);
                        } else {
                            ConnectionManager cm = app.getConnectionManager();
                            if (cm.isLoggingIn()) {
                                cm.cancelLogin(this);
                            } else {
                                app.onPNForceLogout();
                            }
                        }
                    } else if ("RegistrationFailed".equals(reason)) {
                        // Token and registration id are cleared in both cases. With a
                        // configuration loaded, the registration intent service is then restarted
                        // to obtain new ones.
                        UCSharedPreference.setToken(null);
                        UCSharedPreference.setRegistrationId(null);
                        if (!app.hasUCConfiguration()) {
                            UCSharedPreference.clearRestoreInfo();
                        } else {
                            Intent intent = new Intent(app, UCOneRegistrationIntentService.class);
                            intent.setAction("action_register");
                            app.startService(intent);
                        }
                    }
                } else if (1 == pn.loginTypeRequired() && !app.hasUCConfiguration()) {
                    // Type-1 items with no configuration: the app either joins the login already
                    // running or restores the saved credentials and starts a new one. The head
                    // remains queued for the next pass.
                    ConnectionManager cm = app.getConnectionManager();
                    if (cm.isLoggingIn()) {
                        cm.addLoginListener(this, 1);
                    } else {
                        UCSharedPreference.restoreInfo();
                        cm.login(this, 1);
                    }
                } else if (!app.hasUCConfiguration()) {
                    // Same flow for every remaining login type, using login type 2.
                    ConnectionManager cm = app.getConnectionManager();
                    if (cm.isLoggingIn()) {
                        cm.addLoginListener(this, 2);
                    } else {
                        UCSharedPreference.restoreInfo();
                        cm.login(this, 2);
                    }
                } else {
                    // A configuration is loaded, so the head is taken off and dispatched by its
                    // type string.
                    notifications.remove(pn);
                    if (PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(pn.getType())) {
                        // With SIP inactive the call cannot be answered, so a missed-call
                        // notification is shown instead. It is titled with the P-Asserted
                        // identity, or with the sender when that is empty.
                        if(app.isSipActive()) {
                            app.getSipCallManager().onIncomingPushCall((NewCallPushNotification) pn);
                        } else {
                            String subject = ((NewCallPushNotification) pn).getPassertedIdentity();
                            if(TextUtils.isEmpty(subject)) {
                                subject = ((NewCallPushNotification) pn).getSender();
                            }
                            ClientCommonApplication.getInstance().getAppNotificationManager().showMissedCallsNotification(subject);
                        }
                    } else if (PushNotification.TYPE_CALL_STATUS_CHANGE.equals(pn.getType())) {
                        app.getSipCallManager().onPNCallStatusChange((CallStatusChangePushNotification) pn);
                    } else if (PushNotification.TYPE_VOICE_MAIL.equals(pn.getType())) {
                        app.getSipCallManager().onMWI((VMPushNotification) pn);
                    } else if (PushNotification.TYPE_RING_SPLASH.equals(pn.getType())) {
                        if(app.isSipActive()) {
                            RingSplashPushNotification rsPN = ((RingSplashPushNotification) pn);
                            String from = rsPN.getFrom();
                            // The literal text "null" is treated like an empty identity, so the
                            // sender value is kept.
                            if (!TextUtils.isEmpty(rsPN.getPassertedIdentity()) && !"null".equals(rsPN.getPassertedIdentity())) {
                                from = rsPN.getPassertedIdentity();
                            }
                            String number = rsPN.getCallingNumber();

                            Intent intent = new Intent(ClientCommonApplication.getInstance(), DialogActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("com.belrito.android.common.activity.EXTRA_RING_SPLASH_NAME", from);
                            intent.putExtra("com.belrito.android.common.activity.EXTRA_RING_SPLASH_NUMBER", number);
                            intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_RING_SPLASH_DIALOG");
                            app.startActivity(intent);
                        }
                    } else if (PushNotification.TYPE_NEW_TEXT_MESSAGE.equals(pn.getType())) {
                        // When XMPP is connected nothing is done here; otherwise the message
                        // change log is fetched through the chat manager.
                        if(!ClientCommonApplication.getInstance().isXmppConnected()){
                            MockMSRPChatManager.getInstance().getUMSMessageChangeLog();
                        }
                    } else if (PushNotification.TYPE_MSG_READ.equals(pn.getType())) {
                         MockMSRPChatManager.getInstance().markMessageAsRead(((MsgReadPushNotification) pn).getMsgId());
                    } else if(PushNotification.TYPE_MUC_INVITE.equals(pn.getType())){
                        if(!ClientCommonApplication.getInstance().isXmppConnected()){
                           ClientCommonApplication.getInstance().getXmppManager().onGroupChatInvitationReceived(((MucInvitePushNotivication)pn).getJid(), "", "");
                        }
                    }
                    // Moves on to the next queued item after each one dispatched in this branch.
                    processNextNotification();
                }
            }
        }
    }

    @Override
    public void onLoginSuccess() {
        ConnectionManager cm = app.getConnectionManager();
        cm.removeLoginListener(this);

        // Process the queued notifications on a separate thread
        Thread t = new Thread() {
            @Override
            public void run() {
                processNextNotification();
            }
        };
        // The queue is drained on a new thread rather than on the login callback's thread, after
        // this listener has been unregistered.
        t.start();
    }

    @Override
    public void onLoginFailed(String errorMsg) {
        // implementation is intentionally left blank
    }

    @Override
    public void onXMPPConnectionUnauthorised() {
        // implementation is intentionally left blank
    }

    @Override
    public void onLogoutSuccess() {
        ConnectionManager cm = app.getConnectionManager();
        cm.removeLoginListener(this);

        // Saved restore data is wiped so a later push does not log back in with it.
        UCSharedPreference.clearRestoreInfo();
    }

    @Override
    public void onLoginRequiresConfirmation() {
        // implementation is intentionally left blank
    }

    @Override
    public void onLoginUpdateEmergencyLocation(boolean isBasic) {
        // implementation is intentionally left blank
    }

    @Override
    public void onWaitingForStatus() {
        // implementation is intentionally left blank
    }

    @Override
    public void onLocationVerificationSuccessfulUpdated() {
        // implementation is intentionally left blank
    }

    @Override
    public void onLocationVerificationFailed() {
        // implementation is intentionally left blank
    }

    @Override
    public void onRedirectUrl(String redirectUrl) {
        // implementation is intentionally left blank
    }

    @Override
    public void onPermissionsRequired() {
        // implementation is intentionally left blank
    }

    /**
     * Lazily builds one XsiManager and reuses it until it is cleared or recreated. The domain
     * comes from the UC configuration's XSI root under the old login procedure, or from the stored
     * server URL otherwise. The heartbeat is read from getUCConfiguration() without a null check,
     * unlike the domain lookup above it.
     */
    public XsiManager getXsiManager() throws Exception {
        synchronized (PushNotificationsManager.class) {
            if (xsiManager == null) {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                XsiSettings settings = new XsiSettings();
                if (app.isOldLoginProcedure()) {
                    final UCConfiguration ucConfiguration = app.getUCConfiguration();
                    if (ucConfiguration != null) {
                        settings.setXsiDomain(ucConfiguration.getXsiRoot());
                    }
                } else {
                    settings.setXsiDomain(UCSharedPreference.getServerUrl());
                }
                settings.setUserName(UCSharedPreference.getLastLoggedInUser());
                settings.setPassword(app.getLastLoggedInPassword());
                settings.setUserAgent(CommonFunction.generateUserAgent(app));
                settings.setHeartbeatTimeout(app.getUCConfiguration().getXsiChannelHeartbeat());
                settings.setIgnoreSslErrors(UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
                settings.setRequestTimeout(30000);
                xsiManager = new XsiManager(settings);
            }

            return xsiManager;
        }
    }

    public void clearXsiManager() {
        synchronized (PushNotificationsManager.class) {
            xsiManager = null;
        }
    }

    /**
     * Releases and drops the old instance under the lock, then rebuilds it outside the lock. A
     * build failure is swallowed, which leaves the field null until the next getXsiManager call.
     */
    public void recreateXsiManager() {
        synchronized (PushNotificationsManager.class) {
            if (xsiManager != null) {
                xsiManager.release();
            }
            xsiManager = null;
        }
        try {
            getXsiManager();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null, and stays unbuilt so a later call retries, when there is no UC configuration
     * or its UMS HTTP domain is empty. Credentials are the XMPP user name and password from that
     * configuration.
     */
    public UmsManager getUmsManager() throws Exception {
        synchronized (PushNotificationsManager.class) {
            if (umsManager == null) {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                Settings settings = new Settings();
                final UCConfiguration ucConfiguration = app.getUCConfiguration();
                if (ucConfiguration != null && !TextUtils.isEmpty(ucConfiguration.getUmsHttpDomainAddress())) {
                    settings.setDomain(ucConfiguration.getUmsHttpDomainAddress());
                    settings.setUserName(ucConfiguration.getXmppUserName());
                    settings.setPassword(ucConfiguration.getXmppPassword());
                    settings.setUserAgent(CommonFunction.generateUserAgent(app));
                    settings.setIgnoreSslErrors(UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
                    settings.setSslEnabled(ucConfiguration.isUmsHttpHostUseSsl());
                    String srvName = ucConfiguration.getUmsHttpSRVName();
                    // An empty SRV name selects discovery type 0; otherwise type 1 is used with
                    // "._tcp." appended, so "_ums" becomes "_ums._tcp.".
                    if (TextUtils.isEmpty(srvName)) {
                        settings.setServiceDiscoveryType(0);
                    } else {
                        settings.setServiceDiscoveryType(1);
                        settings.setServices(srvName + "._tcp.");
                    }
                    settings.setRequestTimeout(30000);
                    umsManager = new UmsManager(settings);
                }
            }

            return umsManager;
        }
    }

    public void clearUmsManager() {
        synchronized (PushNotificationsManager.class) {
            umsManager = null;
        }
    }

    /**
     * Same release-then-rebuild sequence as recreateXsiManager; the result may stay null when the
     * configuration has no UMS domain or the build throws.
     */
    public void recreateUmsManager() {
        synchronized (PushNotificationsManager.class) {
            if (umsManager != null) {
                umsManager.release();
            }
            umsManager = null;
        }
        try {
            getUmsManager();
        } catch (Exception e) {
        }
    }
}
