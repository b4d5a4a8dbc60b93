package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.GuestIQ;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 *
 * Application notification manager. Handles arriving of new chat messages, voicemail, outgoing calls,
 * background/incoming events.
 * Allows to display various notifications.
 * Holds a notifiables list. Allows to
 * register and unregister notifiables.
 * Self incapsulates other specific notification subsystems.
 */
public class ApplicationNotificationManager {

    private static final String TAG = Log.getTagClient(ApplicationNotificationManager.class);

    private NotificationManager notificationManager;
    private ClientCommonApplication app;

    /**
     * The application instance must already exist. The system NotificationManager is looked up
     * once and reused.
     */
    public ApplicationNotificationManager(){
    	Log.started(TAG, "ApplicationNotificationManager()#");
        this.app = ClientCommonApplication.getInstance();
        notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Notification types
     */
    private static final int NOTIFICATION_TYPE_BG_EVENT = 9;

    /**
     * These constants are also the Android notification ids. Chat notifications use session id
     * hash codes in the same id space, so a fixed id and a chat id can replace each other if they
     * are equal.
     */
    private static final int NOTIFICATION_TYPE_CALL = 6;

    private static final int NOTIFICATION_TYPE_MISSED_CALLS = 8;

    private static final int NOTIFICATION_TYPE_PENDING_GUEST = 11;

    private static final int NOTIFICATION_TYPE_VOICEMAIL = 7;

    /**
     * Observers are called in registration order.
     */
    private List<MessageNotifiable> messageNotifiables = new ArrayList<MessageNotifiable>();

    /**
     * Ids of posted chat notifications, kept so notifyAllMessagesRead can cancel them. Each show
     * or rebuild adds an entry, so the same id can appear more than once.
     */
    private List<Integer> messageIds = new ArrayList<Integer>();

    /**
     * Implement this interface to get notifications for
     * new messages.
     */
    public interface MessageNotifiable {

        void onMessageArrived();

        void onTabletMessageArrived();

        void onMessageRead();

        void onMissedCall();

        void onMissedCallRead();

        void onVoicemailArrived(int count);

        void onVoicemailRead();

    }

    /**
     * Registers new notifiable
     * @param notifiable notifiable to add
     */
    public void addMessageNotifiable(MessageNotifiable notifiable) {
        // Adding the same notifiable twice makes it receive every callback twice.
        this.messageNotifiables.add(notifiable);
    }

    /**
     * Unregisters the notifiable
     * @param notifiable notifiable to remove
     */
    public void removeMessageNotifiable(MessageNotifiable notifiable) {
        // Removes only the first matching occurrence.
        this.messageNotifiables.remove(notifiable);
    }

    /* Notifications for chat messages*/

    /**
     * Shows Android notification for new xmpp message
     * @param chatBean Chat bean for new message
     */
    public void showXMPPMessageNotification(ChatBean chatBean) {
        Log.d(TAG, "showXMPPMessageNotify#started");
        Notification notification = ChatMessageNotificationBuilder.build(app, chatBean);
        // Observers are told before the notification is posted.
        notifyMessageArrived();
        // The id is derived from the session id, so a new message in the same chat replaces that
        // chat's existing notification.
        int id = chatBean.getSessionId().hashCode();
        messageIds.add(Integer.valueOf(id));
        notificationManager.notify(id, notification);
    }

    /**
     * Rebuilds Android notification for new xmpp message
     * @param chatBean chatBean to rebuild
     */
    public void rebuildXMPPMessageNotification(ChatBean chatBean) {
        Log.d(TAG, "rebuildXMPPMessageNotification#started");
        // The rebuild sets no sound or vibration and no observer is notified, so updating an
        // existing notification does not alert the user again.
        Notification notification = ChatMessageNotificationBuilder.rebuild(app, chatBean);
        int id = chatBean.getSessionId().hashCode();
        messageIds.add(Integer.valueOf(id));
        notificationManager.notify(id, notification);
    }

    /**
     * Shows Android tablet notification for new xmpp message
     */
    public void showTabletXMPPMessageNotification() {
        Log.d(TAG, "showTabletXMPPMessageNotify#started");
        // Only tablet observers are told, and only while XMPP is connected. No status bar
        // notification is posted.
        if (app.isXmppConnected()) {
            notifyTabletMessageArrived();
        }
    }

    /**
     * Cancels new xmpp notification
     * @param jid user jid
     */
    private void cancelXMPPMessage(String jid) {
        // The jid must be the same session id string used when showing, or its hash differs and
        // nothing is cancelled.
        int id = jid.hashCode();
        // Boxing is required here: remove(int) would remove by index instead of by value.
        messageIds.remove(Integer.valueOf(id));
        notificationManager.cancel(id);
    }

    /* Notifications for background events */

    /**
     * Shows Android notification for new background events
     *
     */
    public void showBackgroundEventNotification() {
        Log.d(TAG, "showBackgroundEventNotify#started");
        Notification notification = BackgroundEventNotificationBuilder.build(app);
        // The fixed id means a new background notification replaces the previous one.
        notificationManager.notify(NOTIFICATION_TYPE_BG_EVENT, notification);
    }


    /**
     * Cancels notification about new background events
     *
     */
    public void cancelBackgroundEventMessage() {
        notificationManager.cancel(NOTIFICATION_TYPE_BG_EVENT);
    }

    /* Voicemail notifications */

    /**
     * Shows android voicemail notification
     * @param newMessageCount new messages count
     */
    public void showVoicemailNotification(int newMessageCount) {
        Notification vmNotification = VoicemailNotificationBuilder.build(app, newMessageCount);
        // Observers receive the count before the notification is posted.
        notifyVoicemailArrived(newMessageCount);
        notificationManager.notify(NOTIFICATION_TYPE_VOICEMAIL, vmNotification);
    }

    /**
     * Removes voicemail notification
     */
    public void cancelVoicemailNotification() {
        notificationManager.cancel(NOTIFICATION_TYPE_VOICEMAIL);
        notifyVoicemailRead();
    }

    /**
     * Shows android notification in 'Call in progress' state
     * @param callId callId
     * @param remoteParty remote party
     */
    public void showCallingNotification(int callId, String remoteParty) {
        Log.d(TAG, "showCallingNotify#started");
        Notification notification = CallInProgressNotificationBuilder.build(app, callId, remoteParty);
        // Fixed id, so only one call-in-progress notification exists at a time.
        notificationManager.notify(NOTIFICATION_TYPE_CALL, notification);
    }

    /**
     * Removes new call notification
     */
    public void cancelCallingNotification() {
        notificationManager.cancel(NOTIFICATION_TYPE_CALL);
    }

    /**
     *
     * @param pendingGuest GuestIQ extension notifications
     * @param pendingGuestsCount number of pending guests
     */
    public void showPendingGuestNotification(GuestIQ pendingGuest, int pendingGuestsCount){
        Log.d(TAG, "showCallingNotify#started");
        Notification notification = PendingGuestRequestNotificationBuilder.build(pendingGuest, pendingGuestsCount);
        // One fixed id whatever the guest, so the latest request replaces the earlier one.
        notificationManager.notify(NOTIFICATION_TYPE_PENDING_GUEST, notification);
    }

    /**
     * Removes pending guest notification
     */
    public void cancelPendingGuestNotification(){
        notificationManager.cancel(NOTIFICATION_TYPE_PENDING_GUEST);
    }

    /**
     *
     * @param remoteParty remote party for missed call
     */
    public void showMissedCallsNotification(String remoteParty) {
        Log.d(TAG, "showCallingNotify#started");
        //updating count of new missed calls
        app.notifyNewMissedCall();
        // The count was incremented just above, so the builder sees the new total. For example,
        // the third missed call builds with 3.
        notificationManager.notify(NOTIFICATION_TYPE_MISSED_CALLS,
                MissedCallsNotificationBuilder.build(app, remoteParty, app.getNewMissedCallsCount()));
        //notifying UI, increasing new missed calls count
        notifyMissedCall();
    }

    /**
     * Removes missed calls notification and resets calls count
     */
    public void cancelMissedCallsNotification() {
        //Resetting and reporting of missed calls status
        ClientCommonApplication.getInstance().notifyNewMissedCallsResolved();
        notificationManager.cancel(NOTIFICATION_TYPE_MISSED_CALLS);
        notifyMissedCallRead();
    }

    /**
     * Removes all notifications
     */
    public void cancelAll() {
        // Cancels every notification of the app, including the ongoing call. messageIds is left as
        // it is.
        notificationManager.cancelAll();
    }

    /**
     * Notifies about new message
     */
    public void notifyMessageArrived() {
        Log.d(TAG, "notifyMessageArrived# ");
        for (MessageNotifiable observer : messageNotifiables) {
            observer.onMessageArrived();
        }
    }

    /*notifies tablet view to refresh list*/
    public void notifyTabletMessageArrived() {
        Log.d(TAG, "notifyTabletMessageArrived# ");
        for (MessageNotifiable observer : messageNotifiables) {
            observer.onTabletMessageArrived();
        }
    }

    /**
     * Removes background event notification from status bar if no unread background events remain
     */
    public void notifyBackgroundEventRead() {
        Log.d(TAG, "notifyBackgroundEventRead#started");
        // Cancels only when no unread background event remains. Otherwise the notification stays.
        if (!ClientCommonApplication.getInstance().
         getBackgroundEventManager().haveBackgroundEventNotRead()) {
            cancelBackgroundEventMessage();
        }
        Log.d(TAG, "notifyBackgroundEvent#finished");
    }

    /**
     * Removes message notification into status bar. and notifies UI about that
     */
    public void notifyMessageRead(String jid) {
        Log.d(TAG, "notifyMessageRead#started");
        cancelXMPPMessage(jid);
        for (MessageNotifiable observer : messageNotifiables) {
            observer.onMessageRead();
        }
        Log.d(TAG, "notifyMessageRead#finished");
    }

    public void notifyAllMessagesRead(){
        Log.d(TAG, "notifyMessageRead#started");
        // Cancelling an id that is no longer shown has no effect. The list is cleared afterwards
        // so the ids are not cancelled again.
        for(int id : messageIds){
            notificationManager.cancel(id);
        }
        messageIds.clear();
        for (MessageNotifiable observer : messageNotifiables) {
            observer.onMessageRead();
        }
        Log.d(TAG, "notifyMessageRead#finished");
    }

    public void notifyVoicemailArrived(int count) {
        Log.d(TAG, "notifyVoicemailArrived# ");
        for (MessageNotifiable observer : messageNotifiables) {
            observer.onVoicemailArrived(count);
        }
    }

    /**
     * Notifies UI that voicemail has been read
     */
    public void notifyVoicemailRead() {
        Log.d(TAG, "notifyVoicemailRead#started");
        for (MessageNotifiable observer : messageNotifiables) {
            observer.onVoicemailRead();
        }
        Log.d(TAG, "notifyVoicemailRead#finished");
    }

    public void notifyMissedCall() {
        Log.d(TAG, "notifyMissedCall# ");
        for (MessageNotifiable observer : messageNotifiables) {
            observer.onMissedCall();
        }
    }

    public void notifyMissedCallRead() {
        Log.d(TAG, "notifyMissedCallRead#started");
        for (MessageNotifiable observer : messageNotifiables) {
            observer.onMissedCallRead();
        }
        Log.d(TAG, "notifyMissedCallRead#finished");
    }


}
