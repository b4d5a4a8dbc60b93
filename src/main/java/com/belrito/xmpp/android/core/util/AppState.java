package com.belrito.xmpp.android.core.util;

import com.belrito.xmpp.android.core.XMPPVCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;

/**
 * The Class AppState is used to keep the run time variables of the application which are required by recurring activities
 */
public class AppState {

	/** The Constant STATE_OFFLINE. */
	public final static int STATE_OFFLINE = 1000;

	/** The Constant STATE_CONNECTED. */
	public final static int STATE_CONNECTED = 2000;

	/** The Constant STATE_ONLINE. */
	public final static int STATE_ONLINE = 3000;

	/** The Constant STATE_CONNECTING. */
	public final static int STATE_CONNECTING = 4000;

	/** Error while connecting. */
	public final static int STATE_ERROR_WHILE_CONNECTING = 5000;

	/** The Constant STATE_SEE_OTHER_HOST_ERROR. */
	public final static int STATE_SEE_OTHER_HOST_ERROR = 6000;

	/** The state. */
	private int state = STATE_OFFLINE;

	/** The chat manager. */
	private ChatManager chatManager;

	/** The active chats. */
	private ArrayList<Chat> activeChats;

	/** The new chats. */
	private ArrayList<String> newChats;

	/** The current chat. */
	private String currentChat;

	/** The contact cards. */
	private HashMap<String, XMPPVCard> contactCards;

	/**
	 * Lists and map start empty rather than null, and the state starts as STATE_OFFLINE.
	 */
	public AppState() {
		this.activeChats = new ArrayList<Chat>();

		this.newChats = new ArrayList<String>();

		contactCards = new HashMap<String, XMPPVCard>();
	}

	/**
	 * Sets the state.
	 * 
	 * @param state
	 *            the new state
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Gets the state.
	 * 
	 * @return the state
	 */
	public int getState() {
		return this.state;
	}

	/**
	 * Clear app state.
	 */
	public void clearAppState() {
		this.chatManager = null;

		// A new list replaces activeChats here, so a list handed out earlier by getActiveChats
		// keeps its old entries; newChats and contactCards are cleared in place instead.
		this.activeChats = new ArrayList<Chat>();
		this.newChats.clear();

		this.contactCards.clear();

		this.currentChat = null;
	}

	/**
	 * Checks if is connected.
	 * 
	 * @return true, if is connected
	 */
	public boolean isConnected() {
		// Only STATE_ONLINE counts; STATE_CONNECTED returns false.
		return this.state == STATE_ONLINE;
	}

	/**
	 * Sets the chat manager.
	 * 
	 * @param chatManager
	 *            the new chat manager
	 */
	public void setChatManager(ChatManager chatManager) {
		this.chatManager = chatManager;
	}

	/**
	 * Gets the chat manager.
	 * 
	 * @return the chat manager
	 */
	public ChatManager getChatManager() {
		return chatManager;
	}

	/**
	 * Adds the active chats.
	 * 
	 * @param chat
	 *            the chat
	 */
	public void addActiveChats(Chat chat) {
		// Duplicates are detected through Chat.equals, so the same chat is kept once.
		if (!activeChats.contains(chat)) {
			activeChats.add(chat);
		}
	}

	/**
	 * Gets the active chats.
	 * 
	 * @return the active chats
	 */
	public ArrayList<Chat> getActiveChats() {
		// Returns the live list, not a copy.
		return activeChats;
	}

	/**
	 * Adds the pending chats.
	 * 
	 * @param user
	 *            the user
	 */
	public void addNewChat(String user) {
		// Duplicates are allowed here; removeNewChat drops every copy at once.
		newChats.add(user);
	}

	/**
	 * Removes the pending chats.
	 * 
	 * @param user
	 *            the user
	 */
	public void removeNewChat(String user) {
		// Removing through the iterator avoids a ConcurrentModificationException and removes all
		// matching entries, not just the first.
		Iterator<String> iterator = newChats.iterator();
		while (iterator.hasNext()) {
			String chatUser = iterator.next();
			if (chatUser.equals(user)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Checks if is new chat.
	 * 
	 * @param user
	 *            the user
	 * @return true, if is new chat
	 */
	public boolean isNewChat(String user) {
		for (String chatUser : newChats) {
			if (chatUser.equals(user)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the size of the pending chat list.
	 * 
	 * @return the new chats size
	 */
	public int getNewChatsSize() {
		return newChats.size();
	}

	/**
	 * Sets the current chat from which view the messages have been sent.
	 * 
	 * @param currentChat
	 *            the new current chat
	 */
	public void setCurrentChat(String currentChat) {
		this.currentChat = currentChat;
	}

	/**
	 * Gets the current chat identifier.
	 * 
	 * @return the current chat
	 */
	public String getCurrentChat() {
		return currentChat;
	}

	/**
	 * Sets the contact vcards that have been already retrieved.
	 * 
	 * @param contactCards
	 *            the contact v cards
	 */
	public void setContactVCards(HashMap<String, XMPPVCard> contactCards) {
		// The map is kept by reference. With null, getVCard returns null and addContactVCard
		// creates a fresh map.
		this.contactCards = contactCards;
	}

	/**
	 * Gets the contact's vcard if present
	 * 
	 * @param aContactJid
	 *            the contact jid
	 * 
	 * @return the vcard
	 */
	public XMPPVCard getVCard(String aContactJid) {
		// Null both when no map is set and when the jid has no cached card.
		return (contactCards != null) ? this.contactCards.get(aContactJid) : null;
	}

	/**
	 * Adds a contact vcard that have been already retrieved.
	 * 
	 * @param aContactJid
	 *            the contact jid
	 * @param aVCard
	 *            the VCard
	 */
	public void addContactVCard(String aContactJid, XMPPVCard aVCard) {
		if (contactCards == null) {
			contactCards = new HashMap<String, XMPPVCard>();
		}
		contactCards.put(aContactJid, aVCard);
	}

}
