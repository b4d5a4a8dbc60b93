/*
 * Keeps a single ongoing connection status notification in the foreground and carries out accept
 * or decline answers to pending room guest requests. onCreate puts the service in the foreground
 * with the connected notification under one fixed id. Each later start command is routed by its
 * action, either replacing that notification's content through the notification manager or passing
 * the guest request from the intent extras to the XMPP manager. Since the id never changes, each
 * status action overwrites the previous one rather than adding a second notification.
 */
package com.belrito.android.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belrito.android.common.notification.ConnectionStatusNotificationBuilder;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.GuestIQ;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The Class NotificationService.
 */
public class NotificationService extends Service {

    /** The Constant TAG. */
    private static final String TAG = Log.getTagClient(NotificationService.class);

    /** The Constant ACTION_ACCEPT_PENDING_GUEST. */
    public static final String ACTION_ACCEPT_PENDING_GUEST = "ACTION_ACCEPT_PENDING_GUEST";

    /** The Constant ACTION_DECLINE_PENDING_GUEST. */
    public static final String ACTION_DECLINE_PENDING_GUEST = "ACTION_DECLINE_PENDING_GUEST";

    /** The Constant EXTRA_PENDING_GUEST_IQ. */
    public static final String EXTRA_PENDING_GUEST_IQ = "EXTRA_PENDING_GUEST_IQ";

    /** The Constant NOTIFICATION_TYPE_MAIN. */
    private static final int NOTIFICATION_TYPE_MAIN = 1;

    /** The Constant ACTION_CALLS_UNAVAILABLE. */
    public static final String ACTION_CALLS_UNAVAILABLE = "ACTION_CALLS_UNAVAILABLE";

    /** The Constant ACTION_CHAT_UNAVAILABLE. */
    public static final String ACTION_CHAT_UNAVAILABLE = "ACTION_CHAT_UNAVAILABLE";

    /** The Constant ACTION_CHAT_AND_CALLS_UNAVAILABLE. */
    public static final String ACTION_CHAT_AND_CALLS_UNAVAILABLE = "ACTION_CHAT_AND_CALLS_UNAVAILABLE";

    /** The Constant ACTION_INCOMING_CALLS_UNAVAILABLE. */
    public static final String ACTION_INCOMING_CALLS_UNAVAILABLE = "ACTION_INCOMING_CALLS_UNAVAILABLE";

    /** The Constant ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE. */
    public static final String ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE = "ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE";

    /** The Constant ACTION_CHAT_AND_CALLS_AVAILABLE. */
    public static final String ACTION_CHAT_AND_CALLS_AVAILABLE = "ACTION_CHAT_AND_CALLS_AVAILABLE";

    /** The notification manager. */
    private NotificationManager notificationManager;

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handling runs synchronously on the main thread, since this is a plain Service and not an
        // IntentService, so slow work here would block the main thread.
        onHandleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "[maintenance]  onCreate");
        // onCreate runs before the first onStartCommand, so the notification manager is set before
        // onHandleIntent uses it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Becoming foreground shows the connected notification at once; the status actions later
        // replace it by reusing the same id.
        startForeground(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildConnected(this));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "[maintenance]  onDestroy");
        super.onDestroy();
    }

    /**
     * Handles intents sent to this service: updates the connection status
     * notification or answers a pending guest request.
     * 
     * @param intent
     *            the intent sent to this service
     */
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service after killing it. An unknown
        // or null action falls through with no effect.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CALLS_UNAVAILABLE.equals(action)) {
                notificationManager.notify(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildNoCalls(this));
            } else if (ACTION_CHAT_UNAVAILABLE.equals(action)) {
                notificationManager.notify(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildNoChat(this));
            } else if (ACTION_CHAT_AND_CALLS_UNAVAILABLE.equals(action)) {
                // Losing both chat and calls is shown as the disconnected notification.
                notificationManager.notify(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildDisconnected(this));
            } else if (ACTION_INCOMING_CALLS_UNAVAILABLE.equals(action)) {
                notificationManager.notify(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildNoIncomingCalls(this));
            } else if (ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE.equals(action)) {
                // Losing chat and incoming calls maps to the push disconnected notification.
                notificationManager.notify(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildPushDisconnected(this));
            } else if (ACTION_CHAT_AND_CALLS_AVAILABLE.equals(action)) {
                notificationManager.notify(NOTIFICATION_TYPE_MAIN, ConnectionStatusNotificationBuilder.buildConnected(this));
            } else if (ACTION_ACCEPT_PENDING_GUEST.equals(action)) {
                acceptPendingGuest(intent);
            } else if (ACTION_DECLINE_PENDING_GUEST.equals(action)) {
                declinePendingGuest(intent);
            }
        }
    }

    /**
     * Decline pending guest.
     * 
     * @param intent
     *            the intent
     */
    private void declinePendingGuest(Intent intent) {
        // The guest request travels as a serialized extra under EXTRA_PENDING_GUEST_IQ. If the
        // extra is absent, the cast yields null and that null is passed on.
        GuestIQ guestIQ = (GuestIQ) intent.getSerializableExtra(EXTRA_PENDING_GUEST_IQ);
        ClientCommonApplication.getInstance().getXmppManager().rejectRoomGuestClientRequest(guestIQ);
    }

    /**
     * Accept pending guest.
     * 
     * @param intent
     *            the intent
     */
    private void acceptPendingGuest(Intent intent) {
        // Mirrors the decline path, reading the same extra but asking the XMPP manager to accept
        // the request.
        GuestIQ guestIQ = (GuestIQ) intent.getSerializableExtra(EXTRA_PENDING_GUEST_IQ);
        ClientCommonApplication.getInstance().getXmppManager().acceptRoomGuestClientRequest(guestIQ);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start commands.
        return null;
    }

}
