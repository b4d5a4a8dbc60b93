package com.belrito.xmpp.android.core.util;

import com.belrito.xmpp.android.core.ChatEventsListener;
import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.SubscribtionListener;

import java.util.ArrayList;

import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.RosterListener;

/**
 * This class is holding listeners of different type which should be passed to the <code>XMPPConnector</code>
 */
public class ListenerHolder {

	/** The roster listeners. */
	private ArrayList<RosterListener> rosterListeners = new ArrayList<RosterListener>();

	/** The chat listeners. */
	private ArrayList<ChatManagerListener> chatListeners = new ArrayList<ChatManagerListener>();

	/** The core listeners. */
	private ArrayList<CoreEventsListener> coreEventsListeners = new ArrayList<CoreEventsListener>();

	/** The chat events listeners. */
	private ArrayList<ChatEventsListener> chatEventsListeners = new ArrayList<ChatEventsListener>();

	/** The subscription listeners. */
	private ArrayList<SubscribtionListener> subscribtionListeners = new ArrayList<SubscribtionListener>();

	/**
	 * Adds the roster listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addRosterListener(RosterListener listener) {
		// No duplicate check: a listener added twice sits in the list twice and needs two
		// removals.
		this.rosterListeners.add(listener);
	}

	/**
	 * Removes the roster listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeRosterListener(RosterListener listener) {
		// Removes only the first equal entry; a listener that is not present is a no-op.
		this.rosterListeners.remove(listener);
	}

	/**
	 * Gets the roster listeners.
	 * 
	 * @return the roster listeners
	 */
	public ArrayList<RosterListener> getRosterListeners() {
		// Returns the live, unsynchronized list. Adding or removing while a caller iterates it
		// throws ConcurrentModificationException.
		return this.rosterListeners;
	}

	/**
	 * Adds the chat listeners.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addChatManagerListener(ChatManagerListener listener) {
		// avoid adding the same listener more than once
		if (!chatListeners.contains(listener)) {
			// Chat manager listeners are the only kind kept free of duplicates.
			this.chatListeners.add(listener);
		}
	}

	/**
	 * Removes the chat listener from the list of registered listeners.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeChatManagerListener(ChatManagerListener listener) {
		this.chatListeners.remove(listener);
	}

	/**
	 * Gets the chat listeners.
	 * 
	 * @return the chat listeners
	 */
	public ArrayList<ChatManagerListener> getChatManagerListeners() {
		return this.chatListeners;
	}

	/**
	 * Adds the core events listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addCoreEventsListener(CoreEventsListener listener) {
		// Duplicates are allowed, as for roster listeners.
		this.coreEventsListeners.add(listener);
	}

	/**
	 * Removes the core events listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeCoreEventsListener(CoreEventsListener listener) {
		// Removes only the first equal entry.
		this.coreEventsListeners.remove(listener);
	}

	/**
	 * Gets the core events listeners.
	 * 
	 * @return the core events listeners
	 */
	public ArrayList<CoreEventsListener> getCoreEventsListeners() {
		// Live list; callers iterate it directly.
		return this.coreEventsListeners;
	}
	
	/**
	 * Adds the chat events listener.
	 * 
	 * @param listener the listener
	 */
	public void addChatEventsListener(ChatEventsListener listener){
		// Duplicates are allowed; a listener added twice gets each message event twice.
		this.chatEventsListeners.add(listener);
	}
	
	/**
	 * Removes the chat events listener.
	 * 
	 * @param listener the listener
	 */
	public void removeChatEventsListener(ChatEventsListener listener){
		// A listener must not remove itself from inside onMessageDelivered or onMessageRead,
		// because EventListener is iterating this very list.
		this.chatEventsListeners.remove(listener);
	}
	
	/**
	 * Gets the chat events listeners.
	 * 
	 * @return the chat events listeners
	 */
	public ArrayList<ChatEventsListener> getChatEventsListeners(){
		// Live list iterated by EventListener for every delivered or read notification.
		return this.chatEventsListeners;
	}

	/**
	 * Adds the subscription listener.
	 * 
	 * @param listener the listener
	 */
	public void addSubscribtionListener(SubscribtionListener listener){
		// Duplicates are allowed, as for the other non-chat-manager kinds.
		this.subscribtionListeners.add(listener);
		
	}

	/**
	 * Removes the subscription listener.
	 * 
	 * @param listener the listener
	 */
	public void removeSubscribtionListener(SubscribtionListener listener){
		// Removes only the first equal entry.
		this.subscribtionListeners.remove(listener);
		
	}

	/**
	 * Gets the subscription listeners.
	 * 
	 * @return the subscription listeners
	 */
	public ArrayList<SubscribtionListener> getSubscriptionListeners(){
		// Live list, not a copy.
		return this.subscribtionListeners;
	}


}
