/*
 * Passes XMPP message-event notifications from Smack's MessageEventManager on to the app.
 * Delivered and displayed notifications are forwarded by packet ID to every ChatEventsListener
 * held by the XMPPConnector singleton's listener holder. A displayed notification first flags the
 * message as read in the chat database. Requests for a delivered notification are answered at
 * once, offline notifications are only trace-logged, and the other events and requests are
 * ignored.
 */
package com.belrito.xmpp.android.core.util;

import android.content.Context;

import com.belrito.xmpp.android.core.ChatEventsListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.logger.Logger;

import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.MessageEventRequestListener;

/**
 * Listener listening for chat events such as 'delivered', 'read'...
 */
public class EventListener implements MessageEventNotificationListener, MessageEventRequestListener {

	/** Application context. */
	Context appContext;

	/**
	 * Instantiates a new event listener.
	 * 
	 * @param ctx
	 *            application context
	 */
	public EventListener(Context ctx) {
		// Holding the application context keeps a shorter-lived context, such as an Activity, from
		// staying reachable through this listener.
		this.appContext = ctx.getApplicationContext();
	}

	/** {@inheritDoc} */
	@Override
	public void cancelledNotification(String from, String packetID) {
	}

	/** {@inheritDoc} */
	@Override
	public void composingNotification(String from, String packetID) {
	}

	/** {@inheritDoc} */
	@Override
	public void deliveredNotification(String from, String packetID) {
		Logger.logTrace("com.belrito.xmpp.android.core", "deliveredNotification");
		for (ChatEventsListener listener : XMPPConnector.getInstance(appContext).getHolder()
				.getChatEventsListeners()) {
			listener.onMessageDelivered(packetID);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void displayedNotification(String from, String packetID) {
		Logger.logTrace("com.belrito.xmpp.android.core", "displayedNotification");
		ChatDbAdapter mDbHelper = XMPPConnector.getInstance(appContext).getDatabaseHelper();

		// Locks on the shared adapter so that open, flag and close run as one unit against other
		// threads using the same helper.
		synchronized (mDbHelper) {
			mDbHelper.open();
			// Flags the message read for the configured user before the listeners below are told,
			// so the stored row is already updated when they react.
			mDbHelper.flagRead(XMPPConnector.getInstance(appContext).getConfig().getUser(), packetID);
			mDbHelper.close();
		}

		for (ChatEventsListener listener : XMPPConnector.getInstance(appContext).getHolder()
				.getChatEventsListeners()) {
			listener.onMessageRead(packetID);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void offlineNotification(String from, String packetID) {
		Logger.logTrace("com.belrito.xmpp.android.core", "offlineNotification");
	}

	/** {@inheritDoc} */
	@Override
	public void composingNotificationRequested(String from, String packetID, MessageEventManager memManager) {
	}

	/** {@inheritDoc} */
	@Override
	public void deliveredNotificationRequested(String from, String packetID,
			MessageEventManager memManager) {
		// Replies to the sender with the same packet ID through the manager that made the request.
		memManager.sendDeliveredNotification(from, packetID);
	}

	/** {@inheritDoc} */
	@Override
	public void displayedNotificationRequested(String from, String packetID, MessageEventManager memManager) {
	}

	/** {@inheritDoc} */
	@Override
	public void offlineNotificationRequested(String from, String packetID, MessageEventManager memManager) {
	}

}
