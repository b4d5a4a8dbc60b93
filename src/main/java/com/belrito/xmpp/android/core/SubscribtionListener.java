package com.belrito.xmpp.android.core;

/**
 * This interface will implemented by the GUI classed in order to handle new
 * subscriptions.
 */
public interface SubscribtionListener {

	/**
	 * This method will be called when a new subscription request received.
	 * 
	 * @param from
	 *            The JID included in the received request.
	 */
	public void onSubscribeRequested(String from);

	/**
	 * This method will be called when a contact with the given JID should be
	 * unsubscribed from.
	 * 
	 * @param from
	 *            The JID of the contact to unsubscribe from.
	 */
	public void onUnSubscribeRequested(String from);
	
	/**
	 * the subscription request was approved from other central so no need to approve it here anymore.
	 */
	public void onSubscribeHandledElsewhere(String from);
	
	/**
	 * Failure counterparts of onSubscribeRequested and onUnSubscribeRequested. Each is given the
	 * JID involved.
	 */
	public void onSubscribeFailed(String from);
	public void onUnSubscribeFailed(String from);

}
