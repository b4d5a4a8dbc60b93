/*
 * Holds one instance per process, which keeps the user's configuration, the listeners, the
 * run-time state, the chat database adapter and the address book manager. Requests that reach the
 * server become Intents to XMPPCommunicationService through `sendCommand`, carrying a command code
 * and extras. Local storage goes through `queryDb` and `updateDb`, which open the adapter, run the
 * work and close it again while holding a lock on the adapter. It also builds the Smack connection
 * settings the service connects with: SRV lookup first, then the configured host. Callers reach it
 * through `getInstance`.
 */
package com.belrito.xmpp.android.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeChangeListener;
import com.belrito.xmpp.android.core.util.AppState;
import com.belrito.xmpp.android.core.util.ListenerHolder;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.AddressbookManager;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.belrito.xmpp.android.service.XMPPCommunicationService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The holder of the XMPP state shared by the application and {@link XMPPCommunicationService}: the user's
 * configuration, the listeners, the run-time state (with the live chat manager) and the chat database.
 * Requests to the server are handed to the service as commands; the service owns the Smack connection.
 */
public class XMPPConnector {

	/**
	 * Created lazily by `getInstance` and never replaced afterwards.
	 */
	private static XMPPConnector instance;

	/**
	 * Always the application context, so holding it keeps no activity alive.
	 */
	private final Context ctx;

	/**
	 * Not final: `setConfig` replaces it, and each method reads it when called, so the user, host
	 * and port always come from the latest configuration.
	 */
	private UserConfiguration config = new UserConfiguration();

	private final ListenerHolder holder = new ListenerHolder();

	private final AppState appState = new AppState();

	private final ChatDbAdapter dbHelper;

	private final AddressbookManager addressbookManager;

	/**
	 * A single listener, set by `getCallBridgePrivateStorageData`; a later request replaces the
	 * earlier listener.
	 */
	private MyRoomCallBridgeChangeListener callBridgeListener;

	private XMPPConnector(Context ctx) {
		// Smack reads its configuration and starts its managers (service discovery first) when this class
		// loads; loaded later from inside one of those managers, it would start them in the wrong order
		SmackConfiguration.getVersion();
		this.ctx = ctx;
		// Created once here and then opened and closed around each piece of work in `queryDb`.
		this.dbHelper = new ChatDbAdapter(ctx);
		this.addressbookManager = new AddressbookManager(ctx);
	}

	/**
	 * Synchronized so that two threads cannot create two instances; the context passed only
	 * matters on the first call.
	 */
	public static synchronized XMPPConnector getInstance(Context ctx) {
		if (instance == null) {
			instance = new XMPPConnector(ctx.getApplicationContext());
		}
		return instance;
	}

	public UserConfiguration getConfig() {
		return config;
	}

	public void setConfig(UserConfiguration config) {
		this.config = config;
	}

	public ListenerHolder getHolder() {
		return holder;
	}

	public AppState getAppState() {
		return appState;
	}

	public ChatDbAdapter getDatabaseHelper() {
		return dbHelper;
	}

	/** Work on the chat database that gives a result. */
	private interface DbQuery<T> {
		T run(ChatDbAdapter db);
	}

	/** Work on the chat database. */
	private interface DbUpdate {
		void run(ChatDbAdapter db);
	}

	/** Runs the work on the chat database, opened for it and closed after it, one work at a time. */
	private <T> T queryDb(DbQuery<T> work) {
		// The lock on the adapter makes each open, run and close a single unit, so one thread's
		// close cannot happen while another thread's work is running.
		synchronized (dbHelper) {
			dbHelper.open();
			T result = work.run(dbHelper);
			dbHelper.close();
			return result;
		}
	}

	private void updateDb(DbUpdate work) {
		// An update is a query whose result is null.
		queryDb(db -> {
			work.run(db);
			return null;
		});
	}

	public AddressbookManager getAddressbookManager() {
		return addressbookManager;
	}

	// ------------------------------------------------------------------
	// Connection
	// ------------------------------------------------------------------

	/**
	 * The connections to try, best first: the SRV records of the service when enabled, then the configured host.
	 */
	public ArrayList<ConnectionConfiguration> getAllConnections() {
		// Order matters because the list is tried best first: the SRV entry (only when enabled)
		// comes first and the configured host always comes last, giving one or two entries.
		ArrayList<ConnectionConfiguration> connections = new ArrayList<ConnectionConfiguration>();
		if (config.isSrvEnabled()) {
			// The constructor that takes only the service name makes Smack look up the domain's
			// SRV records.
			connections.add(configure(new ConnectionConfiguration(config.getService())));
		}
		connections.add(createConnectionForHost(config.getHost(), config.getPort()));
		return connections;
	}

	/**
	 * Connection settings for the given host; port 0 means the configured port.
	 */
	public ConnectionConfiguration createConnectionForHost(String host, int port) {
		// A positive port is used as given; 0 or less falls back to the configured port, so with
		// 1234 configured a call with 0 connects on 1234.
		return configure(new ConnectionConfiguration(host, port > 0 ? port : config.getPort(), config.getService()));
	}

	private ConnectionConfiguration configure(ConnectionConfiguration connectionConfig) {
		connectionConfig.setSASLAuthenticationEnabled(config.isSaslEnabled());
		// The SSL flag picks whether TLS is required or only used when the server offers it.
		connectionConfig.setSecurityMode(config.isSslEnabled() ? ConnectionConfiguration.SecurityMode.required
				: ConnectionConfiguration.SecurityMode.enabled);
		connectionConfig.setSelfSignedCertificateEnabled(config.isSelfSignedCertificateEnabled());
		// No initial presence is sent at login; presence goes out later through the presence
		// commands.
		connectionConfig.setSendPresence(false);
		connectionConfig.setReconnectionAllowed(true);
		return connectionConfig;
	}

	public XMPPConnection prepareConnection(ConnectionConfiguration connectionConfig) {
		// Smack's reply timeout is a global setting, so it affects every connection; zero or less
		// leaves the current value in place.
		if (config.getTimeout() > 0) {
			SmackConfiguration.setPacketReplyTimeout(config.getTimeout());
		}
		return new XMPPConnection(connectionConfig);
	}

	public void sendXmppStart(int status, String message, boolean isReconnect) {
		Bundle extras = new Bundle();
		// The start status travels in the priority extra, as it does for presence.
		extras.putInt(XMPPCommunicationService.XMPP_COMMAND_PRIORITY_EXTRA, status);
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_STATUS_EXTRA, message);
		extras.putBoolean(XMPPCommunicationService.XMPP_COMMAND_RECONNECT_EXTRA, isReconnect);
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_START, extras);
	}

	public void sendXmppStop() {
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_STOP, null);
	}

	public void ping() {
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_PING, null);
	}

	public void startBGModeRequest() {
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_START_BG_MODE, null);
	}

	public void stopBGModeRequest() {
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_STOP_BG_MODE, null);
	}

	/**
	 * Every request funnels through here. The extras are copied first and the command code is put
	 * last, so a stray extra under the same key cannot override it.
	 */
	private void sendCommand(int command, Bundle extras) {
		Intent intent = new Intent(ctx, XMPPCommunicationService.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra(XMPPCommunicationService.XMPP_COMMAND_EXTRA, command);
		ctx.startService(intent);
	}

	private void sendUserCommand(int command, String user) {
		Bundle extras = new Bundle();
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, user);
		sendCommand(command, extras);
	}

	private void sendUserCommand(int command, String user, String name) {
		Bundle extras = new Bundle();
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, user);
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_USER_NAME_EXTRA, name);
		sendCommand(command, extras);
	}

	private void sendRoomCommand(int command, String roomId) {
		Bundle extras = new Bundle();
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomId);
		sendCommand(command, extras);
	}

	private void sendSerializableCommand(int command, String key, Serializable value) {
		Bundle extras = new Bundle();
		extras.putSerializable(key, value);
		sendCommand(command, extras);
	}

	// ------------------------------------------------------------------
	// Presence
	// ------------------------------------------------------------------

	public String getCurrentUserStatusKey() {
		// The key includes the own JID, so each account keeps its own stored status and vCard.
		return config.getOwnJid() + "_key_status";
	}

	public String getCurrentUserVCardKey() {
		return config.getOwnJid() + "_key_vcard";
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * The user's current status, as stored.
	 */
	public int getMode() {
		// The default when nothing is stored depends on whether the device is a tablet.
		return preferences().getInt(getCurrentUserStatusKey(), config.isTablet() ? 0 : -10);
	}

	/**
	 * The presence mode of its name, {@link Presence.Mode#available} for an unknown name.
	 */
	public Presence.Mode getMode(String presenceMode) {
		// `valueOf` throws on an unknown name and on null; both cases fall back to available.
		try {
			return Presence.Mode.valueOf(presenceMode);
		} catch (Exception e) {
			return Presence.Mode.available;
		}
	}

	public boolean isInInvisibleState() {
		return getMode() == org.jivesoftware.smack.ContactStatus.CONTACT_STATUS_INVISIBLE;
	}

	/**
	 * Sends the user's stored status again.
	 */
	public void sendPresence() {
		// Republishes the stored status as neither a manual choice nor a new text.
		sendPresence(getMode(), config.getLatestFreeText(), false, false);
	}

	/**
	 * Sends the user's presence: the status (one of {@link org.jivesoftware.smack.ContactStatus}) is the priority
	 * and gives the mode; invisible sends an unavailable presence.
	 *
	 * @param status the status
	 * @param message the free text
	 * @param isManual whether the user chose the status
	 * @param isNewStatus whether the free text changed and is to be published
	 */
	public void sendPresence(int status, String message, boolean isManual, boolean isNewStatus) {
		// Invisible returns early, with no mode, priority or text extras.
		if (status == org.jivesoftware.smack.ContactStatus.CONTACT_STATUS_INVISIBLE) {
			sendCommand(XMPPCommunicationService.XMPP_COMMAND_SEND_INVISIBLE_PRESENCE, null);
			return;
		}
		Presence.Mode mode;
		// The status code picks the mode: the listed codes give dnd, -30 gives away, and every
		// other value gives available. For example, 60 gives dnd and 0 gives available.
		switch (status) {
		case 58:
		case 60:
		case 78:
		case 80:
		case 98:
		case 100:
		case 108:
		case 110:
			mode = Presence.Mode.dnd;
			break;
		case -30:
			mode = Presence.Mode.away;
			break;
		default:
			mode = Presence.Mode.available;
			break;
		}
		Bundle extras = new Bundle();
		extras.putSerializable(XMPPCommunicationService.XMPP_COMMAND_MODE_EXTRA, mode);
		// The same status is also sent as the presence priority.
		extras.putInt(XMPPCommunicationService.XMPP_COMMAND_PRIORITY_EXTRA, status);
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_STATUS_EXTRA, message);
		extras.putBoolean(XMPPCommunicationService.XMPP_COMMAND_MANUAL_EXTRA, isManual);
		extras.putBoolean(XMPPCommunicationService.XMPP_COMMAND_NEW_STATUS_EXTRA, isNewStatus);
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_SEND_PRESENCE, extras);
	}

	// ------------------------------------------------------------------
	// Roster and contacts
	// ------------------------------------------------------------------

	private static String subscriptionType(RosterEntry entry) {
		// A none or from entry with a pending subscription reports the "requested" constant;
		// otherwise the type's enum name is used, so a `to` entry with nothing pending gives "to".
		RosterPacket.ItemType type = entry.getType();
		if ((RosterPacket.ItemType.none.equals(type) || RosterPacket.ItemType.from.equals(type))
				&& RosterPacket.ItemStatus.SUBSCRIPTION_PENDING.equals(entry.getStatus())) {
			return XMPPCommunicationService.EXTENDED_CONTACT_XMPPSUBSCRIPTIONTYPE_REQUESTED;
		}
		return type.name();
	}

	private DBContact toDBContact(RosterEntry entry) {
		DBContact contact = new DBContact();
		// Ids are lowercased so that lookups and the comparison in `saveRooster` match regardless
		// of case.
		contact.setUserId(entry.getUser().toLowerCase());
		contact.setUserName(entry.getName());
		contact.setType(subscriptionType(entry));
		return contact;
	}

	/**
	 * Stores the roster's entries and removes the stored contacts that are no longer in it.
	 *
	 * @return the removed contacts
	 */
	public ArrayList<DBContact> saveRooster(Roster roster) {
		ArrayList<DBContact> deleted = new ArrayList<DBContact>();
		// The user is read once, so the whole batch is stored under the same account.
		String user = config.getUser();
		updateDb(db -> {
			// Collects the lowercased ids just saved, for the removal pass below.
			HashSet<String> current = new HashSet<String>();
			for (RosterEntry entry : roster.getEntries()) {
				DBContact contact = toDBContact(entry);
				current.add(contact.getUserId());
				db.saveContact(user, contact);
			}
			// Runs after saving, under the same lock hold: with a,b,c stored and a,c in the
			// roster, b is deleted and returned.
			for (DBContact stored : db.getAllContacts(user)) {
				if (!current.contains(stored.getUserId())) {
					db.deleteContact(user, stored.getUserId());
					deleted.add(stored);
				}
			}
		});
		return deleted;
	}

	public void addRosterEntries(ArrayList<RosterEntry> rosterEntries, Roster roster) {
		String user = config.getUser();
		updateDb(db -> {
			for (RosterEntry entry : rosterEntries) {
				// Null entries in the list are skipped.
				if (entry != null) {
					db.saveContact(user, toDBContact(entry));
				}
			}
		});
	}

	public void deleteEntries(Collection<String> addresses) {
		String user = config.getUser();
		updateDb(db -> {
			for (String address : addresses) {
				// Lowercased to match the ids that `toDBContact` stored.
				db.deleteContact(user, address.toLowerCase());
			}
		});
	}

	public void updateSubscribtionType(String userId, String type) {
		updateDb(db -> db.updateSubscribeType(config.getUser(), userId, type));
	}

	public ArrayList<DBContact> loadDbContacts(String loginName) {
		return queryDb(db -> db.getAllContacts(loginName));
	}

	public DBContact getDbUser(String loginName, String userId) {
		return queryDb(db -> db.getContact(loginName, userId));
	}

	public void addContact(String xmppUri, String name) {
		sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_ADD_BUDDY, xmppUri, name);
	}

	public void renameContact(String loginName, String xmppUri, String name) {
		// The local name changes first, without waiting for the server's answer to the command.
		updateDb(db -> db.renameContact(loginName, xmppUri, name));
		sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_RENAME_BUDDY, xmppUri, name);
	}

	public void removeContact(String userId) {
		sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_REMOVE_BUDDY, userId);
	}

	public void sendSubscribe(String xmppUri) {
		sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_SUBSCRIBE_TO_BUDDY, xmppUri);
	}

	public void sendSubscribeAccepted(String xmppUri) {
		sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY, xmppUri);
	}

	public void sendSubscribeRejected(String xmppUri) {
		sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY, xmppUri);
	}

	public void sendUnsubscribe(String xmppUri) {
		sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY, xmppUri);
	}

	// ------------------------------------------------------------------
	// Contact store
	// ------------------------------------------------------------------

	public void editExtendedContact(ExtendedContact contact, Addressbook addressbook) {
		addressbookManager.editContact(contact, addressbook);
	}

	public void removeExtendedContact(ExtendedContact contact, Addressbook addressbook) {
		addressbookManager.removeContact(contact, addressbook);
	}

	public void editGroup(Group group, Addressbook addressbook) {
		addressbookManager.editGroup(group, addressbook);
	}

	public void removeGroup(Group group, Addressbook addressbook) {
		addressbookManager.removeGroup(group, addressbook);
	}

	// ------------------------------------------------------------------
	// vCards
	// ------------------------------------------------------------------

	public XMPPVCard getVCard(String jid) {
		return queryDb(db -> db.getVCardInfo(jid));
	}

	public void updateVCard(String jid, XMPPVCard vCard, byte[] avatar) {
		updateDb(db -> db.saveVCard(jid, vCard, avatar));
	}

	public byte[] getAvatar(String userId) {
		return queryDb(db -> db.getAvatar(userId));
	}

	public void updateOwnSipUri(String sipUri) {
		Bundle extras = new Bundle();
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_SIP_URI_EXTRA, sipUri);
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_UPDATE_SIP_URI, extras);
	}

	public void updateOwnAvatar(String base64Avatar) {
		Bundle extras = new Bundle();
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_AVATAR_URI_EXTRA, base64Avatar);
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_UPDATE_AVATAR, extras);
	}

	public void updateOwnMyRoomNumber(RoomBridgeData data) {
		sendSerializableCommand(XMPPCommunicationService.XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER,
				XMPPCommunicationService.XMPP_COMMAND_MY_ROOM_DATA_EXTRA, data);
	}

	public void updateOwnMyRoomId(String id) {
		Bundle extras = new Bundle();
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_MY_ROOM_ID_EXTRA, id);
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_UPDATE_MY_ROOM_ID, extras);
	}

	// ------------------------------------------------------------------
	// One-to-one chat
	// ------------------------------------------------------------------

	/**
	 * The active chat with the given participant, or null.
	 */
	public Chat getActiveChat(String xmppUri) {
		// Compares the bare address (the resource stripped) ignoring case, and the first match
		// wins: a participant "a@x/phone" matches "A@x".
		for (Chat chat : appState.getActiveChats()) {
			if (StringUtils.parseBareAddress(chat.getParticipant()).equalsIgnoreCase(xmppUri)) {
				return chat;
			}
		}
		return null;
	}

	public DBMessage createDBMessage(String id, String text, String jid, boolean received, Date timestamp,
			boolean isSystem) {
		DBMessage message = new DBMessage();
		message.setMsgId(id);
		message.setMessage(text);
		message.setUserId(jid);
		message.setReceived(received);
		// A null timestamp falls back to the current time in milliseconds.
		message.setArchivedTime(timestamp != null ? timestamp.getTime() : System.currentTimeMillis());
		message.setSystem(isSystem);
		// Every new message starts as undelivered.
		message.setDeliveryStatus(DBMessage.UNDELIVERED_STATUS);
		return message;
	}

	public void archiveMessage(String loginName, DBMessage message) {
		updateDb(db -> db.createMessage(loginName, message));
	}

	public boolean hasMessageByID(String loginName, String id) {
		return queryDb(db -> db.hasMessageByID(loginName, id));
	}

	public DBMessage getMessageByID(String loginName, String id) {
		return queryDb(db -> db.getMessageByID(loginName, id));
	}

	public List<DBMessage> loadMessagesForChat(String loginName, String participant) {
		return queryDb(db -> db.getAllMessagesForUser(loginName, participant));
	}

	public boolean markMessagesAsRead(String loginName, String participant, List<DBMessage> messages) {
		return queryDb(db -> db.flagAllRead(loginName, participant));
	}

	public void markMessageAsRead(String loginName, String id) {
		updateDb(db -> db.flagRead(loginName, id));
	}

	public void clearHistory(String loginName, String xmppUri) {
		updateDb(db -> db.deleteMessages(loginName, xmppUri));
	}

	public void clearSystemMessages(String loginName) {
		updateDb(db -> db.deleteAllSystemMessages(loginName));
	}

	public void sendDisplayedNotification(String id, DBMessage message) {
		Bundle extras = new Bundle();
		// The recipient comes from the message's user id, while the id argument becomes the
		// message id.
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, message.getUserId());
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_MSG_ID_EXTRA, id);
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_SEND_DISPLAYED, extras);
	}

	public void sendComposingNotification(String xmppUri) {
		sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_SEND_COMPOSING, xmppUri);
	}

	public void sendCanceledNotification(String xmppUri) {
		sendUserCommand(XMPPCommunicationService.XMPP_COMMAND_SEND_CANCELED, xmppUri);
	}

	// ------------------------------------------------------------------
	// Rooms
	// ------------------------------------------------------------------

	/**
	 * Creates a room with the given participants; without a name the server is asked for a unique one.
	 */
	public void createGroupChat(String name, ArrayList<String> ids) {
		Bundle extras = new Bundle();
		// The name may be null; the command is still sent with the participant list.
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, name);
		extras.putStringArrayList(XMPPCommunicationService.XMPP_COMMAND_USER_LIST_EXTRA, ids);
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_CREATE_GROUP_CHAT, extras);
	}

	public void joinGroupChat(String roomId) {
		sendRoomCommand(XMPPCommunicationService.XMPP_COMMAND_JOIN_GROUP_CHAT, roomId);
	}

	public void declineGroupChat(String room, String from) {
		Bundle extras = new Bundle();
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, room);
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA, from);
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_DECLINE_GROUP_CHAT, extras);
	}

	public void retrieveRoomsList() {
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_RETRIEVE_ROOM_LIST, null);
	}

	public void updateRoomInfo(String roomJid) {
		sendRoomCommand(XMPPCommunicationService.XMPP_COMMAND_UPDATE_ROOM_INFO, roomJid);
	}

	public void updateRoom(String roomJid, String roomName, String roomType) {
		// Uses the current configuration's user, unlike the room methods that take a login name.
		updateDb(db -> db.editRoom(config.getUser(), roomJid, roomName, roomType));
	}

	public XmppRoom getRoom(String roomJid) {
		return queryDb(db -> db.getRoom(config.getUser(), roomJid));
	}

	public ArrayList<XmppRoom> getArchivedRooms(String loginName) {
		return queryDb(db -> db.getAllRooms(loginName));
	}

	public void deleteRoom(String loginName, String roomJid) {
		updateDb(db -> db.deleteRoom(loginName, roomJid));
	}

	public void archiveMessageForRoom(String loginName, DBMessage message, String roomJid) {
		updateDb(db -> db.createRoomMessage(loginName, message, roomJid));
	}

	public ArrayList<DBMessage> getLocalRoomHistory(String loginName, String roomJid) {
		return queryDb(db -> db.getAllUnreadMessagesForRoom(loginName, roomJid));
	}

	public void deleteMessagesForRoom(String loginName, String roomJid) {
		updateDb(db -> db.deleteRoomMessages(loginName, roomJid));
	}

	public boolean markRoomMessagesAsRead(String loginName, String roomJid, List<DBMessage> messages) {
		return queryDb(db -> db.flagAllReadForRoom(loginName, roomJid));
	}

	public void clearRoomSystemMessages(String loginName, String roomJid) {
		updateDb(db -> db.deleteSystemRoomMessages(loginName, roomJid));
	}

	public HashMap<String, String> getGuestsForRoom(String loginName, String roomJid) {
		return queryDb(db -> db.getAllGuestsForRoom(loginName, roomJid));
	}

	public void addGuestForRoom(String loginName, String roomJid, String guestId, String guestName) {
		updateDb(db -> db.createRoomGuest(loginName, roomJid, guestId, guestName));
	}

	public void getRoomGuestClientLinkData(String roomJid, int action) {
		Bundle extras = new Bundle();
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA, roomJid);
		extras.putInt(XMPPCommunicationService.XMPP_COMMAND_GUEST_LINK_ACTION_EXTRA, action);
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_GET_ROOM_GUEST_LINK_DATA, extras);
	}

	public void resetRoomGuestClientLinkData(String roomJid) {
		sendRoomCommand(XMPPCommunicationService.XMPP_COMMAND_RESET_ROOM_GUEST_LINK_DATA, roomJid);
	}

	public void acceptRoomGuestClientRequest(GuestIQ iq) {
		// The whole IQ travels as a serializable extra in the Intent.
		sendSerializableCommand(XMPPCommunicationService.XMPP_COMMAND_ACCEPT_ROOM_GUEST_CLIENT_JOIN,
				XMPPCommunicationService.XMPP_COMMAND_GUEST_IQ_EXTRA, iq);
	}

	public void rejectRoomGuestClientRequest(GuestIQ iq) {
		sendSerializableCommand(XMPPCommunicationService.XMPP_COMMAND_REJECT_ROOM_GUEST_CLIENT_JOIN,
				XMPPCommunicationService.XMPP_COMMAND_GUEST_IQ_EXTRA, iq);
	}

	// ------------------------------------------------------------------
	// Own room's call bridge and presence rules
	// ------------------------------------------------------------------

	public void getCallBridgePrivateStorageData(MyRoomCallBridgeChangeListener listener) {
		// The listener is stored before the command is sent, so the reply can reach it.
		this.callBridgeListener = listener;
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA, null);
	}

	public void setCallBridgePrivateStorageData(MyRoomCallBridge callBridge) {
		Bundle extras = new Bundle();
		// The call bridge travels as its XML string.
		extras.putString(XMPPCommunicationService.XMPP_COMMAND_MY_ROOM_CALL_BRIDGE_EXTRA, callBridge.toXML());
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA, extras);
	}

	public void onMyRoomCallBridgeChanged(MyRoomCallBridge room) {
		// With no listener registered, the change is dropped.
		if (callBridgeListener != null) {
			callBridgeListener.onMyRoomCallBridgeChanged(room);
		}
	}

	public void getCustomPresenceRulesRequest() {
		sendCommand(XMPPCommunicationService.XMPP_COMMAND_GET_CUSTOM_PRESENCE_RULES, null);
	}

	public void setCustomPresenceRulesRequest(ArrayList<CustomPresenceRule> rules) {
		// Both the ArrayList and each CustomPresenceRule are Serializable, so the whole list fits
		// in one extra.
		sendSerializableCommand(XMPPCommunicationService.XMPP_COMMAND_SET_CUSTOM_PRESENCE_RULES,
				XMPPCommunicationService.XMPP_COMMAND_CUSTOM_PRESENCE_RULES_EXTRA, rules);
	}
}
