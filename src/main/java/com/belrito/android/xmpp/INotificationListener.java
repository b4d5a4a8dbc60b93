package com.belrito.android.xmpp;

/**
 * Interface to listen to XMPP notifications
 */
public interface INotificationListener {
	
	/**
	 * Typing notification received for chat.
	 * @param jid the JID of the contact
	 */
	public void onTypingNotification(String jid);
	
	/**
	 * Cancel typing notification received for chat.
	 * @param jid the JID of the contact
	 */
	public void onTypingNotificationCanceled(String jid);

}
