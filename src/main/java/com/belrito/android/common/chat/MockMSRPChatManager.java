package com.belrito.android.common.chat;

import android.os.Handler;
import android.text.TextUtils;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.OnChatHistoryChangedEventListener;
import com.belrito.android.common.listener.OnOwnRoomEventListener;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XMPPMessageUIListener;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.ums.UmsManager;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.util.CommonFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;

public class MockMSRPChatManager {

	// singleton

	/**
	 * Expirable time since last rooms download from server.
	 */
	private static final long ROOM_RETRIEVE_TIMEOUT = 300000L;

	private static MockMSRPChatManager instance;
	private static final String TAG = Log.getTagClient(MockMSRPChatManager.class);

	/**
	 * uris of the chats that have new messages
	 */
	private static final Set<String> newMessageChats = new HashSet<String>();

	/**
	 * All chat windows
	 */
	private List<ChatBean> chatList = Collections.synchronizedList(new ArrayList<ChatBean>());

	/**
	 * current chat window
	 */
	private ChatBean currentChatBean = null;

	/**
	 * a list of group chats to be joined again
	 */
	private ArrayList<GroupChatBean> pendingChatBeans = new ArrayList<GroupChatBean>();

	/**
	 * Notify all listeners when the chat list changes
	 */
	private List<OnChatBeanDataChangedEventListener> chatDataModificationListeners = Collections
			.synchronizedList(new ArrayList<OnChatBeanDataChangedEventListener>());

	/**
	 * Notify all listeners when got new message chat history
	 */
	private List<OnChatHistoryChangedEventListener> chatHistoryDataChangedListeners = Collections
			.synchronizedList(new ArrayList<OnChatHistoryChangedEventListener>());
	
	/**
	 * Listeners interested in notifications related to the own room
	 */
	private List<OnOwnRoomEventListener> ownRoomListeners = Collections.synchronizedList(new ArrayList<OnOwnRoomEventListener>());

	/**
	 * a list of listeners that monitor the rooms retrieval
	 */
	private List<OnRoomListRetrievedListener> mOnRoomsRetrievedListeners = Collections.synchronizedList(new ArrayList<OnRoomListRetrievedListener>());

	/**
	 * Stores the rooms available for the user.
	 */
	private Collection<HostedRoom> rooms = new ArrayList<HostedRoom>();

	/**
	 * records the data set time since last download
	 */
	private long lastRetrieveTime;

	/**
	 * contains the id of the user's own room
	 */
	private String ownRoomId;

	/**
	 * stores the info about the user's own room
	 */
	private RoomBridgeData myRoomInfoData;

	/**
	 * indicates whether the own room is joined by the user or not
	 */
	private boolean isOwnRoomJoined;

	/**
	 * private constructor
	 */
	private MockMSRPChatManager() {
		lastRetrieveTime = -ROOM_RETRIEVE_TIMEOUT; // init as "never retrieved"
		ownRoomId = "";
		myRoomInfoData = new RoomBridgeData();
		isOwnRoomJoined = false;
	}

	/**
	 * getting the number of unnotified chats
	 * @return
	 */
	public int getNotificationUrisSize() {
		synchronized (MockMSRPChatManager.class) {
			return newMessageChats.size();
		}
	}

	/**
	 * get next chat uri that has an unnotified message
	 * @return
	 */
	public String getNextNotificationUri() {
		synchronized (MockMSRPChatManager.class) {
			return !newMessageChats.isEmpty() ? newMessageChats.iterator().next() : null;
		}
	}

	/**
	 * add a chat uri to the unnotified uri list
	 * @param xmppUri
	 * @return true if the was not already added, otherwise it will return false
	 */
	public boolean addNotificationUri(String xmppUri) {
		synchronized (MockMSRPChatManager.class) {
			if (!newMessageChats.contains(xmppUri)) {
				return newMessageChats.add(xmppUri);
			}

			return false;
		}
	}

	/**
	 * removes a chat uri to the unread uris list
	 * @param xmppUri
	 * @return true if uri exists, otherwise it returns false
	 */
	public boolean removeNotificationUri(String xmppUri) {
		synchronized (MockMSRPChatManager.class) {
			if (newMessageChats.contains(xmppUri)) {
				return newMessageChats.remove(xmppUri);
			}

			return false;
		}
	}

	/**
	 * mark all messages as read
	 */
	public synchronized void markAllChatsAsRead() {
		newMessageChats.clear();
		boolean hasUnreadMessages = false;
		final ClientCommonApplication app = ClientCommonApplication.getInstance();
		for (ChatBean chat : chatList) {
			chat.clearNewMessageCount();

			if (chat instanceof SingleChatBean) {
				hasUnreadMessages |= app.getXmppManager().markMessagesAsRead(chat.getSessionId(), null);
			}
			else if (chat instanceof GroupChatBean) {
				hasUnreadMessages |= app.getXmppManager().markRoomMessagesAsRead(chat.getSessionId(), null);
			}
		}

		if (hasUnreadMessages && app.arePNForChatConnected()) {
			new Thread() {

				@Override
				public void run() {
					try {
						app.getPushNotificationsManager().getUmsManager().markMessagesAsRead(CommonFunction.generateUmsUdid(),
								(List<String>)null, new UmsManager.IGenericResult() {

									@Override
									public void onRequestFinished(int reqID, UmsManager.Status errCode, Object result) {
										Log.d(TAG, "mark as read: " + errCode);
									}
								});
					}
					catch (Exception e) {
					}

				}
			}.start();
		}
	}

	/**
	 * mark one message as read
	 * @param msgId the id of the message
	 */
	public synchronized void markMessageAsRead(String msgId) {
		final XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
		DBMessage message = xmppManager.getMessageByID(msgId);

		if (message != null && message.getDeliveryStatus() != 2) {

			String jid = message.getUserId();
			xmppManager.markMessageAsRead(msgId);
			
			for (ChatBean chatBean : chatList) {
				if (jid.equals(chatBean.getSessionId())) {

					if (message.getMsgId().equals(chatBean.getLastMessageId())) {
						chatBean.clearNewMessageCount();
						removeNotificationUri(jid);
						ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead(jid);
					}
					else {
						chatBean.setMessageRead();

						if (chatBean.getNewMessageCount() > 0) {
							ClientCommonApplication.getInstance().getAppNotificationManager().rebuildXMPPMessageNotification(chatBean);
						}
						else {
							removeNotificationUri(jid);
							ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead(jid);
						}
					}

					notifyChatChanged();
					break;
				}
			}
		}
	}

	/**
	 * getting current chat
	 * @return
	 */
	public synchronized ChatBean getCurrentChat() {
		return currentChatBean;
	}

	/**
	 * setting current chat
	 * @param chatBean
	 */
	public synchronized void setCurrentChat(ChatBean chatBean) {
		Log.started(TAG, "setCurrentChat()#started   chatBean=" + chatBean);

		if (chatBean == null) {
			ChatBean _chatBean = currentChatBean;
			currentChatBean = null;
			if (_chatBean != null) {
				notifyChatHistoryChanged(_chatBean, null);
			}

			Log.finished(TAG, "setCurrentChat()#finished1");
			return;
		}
		else {
			ChatBean _chatBean = currentChatBean;
			if (_chatBean != null && chatBean == _chatBean) {
				Log.finished(TAG, "setCurrentChat()#finished2");
				return;
			}
			else {
				currentChatBean = chatBean;
				notifyChatHistoryChanged(chatBean, null);

				Log.finished(TAG, "setCurrentChat()#finished3");
				return;
			}
		}
	}

	/**
	 * getting chat bean history
	 * @param chatBean
	 * @return
	 */
	public synchronized List<DBMessage> getChatHistory(ChatBean chatBean) {
		Log.started(TAG, "getChatHistory()#started   chatBean=" + chatBean);

		List<DBMessage> chatList = new ArrayList<DBMessage>();
		if (chatBean != null) {
			String sessionId = chatBean.getSessionId();

			chatList = ClientCommonApplication.getInstance().getXmppManager().loadMessages(sessionId);

			markMessagesAsReadForChat(chatBean, chatList);
		}

		Log.finished(TAG, "getChatHistory()#finished   chatList=" + Arrays.toString(chatList.toArray(new DBMessage[0])));

		return chatList;
	}

	public void markMessagesAsReadForChat(final ChatBean chat, List<DBMessage> chatList) {
		// if chat is the current one mark the messages as read
		if (currentChatBean != null && currentChatBean.getSessionId().equals(chat.getSessionId())) {
			boolean hasUnreadMessages = false;
			final ClientCommonApplication app = ClientCommonApplication.getInstance();
			if (chat instanceof SingleChatBean) {
				hasUnreadMessages = app.getXmppManager().markMessagesAsRead(chat.getSessionId(), chatList);
			}
			else if (chat instanceof GroupChatBean) {
				hasUnreadMessages = app.getXmppManager().markRoomMessagesAsRead(chat.getSessionId(), chatList);
			}

			if (hasUnreadMessages && app.arePNForChatConnected()) {
				new Thread() {

					@Override
					public void run() {
						try {
							app.getPushNotificationsManager().getUmsManager()
									.markMessagesAsRead(CommonFunction.generateUmsUdid(), chat.getSessionId(), new UmsManager.IGenericResult() {

										@Override
										public void onRequestFinished(int reqID, UmsManager.Status errCode, Object result) {
											Log.d(TAG, "mark as read: " + errCode);
										}
									});
						}
						catch (Exception e) {
						}

					}
				}.start();
			}
		}
	}

	/**
	 * Get the room history from the database.
	 * @param chatBean
	 * @return
	 */
	public synchronized List<DBMessage> getChatRoomHistory(ChatBean chatBean) {
		Log.started(TAG, "getChatHistory()#started   chatBean=" + chatBean);

		List<DBMessage> chatList = new ArrayList<DBMessage>();
		if (chatBean != null) {
			chatList = ClientCommonApplication.getInstance().getXmppManager().getLocalRoomHistory(chatBean.getSessionId());

			getInstance().markMessagesAsReadForChat(chatBean, chatList);
		}

		Log.finished(TAG, "getChatHistory()#finished   chatList=" + Arrays.toString(chatList.toArray(new DBMessage[0])));

		return chatList;
	}

	/**
	 * close chat window
	 * @param chatbean
	 * @return
	 */
	public synchronized ChatBean closeChat(ChatBean chatbean) {
		Log.started(TAG, "closeChat()#started   chatbean=" + chatbean);

		if (chatList.contains(chatbean)) {
			chatList.remove(chatbean);
		}

		notifyChatChanged();

		if (newMessageChats.contains(chatbean.getSessionId())) {
			newMessageChats.remove(chatbean.getSessionId());
		}

		ChatBean res = null;
		if (chatList.size() > 0) {
			res = chatList.get(0);
		}

		if (chatbean.getNewMessageCount() > 0) {
			chatbean.clearNewMessageCount();
			ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead(chatbean.getSessionId());

			Log.i(TAG, "closeChat()#notification cancelled");
		}

		Log.finished(TAG, "closeChat()#res=" + res);
		return res;
	}

	/**
	 * Close group chat which equals delete conference
	 * @param chatbean
	 * @return
	 */
	public synchronized ChatBean removeGroupChat(ChatBean chatbean) {
		Log.started(TAG, "closeGroupChat()#started   chatbean=" + chatbean);

		if (chatList.contains(chatbean)) {
			chatList.remove(chatbean);
		}

		notifyChatChanged();

		if (newMessageChats.contains(chatbean.getSessionId())) {
			newMessageChats.remove(chatbean.getSessionId());
		}

		final MultiUserChat chat = ((GroupChatBean) chatbean).getXmppRoom().getChat();
		if (chat != null && chat.isJoined()) {
			((GroupChatBean) chatbean).leaveRoom();
		}

		ChatBean res = null;
		if (chatList.size() > 0) {
			res = chatList.get(0);
		}

		if (chatbean.getNewMessageCount() > 0) {
			chatbean.clearNewMessageCount();
			ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead(chatbean.getSessionId());

			Log.i(TAG, "closeChat()#notification cancelled");
		}

		if (chat != null) {
			// delete the room
			ClientCommonApplication.getInstance().getXmppManager().deleteRoom(chat.getRoom());
		}

		Log.finished(TAG, "closeGroupChat()#res=" + res);

		return res;
	}

	/**
	 * close the chat with a contact
	 * @param xmppUri
	 */
	public synchronized void closeContactChat(String xmppUri) {
		Log.started(TAG, "clearHistory()#started");
		ChatBean chatBean = findChatByXmppUri(xmppUri);
		if (chatBean != null) {
			closeChat(chatBean);
		}

		Log.finished(TAG, "clearHistory()#finished");

	}

	/**
	 * getting chat list
	 * @return
	 */
	public List<ChatBean> getChatListInstance() {
		return new ArrayList<ChatBean>(chatList);
	}
	
	/**
	 * Load the archived messages and notify the listeners. <p>
	 * Archived rooms without local history are deleted.
	 */
	public void initChatList() {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		XMPPContactManager xmppContactManager = app.getXmppContactManager();
		List<AbstractContact> xmppContacts = xmppContactManager.getXMPPContacts();
		
		XmppManager manager = app.getXmppManager();
		for (AbstractContact contactItem : xmppContacts) {
			List<DBMessage> historyList = manager.loadMessages(((XMPPContact) contactItem).getUri());
			if (historyList != null && !historyList.isEmpty()) {
				createChatBean((XMPPContact) contactItem, historyList);
			}
		}
		
		List<XmppRoom> rooms = manager.getArchivedRooms();
		
		List<String> toDeleteRooms = new ArrayList<String>();
		
		for (XmppRoom chat : rooms) {
			List<DBMessage> historyMessages = manager.getLocalRoomHistory(chat.getRoomJid());
			
			if (historyMessages != null && !historyMessages.isEmpty()) {
				createGroupChatBean(historyMessages, chat);
			}
			else {
				toDeleteRooms.add(chat.getRoomJid());
			}
		}
		
		for (String jid : toDeleteRooms) {
			manager.deleteRoom(jid);
		}
		
		if (app.arePNForChatConnected()) {
			getUMSMessageChangeLog();
		}
		
		notifyChatChanged();
	}
	
	/**
	 * Retrieve all new messages from UMS and save them in the database.
	 */
	public void getUMSMessageChangeLog() {
		try {
			ClientCommonApplication.getInstance().getPushNotificationsManager().getUmsManager()
			.getMessageChangeLog(CommonFunction.generateUmsUdid(), 
					UCSharedPreference.getUmsMessageTimestamp(),
					new UmsManager.IGenericResult() {

				@Override
				public void onRequestFinished(int reqID, UmsManager.Status errCode, Object result) {
					noitfyNewMessages((List<UmsManager.Message>) result);
				}
			});
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * create the chat bean object for a specific XMPP contact
	 * @param contact
	 * @param localHistory
	 */
	private synchronized void createChatBean(XMPPContact contact, List<DBMessage> localHistory) {
		Log.started(TAG, "createChatBean()#started contact=" + contact);

		ChatBean chatBean = new SingleChatBean(contact.getUri(), contact);
		chatBean.setChat(null);
				
		if (localHistory != null) {
			if (localHistory.size() > 0) {
				DBMessage lastHistory = localHistory.get(localHistory.size() - 1);
				chatBean.setLastMessage(lastHistory);
			}
			
			for (DBMessage message : localHistory) {
				if (message.isReceived() && message.getDeliveryStatus() != 2) {
					chatBean.setHaveNewMessage();
				}
			}
		}

		if (chatList.contains(chatBean)) {
			chatBean = chatList.get(chatList.indexOf(chatBean));
		}

		final ChatBean finalChatBean = chatBean;
		if (chatList.contains(finalChatBean)) {
			chatList.remove(finalChatBean);
		}

		chatList.add(finalChatBean);

		notifyChatChanged();

		Log.finished(TAG, "createChatBean()#finished   chatBean=" + chatBean);
	}
	
	/**
	 * create the chat bean object with XMPP chat
	 * @param contact
	 * @param xmppChat
	 * @return
	 */
	public synchronized ChatBean createChatBean(XMPPContact contact, Chat xmppChat) {
		Log.started(TAG, "createChatBean()#started contact=" + contact);

		ChatBean chatBean = new SingleChatBean(contact.getUri(), contact);
		chatBean.setChat(xmppChat);		
		
		List<DBMessage> localHistory = ClientCommonApplication.getInstance().getXmppManager().loadMessages(contact.getUri());
		if (localHistory != null && localHistory.size() > 0) {
			DBMessage lastHistory = localHistory.get(localHistory.size() - 1);
			chatBean.setLastMessage(lastHistory);
		}

		chatList.add(chatBean);

		notifyChatChanged();

		Log.finished(TAG, "createChatBean()#finished   chatBean=" + chatBean);
		
		return chatBean;
	}
	
	/**
	 * create the group chat bean object for a specific XMPP group chat
	 * @param xmppRoom
	 * @return
	 */
	public synchronized GroupChatBean createGroupChatBean(final XmppRoom xmppRoom) {
		Log.started(TAG, "createGroupChatBean()#started    room=" + xmppRoom.getRoomJid());
		
		List<DBMessage> chatList = ClientCommonApplication.getInstance().getXmppManager().getLocalRoomHistory(xmppRoom.getRoomJid());
		HashMap<String, String> guests = ClientCommonApplication.getInstance().getXmppManager().getGuestsForRoom(xmppRoom.getRoomJid());
		
		GroupChatBean chatBean = new GroupChatBean(xmppRoom, guests);
		
		if (chatList != null && chatList.size() > 0) {
			DBMessage lastHistory = chatList.get(chatList.size() - 1);
			chatBean.setLastMessage(lastHistory);
			chatBean.setLastChatMessageTime(new Date(lastHistory.getArchivedTime()));
		}

		if (this.chatList.contains(chatBean)) {
			chatBean.clearListeners();
			chatBean = (GroupChatBean) this.chatList.get(this.chatList.indexOf(chatBean));
			chatBean.updateRoom(xmppRoom, chatBean.getMessageListener());
			this.chatList.remove(chatBean);
		}
		else {
			chatBean.initListeners();
		}
		
		this.chatList.add(chatBean);
		
		notifyChatChanged();
		
		// process the delayed messages queued in the room until none is left
		final GroupChatBean lastRoomChatBean = chatBean;
		new Thread () {
			@Override
			public void run() {
				Message oldMessage = null;
				do {
					if (xmppRoom.getChat() != null) {
						oldMessage = xmppRoom.getChat().nextMessage(5000L);
						if (oldMessage != null && oldMessage.getExtension("jabber:x:delay") != null) {
							lastRoomChatBean.getMessageListener().processPacket(oldMessage);
						}
					}
				} while (oldMessage != null);
			}
		}.start();
		
		Log.finished(TAG, "createGroupChatBean()#finished   chatBean=" + chatBean);

		return chatBean;
	}
	
	/**
	 * create the group chat bean object for a specific XMPP group chat
	 * @param localHistory
	 * @param xmppRoom
	 * @return
	 */
	private synchronized GroupChatBean createGroupChatBean(List<DBMessage> localHistory, XmppRoom xmppRoom) {
		Log.started(TAG, "createGroupChatBean()#started   jid=" + xmppRoom.getRoomJid());
		
		Date lastMessageTime = null;
		if (localHistory != null && !localHistory.isEmpty()) {
			DBMessage lastDbMessage = localHistory.get(localHistory.size() - 1);
			lastMessageTime = new Date(lastDbMessage.getArchivedTime());
		}
		
		HashMap<String, String> guests = ClientCommonApplication.getInstance().getXmppManager().getGuestsForRoom(xmppRoom.getRoomJid());
		
		GroupChatBean chatBean = new GroupChatBean(xmppRoom, lastMessageTime, guests);
		
		if (localHistory != null && localHistory.size() > 0) {
			DBMessage lastHistory = localHistory.get(localHistory.size() - 1);
			chatBean.setLastMessage(lastHistory);			
			chatBean.setLastChatMessageTime(new Date(lastHistory.getArchivedTime()));
		}

		if (chatList.contains(chatBean)) {
			chatBean = (GroupChatBean) chatList.get(chatList.indexOf(chatBean));
		}

		final GroupChatBean finalChatBean = chatBean;
		if (chatList.contains(finalChatBean)) {
			finalChatBean.clearRoomInfo();
			chatList.remove(finalChatBean);
		}

		chatList.add(finalChatBean);

		notifyChatChanged();

		Log.finished(TAG, "createGroupChatBean()#finished   chatBean=" + chatBean);

		return chatBean;
	}

	/**
	 * singleton
	 * @return
	 */
	public static MockMSRPChatManager getInstance() {
		if (instance == null) {
			synchronized (MockMSRPChatManager.class) {
				if (instance == null) {
					instance = new MockMSRPChatManager();
				}
			}
		}

		return instance;
	}

	/**
	 * add a chat record to an user
	 * @param toUserUri
	 * @param yes whether the message was received
	 * @param message
	 * @param msgId
	 * @param isSystem
	 * @param archivedTime
	 */

	public DBMessage addChatRecord(String toUserUri, boolean yes, String message, String msgId, boolean isSystem, Date archivedTime) {
		final DBMessage dbMessage = addChatRecordNoNotify(toUserUri, yes, message, msgId, isSystem, archivedTime);
		Log.d(TAG, "[screen-sharing] groupChat processPacket tablet dbMessage " + dbMessage.getMessage() );

		ChatBean chatbean = findChatByXmppUri(toUserUri);
		if (chatbean != null) {
			if (isSystem) {
				notifyChatHistoryChanged(chatbean, null);
			}
			else {
				notifyChatHistoryChanged(chatbean, dbMessage);
			}
		}

		return dbMessage;
	}
	
	public DBMessage addChatRecordNoNotify(String toUserUri, boolean yes, String message, String msgId, boolean isSystem, Date archivedTime) {
		Log.started(TAG, "addChatRecordNoNotify()#finished toUserUri=" + toUserUri + "   received=" + yes);

		final DBMessage dbMessage = ClientCommonApplication.getInstance().getXmppManager().createMessage(message, toUserUri, yes, archivedTime, msgId, isSystem);
		ClientCommonApplication.getInstance().getXmppManager().archiveMessage(dbMessage);

		return dbMessage;
	}

	/**
	 * clear chat info
	 */
	public synchronized void clear() {
		new Thread() {
			
			@Override
			public void run() {
				ClientCommonApplication.getInstance().getXmppManager().clearSystemMessages();
			}
		}.start();
		
		Log.started(TAG, "clear()#started");
		chatList.clear();

		notifyChatChanged();

		chatDataModificationListeners.clear();
		chatHistoryDataChangedListeners.clear();

		currentChatBean = null;
		
		Log.finished(TAG, "clear()#finished");
		
		ownRoomId = "";
		myRoomInfoData = new RoomBridgeData();
	}

	/**
	 * register new chat history added listener
	 * @param listener
	 */
	public void addChatHistoryChangedListener(OnChatHistoryChangedEventListener listener) {
		if (listener != null && !chatHistoryDataChangedListeners.contains(listener)) {
			chatHistoryDataChangedListeners.add(listener);
		}
	}

	/**
	 * unregister new chat history added listener
	 * @param listener
	 */
	public void removeChatHistoryChangedListener(OnChatHistoryChangedEventListener listener) {
		if (listener != null) {
			chatHistoryDataChangedListeners.remove(listener);
		}
	}

	/**
	 * notify chat history changed instantly
	 * @param chatBean
	 * @param chatHistory
	 */
	public void notifyChatHistoryChanged(ChatBean chatBean, DBMessage chatHistory) {
		Log.started(TAG, "notifyChatHistoryChanged()#started   chatBean=" + chatBean + "   chatHistory=" + chatHistory);

		for (OnChatHistoryChangedEventListener listener : new ArrayList<OnChatHistoryChangedEventListener>(chatHistoryDataChangedListeners)) {
			listener.onChatHistoryChanged(chatBean, chatHistory);
		}

		Log.finished(TAG, "notifyChatHistoryChanged()#finished");
	}

	public void notifyScreenSharingStopped(ChatBean chatBean) {
		final DBMessage dbMessage = ClientCommonApplication.getInstance().getXmppManager()
				.createMessage(ClientCommonApplication.getInstance().getString(R.string.share_stopped), chatBean.getSessionId(), true, null, null, true);

		if (chatBean instanceof GroupChatBean) {
			ClientCommonApplication.getInstance().getXmppManager().archiveMessageForRoom(dbMessage, chatBean.getSessionId());
		}
		else {
			ClientCommonApplication.getInstance().getXmppManager().archiveMessage(dbMessage);
		}

		if (chatBean.isDifferentChat()) {
			MockMSRPChatManager.getInstance().notifyChatChanged();
		}

		MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chatBean, dbMessage);
	}

	public void notifyScreenSharingInfoReceived(ChatBean chatBean) {
		Log.d(TAG, "[screen-sharing] notifyScreenSharingInfoReceived " + chatBean.getSessionId());

		for (OnChatBeanDataChangedEventListener listener : chatDataModificationListeners) {
			listener.onScreenSharingInfoReceived(chatBean);
		}
	}

	public void addRoomListRetrievedListener(OnRoomListRetrievedListener listener) {
		if (listener != null && !mOnRoomsRetrievedListeners.contains(listener)) {
			mOnRoomsRetrievedListeners.add(listener);
		}
	}

	public void removeRoomsListRetrievedListener(OnRoomListRetrievedListener listener) {
		if (listener != null) {
			mOnRoomsRetrievedListeners.remove(listener);
		}
	}

	public void onRoomListRetrieved() {
		for (OnRoomListRetrievedListener listener : new ArrayList<OnRoomListRetrievedListener>(mOnRoomsRetrievedListeners)) {
			listener.onRoomListRetrieved();
		}
	}

	public void onOwnRoomIdRetrieved() {
		for (OnRoomListRetrievedListener listener : new ArrayList<OnRoomListRetrievedListener>(mOnRoomsRetrievedListeners)) {
			listener.onOwnRoomIdRetrieved();
		}
	}

	/**
	 * track chat item changed
	 * @param listener
	 */
	public void addChatModificationListener(OnChatBeanDataChangedEventListener listener) {
		if (listener != null && !chatDataModificationListeners.contains(listener)) {
			chatDataModificationListeners.add(listener);
		}
	}

	/**
	 * untrack chat item changed
	 * @param listener
	 */
	public void removeChatModificationListener(OnChatBeanDataChangedEventListener listener) {
		if (listener != null) {
			chatDataModificationListeners.remove(listener);
		}
	}

	/**
	 * notify chat item changed
	 */
	public void notifyChatChanged() {
		sortChats();

		final Handler handler = new Handler(ClientCommonApplication.getInstance().getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				for (OnChatBeanDataChangedEventListener listener : chatDataModificationListeners) {
					listener.onChatBeanDataChanged();
				}
			}
		});
	}
	
	/**
	 * Register a OnOwnRoomEventListener
	 * @param listener
	 */
	public void addOwnRoomListener(OnOwnRoomEventListener listener) {
		if (listener != null && !ownRoomListeners.contains(listener)) {
			ownRoomListeners.add(listener);
		}		
	}
	
	/**
	 * Unregister a OnOwnRoomEventListener
	 * @param listener
	 */
	public void removeOwnRoomListener(OnOwnRoomEventListener listener) {
		if (listener != null) {
			ownRoomListeners.remove(listener);
		}
	}	
	
	/**
	 * Notify listeners that own group chat has been joined
	 * @param chatBean info about chat room and the corresponding chat history.
	 */
	public void notifyOwnRoomJoined(GroupChatBean chatBean) {
		isOwnRoomJoined = true;
		for (OnOwnRoomEventListener listener : ownRoomListeners) {
			listener.onOwnRoomJoined(chatBean);
		}
	}
	
	/**
	 * Notify listeners that own group chat has been left
	 */
	public void notifyOwnRoomLeft() {
		isOwnRoomJoined = false;
		for (OnOwnRoomEventListener listener : ownRoomListeners) {
			listener.onOwnRoomLeft();
		}
	}
	
	/**
	 * Check if own room is joined
	 * @return {@link MockMSRPChatManager#isOwnRoomJoined}
	 */
	public boolean isOwnRoomJoined() {
		return isOwnRoomJoined;
	}
	
	public synchronized ChatBean findChatByXmppUri(String xmppUri) {
		Log.started(TAG, "findChatByXmppUri()#started   uri=" + xmppUri);
		ChatBean currentChat = currentChatBean;
		if (currentChat != null && currentChat instanceof SingleChatBean) {
			SingleChatBean sc = (SingleChatBean) currentChat;
			if (sc.getContact() != null && (sc.getContact().getUri().equals(xmppUri) )) {
				Log.finished(TAG, "findChatByXmppUri()#finished   currentChat=" + currentChat);
				return currentChat;
			}
		}

		if (chatList.size() > 0) {
			ChatBean[] chats = chatList.toArray(new ChatBean[chatList.size()]);

			for (int i = 0; i < chats.length; i++) {
				currentChat = chats[i];
				if (currentChat instanceof SingleChatBean) {
					SingleChatBean sc = (SingleChatBean) currentChat;
					if (sc.getContact() != null && (sc.getContact().getUri().equals(xmppUri))) {
						Log.finished(TAG, "findChatByXmppUri()#finished");
						return currentChat;
					}
				}
				else if (currentChat instanceof GroupChatBean) {	
					GroupChatBean gc = (GroupChatBean) currentChat;
					if (gc.getXmppRoom().getRoomJid() != null && (gc.getXmppRoom().getRoomJid().equals(xmppUri))) {
						Log.finished(TAG, "findChatByXmppUri()#finished");
						return currentChat;
					}
				}
			}
		}

		Log.finished(TAG, "findChatByXmppUri()#finished   NULL");
		return null;
	}
	
	/**
	 * Get contact chat and create it if it does not exist.
	 * @param contact
	 * @return
	 */
	public ChatBean retrieveContactChat(XMPPContact contact, Chat smackChat) {
		ChatBean chat = findChatByXmppUri(contact.getUri());
		if (chat == null) {
			chat = createChatBean(contact, smackChat);
		}
		
		if (chat != null && chat.getChat() == null) {
			chat.setChat(smackChat);
		}
		
		return chat;
	}
	
	/**
	 * clear the XMPP chats and the room info of all chat windows
	 */
	public synchronized void clearChats() {
		for (ChatBean chat : chatList) {
			chat.setChat(null);
			if (chat instanceof GroupChatBean) { // clear room structures
				((GroupChatBean) chat).clearRoomInfo();
			}
		}
		
		notifyOwnRoomLeft();
	}
	
	/**
	 * sorting chat windows
	 */
	private synchronized void sortChats() {
		updateList();
		Collections.sort(chatList);
	}
	
	/**
	 * Refresh the contact of each single chat from the XMPP contact manager.
	 */
	private synchronized void updateList() {
		for (ChatBean chat : chatList) {
			if (chat != null && chat.getChatType() == 1) {
				AbstractContact abstractContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(chat.getSessionId());

				if (abstractContact != null) {
					SingleChatBean singleChat = (SingleChatBean) chat;
					singleChat.setContact((XMPPContact) abstractContact);
				}

			}
			else if (chat != null && chat.getChatType() == 2) {
			}
		}
	}
	
	/**
	 * Keep the new rooms and notify the listeners for the new rooms retrieval.
	 * @param rooms
	 */
	public void setLatestRooms(Collection<HostedRoom> rooms) {
		ArrayList<HostedRoom> mRooms = new ArrayList<HostedRoom>();
		mRooms.addAll(rooms);
		
		Collections.sort(mRooms, new Comparator<HostedRoom>() {

			@Override
			public int compare(HostedRoom lhs, HostedRoom rhs) {
				int cmp = -1;
				
				if (lhs != null && rhs != null) {
					String lhsRoom = lhs.getName();
					String rhsRoom = rhs.getName();
					
					if (TextUtils.isEmpty(lhsRoom)) {
						lhsRoom = lhs.getJid();
					}
					
					if (TextUtils.isEmpty(rhsRoom)) {
						rhsRoom = rhs.getJid();
					}
					
					cmp = lhsRoom.toLowerCase().compareTo(rhsRoom.toLowerCase());
				}
				
				return cmp;
			}
		});
		
		this.rooms = mRooms;
		lastRetrieveTime = System.currentTimeMillis();
		onRoomListRetrieved();
	}
	
	/**
	 * Check if the rooms list should be retrieved again.
	 * @return true if the current room list is expired.
	 */
	public boolean shouldDownloadRooms() {
		return System.currentTimeMillis() - lastRetrieveTime >= ROOM_RETRIEVE_TIMEOUT;
	}
	
	/**
	 * Search in the rooms list a search value.
	 * @param search value to be searched in rooms list.
	 * @return the list with rooms matching search pattern.
	 */
	public ArrayList<HostedRoom> search(String search) {
		search = search.toLowerCase();
		ArrayList<HostedRoom> matchedRooms = new ArrayList<HostedRoom>();
		Iterator<HostedRoom> iter = rooms.iterator();

		while (iter.hasNext()) {
			// Get element
			HostedRoom room = iter.next();
			String roomName = room.getName();
			
			// We ignore room name retrieved as empty.
			if (!TextUtils.isEmpty(roomName)) {
				if (roomName.toLowerCase().startsWith(search)) {
					matchedRooms.add(room);
				}
				else {
					String[] parts = roomName.split(" ");
					
					for (int i = 0; i < parts.length; i++) {
						if (parts[i].toLowerCase().startsWith(search)) {
							matchedRooms.add(room);
							break;
						}
					}
				}
			}
		}

		return matchedRooms;
	}

	public String getOwnRoomId() {
		return ownRoomId;
	}

	public void setOwnRoomId(String newRoomId) {
		ownRoomId = newRoomId;
	}

	public RoomBridgeData getMyRoomInfoData() {
		return myRoomInfoData;
	}

	public void setMyRoomInfoData(RoomBridgeData newMyRoomData) {
		myRoomInfoData = newMyRoomData;
	}

	/**
	 * @return the pendingChatBeans
	 */
	public ArrayList<GroupChatBean> getPendingChatBeans() {
		return pendingChatBeans;
	}

	/**
	 * @param pendingChatBean the pendingChatBean to add
	 */
	public void addPendingChatBean(GroupChatBean pendingChatBean) {
		if (!pendingChatBeans.contains(pendingChatBean)) {
			pendingChatBeans.add(pendingChatBean);
		}		
	}
	
	/**
	 * @param pendingChatBean the pendingChatBean to be removed from the pending chat list
	 */
	public void removePendingChatBean(GroupChatBean pendingChatBean) {
		pendingChatBeans.remove(pendingChatBean);
	}
	
	/**
	 * Check if there are group chat rooms that are joined
	 * @return true if there are joined rooms, otherwise it returns false
	 */
	public synchronized boolean hasGroupChats() {
		for (ChatBean chat : chatList) {
			if (isJoinedGroupChat(chat)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Add joined group chats to the pending chat list and unjoin them
	 */
	public synchronized void storePendingChatBeans() {
		for (ChatBean chat : chatList) {
			if (isJoinedGroupChat(chat)) {
				((GroupChatBean) chat).leaveRoom();
				pendingChatBeans.add((GroupChatBean) chat);
				
			}
		}
	}
	
	/**
	 * Join again the group rooms from the pending list
	 */
	public void restorePendingChatBeans() {
		for (GroupChatBean chatBean : pendingChatBeans) {
			ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(chatBean.getSessionId());
		}
	}
	
	/**
	 * Clear the pending chat list 
	 */
	public void clearPendingChatBeans() {
		pendingChatBeans.clear();
	}
	
	/**
	 * Checks if the chat bean is a joined group chat
	 * @param existingChatBean
	 * @return
	 */
	public boolean isJoinedGroupChat(ChatBean existingChatBean) {
		return (existingChatBean != null && existingChatBean instanceof GroupChatBean
				&& ((GroupChatBean) existingChatBean).getXmppRoom().getChat() != null 
						&& ((GroupChatBean) existingChatBean).getXmppRoom().getChat().isJoined());
	}
	
	/**
	 * Store the messages retrieved from UMS and update the chats.
	 * @param messages
	 */
	private synchronized void noitfyNewMessages(List<UmsManager.Message> messages) {
		if (!messages.isEmpty()) {
			final ClientCommonApplication app = ClientCommonApplication.getInstance();
			Collections.sort(messages);
			UCSharedPreference.setUmsMessageTimestamp(messages.get(messages.size() - 1).getTimestamp());

			for (UmsManager.Message message : messages) {
				String msgId = message.m_msgid;
				if (message.m_from == null) {
					if (message.m_read) {
						markMessageAsRead(msgId);
					}
					
					continue;
				}
				
				if (!app.getXmppManager().hasMessageByID(msgId)) {
					String from = message.m_from;
					String to = message.m_to;
					String type = message.m_type;
					String body = message.m_body;
					long timestamp = message.getTimestamp();
					boolean isRead = message.m_read;
					
					Message mess = new Message();
					mess.setBody(body);
					mess.setFrom(from);
					mess.setPacketID(msgId);
		
					Date timestampDate = new Date(timestamp);
					DelayInformation delay = new DelayInformation(timestampDate);
					mess.addExtension(delay);
					
					boolean isNewChat = true;
		
					if (!type.equals("groupchat")) {
						mess.setType(Message.Type.chat);
						final XMPPMessageUIListener messageListener = XMPPMessageUIListener.getInstance(app);
						for (ChatBean chatBean : new ArrayList<ChatBean>(chatList)) {
							if (from.equals(chatBean.getSessionId())) {
								isNewChat = false;
								messageListener.onNewMessage(null, chatBean.getSessionId(), mess, isRead);
							} else if (to.equals(chatBean.getSessionId())){
								isNewChat = false;
								DBMessage dbMessage = MockMSRPChatManager.getInstance().
								addChatRecord(to, false, body, msgId, false, timestampDate);
								chatBean.setLastMessage(dbMessage);
								MockMSRPChatManager.getInstance().notifyChatChanged();
							}
						}
		
						if (isNewChat) {
							if (from.contains(app.getUCConfiguration().getXmppUserName())) {
								XMPPContact toContact = app.getXmppContactManager().findContactByXmppUri(to);
								if (toContact == null) {
									toContact = app.getXmppContactManager().createContactFromParticipant(to);
								}
								
								ChatBean toChatBean = MockMSRPChatManager.getInstance().createChatBean(toContact, (Chat) null);
		
								DBMessage dbMessage = MockMSRPChatManager.getInstance().
								addChatRecord(to, false, body, msgId, false, timestampDate);

								toChatBean.setLastMessage(dbMessage);									
								MockMSRPChatManager.getInstance().notifyChatChanged();
							}
							else {
								XMPPContact fromContact = app.getXmppContactManager().findContactByXmppUri(from);
								if (fromContact == null) {
									fromContact = app.getXmppContactManager().createContactFromParticipant(from);
								}
								
								MockMSRPChatManager.getInstance().createChatBean(fromContact, (Chat) null);
		
								messageListener.onNewMessage(null, fromContact.getUri(), mess, isRead);
							}
						}
					}
				}
			}
		}
	}

}
