package com.belrito.xmpp.android.core;

/**
 * This interface will be implemented by the UI class to handle specific
 * chatting events.
 */
public interface ChatEventsListener {

	/**
	 * This event will be invoked when a message has been read.
	 * 
	 * @param dateString
	 *            Identifies the messages that have been read by the recipient.
	 */
	public void onMessageRead(String dateString);

	/**
	 * This event will be invoked when a message has been successfully handled
	 * by the server or by the other sides client.
	 * 
	 * @param dateString
	 *            Identifies the messages that have been handled.
	 */
	public void onMessageDelivered(String dateString);

	/**
	 * The other chat side started composing a new message.
	 */
	public void onComposingMessage();
}
