/*
 * Runs an XMPP client session inside an Android service. Intents carrying a command code become
 * Messages for a Handler, which checks the session and starts worker threads for network work.
 * Login tries each connection configuration in turn and follows see-other-host redirects. It then
 * registers roster, chat, subscription, group-chat, pubsub and custom IQ listeners, and loads
 * roster and vCards in the background. Incoming events are stored through the shared XMPPConnector
 * and forwarded to its registered listeners, while a numeric app state steers reconnect and error
 * handling. Edits to the own vCard share one lock, and a reference-counted wake lock wraps packet
 * traffic until STOP.
 */
package com.belrito.xmpp.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeDownloadThread;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeUploadThread;
import com.belrito.xmpp.android.core.BackgroundModeIQ;
import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.CustomPresenceRule;
import com.belrito.xmpp.android.core.CustomPresenceRulesIQ;
import com.belrito.xmpp.android.core.ExtendedVCard;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.SubscribtionListener;
import com.belrito.xmpp.android.core.UniqueIQ;
import com.belrito.xmpp.android.core.CustomPresenceRulesIQProvider;
import com.belrito.xmpp.android.core.UniqueIQProvider;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.util.AppState;
import com.belrito.xmpp.android.core.util.EventListener;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.ContactStoreDownloadThread;
import com.belrito.xmpp.android.extended.ContactStoreTimestampUtils;
import com.belrito.xmpp.android.extended.ContactStoreUploadThread;
import com.belrito.xmpp.android.freetext.FreeTextDownloadThread;
import com.belrito.xmpp.android.freetext.FreeTextUploadThread;
import com.belrito.xmpp.android.logger.Logger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.ScreenOffPacketListener;
import org.jivesoftware.smack.SeeOtherHostException;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.NodeInformationProvider;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.provider.MessageEventProvider;

/**
 * The Class XMPPCommunicationService.
 */
public class XMPPCommunicationService extends Service implements
		ChatManagerListener, ConnectionListener, PacketListener,
		RosterListener, ScreenOffPacketListener, InvitationListener {

	/**
	 * Subscription type stored for a contact whose roster item is none or from with a pending
	 * subscription; in every other case the Smack item type name is stored instead, both in
	 * handleRosterSubscriptionState and processPacket.
	 */
	public static final String EXTENDED_CONTACT_XMPPSUBSCRIPTIONTYPE_REQUESTED = "requested";

	/**
	 * Command codes travel as an int under XMPP_COMMAND_EXTRA. Only values above zero are posted
	 * to XMPPHandler, and START is the one command it accepts while the connection is not logged
	 * in.
	 */
	public static final int XMPP_COMMAND_START = 101;

	public static final int XMPP_COMMAND_SEND_PRESENCE = 103;

	public static final int XMPP_COMMAND_SEND_DISPLAYED = 102;

	public static final int XMPP_COMMAND_REMOVE_BUDDY = 104;

	public static final int XMPP_COMMAND_ADD_BUDDY = 105;

	public static final int XMPP_COMMAND_SUBSCRIBE_TO_BUDDY = 106;

	public static final int XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY = 107;

	public static final int XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY = 108;

	public static final int XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY = 109;

	/**
	 * Once STOP has been handled, the handler drops every later command; a repeated STOP still
	 * reports onDisconnect.
	 */
	public static final int XMPP_COMMAND_STOP = 110;

	public static final int XMPP_COMMAND_RENAME_BUDDY = 111;

	public static final int XMPP_COMMAND_UPDATE_AVATAR = 112;

	public static final int XMPP_COMMAND_UPDATE_SIP_URI = 113;

	public static final int XMPP_COMMAND_SEND_INVISIBLE_PRESENCE = 114;

	public static final int XMPP_COMMAND_SEND_COMPOSING = 115;

	public static final int XMPP_COMMAND_SEND_CANCELED = 116;

	public static final int XMPP_COMMAND_CREATE_GROUP_CHAT = 117;

	public static final int XMPP_COMMAND_DECLINE_GROUP_CHAT = 118;

	public static final int XMPP_COMMAND_JOIN_GROUP_CHAT = 119;

	public static final int XMPP_COMMAND_GET_EXTENDED_STORAGE_TIMESTAMP = 120;

	public static final int XMPP_COMMAND_UPDATE_ADDRESSBOOK = 121;

	public static final int XMPP_COMMAND_CHECK_ADDRESSBOOK = 122;

	public static final int XMPP_COMMAND_PING = 124;

	public static final int XMPP_COMMAND_RETRIEVE_ROOM_LIST = 125;

	public static final int XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER = 126;

	public static final int XMPP_COMMAND_UPDATE_MY_ROOM_ID = 127;

	public static final int XMPP_COMMAND_UPDATE_ROOM_INFO = 128;

	public static final int XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA = 129;

	public static final int XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA = 130;

	public static final int XMPP_COMMAND_GET_ROOM_GUEST_LINK_DATA = 131;

	public static final int XMPP_COMMAND_RESET_ROOM_GUEST_LINK_DATA = 132;

	public static final int XMPP_COMMAND_ACCEPT_ROOM_GUEST_CLIENT_JOIN = 133;

	public static final int XMPP_COMMAND_REJECT_ROOM_GUEST_CLIENT_JOIN = 134;

	public static final int XMPP_COMMAND_GET_CUSTOM_PRESENCE_RULES = 135;

	public static final int XMPP_COMMAND_SET_CUSTOM_PRESENCE_RULES = 136;

	public static final int XMPP_COMMAND_START_BG_MODE = 137;

	public static final int XMPP_COMMAND_STOP_BG_MODE = 138;

	/**
	 * extra for command in the intend
	 */
	public static final String XMPP_COMMAND_EXTRA = "xmpp_command_extra";

	/**
	 * user extra for the xmpp command in the intend to perform the xmpp
	 * operation on like send displayed theTo extra depends on the command and
	 * could be null at all
	 */
	public static final String XMPP_COMMAND_USER_EXTRA = "xmpp_command_user_extra";

	/**
	 * Address book XML for UPDATE_ADDRESSBOOK, uploaded together with the value under
	 * XMPP_COMMAND_TIMESTAMP_EXTRA.
	 */
	public static final String XMPP_COMMAND_ADDRESSBOOK_EXTRA = "xmpp_command_addressbook_extra";

	/**
	 * Holds a serialized GuestIQ; the accept and reject commands answer its sender and copy its
	 * room ID.
	 */
	public static final String XMPP_COMMAND_GUEST_IQ_EXTRA = "xmpp_command_guest_iq_extra";

	/**
	 * Int passed unchanged to onRoomsGuestLinkDataRetrieved together with the link data and room.
	 */
	public static final String XMPP_COMMAND_GUEST_LINK_ACTION_EXTRA = "xmpp_command_guest_link_action_extra";

	/**
	 * xmppCustomPresenceRules extra for the xmpp command in the intend
	 */
	public static final String XMPP_COMMAND_CUSTOM_PRESENCE_RULES_EXTRA = "xmpp_command_custom_presence_rules_extra";

	/**
	 * user name extra for the xmpp command in the intend
	 */
	public static final String XMPP_COMMAND_USER_NAME_EXTRA = "xmpp_command_name_extra";

	/**
	 * room name extra for the xmpp command in the intend
	 */
	public static final String XMPP_COMMAND_ROOM_ID_EXTRA = "xmpp_command_room_name_extra";

	/**
	 * room participants extra for the xmpp command in the intend
	 */
	public static final String XMPP_COMMAND_ROOM_PARTICIPANT_EXTRA = "xmpp_command_room_participant_extra";

	/**
	 * user list extra for the xmpp command in the intend
	 */
	public static final String XMPP_COMMAND_USER_LIST_EXTRA = "xmpp_command_user_list_extra";

	/**
	 * Boolean for SEND_PRESENCE: when true, the status text is also uploaded as free text and kept
	 * as the latest free text in the configuration.
	 */
	public static final String XMPP_COMMAND_NEW_STATUS_EXTRA = "xmpp_command_new_status_extra";

	/**
	 * Int used as the presence priority for SEND_PRESENCE and as the mode argument of
	 * handleXmppStart for START.
	 */
	public static final String XMPP_COMMAND_PRIORITY_EXTRA = "xmpp_command_priority_extra";

	/**
	 * Boolean for SEND_PRESENCE; when true the presence carries a manual=true property, which
	 * presenceChanged looks for when the own presence comes back.
	 */
	public static final String XMPP_COMMAND_MANUAL_EXTRA = "xmpp_command_manual_extra";

	/**
	 * user extra for the xmpp operation of command in the intend THe extra
	 * depends on the command
	 */
	public static final String XMPP_COMMAND_MODE_EXTRA = "xmpp_command_mode_extra";

	/**
	 * userextra for the xmpp command in the intend the extra depends on the
	 * command and could be null
	 */
	public static final String XMPP_COMMAND_STATUS_EXTRA = "xmpp_command_status_extra";

	/**
	 * message id for the xmpp command. used to send the displayed
	 * notification.
	 */
	public static final String XMPP_COMMAND_MSG_ID_EXTRA = "xmpp_command_package_id_extra";

	public static final String XMPP_COMMAND_AVATAR_URI_EXTRA = "xmpp_command_avatar_uri_extra";

	public static final String XMPP_COMMAND_SIP_URI_EXTRA = "xmpp_command_sip_uri_extra";

	/**
	 * user extra for the xmpp command is reconnect
	 * 
	 */
	public static final String XMPP_COMMAND_RECONNECT_EXTRA = "xmpp_command_reconnect_extra";

	public static final String XMPP_COMMAND_TIMESTAMP_EXTRA = "xmpp_command_timestamp_extra";

	public static final String XMPP_COMMAND_MY_ROOM_DATA_EXTRA = "xmpp_command_my_room_data_extra";

	public static final String XMPP_COMMAND_MY_ROOM_CALL_BRIDGE_EXTRA = "xmpp_command_my_room_call_bridge_extra";

	public static final String XMPP_COMMAND_MY_ROOM_ID_EXTRA = "xmpp_command_my_room_id_extra";

	/**
	 * The current connection. tryToLogin replaces it whenever a new connect is needed; worker
	 * threads and packet listeners read it.
	 */
	private XMPPConnection con;

	/**
	 * Receives message event notifications and requests from the MessageEventManager made in
	 * registerListeners.
	 */
	private EventListener listener;

	/**
	 * Address of the multi-user chat service, found lazily by initGroupChatRoom and reset to null
	 * in stopService; room JIDs built from unique IDs end in it.
	 */
	private String service;

	/**
	 * Cached pubsub service address, filled on first use by getPubSubService.
	 */
	private String pubSubService;

	/**
	 * Made anew on each login in registerListeners; used to send displayed, composing and
	 * cancelled notifications.
	 */
	private MessageEventManager manager;

	private XMPPHandler handler;

	/**
	 * Lowercased JIDs we are waiting on for a subscription answer. An incoming subscribe from one
	 * of them is answered with subscribed at once and the JID is removed.
	 */
	private ArrayList<String> subscribtionAwaiter = new ArrayList<String>();

	/**
	 * Maps the packet ID of each pending UniqueIQ request to the participants to invite. The reply
	 * listener removes the entry; a list holding OLD_MY_ROOM_ID marks a request for the user's own
	 * room.
	 */
	private HashMap<String, ArrayList<String>> initialParrticipants = new HashMap<String, ArrayList<String>>();

	private static final String MY_ROOM_ID = "_myroom";

	private static final String OLD_MY_ROOM_ID = "-myroom-";

	/**
	 * Built once; each start removes and re-adds it, so Smack holds a single registration of it.
	 */
	private ConnectionCreationListener connectionCreationListener;

	/**
	 * Serializes each load-modify-save of the own vCard and each contact vCard load, so concurrent
	 * updates from worker threads cannot overwrite one another's fields between load and save.
	 */
	private Object vCardLock = new Object();

	/**
	 * Set when START runs and cleared in stopService; the packet hooks acquire the wake lock only
	 * while it is true.
	 */
	private boolean shouldHoldLock;

	/**
	 * Reference-counted partial wake lock. Each acquire needs a matching release, which the packet
	 * hooks and stopService perform under the lock's own monitor.
	 */
	private PowerManager.WakeLock partialLock;

	/**
	 * Reply timeout in milliseconds, set globally for Smack once a login succeeds.
	 */
	private static final int LOGGED_IN_PACKET_REPLY_TIMEOUT = 30000;

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.logTrace("com.belrito.xmpp.android.service", "onCreate");
		// The handler binds to the looper of the thread calling onCreate, so every command is
		// handled there; blocking work is therefore pushed onto new threads.
		handler = new XMPPHandler();
		listener = new EventListener(this);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		partialLock = pm.newWakeLock(
				PowerManager.ON_AFTER_RELEASE
						| PowerManager.PARTIAL_WAKE_LOCK,
				XMPPCommunicationService.class.getName());
		// With reference counting the lock stays held until releases match acquires, which is why
		// stopService releases it in a loop.
		partialLock.setReferenceCounted(true);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// A sticky restart delivers a null intent, which carries no command to forward.
		if (intent == null) {
			return;
		}
		Logger.logTrace("com.belrito.xmpp.android.service", "onStart");
		int command = intent.getIntExtra(XMPP_COMMAND_EXTRA, -1);

		// Zero or below, including the -1 used when the extra is missing, is ignored. The whole
		// extras bundle becomes the message data so the handler can read command-specific extras.
		if (command > 0) {
			Logger.logTrace("com.belrito.xmpp.android.service",
					"sending command");
			Message message = new Message();
			message.setData(intent.getExtras());
			handler.sendMessage(message);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients reach the service only through start intents.
		return null;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky restarts deliver a null intent, left to the superclass.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		Logger.logTrace("com.belrito.xmpp.android.service", "onStartCommand");
		int command = intent.getIntExtra(XMPP_COMMAND_EXTRA, -1);
		if (command > 0) {
			Logger.logTrace("com.belrito.xmpp.android.service",
					"sending command");
			Message message = new Message();
			message.setData(intent.getExtras());
			handler.sendMessage(message);
			// Returning 1, the value of Service.START_STICKY, keeps the service restartable. This
			// branch does not call the superclass, whose default implementation calls onStart, so
			// the command is posted once rather than twice.
			return 1;
		} else {
			// The default implementation forwards to onStart, which applies the same command check
			// and drops the intent.
			return super.onStartCommand(intent, flags, startId);
		}
	}

	/**
	 * Advertises client features through service discovery for a newly created connection, on a
	 * worker thread started by the connection creation listener. MUC features, the node provider
	 * and the invitation listener are added only when group chat is enabled.
	 */
	private void initFeatures(XMPPConnection xmppConnection) {
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager
				.getInstanceFor(xmppConnection);
		sdm.addFeature("http://jabber.org/protocol/cap");
		sdm.addFeature("urn:xmpp:ping");
		sdm.addFeature("vcard-temp");
		sdm.addFeature("jabber:iq:version");
		sdm.addFeature("urn:xmpp:time");
		sdm.addFeature("http://jabber.org/protocol/disco#info");
		UserConfiguration config = XMPPConnector.getInstance(this).getConfig();
		if (config.isGroupChatEnabled()) {
			sdm.addFeature("http://jabber.org/protocol/muc");
			sdm.addFeature("muc_passwordprotected");
			sdm.addFeature("muc_hidden");
			sdm.addFeature("muc_temporary");
			sdm.addFeature("muc_open");
			sdm.addFeature("muc_unmoderated");
			sdm.addFeature("muc_nonanonymous");
			// Answers disco#info for node # with every feature registered at the time of the
			// request, so features added later are included.
			sdm.setNodeInformationProvider("#", new NodeInformationProvider() {

				@Override
				public List<DiscoverItems.Item> getNodeItems() {
					return null;
				}

				@Override
				public List<DiscoverInfo.Identity> getNodeIdentities() {
					return null;
				}

				@Override
				public List<String> getNodeFeatures() {
					List<String> features = new ArrayList<String>();
					Iterator<String> it = ServiceDiscoveryManager
							.getInstanceFor(con).getFeatures();
					while (it.hasNext()) {
						String feat = it.next();
						features.add(feat);
					}
					return features;
				}
			});
			MultiUserChat.addInvitationListener(con, this);
		}

	}

	/**
	 * Handle xmpp start.
	 * 
	 * @param mode
	 *            the mode
	 * @param status
	 *            the status
	 * @param isReconnect
	 *            whether this is a reconnect
	 */
	public synchronized void handleXmppStart(int mode, String status,
			boolean isReconnect) {
		// An already logged-in session is reused: presence is resent, the state set to 3000 and
		// listeners get onLoginSuccsessfull(false), the same call a fresh login makes, while
		// reconnectionSuccessful passes true.
		if (con != null && con.isConnected() && con.isAuthenticated()) {
			Logger.logTrace("com.belrito.xmpp.android.service",
					"already connected!");
			ArrayList<CoreEventsListener> listeners = XMPPConnector
					.getInstance(this).getHolder().getCoreEventsListeners();
			XMPPConnector.getInstance(this).sendPresence();
			XMPPConnector.getInstance(this).getAppState()
					.setState(3000);
			for (CoreEventsListener listener : listeners) {
				listener.onLoginSuccsessfull(false);
			}
		} else {
			// Identity name and type reported by service discovery are set before any connection
			// is created.
			ServiceDiscoveryManager.setIdentityName("Business Communicator");
			ServiceDiscoveryManager.setIdentityType("pc");
			// Built on the first start only; later starts remove it first, so adding it again
			// leaves one registration.
			if (connectionCreationListener == null) {
				connectionCreationListener = new ConnectionCreationListener() {

					@Override
					public void connectionCreated(final Connection connection) {

						Thread f = new Thread() {
							@Override
							public void run() {
								try {
									// wait until the discovery manager exists for this connection
									while (ServiceDiscoveryManager
											.getInstanceFor(connection) == null)
										;

									// Any exception during feature setup is swallowed, leaving
									// that connection without the extra features.
									initFeatures((XMPPConnection) connection);
								} catch (Exception ex) {
								}
							}
						};
						f.start();
					}
				};
			} else {
				Connection.removeConnectionCreationListener(connectionCreationListener);
			}
			Connection.addConnectionCreationListener(connectionCreationListener);
			UserConfiguration config = XMPPConnector.getInstance(this)
					.getConfig();
			// An incomplete configuration ends the start with onLoginFailed and state 1000.
			if (config.isComplete()) {

				// getAllConnections supplies the candidate configurations in the order they will
				// be tried.
				ArrayList<ConnectionConfiguration> connections = XMPPConnector
						.getInstance(this).getAllConnections();
				loginWithBestConnection(connections, mode, status, isReconnect);
			} else {
				Logger.logError("com.belrito.xmpp.android.service",
						"wrong config");
				notifyLoginFailed("wrong config", null);
			}
		}
	}

	/**
	 * Tries configurations front to back, removing each from the given list, and stops at the
	 * first that does not throw. Only the failure of the last one is reported; an empty list tries
	 * and reports nothing. Example: with three configurations where the first fails and the second
	 * works, one error is logged and the third is never tried.
	 */
	private synchronized void loginWithBestConnection(
			ArrayList<ConnectionConfiguration> connections, int mode,
			String status, boolean isReconnect) {
		while (!connections.isEmpty()) {
			try {
				ConnectionConfiguration config = connections.remove(0);
				tryToLogin(config, mode, status, isReconnect);
				break;
			} catch (Exception e) {
				Logger.logError("com.belrito.xmpp.android.service",
						"failed to connect " + e.getMessage(), e);
				if (connections.isEmpty()) {
					notifyLoginFailed("failed to connect", e);
				}

			}
		}
	}

	/**
	 * Connects when needed, then logs in. A new connection is made when the state is 1000 or there
	 * is no live connection; otherwise the existing one is reused. Failures are thrown so
	 * loginWithBestConnection can move to the next configuration.
	 */
	private synchronized void tryToLogin(
			ConnectionConfiguration connectionConfig, int mode, String status,
			boolean isReconnect) throws Exception {
		final AppState state = XMPPConnector.getInstance(this).getAppState();
		final UserConfiguration config = XMPPConnector.getInstance(this)
				.getConfig();

		if (state.getState() == 1000 || con == null
				|| !con.isConnected()) {
			con = XMPPConnector.getInstance(this).prepareConnection(
					connectionConfig);
			// State is 4000 while connecting and 2000 once connected; connectionClosedOnError
			// handles redirects and authorisation errors for exactly these two states.
			state.setState(4000);
			try {
				con.connect();
				// real Smack takes connection listeners only once connected
				con.addConnectionListener(this);

				state.setState(2000);

			} catch (Exception e) {
				Logger.logError("com.belrito.xmpp.android.service",
						"failed to connect " + e.getMessage(), e);
				// The redirect names the server as host or host:port. Example: h:5223 gives host h
				// and port 5223, while a missing or non-numeric port leaves 0. A configuration for
				// that host is built and the login retried recursively; its outcome replaces this
				// one.
				if (e instanceof SeeOtherHostException) {
					SeeOtherHostException seeOtherHostException = (SeeOtherHostException) e;
					String[] hostinfo = seeOtherHostException.getOtherHost()
							.split(":");
					String host = hostinfo[0];
					int port = 0;
					if (hostinfo.length > 1) {
						try {
							port = Integer.parseInt(hostinfo[1]);
						} catch (Exception ex) {
						}
					}
					ConnectionConfiguration config2 = XMPPConnector
							.getInstance(this).createConnectionForHost(host,
									port);
					// When the domain is used for TLS validation, the host-name mismatch check is
					// turned off for the redirected configuration.
					if (XMPPConnector.getInstance(this).getConfig()
							.isUseDomainForSSLValidation()) {
						config2.setNotMatchingDomainCheckEnabled(false);
					}
					tryToLogin(config2, mode, status, isReconnect);
					return;
				} else {
					// Any other connect error is wrapped and rethrown so the caller tries the next
					// configuration.
					throw new Exception(e);
				}
			}
		}

		// Runs after a fresh connect and for a connected but unauthenticated connection; an
		// already authenticated one skips login, and the method returns without notifying anyone.
		if (con.isConnected() && !con.isAuthenticated()) {
			try {

				con.login(config.getUser(), config.getPassword(),
						config.getResource());
				// A connection still unauthenticated after login counts as a failure just like a
				// thrown error.
				if (!con.isAuthenticated()) {
					Logger.logError("com.belrito.xmpp.android.service",
							"failed to login");
					throw new Exception("failed to login");
				}
				final ArrayList<CoreEventsListener> coreListeners = XMPPConnector
						.getInstance(this).getHolder().getCoreEventsListeners();

				// The longer timeout applies from here on to every Smack request, including the
				// roster and vCard loads below.
				SmackConfiguration.setPacketReplyTimeout(LOGGED_IN_PACKET_REPLY_TIMEOUT);

				// Listeners go in before the presence below is sent, so packets prompted by that
				// presence reach them.
				registerListeners();
				// Roster, contact store, free text, vCards and the MUC service address load on a
				// separate thread, so success is reported before they finish; roster and vCard
				// callbacks arrive later from that thread.
				Thread t = new Thread() {
					@Override
					public void run() {
						Roster roster = loadRoster(coreListeners);
						try {
							new ContactStoreDownloadThread(getApplication(),
									con, config, true, getPubSubService())
									.start();
							new FreeTextDownloadThread(getApplication(), con,
									config, true, getPubSubService()).start();
						} catch (Exception e) {
						}
						loadVcards(state, roster, coreListeners, isReconnect);
						initGroupChatRoom();
					}
				};
				t.start();

				// The chat manager is published and the state set to 3000 before the initial
				// presence and the success callbacks.
				state.setChatManager(con.getChatManager());
				state.setState(3000);
				XMPPConnector.getInstance(this).sendPresence(mode, status,
						false, false);
				for (CoreEventsListener listener : coreListeners) {
					listener.onLoginSuccsessfull(false);
				}
			} catch (Exception e) {
				Logger.logError("com.belrito.xmpp.android.service",
						"failed to login", e);
				// A failure is swallowed only when the state is 6000, which
				// connectionClosedOnError sets before starting its own redirected login; any other
				// failure goes back to the caller.
				if (XMPPConnector
						.getInstance(this)
						.getAppState()
						.getState() != 6000) {
					throw new Exception(e);
				}

			}
		}

	}

	/**
	 * Switches the roster to manual subscription handling, so subscribe requests are left to
	 * processPacket rather than answered by Smack, then stores the roster and hands the stored
	 * contacts to each core listener.
	 */
	private Roster loadRoster(ArrayList<CoreEventsListener> coreListeners) {
		Roster roster = con.getRoster();
		roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
		ArrayList<DBContact> contacts = XMPPConnector.getInstance(this)
				.saveRooster(roster);
		for (CoreEventsListener coreEventsListener : coreListeners) {
			coreEventsListener.onRosterRetrieved(contacts);
		}
		return roster;
	}

	/**
	 * On a reconnect, the time of the last full fetch, kept in preferences under the user's vCard
	 * key with default -1, picks the source. Example: interval 3600000 and a fetch 600000 ms ago
	 * uses the database; the default -1 makes the elapsed time huge, so the network is used.
	 * Otherwise own and contact vCards are fetched and the time stored.
	 */
	private void loadVcards(AppState state, Roster roster,
			ArrayList<CoreEventsListener> coreListeners, boolean isReconnect) {
		if (isReconnect) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			long date = settings.getLong(
					XMPPConnector.getInstance(this).getCurrentUserVCardKey(),
					-1);
			if (System.currentTimeMillis() - date < XMPPConnector
					.getInstance(this).getConfig().getvCardInterval()) {
				loadVCardsFromDB(state, roster, coreListeners);
				return;
			}
		}
		saveOwnVCard(coreListeners);
		HashMap<String, XMPPVCard> hashMap = new HashMap<String, XMPPVCard>();
		// A new empty map is installed before the loop and filled contact by contact as each vCard
		// arrives.
		state.setContactVCards(hashMap);
		for (RosterEntry rosterEntry : roster.getEntries()) {
			try {
				// A contact whose vCard fails to load is skipped; the loop and the timestamp write
				// still go ahead.
				saveVCardInfo(state, rosterEntry, coreListeners);
			} catch (Exception e) {
			}
		}
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(XMPPConnector.getInstance(this)
				.getCurrentUserVCardKey(), System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Fills the cached vCards from the local store with one callback per contact; a failing
	 * contact is logged and skipped.
	 */
	private void loadVCardsFromDB(AppState state, Roster roster,
			ArrayList<CoreEventsListener> coreListeners) {
		for (RosterEntry rosterEntry : roster.getEntries()) {
			try {
				XMPPVCard vCard = XMPPConnector.getInstance(
						getApplicationContext()).getVCard(rosterEntry.getUser());
				state.addContactVCard(rosterEntry.getUser(), vCard);
				for (CoreEventsListener coreEventsListener : coreListeners) {
					coreEventsListener.onVCardRetrieved(rosterEntry.getUser());
				}
			} catch (Exception e) {
				Logger.logError("com.belrito.xmpp.android.service", "", e);
			}
		}
	}

	/**
	 * Fetches one contact's vCard under vCardLock, shrinks its avatar, stores card and small
	 * avatar through XMPPConnector, caches the card in the app state and tells each core listener.
	 * Errors are thrown; every caller in this class catches and ignores them.
	 */
	private void saveVCardInfo(AppState state, RosterEntry rosterEntry,
			ArrayList<CoreEventsListener> coreListeners) throws Exception {

		byte[] downscaledAvatarByteArray = null;
		ExtendedVCard extendedVCard = new ExtendedVCard();
		synchronized (vCardLock) {
			extendedVCard.load(con, rosterEntry.getUser());
			downscaledAvatarByteArray = ImageScaleUtils
					.getDownscaledAvatarByteArray(extendedVCard.getAvatar());
		}
		XMPPVCard xmppVCard = new XMPPVCard(extendedVCard);
		XMPPConnector.getInstance(getApplicationContext()).updateVCard(
				rosterEntry.getUser(), xmppVCard, downscaledAvatarByteArray);
		state.addContactVCard(rosterEntry.getUser(), xmppVCard);
		for (CoreEventsListener coreEventsListener : coreListeners) {
			coreEventsListener.onVCardRetrieved(rosterEntry.getUser());
		}
	}

	/**
	 * Reads the own vCard under vCardLock and reports SIP URI, small avatar, room JID and
	 * conference data to core listeners. Load errors are swallowed, leaving those values null.
	 * Room and call IDs are stored Base64-encoded and decoded here. With the own-room feature on
	 * and no room ID, a unique ID is requested with the OLD_MY_ROOM_ID marker, whose reply leads
	 * to createMyRoom.
	 */
	private void saveOwnVCard(ArrayList<CoreEventsListener> coreListeners) {
		byte[] downscaledAvatarByteArray = null;
		String sipUri = null;
		String rawRoomId = null;
		String callId = null;

		try {

			ExtendedVCard extendedVCard = new ExtendedVCard();
			synchronized (vCardLock) {
				extendedVCard.load(con);
				downscaledAvatarByteArray = ImageScaleUtils
						.getDownscaledAvatarByteArray(extendedVCard.getAvatar());
				sipUri = extendedVCard.getSipUri();
				callId = extendedVCard.getCallRoomId();
				rawRoomId = extendedVCard.getChatRoomId();
			}
		} catch (Exception e) {

		}
		try {
			// A decode failure is logged and leaves the value as read from the vCard.
			rawRoomId = new String(Base64.decode(rawRoomId, Base64.NO_WRAP));
		} catch (Exception ex) {
			Logger.logError("com.belrito.xmpp.android.service",
					"Cannot decode ownRoomId", ex);
		}

		if (XMPPConnector.getInstance(this).getConfig().isMyRoomEnabled()
				&& TextUtils.isEmpty(rawRoomId)) {
			retrieveUniqueUri(OLD_MY_ROOM_ID);
		}

		RoomBridgeData data = new RoomBridgeData();
		// Conference data is looked up only when a room exists; otherwise listeners get an empty
		// RoomBridgeData.
		if (!TextUtils.isEmpty(rawRoomId)) {
			data = getMyRoomInfoData(rawRoomId);
			if (!TextUtils.isEmpty(callId)) {
				callId = parseOwnCallId(callId);
				data.setVCardNumber(callId);
			}
		}

		for (CoreEventsListener coreEventsListener : coreListeners) {
			coreEventsListener.onOwnVCardRetrieved(sipUri,
					downscaledAvatarByteArray, rawRoomId, data);
		}

	}

	/**
	 * Fills conference type, dial-in number, room ID, bridge ID and PIN from the room's disco
	 * info; if room info cannot be fetched the data returned stays empty rather than null.
	 */
	private RoomBridgeData getMyRoomInfoData(String rawRoomId) {
		RoomBridgeData data = new RoomBridgeData();
		try {
			RoomInfo ownRoomInfo = MultiUserChat.getRoomInfo(con, rawRoomId);

			populateRoomConferenceData(data, ownRoomInfo);

		} catch (XMPPException e) {
			Logger.logError("com.belrito.xmpp.android.service", "", e);
		}
		return data;
	}

	/**
	 * Each field costs its own disco#info request through roomInfoValue, so filling the data takes
	 * five round trips.
	 */
	private void populateRoomConferenceData(RoomBridgeData data,
			RoomInfo ownRoomInfo) {
		data.setConfType(roomInfoValue(ownRoomInfo, "muc#roomconfig_conferencetype"));
		data.setNumber(roomInfoValue(ownRoomInfo, "muc#roomconfig_conferencedialinnumber"));
		data.setRoomId(roomInfoValue(ownRoomInfo, "muc#roomconfig_conferenceid"));
		data.setBridgeId(roomInfoValue(ownRoomInfo, "muc#roomconfig_conferencebridgeid"));
		data.setPin(roomInfoValue(ownRoomInfo, "muc#roomconfig_conferencesecuritypin"));
	}

	/**
	 * A value of the room's disco#info that Smack's RoomInfo does not keep: the name of the room's
	 * identity for "name", else the field of that name in the room information form (null when absent).
	 */
	private String roomInfoValue(RoomInfo info, String field) {
		// Queries disco#info afresh on every call; nothing is cached.
		try {
			DiscoverInfo discoverInfo = ServiceDiscoveryManager.getInstanceFor(con).discoverInfo(info.getRoom());
			if ("name".equals(field)) {
				// The first identity's name serves as the room name.
				return discoverInfo.getIdentities().next().getName();
			}
			FormField formField = Form.getFormFrom(discoverInfo).getField(field);
			// A field missing from the form yields an empty string and any exception yields null;
			// callers test with TextUtils.isEmpty, which covers both.
			return formField == null ? "" : formField.getValues().next();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decodes a Base64 call ID; an empty value is returned unchanged and an undecodable one is
	 * logged and returned as given.
	 */
	private String parseOwnCallId(String callId) {
		if (!TextUtils.isEmpty(callId)) {
			try {
				callId = new String(Base64.decode(callId, Base64.NO_WRAP));
			} catch (Exception ex) {
				Logger.logError("com.belrito.xmpp.android.service",
						"Cannot decode ownCallId", ex);
			}
		}
		return callId;
	}

	/**
	 * Loads the own vCard, sets the SIP URI and saves it, all under vCardLock so no other
	 * own-vCard edit can interleave; errors are only logged.
	 */
	private void updateSipUri(String sipUri) {
		try {
			ExtendedVCard extendedVCard = new ExtendedVCard();
			synchronized (vCardLock) {
				extendedVCard.load(con);
				extendedVCard.setSipUri(sipUri);
				saveVcardAndNotifyUpdate(extendedVCard);
			}
		} catch (Exception e) {
			Logger.logError("com.belrito.xmpp.android.service", "", e);
		}
	}

	/**
	 * Stamps the card's PRODID with a fresh contact-store timestamp, saves it, then confirms the
	 * save by reloading. Afterwards it sends a presence with event=vcard_update, which
	 * presenceChanged in this class answers by refetching the sender's vCard.
	 */
	private void saveVcardAndNotifyUpdate(ExtendedVCard extendedVCard)
			throws XMPPException {
		String timestamp = ContactStoreTimestampUtils
				.generateTimestamp(XMPPCommunicationService.this);
		extendedVCard.setProdID(timestamp);

		extendedVCard.save(con);
		ExtendedVCard newCard = new ExtendedVCard();

		boolean saved = false;
		final int maxAttempts = 10;
		// Up to 10 reloads one second apart until the server returns a card equal to the saved
		// one; a lagging server can hold the caller, and with it vCardLock, for about ten seconds.
		for (int i = 0; i < maxAttempts; i++) {
			newCard.load(con);
			if (extendedVCard.equals(newCard)) {
				saved = true;
				break;
			} else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignore) {
				}
			}
		}
		if (!saved) {
			// did not make it, delete the created chat room
			if (!extendedVCard.getChatRoomId().equals(newCard.getChatRoomId())) {
				String rawRoomId = new String(Base64.decode(
						extendedVCard.getChatRoomId(), Base64.NO_WRAP));
				MultiUserChat chat = new MultiUserChat(con, rawRoomId);
				chat.destroy("", "");
			}
		}
		Presence presence = null;
		// While invisible the announcement is an unavailable presence with status Invisible,
		// matching SEND_INVISIBLE_PRESENCE; otherwise the stored status and latest free text are
		// used.
		if (XMPPConnector.getInstance(this).isInInvisibleState()) {
			presence = new Presence(Presence.Type.unavailable);
			presence.setStatus("Invisible");
		} else {
			presence = getCurrentInternalPresence();
			presence.setStatus(XMPPConnector.getInstance(this).getConfig()
					.getLatestFreeText());
		}

		presence.setProperty("event", "vcard_update");
		con.sendPacket(presence);
	}

	/**
	 * Rebuilds an available presence from the priority stored under the user's status key, 0 if
	 * absent; the priority also picks the mode. Example: stored 78 gives priority 78 with mode
	 * dnd, -30 gives away, and 0 or any unlisted value gives available.
	 */
	private Presence getCurrentInternalPresence() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		int presence = settings.getInt(
				XMPPConnector.getInstance(this).getCurrentUserStatusKey(),
				0);

		Presence p = new Presence(Presence.Type.available);
		p.setPriority(presence);
		// the stored priority encodes the user's status
		switch (presence) {
		case 58:
		case 60:
		case 78:
		case 80:
		case 98:
		case 100:
		case 108:
		case 110:
			p.setMode(Presence.Mode.dnd);
			break;
		case -30:
			p.setMode(Presence.Mode.away);
			break;
		default:
			p.setMode(Presence.Mode.available);
			break;
		}
		return p;
	}

	/**
	 * Same load-modify-save pattern as updateSipUri, storing the avatar string with type
	 * image/png.
	 */
	private void updateAvatar(String avatar) {
		try {
			ExtendedVCard extendedVCard = new ExtendedVCard();
			synchronized (vCardLock) {
				extendedVCard.load(con);
				extendedVCard.setAvatar(avatar, "image/png");
				saveVcardAndNotifyUpdate(extendedVCard);
			}
		} catch (Exception e) {
			Logger.logError("com.belrito.xmpp.android.service", "", e);
		}
	}

	/**
	 * Writes the conference data into the own room's configuration form, then stores the vCard
	 * number Base64-encoded in the vCard; the vCard's room ID is Base64 and is decoded first. Any
	 * failure, including one from the room configuration, is logged and leaves the vCard unsaved.
	 */
	private void updateMyRoomNumber(RoomBridgeData data) {
		try {
			ExtendedVCard extendedVCard = new ExtendedVCard();
			synchronized (vCardLock) {
				extendedVCard.load(con);
				String rawRoomId = extendedVCard.getChatRoomId();

				rawRoomId = new String(Base64.decode(rawRoomId, Base64.NO_WRAP));
				updateOwnRoomDetails(rawRoomId, data);
				extendedVCard.setMyRoomConferencNumber(Base64.encodeToString(
						data.getVCardNumber().getBytes(), Base64.NO_WRAP));
				saveVcardAndNotifyUpdate(extendedVCard);

			}
		} catch (Exception e) {
			Logger.logError("com.belrito.xmpp.android.service", "", e);
		}

	}

	/**
	 * Answers the room's configuration form with the five conference fields of the given data and
	 * submits it; errors reach the caller.
	 */
	private void updateOwnRoomDetails(String rawRoomId, RoomBridgeData data)
			throws Exception {

		MultiUserChat myRoom = new MultiUserChat(con, rawRoomId);

		Form form = myRoom.getConfigurationForm();
		Form answerForm = form.createAnswerForm();

		answerForm.setAnswer("muc#roomconfig_conferencetype",
				data.getConfType());
		answerForm.setAnswer("muc#roomconfig_conferencedialinnumber",
				data.getNumber());
		answerForm.setAnswer("muc#roomconfig_conferenceid", data.getRoomId());
		answerForm.setAnswer("muc#roomconfig_conferencebridgeid",
				data.getBridgeId());
		answerForm.setAnswer("muc#roomconfig_conferencesecuritypin",
				data.getPin());
		myRoom.sendConfigurationForm(answerForm);

	}

	/**
	 * Stores the given ID Base64-encoded as the my-room ID in the vCard under vCardLock; errors
	 * are only logged.
	 */
	private void updateMyRoomId(String id) {
		try {
			ExtendedVCard extendedVCard = new ExtendedVCard();
			synchronized (vCardLock) {
				extendedVCard.load(con);
				extendedVCard.setMyRoomId(Base64.encodeToString(id.getBytes(),
						Base64.NO_WRAP));
				saveVcardAndNotifyUpdate(extendedVCard);
			}
		} catch (Exception e) {
			Logger.logError("com.belrito.xmpp.android.service", "", e);
		}

	}

	private void notifyLoginFailed(String msg, Exception e) {
		// Listeners are skipped in state 5000, which connectionClosedOnError sets when it has
		// already reported onConnectionUnauthorised. Either way the state returns to 1000, so the
		// next start builds a new connection.
		if (XMPPConnector.getInstance(this).getAppState().getState() != 5000) {
			ArrayList<CoreEventsListener> listeners = XMPPConnector
					.getInstance(this).getHolder().getCoreEventsListeners();
			for (CoreEventsListener coreEventsListener : listeners) {
				coreEventsListener.onLoginFailed(msg, e, false);
			}
		}
		XMPPConnector.getInstance(this).getAppState()
				.setState(1000);
	}

	/**
	 * Register listeners.
	 */
	private void registerListeners() {
		// Registers all packet handling for a freshly logged-in connection; tryToLogin calls it
		// once per login, before the background roster load begins.
		Logger.logTrace("com.belrito.xmpp.android.service",
				"[trace] registerListeners");
		con.getRoster().addRosterListener(this);
		con.getChatManager().addChatListener(this);
		// processPacket sees only presences of type subscribe, unsubscribe, subscribed or
		// unsubscribed; other presences reach presenceChanged through the roster listener.
		con.addPacketListener(this, new PacketFilter() {
			@Override
			public boolean accept(final Packet packet) {
				if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					if (org.jivesoftware.smack.packet.Presence.Type.subscribe
							.equals(presence.getType())
							|| org.jivesoftware.smack.packet.Presence.Type.unsubscribe
									.equals(presence.getType())
							|| org.jivesoftware.smack.packet.Presence.Type.subscribed
									.equals(presence.getType())
							|| org.jivesoftware.smack.packet.Presence.Type.unsubscribed
									.equals(presence.getType())) {

						return true;
					}
				}
				return false;
			}
		});
		// Each packet sent passes the interceptor and then the sending listener, acquiring and
		// then releasing the wake lock; each received packet acquires and releases it at once. A
		// null filter matches every packet.
		con.addPacketInterceptor(packet -> onSendingPacket(), null);
		con.addPacketSendingListener(packet -> onPacketSent(), null);
		con.addPacketListener(packet -> { onReceivingPacket(); onPacketReceived(); }, null);
		final UserConfiguration config = XMPPConnector.getInstance(this)
				.getConfig();
		if (config.isGroupChatEnabled()) {
			PacketListener invitationListener = new PacketListener() {

				@Override
				public void processPacket(Packet packet) {

					// Handles invitations in an x element of the jabber:x:conference namespace,
					// passing them to invitationReceived with no reason, password or message.
					GroupChatInvitation groupChatInvitation = (GroupChatInvitation) packet
							.getExtension("x", "jabber:x:conference");
					if (groupChatInvitation != null) {
						invitationReceived(con,
								groupChatInvitation.getRoomAddress(),
								packet.getFrom(), null, null, null);
					}
				}
			};
			PacketFilter groupChatFilter = new PacketExtensionFilter("x",
					"jabber:x:conference");
			con.addPacketListener(invitationListener, groupChatFilter);
			MultiUserChat.addInvitationListener(con, this);

			PacketFilter iqFilter = new PacketFilter() {

				@Override
				public boolean accept(Packet packet) {
					return packet instanceof UniqueIQ;
				}
			};
			PacketListener idListener = new PacketListener() {

				@Override
				public void processPacket(Packet packet) {
					UniqueIQ iq = (UniqueIQ) packet;

					try {
						// The reply is matched to its request by packet ID, and remove() drops the
						// answered entry. An unknown ID gives null participants and leads to a
						// plain group chat with no invitations.
						ArrayList<String> participants = initialParrticipants
								.remove(packet.getPacketID());

						if (participants != null
								&& participants.contains(OLD_MY_ROOM_ID)) {
							// Own room JID: unique ID, the OLD_MY_ROOM_ID marker, the own JID's
							// bytes read as one integer in hex padded to at least 40 digits, then
							// @ and the MUC service. Example: for own JID a@b the bytes 61 40 62
							// give 34 zeros followed by 614062.
							String roomJid = iq.getUniqueId()
									+ OLD_MY_ROOM_ID
									+ String.format(
											"%040x",
											new BigInteger(XMPPConnector
													.getInstance(
															XMPPCommunicationService.this)
													.getConfig().getOwnJid()
													.getBytes())) + "@"
									+ service;
							createMyRoom(roomJid, null);
						} else {
							// Ad-hoc rooms use the same layout with -unique- in place of the
							// marker, so each unique ID yields its own room under the user's hex
							// suffix.
							String roomJid = iq.getUniqueId()
									+ "-unique-"
									+ String.format(
											"%040x",
											new BigInteger(XMPPConnector
													.getInstance(
															XMPPCommunicationService.this)
													.getConfig().getOwnJid()
													.getBytes())) + "@"
									+ service;
							createGroupChat(roomJid, participants);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			};
			con.addPacketListener(idListener, iqFilter);
			// These providers let Smack parse unique-ID and custom presence rule replies into
			// UniqueIQ and CustomPresenceRulesIQ, the types the filters in this block test for.
			ProviderManager.getInstance().addIQProvider("unique",
					"http://jabber.org/protocol/muc#unique", new UniqueIQProvider());
			ProviderManager.getInstance().addIQProvider("cpr", "urn:xmpp:belrito:cpr",
					new CustomPresenceRulesIQProvider());

			PacketFilter guestCientFilter = new PacketFilter() {

				@Override
				public boolean accept(Packet packet) {
					return packet instanceof GuestIQ;
				}
			};

			PacketListener guestClientListener = new PacketListener() {

				@Override
				public void processPacket(Packet packet) {
					GuestIQ iq = (GuestIQ) packet;
					ArrayList<CoreEventsListener> listeners = XMPPConnector
							.getInstance(XMPPCommunicationService.this)
							.getHolder().getCoreEventsListeners();
					for (CoreEventsListener coreEventsListener : listeners) {
						coreEventsListener.onGuestClientRequestReceived(iq);
					}
				}
			};

			con.addPacketListener(guestClientListener, guestCientFilter);

			PacketFilter customPresenceRulesIqFilter = new PacketFilter() {

				@Override
				public boolean accept(Packet packet) {
					if (packet instanceof CustomPresenceRulesIQ) {
						return true;
					} else if (packet instanceof IQ && ((IQ)packet).getType()==IQ.Type.ERROR &&   ((IQ)packet).getError().getExtension("cprErrorCode", "urn:xmpp:belrito:cpr")!=null  ) {
						return true;
					}
					else {
						return false;
					}
				}
			};

			PacketListener customPresenceRulesListener = new PacketListener() {

				@Override
				public void processPacket(Packet packet) {
					IQ iq = (IQ) packet;
					ArrayList<CoreEventsListener> listeners = XMPPConnector
							.getInstance(XMPPCommunicationService.this)
							.getHolder().getCoreEventsListeners();
					for (CoreEventsListener coreEventsListener : listeners) {
						// Any error IQ is reported as a failed upload; otherwise the rules parsed
						// from the reply are passed on.
						if ( iq.getType()==IQ.Type.ERROR) {
							coreEventsListener.onCustomPresenceRulesDataUploadFailed();
						} else {
							coreEventsListener
									.onCustomPresenceRulesDataReceived(((CustomPresenceRulesIQ) iq).getRules());
						}
					}
				}
			};

			con.addPacketListener(customPresenceRulesListener,
					customPresenceRulesIqFilter);

		}
		// Handles pubsub events: free text changes start a free text download, call bridge changes
		// a call bridge download, and anything else counts as a contact store update, downloaded
		// only when its timestamp is newer than the last known upload.
		PacketListener listener2 = new PacketListener() {

			public void processPacket(Packet packet) {
				String type = parsePubSub(packet);
				UserConfiguration config = XMPPConnector.getInstance(
						getApplicationContext()).getConfig();
				if ("presence_storage".equals(type)) {
					try {
						new FreeTextDownloadThread(getApplicationContext(),
								con, config, false, getPubSubService()).start();
					} catch (Exception e) {
					}
				} else if ("my-room-call-bridge".equals(type)) {
					try {
						new MyRoomCallBridgeDownloadThread(
								getApplicationContext(), con, config, false,
								getPubSubService()).start();
					} catch (Exception e) {
					}
				} else {
					// isNewerUpload compares the parsed value with what is known for the own JID;
					// a null type from parsePubSub also reaches this check.
					if (ContactStoreTimestampUtils.isNewerUpload(
							getApplicationContext(), type, config.getOwnJid())) {
						try {
							new ContactStoreDownloadThread(
									getApplicationContext(), con, config, false,
									getPubSubService()).start();
						} catch (Exception e) {
						}
					}
				}

			}

			// Classifies an event by scanning its XML text. A last-update element wins and its
			// content is returned; otherwise a status element means presence storage and a
			// my-room-call-bridge mention means call bridge data; anything else gives null.
			// Example: XML containing <last-update>42</last-update> returns 42.
			private String parsePubSub(Packet packet) {
				String s = packet.toXML();
				String timestamp = null;
				if (s.contains("<last-update>")) {
					int start = s.indexOf("<last-update>");
					start = start + "<last-update>".length();
					// The first closing tag bounds the substring, so only the first last-update
					// element is read.
					int end = s.indexOf("</last-update>");
					timestamp = s.substring(start, end);
				} else {
					if (s.contains("<status>")) {
						timestamp = "presence_storage";
					} else {
						if (s.contains("my-room-call-bridge")) {
							timestamp = "my-room-call-bridge";
						}
					}
				}
				return timestamp;
			}

		};
		PacketExtensionFilter pecketExtensionFilter = new PacketExtensionFilter(
				"event", "http://jabber.org/protocol/pubsub#event");
		con.addPacketListener(listener2, pecketExtensionFilter);
		// A new MessageEventManager is made for each login; the jabber:x:event provider lets
		// incoming event extensions be parsed for it.
		this.manager = new MessageEventManager(this.con);
		ProviderManager.getInstance().addExtensionProvider("x",
				"jabber:x:event", new MessageEventProvider());
		this.manager.addMessageEventNotificationListener(this.listener);
		this.manager.addMessageEventRequestListener(this.listener);

		ServiceDiscoveryManager sdm = ServiceDiscoveryManager
				.getInstanceFor(con);
		UserConfiguration userConfig = XMPPConnector.getInstance(this)
				.getConfig();

		try {
			// The server's own disco#info sets the background mode flag and can only switch custom
			// presence rules off: they stay enabled only if already enabled and the server lists
			// the feature. If discovery fails, rules are disabled and the background mode flag
			// keeps its value.
			DiscoverInfo discoverInfo = sdm.discoverInfo(con.getServiceName());
			userConfig.setBGModeEnabled(discoverInfo
					.containsFeature("http://tigase.org/protocol/mobile#v2"));
			if (userConfig.isCPREnabled()) {
				userConfig.setCPREnabled(discoverInfo
						.containsFeature("urn:xmpp:belrito:cpr"));
			}
		} catch (XMPPException e) {
			userConfig.setCPREnabled(false);
			Logger.logError("com.belrito.xmpp.android.service", "", e);
		}
		// With background mode available, the server is told at login which mode fits the screen:
		// stopped when the screen is on, started when it is off.
		if (userConfig.isBGModeEnabled()) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (powerManager.isScreenOn()) {
				XMPPConnector.getInstance(this).stopBGModeRequest();
			} else {
				XMPPConnector.getInstance(this).startBGModeRequest();
			}
		}

		Logger.logTrace("com.belrito.xmpp.android.service",
				"[trace] registerListeners end");

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.ConnectionListener#connectionClosed()
	 */
	@Override
	public void connectionClosed() {
		// A normal close resets the state to 1000 and reports a lost connection.
		XMPPConnector.getInstance(this).getAppState()
				.setState(1000);
		ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(
				this).getHolder().getCoreEventsListeners();
		for (CoreEventsListener coreEventsListener : listeners) {
			coreEventsListener.onConnectionLost();
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.ConnectionListener#connectionClosedOnError(java
	 *      .lang.Exception)
	 */
	@Override
	public void connectionClosedOnError(Exception e) {
		Logger.logError("com.belrito.xmpp.android.service",
				"connectionClosedOnError()", e);
		// Handling depends on the state at the time of the error: 1000 and unlisted states are
		// ignored; 3000 resets to 1000 and reports a lost connection; 4000 and 2000 follow a
		// see-other-host redirect or else set 5000 and report the error as unauthorised.
		int appState = XMPPConnector.getInstance(this).getAppState().getState();
		ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(
				this).getHolder().getCoreEventsListeners();
		switch (appState) {
		case 1000:
			break;
		case 3000:
			XMPPConnector.getInstance(this).getAppState()
					.setState(1000);
			for (CoreEventsListener coreEventsListener : listeners) {
				coreEventsListener.onConnectionLost();
			}
			break;
		case 4000:
		case 2000:
			if (e instanceof SeeOtherHostException) {
				// State 6000 is set before the redirected login, so tryToLogin swallows a login
				// failure instead of rethrowing; connect failures still throw and end in
				// notifyLoginFailed naming the host.
				XMPPConnector
						.getInstance(this)
						.getAppState()
						.setState(6000);
				SeeOtherHostException seeOtherHostException = (SeeOtherHostException) e;
				String[] hostinfo = seeOtherHostException.getOtherHost().split(
						":");
				String host = hostinfo[0];
				int port = 0;
				if (hostinfo.length > 1) {
					try {
						port = Integer.parseInt(hostinfo[1]);
					} catch (Exception ex) {
					}
				}
				ConnectionConfiguration config = XMPPConnector.getInstance(
						this).createConnectionForHost(host, port);
				if (XMPPConnector.getInstance(this).getConfig()
						.isUseDomainForSSLValidation()) {
					config.setNotMatchingDomainCheckEnabled(false);
				}
				try {
					String status = XMPPConnector.getInstance(this).getConfig()
							.getLatestFreeText();
					int mode = XMPPConnector.getInstance(this).getMode();
					// The redirected login reuses the current mode and latest free text and counts
					// as a reconnect, so vCards may come from the database.
					tryToLogin(config, mode, status, true);
				} catch (Exception ex) {
					notifyLoginFailed("could not connect to other host: "
							+ host, ex);
				}
			} else {
				XMPPConnector
						.getInstance(this)
						.getAppState()
						.setState(5000);
				for (CoreEventsListener coreEventsListener : listeners) {
					coreEventsListener.onConnectionUnauthorised(e);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.ConnectionListener#reconnectingIn(int)
	 */
	@Override
	public void reconnectingIn(int seconds) {
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.ConnectionListener#reconnectionFailed(java
	 *      .lang.Exception)
	 */
	@Override
	public void reconnectionFailed(Exception e) {
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.ConnectionListener#reconnectionSuccessful()
	 */
	@Override
	public void reconnectionSuccessful() {
		// Automatic reconnection restores state 3000 and reports success with true, unlike the
		// false passed after a fresh login.
		XMPPConnector.getInstance(getApplicationContext()).getAppState()
				.setState(3000);
		ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(
				this).getHolder().getCoreEventsListeners();
		for (CoreEventsListener coreEventsListener : listeners) {
			coreEventsListener.onLoginSuccsessfull(true);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.RosterListener#entriesAdded(java.util.Collection
	 *      )
	 */
	@Override
	public void entriesAdded(final Collection<String> addresses) {

		// Runs on a new thread because each added entry triggers a network vCard fetch.
		// Subscription state is updated per entry, the entries stored, vCards fetched with
		// failures ignored, and finally the same addresses forwarded to the roster listeners.
		new Thread() {
			@Override
			public void run() {

				Logger.logTrace("com.belrito.xmpp.android.service",
						"entriesAdded()" + addresses);
				ArrayList<RosterEntry> rosterEntries = new ArrayList<RosterEntry>();
				Roster roster = con.getRoster();
				XMPPConnector connector = XMPPConnector
						.getInstance(getApplicationContext());
				ArrayList<CoreEventsListener> coreEventsListener = connector
						.getHolder().getCoreEventsListeners();
				for (String address : addresses) {
					RosterEntry rosterEntry = roster.getEntry(address);
					rosterEntries.add(rosterEntry);
					handleRosterSubscriptionState(rosterEntry);
				}
				connector.addRosterEntries(rosterEntries, roster);
				for (RosterEntry rosterEntry : rosterEntries) {
					try {
						saveVCardInfo(connector.getAppState(), rosterEntry,
								coreEventsListener);
					} catch (Exception e) {
					}
				}

				ArrayList<RosterListener> listeners = connector.getHolder()
						.getRosterListeners();
				for (RosterListener rosterListener : listeners) {
					rosterListener.entriesAdded(addresses);
				}

			}
		}.start();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.RosterListener#entriesDeleted(java.util.Collection
	 *      )
	 */
	@Override
	public void entriesDeleted(Collection<String> addresses) {
		// Removes contacts from the local store before roster listeners hear of it;
		// XMPP_COMMAND_REMOVE_BUDDY also calls this directly for a JID missing from the roster.
		XMPPConnector.getInstance(this).deleteEntries(addresses);
		ArrayList<RosterListener> listeners = XMPPConnector.getInstance(this)
				.getHolder().getRosterListeners();
		for (RosterListener rosterListener : listeners) {
			rosterListener.entriesDeleted(addresses);
		}

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.RosterListener#entriesUpdated(java.util.Collection
	 *      )
	 */
	@Override
	public void entriesUpdated(Collection<String> addresses) {
		// Same steps as entriesAdded without the vCard fetch, run on the calling thread.
		Logger.logTrace("com.belrito.xmpp.android.service", "entriesUpdated()"
				+ addresses);
		ArrayList<RosterEntry> rosterEntries = new ArrayList<RosterEntry>();
		Roster roster = con.getRoster();
		for (String address : addresses) {
			RosterEntry rosterEntry = roster.getEntry(address);
			rosterEntries.add(rosterEntry);
			handleRosterSubscriptionState(rosterEntry);
		}
		XMPPConnector.getInstance(this).addRosterEntries(rosterEntries, roster);
		ArrayList<RosterListener> listeners = XMPPConnector.getInstance(this)
				.getHolder().getRosterListeners();
		for (RosterListener rosterListener : listeners) {
			rosterListener.entriesUpdated(addresses);
		}
	}

	/**
	 * Stores the subscription type, then updates subscribtionAwaiter: type from tells listeners
	 * the request was settled elsewhere; none with a pending request, or to with no status, means
	 * an answer is awaited and the JID is added once; both, or none with no status, clears the
	 * wait and tells listeners.
	 */
	private void handleRosterSubscriptionState(RosterEntry rosterEntry) {
		RosterPacket.ItemType type = rosterEntry.getType();
		RosterPacket.ItemStatus status = rosterEntry.getStatus();
		// Lowercased so it matches the lowercase JIDs that processPacket and sendSubscribe put in
		// subscribtionAwaiter.
		String user = rosterEntry.getUser().toLowerCase();

		Logger.logTrace("com.belrito.xmpp.android.service",
				"handleRosterSubscriptionState() " + user + " status: "
						+ status + " type: " + type);
		String subscribtionType = null;
		if ((RosterPacket.ItemType.none.equals(type) || RosterPacket.ItemType.from.equals(type))
				&& RosterPacket.ItemStatus.SUBSCRIPTION_PENDING.equals(status)) {
			subscribtionType = EXTENDED_CONTACT_XMPPSUBSCRIPTIONTYPE_REQUESTED;
		} else {
			subscribtionType = type.name();
		}
		XMPPConnector.getInstance(this).updateSubscribtionType(user,
				subscribtionType);

		if (RosterPacket.ItemType.from.equals(type)) {
			ArrayList<SubscribtionListener> listeners = XMPPConnector
					.getInstance(this).getHolder().getSubscriptionListeners();
			for (SubscribtionListener subscribtionListener : listeners) {
				subscribtionListener.onSubscribeHandledElsewhere(user);

			}
		} else if ((RosterPacket.ItemType.none.equals(type) && RosterPacket.ItemStatus.SUBSCRIPTION_PENDING
				.equals(status)) || (RosterPacket.ItemType.to.equals(type) && status == null)) {
			if (!subscribtionAwaiter.contains(user)) {
				subscribtionAwaiter.add(user);
			}
		} else if (RosterPacket.ItemType.both.equals(type)
				|| (RosterPacket.ItemType.none.equals(type) && status == null)) {
			subscribtionAwaiter.remove(user);
			ArrayList<SubscribtionListener> listeners = XMPPConnector
					.getInstance(this).getHolder().getSubscriptionListeners();
			for (SubscribtionListener subscribtionListener : listeners) {
				subscribtionListener.onSubscribeHandledElsewhere(user);

			}
		}

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.RosterListener#presenceChanged(org.jivesoftware
	 *      .smack.packet.Presence)
	 */
	@Override
	public void presenceChanged(Presence presence) {

		// Only available and unavailable presences with a sender are handled. A vcard_update event
		// property first triggers a vCard refetch, of the own card or of the sender's roster
		// entry.
		if (presence != null
				&& presence.getFrom() != null
				&& (presence.getType() == Presence.Type.available || presence
						.getType() == Presence.Type.unavailable)) {
			Object object = presence.getProperty("event");
			if (object != null && object instanceof String) {
				object = (String) object;
				if (((String) object).equals("vcard_update")) {
					ArrayList<CoreEventsListener> coreEventsListeners = XMPPConnector
							.getInstance(this).getHolder()
							.getCoreEventsListeners();
					if (isOwnJid(presence.getFrom())) {
						saveOwnVCard(coreEventsListeners);
					} else {
						RosterEntry rosterEntry = con
								.getRoster().getEntry(
										StringUtils.parseBareAddress(presence
												.getFrom()));
						if (rosterEntry != null) {
							try {
								saveVCardInfo(XMPPConnector
										.getInstance(this).getAppState(),
										rosterEntry, coreEventsListeners);
							} catch (Exception e) {

							}
						}
					}
				}
			}

			// The user's own presence is not forwarded while invisible.
			if (isOwnJid(presence.getFrom())
					&& XMPPConnector.getInstance(this).isInInvisibleState()) {

			} else {
				boolean shouldNotify = false;
				if (isOwnJid(presence.getFrom())) {
					// The manual flag is read as a presence property or else from a properties
					// extension's value field; it must be the string true.
					Object property = presence.getProperty("manual");
					if (property == null) {
						Collection<PacketExtension> extensions = presence
								.getExtensions();
						for (PacketExtension packetExtension : extensions) {
							if (packetExtension.getElementName().equals(
									"properties")) {
								packetExtension = (DefaultPacketExtension) packetExtension;
								property = ((DefaultPacketExtension) packetExtension)
										.getValue("value");
								break;
							}
						}
					}
					if (property != null && property instanceof String
							&& ((String) property).equals("true")) {
						Presence.Type type = presence.getType();
						String status = presence.getStatus();

						int priority = presence.getPriority();
						Presence.Mode mode = presence.getMode();

						Presence presence2 = new Presence(type, status,
								priority, mode);

						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						int oldStatus = settings
								.getInt(XMPPConnector.getInstance(this)
										.getCurrentUserStatusKey(),
										-10);
						// On tablets a manual priority of -10 becomes 0 and shouldNotify is set.
						// The priority is stored and presence resent when it is below the stored
						// one (default -10) or was changed here. Example: tablet, echo with -10:
						// presence2 becomes 0, differing from -10, so 0 is stored and presence
						// resent.
						if (XMPPConnector.getInstance(this).getConfig()
								.isTablet()) {
							if (presence2.getPriority() == -10) {
								presence2.setPriority(0);
								shouldNotify = true;
							}
						}
						if (oldStatus > presence2.getPriority()
								|| presence2.getPriority() != presence
										.getPriority()) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt(
									XMPPConnector.getInstance(this)
											.getCurrentUserStatusKey(),
									presence2.getPriority());
							editor.commit();
							XMPPConnector.getInstance(this).sendPresence();
						}

					}
				}

				try {
					// Aggregated priority and mode replace the raw values when present, otherwise
					// the roster's presence for the sender is used. For the own JID the latest
					// free text replaces the status, and after a tablet correction a -10 priority
					// is shown as 0.
					presence = handleAggregatedPresence(presence);
					if (isOwnJid(presence.getFrom())) {
						presence.setStatus(XMPPConnector.getInstance(this)
								.getConfig().getLatestFreeText());
						if (shouldNotify
								&& presence.getPriority() == -10) {
							presence.setPriority(0);
						}
					}
				} catch (Exception e) {
					Logger.logError("com.belrito.xmpp.android.service", "", e);
				}

				ArrayList<RosterListener> listeners = XMPPConnector
						.getInstance(this).getHolder().getRosterListeners();
				for (RosterListener rosterListener : listeners) {
					rosterListener.presenceChanged(presence);
				}

			}

		}

	}

	/**
	 * Compares bare JIDs ignoring case. Example: Me@Host/phone matches me@host; an empty value on
	 * either side never matches.
	 */
	private boolean isOwnJid(String jid) {
		String ownJid = XMPPConnector.getInstance(this).getConfig().getOwnJid();
		if (TextUtils.isEmpty(jid) || TextUtils.isEmpty(ownJid)) {
			return false;
		}
		return StringUtils.parseBareAddress(jid).equalsIgnoreCase(
				StringUtils.parseBareAddress(ownJid));
	}

	/**
	 * Looks at the first aggy extension only; when both aggyPresence and aggyPriority are set they
	 * overwrite this presence's priority and mode. Otherwise, including an aggy extension missing
	 * either value, the roster's presence for the sender is returned instead. A non-numeric
	 * aggyPriority throws, which presenceChanged logs.
	 */
	private Presence handleAggregatedPresence(Presence presence) {
		Collection<PacketExtension> extensions = presence.getExtensions();
		for (PacketExtension packetExtension : extensions) {
			if (packetExtension.getElementName().equals("aggy")) {
				String presenceMode = ((DefaultPacketExtension) packetExtension)
						.getValue("aggyPresence");
				String priority = ((DefaultPacketExtension) packetExtension)
						.getValue("aggyPriority");
				if (!TextUtils.isEmpty(presenceMode)
						&& !TextUtils.isEmpty(priority)) {
					presence.setPriority(Integer.parseInt(priority));
					presence.setMode(XMPPConnector.getInstance(this).getMode(
							presenceMode));
					return presence;
				}
				break;
			}
		}
		presence = con.getRoster().getPresence(presence.getFrom());
		return presence;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.ChatManagerListener#chatCreated(org.jivesoftware
	 *      .smack.Chat, boolean)
	 */
	@Override
	public void chatCreated(final Chat chat, final boolean createdLocally) {
		Thread t = new Thread() {
			public void run() {
				ArrayList<ChatManagerListener> listeners = XMPPConnector
						.getInstance(XMPPCommunicationService.this).getHolder()
						.getChatManagerListeners();
				Logger.logTrace("com.belrito.xmpp.android.service",
						"chatCreated listeners:" + listeners.size());
				for (ChatManagerListener chatManagerListener : listeners) {
					chatManagerListener.chatCreated(chat, createdLocally);
				}
			}
		};
		// run in Smack's own thread: the chat's first message is handed to the chat's message listeners
		// right after this returns, so they must be in place by then
		t.run();

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smackx.muc.InvitationListener#invitationReceived(org
	 *      .jivesoftware.smack.Connection, java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String,
	 *      org.jivesoftware.smack.packet.Message)
	 */
	@Override
	public void invitationReceived(Connection conn, String room, String inviter,
			String reason, String password,
			org.jivesoftware.smack.packet.Message message) {
		Logger.logTrace("com.belrito.xmpp.android.service",
				"multichat invitation received");
		ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(
				this).getHolder().getCoreEventsListeners();
		// The inviter's resource is cut off. Example: a@b/phone becomes a@b; a JID without a
		// slash, or starting with one, is kept whole.
		String from = inviter;
		if (!TextUtils.isEmpty(from)) {
			int index = from.indexOf("/");
			if (index > 0) {
				from = from.substring(0, index);
			}
		}
		for (CoreEventsListener coreEventsListener : listeners) {

			coreEventsListener.onGroupChatInvitationReceived(room, from, password);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.PacketListener#processPacket(org.jivesoftware
	 *      .smack.packet.Packet)
	 */
	@Override
	public void processPacket(Packet pack) {
		// Receives only the subscription presences let through by the filter in registerListeners.
		Logger.logTrace("com.belrito.xmpp.android.service",
				"processPacket()#started   packet=" + pack);

		Presence presence = (Presence) pack;
		String to = presence.getFrom();
		if (TextUtils.isEmpty(to)) {
			return;
		}
		// Lowercased to match subscribtionAwaiter entries and the stored contacts.
		to = to.toLowerCase();
		RosterEntry rosterEntry = con.getRoster().getEntry(to);
		if (rosterEntry != null) {
			RosterPacket.ItemType type = rosterEntry.getType();
			RosterPacket.ItemStatus status = rosterEntry.getStatus();
			String subscribtionType = null;
			if ((RosterPacket.ItemType.none.equals(type) || RosterPacket.ItemType.from.equals(type))
					&& RosterPacket.ItemStatus.SUBSCRIPTION_PENDING.equals(status)) {
				subscribtionType = EXTENDED_CONTACT_XMPPSUBSCRIPTIONTYPE_REQUESTED;
			} else {
				subscribtionType = type.name();
			}
			XMPPConnector.getInstance(this).updateSubscribtionType(to,
					subscribtionType);
			// A subscribe is answered with subscribed without asking the user when we are waiting
			// on that contact or already have a both subscription; otherwise listeners are asked.
			if (presence.getType() == Presence.Type.subscribe) {
				boolean requestWasHandled = false;
				if (subscribtionAwaiter.contains(to)) {
					subscribtionAwaiter.remove(to);
					replySubscribed(to);
					requestWasHandled = true;
				}
				if (!requestWasHandled && type == RosterPacket.ItemType.both) {
					replySubscribed(to);
					requestWasHandled = true;
				}
				if (!requestWasHandled) {
					ArrayList<SubscribtionListener> listeners = XMPPConnector
							.getInstance(this).getHolder()
							.getSubscriptionListeners();
					for (SubscribtionListener subscribtionListener : listeners) {
						subscribtionListener.onSubscribeRequested(to);
					}
				}

			} else if (presence.getType() == Presence.Type.unsubscribe) {
				// An unsubscribe is answered with unsubscribed and followed by our own
				// unsubscribe, ending the subscription in both directions.
				replyUnSubscribed(to);
				sendUnSubscribe(to);
			} else if (presence.getType() == Presence.Type.subscribed
					&& type == RosterPacket.ItemType.both) {
				subscribtionAwaiter.remove(to);
			} else if (presence.getType() == Presence.Type.unsubscribed
					&& type != RosterPacket.ItemType.none) {
				// An unsubscribed from a contact with any subscription left is followed by our own
				// unsubscribe.
				sendUnSubscribe(to);
			}
		} else {
			// A subscribe from a JID not in the roster always goes to the listeners.
			if (presence.getType() == Presence.Type.subscribe) {
				ArrayList<SubscribtionListener> listeners = XMPPConnector
						.getInstance(this).getHolder()
						.getSubscriptionListeners();
				for (SubscribtionListener subscribtionListener : listeners) {
					subscribtionListener.onSubscribeRequested(to);
				}
			}
		}
		Logger.logTrace("com.belrito.xmpp.android.service",
				"processPacket()#finished");
	}

	private void replyUnSubscribed(final String to) {
		Presence presence = new Presence(Presence.Type.unsubscribed);
		presence.setTo(to);
		con.sendPacket(presence);
	}

	/**
	 * Adds the JID to the roster, named by its own JID, if missing, then sends subscribed; a
	 * failed roster add is logged and the reply still goes out.
	 */
	private void replySubscribed(final String to) {
		RosterEntry entry = con.getRoster().getEntry(to);
		if (entry == null) {
			try {
				con.getRoster().createEntry(to, to, new String[0]);
			} catch (Exception ex) {
				Logger.logError("com.belrito.xmpp.android.service", "", ex);
			}
		}
		Presence presence = new Presence(Presence.Type.subscribed);
		presence.setTo(to);
		con.sendPacket(presence);

	}

	/**
	 * Send subscribe.
	 * 
	 * @param to
	 *            the userJid
	 */
	private void sendSubscribe(String to) {
		// The JID is recorded as awaiting an answer unless the entry has type from; a JID not in
		// the roster is not recorded. A send failure is reported as onUnSubscribeFailed.
		try {
			RosterEntry entry = con.getRoster().getEntry(to);
			if (entry != null) {

				if (entry.getType() != RosterPacket.ItemType.from) {
					subscribtionAwaiter.add(to.toLowerCase());
				}
			}
			Presence pressence = new Presence(Presence.Type.subscribe);
			pressence.setTo(to);
			con.sendPacket(pressence);

		} catch (Exception e) {
			Logger.logError("com.belrito.xmpp.android.service", "", e);
			ArrayList<SubscribtionListener> listeners = XMPPConnector
					.getInstance(this).getHolder().getSubscriptionListeners();
			for (SubscribtionListener subscribtionListener : listeners) {
				subscribtionListener.onUnSubscribeFailed(to);
			}
		}

	}

	/**
	 * Send failures are reported to subscription listeners as onUnSubscribeFailed.
	 */
	private void sendUnSubscribe(String to) {
		try {
			Presence pressence = new Presence(Presence.Type.unsubscribe);
			pressence.setTo(to);
			con.sendPacket(pressence);

		} catch (Exception e) {
			Logger.logError("com.belrito.xmpp.android.service", "", e);
			ArrayList<SubscribtionListener> listeners = XMPPConnector
					.getInstance(this).getHolder().getSubscriptionListeners();
			for (SubscribtionListener subscribtionListener : listeners) {
				subscribtionListener.onUnSubscribeFailed(to);
			}
		}

	}

	/**
	 * Joins the room with the own JID as nickname, creating and configuring it when joining fails,
	 * invites participants, classifies the room from its info and reports it. If creation also
	 * fails, listeners get onGroupChatRoomJoinFailed, flagged when the message contains
	 * registration-required(407).
	 */
	private void createOrJoinGroupChat(final String roomJid,
			final List<String> participants) {
		new Thread() {
			@Override
			public void run() {
				// Gives this worker thread its own Looper; Looper.loop is not called.
				Looper.prepare();
				UserConfiguration config = XMPPConnector.getInstance(
						XMPPCommunicationService.this).getConfig();
				MultiUserChat chat = new MultiUserChat(con, roomJid);
				try {
					chat.join(config.getOwnJid());
				} catch (Exception e) {
					// joining failed, try to create the room instead
					try {
						Logger.logError("com.belrito.xmpp.android.service",
								e.getMessage());
						createRoom(config, chat);
					} catch (Exception ex) {
						Logger.logError("com.belrito.xmpp.android.service",
								ex.getMessage());
						boolean registrationRequired = ex.getMessage() != null
								&& ex.getMessage().contains(
										"registration-required(407)");
						ArrayList<CoreEventsListener> coreListeners = XMPPConnector
								.getInstance(XMPPCommunicationService.this)
								.getHolder().getCoreEventsListeners();
						for (CoreEventsListener coreEventsListener : coreListeners) {
							coreEventsListener.onGroupChatRoomJoinFailed(
									roomJid, registrationRequired);
						}
						return;
					}
				}
				if (participants != null) {
					for (String participant : participants) {
						if (!TextUtils.isEmpty(participant)) {
							// Invitations use the jabber:x:conference form, sent as a message
							// through the room to each non-empty participant JID; a failed send is
							// ignored.
							GroupChatInvitation invitation = new GroupChatInvitation(
									chat.getRoom());
							org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(
									participant);
							message.addExtension(invitation);
							try {
								chat.sendMessage(message);
							} catch (Exception e) {
							}
						}
					}
				}
				RoomInfo info = null;
				try {
					info = MultiUserChat.getRoomInfo(con, roomJid);
				} catch (Exception e) {
					Logger.logError("com.belrito.xmpp.android.service",
							"Failed to retrieve room info! ", e);
				}
				XmppRoom room = new XmppRoom();
				room.setChat(chat);
				room.setRoomJid(roomJid);
				// Members-only takes precedence over persistent; without info the room counts as
				// ad hoc.
				if (info != null && info.isMembersOnly()) {
					room.setRoomType("members_only_room_type");
				} else if (info != null && info.isPersistent()) {
					room.setRoomType("persistent_room_type");
				} else {
					room.setRoomType("add_hoc_room_type");
				}
				// Each roomInfoValue call sends its own disco request, so the name is fetched
				// twice here.
				if (info != null && !TextUtils.isEmpty(roomInfoValue(info, "name"))) {
					room.setRoomName(roomInfoValue(info, "name"));
				}
				onGroupChatCreated(room, config);
			}
		}.start();
	}

	/**
	 * Used for rooms named from a unique ID: it creates and configures the room without trying to
	 * join first, and reports failures like createOrJoinGroupChat.
	 */
	private void createGroupChat(final String roomJid,
			final List<String> participants) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				UserConfiguration config = XMPPConnector.getInstance(
						XMPPCommunicationService.this).getConfig();
				MultiUserChat chat = new MultiUserChat(con, roomJid);
				try {
					createRoom(config, chat);
					if (participants != null) {
						for (String participant : participants) {
							if (!TextUtils.isEmpty(participant)) {
								GroupChatInvitation invitation = new GroupChatInvitation(
										chat.getRoom());
								org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(
										participant);
								message.addExtension(invitation);
								try {
									chat.sendMessage(message);
								} catch (Exception e) {
								}
							}
						}
					}
				} catch (Exception ex) {
					Logger.logError("com.belrito.xmpp.android.service",
							ex.getMessage());
					boolean registrationRequired = ex.getMessage() != null
							&& ex.getMessage().contains(
									"registration-required(407)");
					ArrayList<CoreEventsListener> coreListeners = XMPPConnector
							.getInstance(XMPPCommunicationService.this)
							.getHolder().getCoreEventsListeners();
					for (CoreEventsListener coreEventsListener : coreListeners) {
						coreEventsListener.onGroupChatRoomJoinFailed(roomJid,
								registrationRequired);
					}
					return;
				}
				XmppRoom room = new XmppRoom();
				room.setChat(chat);
				room.setRoomJid(roomJid);
				room.setRoomType("add_hoc_room_type");
				onGroupChatCreated(room, config);
			}
		}.start();
	}

	/**
	 * Creates the user's own room on a worker thread: joining creates it, the form makes it
	 * persistent, non-public and non-anonymous with no history, the vCard records it, and then the
	 * room is left.
	 */
	private void createMyRoom(final String roomJid, final String oldRoomId) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				UserConfiguration config = XMPPConnector.getInstance(
						XMPPCommunicationService.this).getConfig();
				MultiUserChat chat = new MultiUserChat(con, roomJid);
				try {
					// joining creates the room: real Smack's create() wants status 201 last, prosody sends 110 last
					chat.join(config.getOwnJid());
					ArrayList<String> values = new ArrayList<String>();
					values.add("nonanonymous");
					Form form = chat.getConfigurationForm();
					Form answerForm = form.createAnswerForm();
					answerForm.setAnswer("muc#maxhistoryfetch", "0");
					answerForm.setAnswer("muc#roomconfig_publicroom", false);
					answerForm.setAnswer("muc#roomconfig_persistentroom", true);
					answerForm.setAnswer("muc#roomconfig_anonymity", values);
					chat.sendConfigurationForm(answerForm);
					// saveOwnRoomID returns false when the vCard already names a different room.
					boolean isUsedRoom = saveOwnRoomID(roomJid, oldRoomId);
					chat.leave();
					if (!isUsedRoom) {
						// another room is already stored in the vCard
						chat.destroy("", "");
					} else if (!TextUtils.isEmpty(oldRoomId)) {
						new MultiUserChat(con, oldRoomId).destroy("", "");
					}
				} catch (Exception e) {
					Logger.logError("com.belrito.xmpp.android.service",
							e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Under vCardLock, refuses when the vCard's decoded room ID is set and differs from oldRoomId;
	 * otherwise writes the new room JID Base64-encoded, keeping call ID and webcollab URL, and
	 * saves. Listeners then get own vCard data with the new room's conference info. Load or save
	 * errors are only logged; listeners are still told and true returned.
	 */
	private boolean saveOwnRoomID(String roomJid, String oldRoomId) {
		String sipUri = null;
		String rawRoomId = roomJid;
		String callId = null;
		byte[] downscaledAvatarByteArray = null;
		try {
			ExtendedVCard extendedVCard = new ExtendedVCard();
			synchronized (vCardLock) {
				extendedVCard.load(con);
				String chatRoomId = extendedVCard.getChatRoomId();
				try {
					chatRoomId = new String(Base64.decode(chatRoomId,
							Base64.NO_WRAP));
				} catch (Exception ex) {
					Logger.logError("com.belrito.xmpp.android.service",
							"Cannot decode ownRoomId", ex);
				}
				// Example: the vCard names room X and oldRoomId is null, so false is returned; an
				// empty vCard room, or one equal to oldRoomId, lets the save proceed.
				if (!TextUtils.isEmpty(chatRoomId)
						&& !chatRoomId.equals(oldRoomId)) {
					return false;
				}
				downscaledAvatarByteArray = ImageScaleUtils
						.getDownscaledAvatarByteArray(extendedVCard.getAvatar());
				sipUri = extendedVCard.getSipUri();
				callId = extendedVCard.getCallRoomId();
				String webcollabUrl = extendedVCard.getWebcollabUrl();
				String encodedRoomId = Base64.encodeToString(
						rawRoomId.getBytes(), Base64.NO_WRAP);
				extendedVCard.saveConfValues(encodedRoomId, callId,
						webcollabUrl);
				saveVcardAndNotifyUpdate(extendedVCard);
			}
		} catch (Exception e) {
			Logger.logError("com.belrito.xmpp.android.service", "", e);
		}
		callId = parseOwnCallId(callId);
		RoomBridgeData data = getMyRoomInfoData(rawRoomId);
		if (!TextUtils.isEmpty(callId)) {
			data.setVCardNumber(callId);
		}
		ArrayList<CoreEventsListener> coreListeners = XMPPConnector
				.getInstance(this).getHolder().getCoreEventsListeners();
		for (CoreEventsListener coreEventsListener : coreListeners) {
			coreEventsListener.onOwnVCardRetrieved(sipUri,
					downscaledAvatarByteArray, rawRoomId, data);
		}
		return true;
	}

	/**
	 * Reports the room, stores its JID, name and type, then sends each current occupant an
	 * available presence with a MUC user extension, from the room JID with the user name as
	 * nickname.
	 */
	private void onGroupChatCreated(XmppRoom room, UserConfiguration config) {
		ArrayList<CoreEventsListener> coreListeners = XMPPConnector
				.getInstance(this).getHolder().getCoreEventsListeners();
		for (CoreEventsListener coreEventsListener : coreListeners) {
			coreEventsListener.onGroupChatRoomCreated(room);
		}
		XMPPConnector.getInstance(getApplicationContext()).updateRoom(
				room.getRoomJid(), room.getRoomName(), room.getRoomType());
		Iterator<String> occupants = room.getChat().getOccupants();
		while (occupants.hasNext()) {
			String occupant = occupants.next();
			Presence presence = new Presence(Presence.Type.available);
			presence.setFrom(room.getRoomJid() + "/" + config.getUser());
			presence.setTo(occupant);
			presence.addExtension(new MUCUser());
			con.sendPacket(presence);
		}
	}

	private void createRoom(UserConfiguration config, MultiUserChat chat)
			throws Exception {
		chat.join(config.getOwnJid()); // creates the room, as in createMyRoom
		// Configures the room non-public with the history size from the configuration; errors
		// reach the caller, which reports a failed join.
		Form form = chat.getConfigurationForm();
		Form answerForm = form.createAnswerForm();
		answerForm.setAnswer("muc#roomconfig_publicroom", false);
		answerForm.setAnswer("muc#maxhistoryfetch",
				config.getRoomHistorySize());
		chat.sendConfigurationForm(answerForm);
	}

	/**
	 * Dispatches command messages on the thread that created it. hasFinished makes STOP final:
	 * later commands are dropped and only STOP still reports onDisconnect.
	 */
	private class XMPPHandler extends Handler {
		private boolean hasFinished = false;

		public XMPPHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {

			final Bundle data = msg.getData();
			final int command = data.getInt(XMPP_COMMAND_EXTRA);

			Logger.logTrace("com.belrito.xmpp.android.service",
					"received command");

			if (hasFinished) {
				if (command == XMPP_COMMAND_STOP) {
					ArrayList<CoreEventsListener> listeners = XMPPConnector
							.getInstance(XMPPCommunicationService.this)
							.getHolder().getCoreEventsListeners();
					for (CoreEventsListener coreEventsListener : listeners) {
						coreEventsListener.onDisconnect();
					}
				}
				return;
			}

			if (command == XMPP_COMMAND_START) {

				Logger.logTrace("com.belrito.xmpp.android.service",
						"XMPP_COMMAND_START");
				// START runs on its own thread because handleXmppStart blocks on network calls; it
				// also turns on wake lock handling.
				Thread thread = new Thread() {
					public void run() {
						shouldHoldLock = true;
						// The priority extra becomes the mode argument, the status extra the
						// status text, and the reconnect flag decides how loadVcards picks its
						// source.
						int status = data.getInt(XMPP_COMMAND_PRIORITY_EXTRA);
						String newStatus = data
								.getString(XMPP_COMMAND_STATUS_EXTRA);
						boolean isReconnect = data
								.getBoolean(XMPP_COMMAND_RECONNECT_EXTRA);
						handleXmppStart(status, newStatus, isReconnect);
					}

				};
				thread.start();
			} else {
				// Every other command needs a logged-in connection and is dropped without one;
				// STOP still reports onDisconnect.
				if (con == null || !con.isConnected() || !con.isAuthenticated()) {
					if (command == XMPP_COMMAND_STOP) {
						ArrayList<CoreEventsListener> listeners = XMPPConnector
								.getInstance(XMPPCommunicationService.this)
								.getHolder().getCoreEventsListeners();
						for (CoreEventsListener coreEventsListener : listeners) {
							coreEventsListener.onDisconnect();
						}
					}
					return;
				}
				// Extras used by several commands are read up front; those a command does not use
				// may be null.
				final String theTo = data
						.getString(XMPPCommunicationService.XMPP_COMMAND_USER_EXTRA);
				final String theName = data
						.getString(XMPPCommunicationService.XMPP_COMMAND_USER_NAME_EXTRA);
				final Roster roster = con.getRoster();
				final String roomName = data
						.getString(XMPPCommunicationService.XMPP_COMMAND_ROOM_ID_EXTRA);
				final ArrayList<String> userNames = data
						.getStringArrayList(XMPPCommunicationService.XMPP_COMMAND_USER_LIST_EXTRA);
				final GuestIQ iq = (GuestIQ) data
						.getSerializable(XMPPCommunicationService.XMPP_COMMAND_GUEST_IQ_EXTRA);
				final UserConfiguration config = XMPPConnector.getInstance(
						XMPPCommunicationService.this).getConfig();
				switch (command) {

				case XMPP_COMMAND_SEND_DISPLAYED:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_SEND_DISPLAYED");
					final String msgId = data
							.getString(XMPPCommunicationService.XMPP_COMMAND_MSG_ID_EXTRA);
					// Sent on the handler thread, as are composing, cancelled, custom presence
					// rule and background mode packets; most other commands start threads.
					manager.sendDisplayedNotification(theTo, msgId);
					break;
				case XMPP_COMMAND_SEND_PRESENCE:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_SEND_PRESENCE");

					Thread thread = new Thread() {
						@Override
						public void run() {
							Presence presence = new Presence(
									Presence.Type.available);
							Presence.Mode mode = (Presence.Mode) data
									.getSerializable(XMPPCommunicationService.XMPP_COMMAND_MODE_EXTRA);
							presence.setPriority(data
									.getInt(XMPPCommunicationService.XMPP_COMMAND_PRIORITY_EXTRA));
							boolean manual = data
									.getBoolean(XMPPCommunicationService.XMPP_COMMAND_MANUAL_EXTRA);
							if (manual) {
								presence.setProperty("manual", "true");
							}
							presence.setMode(mode);
							String status = data
									.getString(XMPPCommunicationService.XMPP_COMMAND_STATUS_EXTRA);
							presence.setStatus(status);

							// When the new status flag is set, the free text upload starts and the
							// text is cached before the presence goes out.
							boolean newStatus = data
									.getBoolean(XMPPCommunicationService.XMPP_COMMAND_NEW_STATUS_EXTRA);
							if (newStatus) {
								new FreeTextUploadThread(con, config, status,
										getPubSubService()).start();
								config.setLatestFreeText(status);

							}
							try {
								con.sendPacket(presence);
							} catch (Exception e) {
								Logger.logError(
										"com.belrito.xmpp.android.service",
										"", e);
							}

						}
					};
					thread.start();
					break;
				case XMPP_COMMAND_REMOVE_BUDDY:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_REMOVE_BUDDY");
					final RosterEntry re = roster.getEntry(theTo);
					// A JID not in the roster is only removed from the local store through
					// entriesDeleted.
					if (re != null) {
						Thread thread2 = new Thread() {
							@Override
							public void run() {
								try {
									roster.removeEntry(re);
								} catch (Exception e) {
									Logger.logError(
											"com.belrito.xmpp.android.service",
											"", e);
								}

							}
						};
						thread2.start();
					} else {
						ArrayList<String> newList = new ArrayList<String>();
						newList.add(theTo);
						entriesDeleted(newList);
					}
					break;
				case XMPP_COMMAND_ADD_BUDDY:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_ADD_BUDDY");
					Thread thread3 = new Thread() {
						@Override
						public void run() {
							try {
								// Adds the contact with the given name and no groups; failures are
								// only logged.
								roster.createEntry(theTo, theName, new String[0]);
							} catch (Exception e) {
								Logger.logError(
										"com.belrito.xmpp.android.service",
										"", e);
							}
						}
					};
					thread3.start();

					break;
				case XMPP_COMMAND_SUBSCRIBE_TO_BUDDY:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_SUBSCRIBE_TO_BUDDY");
					Thread thread4 = new Thread() {
						@Override
						public void run() {
							sendSubscribe(theTo);
						}
					};
					thread4.start();

					break;
				case XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY");
					Thread thread5 = new Thread() {
						@Override
						public void run() {
							// Unsubscribes from the contact and cancels its subscription to us.
							sendUnSubscribe(theTo);
							replyUnSubscribed(theTo);
						}
					};
					thread5.start();

					break;
				case XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY");
					Thread thread6 = new Thread() {
						@Override
						public void run() {
							// Accepts the contact's request and asks for its presence in return,
							// so both directions end up subscribed.
							replySubscribed(theTo);
							sendSubscribe(theTo);
						}
					};
					thread6.start();
					break;
				case XMPP_COMMAND_STOP:
					// Set before the listeners are removed, so any command queued behind STOP is
					// dropped.
					hasFinished = true;
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_STOP");
					con.removeConnectionListener(XMPPCommunicationService.this);
					con.removePacketListener(XMPPCommunicationService.this);
					con.getChatManager().removeChatListener(
							XMPPCommunicationService.this);
					roster.removeRosterListener(XMPPCommunicationService.this);

					Thread thread7 = new Thread() {
						public void run() {
							// stopService disconnects, so it runs off the handler thread.
							stopService();

						};
					};
					thread7.start();

					break;

				case XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY");
					Thread thread8 = new Thread() {

						@Override
						public void run() {
							replyUnSubscribed(theTo);
						}
					};
					thread8.start();
					break;
				case XMPP_COMMAND_RENAME_BUDDY:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_RENAME_BUDDY");
					Thread thread9 = new Thread() {

						@Override
						public void run() {
							// The entry is submitted again with the new name and no groups; a
							// missing entry or any failure is ignored.
							RosterEntry entry = roster.getEntry(theTo);
							try {
								roster.createEntry(entry.getUser(), theName,
										new String[0]);
							} catch (Exception e) {

							}
						}
					};
					thread9.start();
					break;
				case XMPP_COMMAND_SEND_INVISIBLE_PRESENCE:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_SEND_INVISIBLE_PRESENCE");
					Thread threadInvisible = new Thread() {

						@Override
						public void run() {
							Presence presence = new Presence(
									Presence.Type.unavailable);
							presence.setStatus("Invisible");
							try {
								con.sendPacket(presence);
							} catch (Exception e) {
								Logger.logError(
										"com.belrito.xmpp.android.service",
										"", e);
							}
						}
					};
					threadInvisible.start();
					break;
				case XMPP_COMMAND_SEND_COMPOSING:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_SEND_COMPOSING");
					manager.sendComposingNotification(theTo, "");
					break;
				case XMPP_COMMAND_SEND_CANCELED:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_SEND_CANCELED");
					manager.sendCancelledNotification(theTo, "");
					break;

				case XMPP_COMMAND_CREATE_GROUP_CHAT:

					Thread thread10 = new Thread() {

						@Override
						public void run() {
							// Without a room name a unique ID is requested and the room created
							// when the reply arrives; with one, the room is joined or created
							// directly.
							if (TextUtils.isEmpty(roomName)) {
								retrieveUniqueUri(userNames);
							} else {
								createOrJoinGroupChat(roomName, userNames);
							}
						}
					};
					thread10.start();
					break;
				case XMPP_COMMAND_JOIN_GROUP_CHAT:
					createOrJoinGroupChat(roomName, null);
					break;
				case XMPP_COMMAND_DECLINE_GROUP_CHAT:
					Thread thread12 = new Thread() {

						@Override
						public void run() {
							// Sends a MUC decline for the room to theTo with reason Decline.
							MultiUserChat.decline(con, roomName, theTo,
									"Decline");
						}
					};
					thread12.start();
					break;
				case XMPP_COMMAND_UPDATE_ADDRESSBOOK:
					final String addressbookXml = data
							.getString(XMPPCommunicationService.XMPP_COMMAND_ADDRESSBOOK_EXTRA);
					final String timestamp = data
							.getString(XMPPCommunicationService.XMPP_COMMAND_TIMESTAMP_EXTRA);
					Thread thread13 = new Thread() {

						@Override
						public void run() {
							new ContactStoreUploadThread(
									XMPPCommunicationService.this, con, config,
									timestamp, addressbookXml,
									getPubSubService()).start();
						}
					};
					thread13.start();
					break;
				case XMPP_COMMAND_CHECK_ADDRESSBOOK:
					Thread thread14 = new Thread() {

						@Override
						public void run() {
							try {
								new ContactStoreDownloadThread(
										XMPPCommunicationService.this, con,
										config, false, getPubSubService())
										.start();
							} catch (Exception e) {
							}
						}
					};
					thread14.start();
					break;
				case XMPP_COMMAND_RETRIEVE_ROOM_LIST:
					Thread getRooms = new Thread() {
						@Override
						public void run() {
							// The MUC service is discovered if still unknown; a failed listing
							// reports an empty collection.
							if (TextUtils.isEmpty(service)) {
								initGroupChatRoom();
							}
							Collection<HostedRoom> rooms = new ArrayList<HostedRoom>();
							try {
								rooms = MultiUserChat.getHostedRooms(con,
										service);
							} catch (Exception e) {
								Logger.logError(
										"com.belrito.xmpp.android.service",
										"", e);
							}
							Logger.logTrace("com.belrito.xmpp.android.service", "already connected!");
							ArrayList<CoreEventsListener>  listeners=   XMPPConnector
							.getInstance(XMPPCommunicationService.this)
							.getHolder().getCoreEventsListeners();
						
							for (CoreEventsListener coreEventsListener : listeners) {
								coreEventsListener.onRoomsRetrieved(rooms);
							}
					
						}
					};
					getRooms.start();
					break;
				case XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER");
					final RoomBridgeData myRoomData = (RoomBridgeData) data
							.getSerializable(XMPP_COMMAND_MY_ROOM_DATA_EXTRA);
					Thread updateMyRoom = new Thread() {

						@Override
						public void run() {
							updateMyRoomNumber(myRoomData);
						}
					};
					updateMyRoom.start();
					break;
				case XMPP_COMMAND_UPDATE_MY_ROOM_ID:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER");
					// Carries the my-room ID, which updateMyRoomId encodes into the vCard.
					final String id = data
							.getString(XMPP_COMMAND_MY_ROOM_ID_EXTRA);
					Thread updateMyRoomId = new Thread() {

						@Override
						public void run() {
							updateMyRoomId(id);
						}
					};
					updateMyRoomId.start();
					break;
				case XMPP_COMMAND_UPDATE_SIP_URI:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_UPDATE_VCARD");
					final String createdSipUri = data
							.getString(XMPPCommunicationService.XMPP_COMMAND_SIP_URI_EXTRA);
					Thread thread15 = new Thread() {

						@Override
						public void run() {
							updateSipUri(createdSipUri);
						}
					};
					thread15.start();
					break;
				case XMPP_COMMAND_UPDATE_AVATAR:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_UPDATE_VCARD");
					final String avatar = data
							.getString(XMPPCommunicationService.XMPP_COMMAND_AVATAR_URI_EXTRA);
					Thread thread16 = new Thread() {

						@Override
						public void run() {
							updateAvatar(avatar);
						}
					};
					thread16.start();

					break;
				case XMPP_COMMAND_UPDATE_ROOM_INFO:
					Thread thread17 = new Thread() {

						@Override
						public void run() {
							if (!TextUtils.isEmpty(roomName)) {
								try {
									RoomInfo roomInfo = MultiUserChat
											.getRoomInfo(con, roomName);
									XmppRoom room = XMPPConnector
											.getInstance(
													getApplicationContext())
											.getRoom(roomName);

									if (roomInfo != null && room != null) {
										// Here the type is only persistent or ad hoc.
										if (roomInfo.isPersistent()) {
											room.setRoomType("persistent_room_type");
										} else {
											room.setRoomType("add_hoc_room_type");
										}
										if (!TextUtils.isEmpty(roomInfoValue(roomInfo,
												"name"))) {
											room.setRoomName(roomInfoValue(roomInfo, "name"));
										}
										// Conference data costs five more disco requests and is
										// attached to the stored room before listeners hear of the
										// update.
										RoomBridgeData data = new RoomBridgeData();
										populateRoomConferenceData(data,
												roomInfo);
										room.setData(data);
										XMPPConnector.getInstance(
												getApplicationContext())
												.updateRoom(room.getRoomJid(),
														room.getRoomName(),
														room.getRoomType());

										ArrayList<CoreEventsListener> coreListeners = XMPPConnector
												.getInstance(
														XMPPCommunicationService.this)
												.getHolder()
												.getCoreEventsListeners();
										for (CoreEventsListener coreEventsListener : coreListeners) {
											coreEventsListener
													.onRoomInfoUpdated(room);
										}
									}
								} catch (Exception e2) {
									Logger.logError(
											"com.belrito.xmpp.android.service",
											"Failed to retrieve room info! ",
											e2);
								}
							}
						}
					};
					thread17.start();
					break;

				case XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA");
					Thread thread18 = new Thread() {
						public void run() {
							try {
								// Errors while creating the call bridge download are ignored.
								new MyRoomCallBridgeDownloadThread(
										XMPPCommunicationService.this, con,
										config, true, getPubSubService())
										.start();
							} catch (Exception e) {
							}
						}
					};
					thread18.start();
					break;

				case XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA:
					Logger.logTrace("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA");
					final String bridgeXml = data
							.getString(XMPPCommunicationService.XMPP_COMMAND_MY_ROOM_CALL_BRIDGE_EXTRA);
					Thread thread19 = new Thread() {
						public void run() {
							new MyRoomCallBridgeUploadThread(con, config,
									bridgeXml, getPubSubService()).start();
						}
					};
					thread19.start();
					break;
				case XMPP_COMMAND_PING:
					Thread ping = new Thread() {
						@Override
						public void run() {
							// A ping IQ in the urn:xmpp:ping namespace to the configured host; the
							// reply is not awaited.
							IQ iq = new IQ() {

								@Override
								public String getChildElementXML() {
									return "<ping xmlns=\"urn:xmpp:ping\"/>";
								}
							};
							iq.setFrom(config.getOwnJid());
							iq.setTo(config.getHost());
							iq.setType(IQ.Type.GET);
							try {
								con.sendPacket(iq);
							} catch (Exception e) {
								Logger.logError(
										"com.belrito.xmpp.android.service",
										"", e);
							}
						}
					};
					ping.start();
					break;

				case XMPP_COMMAND_GET_ROOM_GUEST_LINK_DATA:
					Thread getRoomGuestLinkData = new Thread() {
						@Override
						public void run() {
							String linkData = null;
							try {
								RoomInfo roomInfo = MultiUserChat.getRoomInfo(
										con, roomName);
								// Link data is seed and guest room name joined by a comma, or null
								// when either is empty or the lookup fails. Example: seed s1 and
								// room r1 give s1,r1. Each value lookup is its own disco request.
								if (!TextUtils.isEmpty(roomInfoValue(roomInfo, "muc#roominfo_guestseed"))
										&& !TextUtils.isEmpty(roomInfoValue(roomInfo,
												"muc#roominfo_guestroomname"))) {
									linkData = roomInfoValue(roomInfo, "muc#roominfo_guestseed")
											+ ","
											+ roomInfoValue(roomInfo, "muc#roominfo_guestroomname");

								}
							} catch (Exception ex) {
							}
							ArrayList<CoreEventsListener> listeners = XMPPConnector
									.getInstance(
											XMPPCommunicationService.this)
									.getHolder().getCoreEventsListeners();
							int action = data
									.getInt(XMPPCommunicationService.XMPP_COMMAND_GUEST_LINK_ACTION_EXTRA);
							for (CoreEventsListener coreEventsListener : listeners) {
								coreEventsListener
										.onRoomsGuestLinkDataRetrieved(linkData,
												roomName, action);
							}
						}

					};
					getRoomGuestLinkData.start();
					break;
				case XMPP_COMMAND_RESET_ROOM_GUEST_LINK_DATA:
					Thread resetRoomGuestLinkData = new Thread() {
						@Override
						public void run() {

							IQ iq = new IQ() {

								@Override
								public String getChildElementXML() {
									// Owner query asking the room to reset its guest link; sent
									// without waiting for a reply.
									return "<query xmlns=\"http://jabber.org/protocol/muc#owner\"><x xmlns=\"urn:xmpp:belrito:guestclient:reset\"/></query>";
								}
							};
							iq.setTo(roomName);
							iq.setType(IQ.Type.SET);
							con.sendPacket(iq);
						}

					};
					resetRoomGuestLinkData.start();
					break;

				case XMPP_COMMAND_ACCEPT_ROOM_GUEST_CLIENT_JOIN:
					Thread acceptGuestClientJoin = new Thread() {
						@Override
						public void run() {

							GuestIQ newIq = new GuestIQ();
							// Answers the stored guest request with a result IQ to its sender
							// carrying status 1 and its room ID; the reject case sends status 2
							// and repeats the guest's names.
							newIq.setType(IQ.Type.RESULT);
							newIq.setTo(iq.getFrom());
							newIq.setStatus(1);
							newIq.setRoomID(iq.getRoomID());
							con.sendPacket(newIq);
						}

					};
					acceptGuestClientJoin.start();
					break;
				case XMPP_COMMAND_REJECT_ROOM_GUEST_CLIENT_JOIN:
					Thread rejectGuestClientJoin = new Thread() {
						@Override
						public void run() {

							GuestIQ newIq = new GuestIQ();
							newIq.setType(IQ.Type.RESULT);
							newIq.setTo(iq.getFrom());
							newIq.setStatus(2);
							newIq.setRoomID(iq.getRoomID());
							newIq.setFirstName(iq.getFirstName());
							newIq.setLastName(iq.getLastName());
							con.sendPacket(newIq);
						}

					};
					rejectGuestClientJoin.start();
					break;

				case XMPP_COMMAND_GET_CUSTOM_PRESENCE_RULES:
					// Rules are requested and set without waiting; answers and errors arrive
					// through the listener registered in registerListeners.
					CustomPresenceRulesIQ cprIqGet = new CustomPresenceRulesIQ();
					cprIqGet.setType(IQ.Type.GET);
					con.sendPacket(cprIqGet);
					break;

				case XMPP_COMMAND_SET_CUSTOM_PRESENCE_RULES:
					CustomPresenceRulesIQ cprIqSet = new CustomPresenceRulesIQ();
					ArrayList<CustomPresenceRule> rules = (ArrayList<CustomPresenceRule>) data
							.getSerializable(XMPP_COMMAND_CUSTOM_PRESENCE_RULES_EXTRA);
					cprIqSet.setRules(rules);
					cprIqSet.setType(IQ.Type.SET);
					con.sendPacket(cprIqSet);
					break;

				case XMPP_COMMAND_START_BG_MODE:
					// Switches background mode on the server with an enabled flag in a set IQ;
					// registerListeners sends the matching request at login.
					BackgroundModeIQ bgModeIqStart = new BackgroundModeIQ();
					bgModeIqStart.setType(IQ.Type.SET);
					bgModeIqStart.setEnabled(true);
					con.sendPacket(bgModeIqStart);
					break;
				case XMPP_COMMAND_STOP_BG_MODE:
					BackgroundModeIQ bgModeIqStop = new BackgroundModeIQ();
					bgModeIqStop.setType(IQ.Type.SET);
					bgModeIqStop.setEnabled(false);
					con.sendPacket(bgModeIqStop);
					break;
				}
			}
		}

	}

	/**
	 * Requests a unique room ID for a single entry; saveOwnVCard passes the OLD_MY_ROOM_ID marker
	 * here to ask for the own room.
	 */
	protected void retrieveUniqueUri(String userName) {
		ArrayList<String> userNames = new ArrayList<String>();
		userNames.add(userName);
		retrieveUniqueUri(userNames);
	}

	/**
	 * Sends a UniqueIQ GET to the MUC service from the full own JID, discovering the service first
	 * if unknown. Participants are stored under the packet ID before sending, so a fast reply
	 * finds them. Send errors are ignored.
	 */
	protected void retrieveUniqueUri(ArrayList<String> userNames) {
		final UserConfiguration config = XMPPConnector.getInstance(this)
				.getConfig();
		if (TextUtils.isEmpty(service)) {
			initGroupChatRoom();
		}
		IQ iq = new UniqueIQ();
		iq.setFrom(config.getOwnJid() + "/" + config.getResource());
		iq.setTo(service);
		iq.setType(IQ.Type.GET);
		initialParrticipants.put(iq.getPacketID(), userNames);
		try {
			con.sendPacket(iq);
		} catch (Exception e) {

		}
	}

	/**
	 * Picks the first MUC service the server lists; with none, or on error, the address stays as
	 * it was.
	 */
	private void initGroupChatRoom() {
		try {
			Collection<String> adresses = MultiUserChat.getServiceNames(con);
			if (adresses != null && adresses.size() != 0) {
				service = adresses.iterator().next();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Returns the discovered pubsub service, retrying discovery on each call while none is known,
	 * and falls back to a fixed default name.
	 */
	private String getPubSubService() {
		if (TextUtils.isEmpty(pubSubService)) {
			initPubSubService();
		}
		return TextUtils.isEmpty(pubSubService) ? "pubsub.vendor.example"
				: pubSubService;
	}

	private void initPubSubService() {
		try {
			Collection<String> adresses = PubSubUtils.getServiceNames(con);
			if (adresses != null && adresses.size() != 0) {
				pubSubService = adresses.iterator().next();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Disconnects with an unavailable presence, resets and clears the app state, forgets the MUC
	 * service, reports onDisconnect, releases the wake lock until no acquisition is left and stops
	 * the service. shouldHoldLock is cleared under the lock's monitor, so packet hooks running
	 * afterwards no longer acquire.
	 */
	private void stopService() {
		Presence p = new Presence(Presence.Type.unavailable);

		con.disconnect(p);

		XMPPConnector.getInstance(this).getAppState()
				.setState(1000);
		XMPPConnector.getInstance(this).getAppState().clearAppState();
		service = null;
		ArrayList<CoreEventsListener> listeners = XMPPConnector.getInstance(
				this).getHolder().getCoreEventsListeners();
		for (CoreEventsListener coreEventsListener : listeners) {
			coreEventsListener.onDisconnect();
		}
		synchronized (partialLock) {
			shouldHoldLock = false;
			while (partialLock.isHeld()) {
				partialLock.release();
			}
		}
		stopSelf();
	}

	@Override
	public void onSendingPacket() {
		// Acquires once per packet being sent while shouldHoldLock is set; onPacketSent releases
		// again, and reference counting keeps the lock held while any other send is still in
		// progress.
		synchronized (partialLock) {
			if (shouldHoldLock) {
				partialLock.acquire();
			}
		}
	}

	@Override
	public void onPacketSent() {
		synchronized (partialLock) {

			// The isHeld check avoids releasing a lock with no acquisition left, which a
			// reference-counted wake lock rejects with an exception.
			if (shouldHoldLock && partialLock.isHeld()) {
				partialLock.release();
			}
		}
	}

	@Override
	public void onReceivingPacket() {
		// Received packets use the same pairing: the listener calls onPacketReceived right after
		// this acquire.
		synchronized (partialLock) {

			if (shouldHoldLock) {
				partialLock.acquire();
			}
		}
	}

	@Override
	public void onPacketReceived() {
		synchronized (partialLock) {

			if (shouldHoldLock && partialLock.isHeld()) {
				partialLock.release();
			}
		}

	}
}
