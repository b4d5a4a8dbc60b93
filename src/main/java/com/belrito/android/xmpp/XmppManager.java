/*
 * Wraps the shared XMPPConnector and connects it to the rest of the app. Outgoing calls for login,
 * presence, chats, rooms, contacts, message storage and guest requests are forwarded to the
 * connector, and most storage calls are keyed by the local part of the configured XMPP user name.
 * Connector events come back through the three listener interfaces and are routed to the app's
 * managers, the GroupChatManagementListener list, the connection listener and the background event
 * manager. The constructor registers this object with the connector, and loginXmpp stores the
 * listener that later connection callbacks report to. Shared state is the joined-room map, cleared
 * on disconnect or loss, and the pending guest stack with its timeout tasks.
 */
package com.belrito.android.xmpp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.XMPPConnectionListener;
import com.belrito.android.common.listener.GroupChatManagementListener;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeChangeListener;
import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.CustomPresenceRule;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.RosterListenerEx;
import com.belrito.xmpp.android.core.SubscribtionListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.belrito.xmpp.android.logger.Logger;
import com.welmelin.android.common.util.CommonFunction;
import com.welmelin.android.common.util.ContactUtils;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * This class is responsible for most background actions concerning the xmpp. It
 * holds the XMPPConnector instance.
 */
public class XmppManager implements CoreEventsListener, RosterListenerEx, SubscribtionListener {

    /**
     * Set by each loginXmpp call and read by the login, connection-loss and disconnect callbacks;
     * before the first login it is null, and those callbacks skip it.
     */
    private XMPPConnectionListener connectionListener;

    private ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * Receives group chat, join failure, guest link and guest request events;
     * setChatManagementListener keeps each instance in the list at most once.
     */
    private ArrayList<GroupChatManagementListener> groupChatManagementListeners;

    /**
     * Guest join requests waiting for a manual answer. The top entry, the latest request, is the
     * one shown in the pending guest notification, and the stack size gives the count.
     */
    private Stack<GuestIQ> pendingGuestsStack = new Stack<GuestIQ>();

    /**
     * Joined rooms keyed by room JID. onGroupChatRoomCreated fills it, and a lost or closed
     * connection empties it, so getRoom then returns null for every room.
     */
    private HashMap<String, MultiUserChat> roomMap = new HashMap<String, MultiUserChat>();

    /**
     * One timer thread runs the timeouts of all pending guest requests.
     */
    private Timer guestTimeoutTimer = new Timer();

    /**
     * Links each pending guest request to its timeout task, so that accepting or rejecting the
     * request can cancel the task before it fires.
     */
    private HashMap<GuestIQ, GuestIQTimerTask> guestTimeoutTimerTaskMap = new HashMap<GuestIQ, GuestIQTimerTask>();

    /**
     * Timeout for one waiting guest request. When it fires, the request is dropped from the
     * pending stack as if it had been answered, and the listeners and the notification are
     * refreshed.
     */
    private class GuestIQTimerTask extends TimerTask {

        private GuestIQ iq;

        public GuestIQTimerTask(GuestIQ iq) {
            this.iq = iq;
        }

        @Override
        public void run() {
            // Runs on the timer thread, not on the thread that queued the request.
            removeRoomGuestClientRequest(iq);
        }
    }

    // Shared connector: there can be many Activities and Handlers, but only
    // one connection to the server.
    private XMPPConnector xmppConnector;

    /**
     * Only stored and handed out here; nothing in this class calls it.
     */
    private INotificationListener typingNotificationListener;

    /**
     * Single receiver for custom presence rule results. The callbacks copy it to a local variable
     * first, so a reset to null between the check and the call does not lead to a null
     * dereference.
     */
    private CustomPresenceRulesListener customPresenceRulesListener;

    /**
     * Gets the connector singleton for the application and registers this object on the
     * connector's holder for subscription, core and roster events.
     */
    public XmppManager() {

        xmppConnector = XMPPConnector.getInstance(app);
        xmppConnector.getHolder().addSubscribtionListener(this);
        xmppConnector.getHolder().addCoreEventsListener(this);
        xmppConnector.getHolder().addRosterListener(this);
        groupChatManagementListeners = new ArrayList<GroupChatManagementListener>();

    }

    /**
     * Login to Xmpp-Server using the current UC configuration.
     * 
     * @param connectionListener listener notified about the connection state
     * @param xmppConnectionTimeout connection timeout
     * @param isReconnect if true then it is reconnect
     */
    public synchronized void loginXmpp(XMPPConnectionListener connectionListener, int xmppConnectionTimeout, boolean isReconnect) {

        // The listener is replaced on every call, so only the most recent caller hears the result
        // of this login and of later connection events.
        this.connectionListener = connectionListener;

        Log.d(Log.getTagClient(XmppManager.class), "starting xmpp");

        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();

        String xmppUser = ucConfiguration.getXmppUserName();
        String password = ucConfiguration.getXmppPassword();
        String domain = ucConfiguration.getXmppDomain();
        int port = ucConfiguration.getXmppRegisterPort();
        String resource = ucConfiguration.getResource();
        boolean saslEnabled = ucConfiguration.isXmppSASLEnabled();
        boolean sslEnabled = ucConfiguration.isXmppSSLEnabled();
        boolean srvEnabled = ucConfiguration.isXmppSrvEnabled();

        // Splits the configured name at '@'. For "user@host" this gives user "user" and host
        // "host"; a name without '@' gives an empty user and the whole string as host.
        String user = StringUtils.parseName(xmppUser);
        String host = StringUtils.parseServer(xmppUser);

        // A bare name such as "alice" is moved into user and host is emptied, so the name is not
        // taken for a server.
        if (TextUtils.isEmpty(user)) {
            user = host;
            host = "";
        }

        // Domain and host fill each other in. With no configured domain, the host from the user
        // name is used; with a domain but no host, the domain becomes the host; when both are set,
        // each keeps its own value.
        if (TextUtils.isEmpty(domain)) {
            domain = host;
        } else
            if (TextUtils.isEmpty(host)) {
                host = domain;
        }

        UserConfiguration userConfiguration = xmppConnector.getConfig();

        // The resolved domain is passed to setHost and the host part to setService, so the
        // connector receives them in those roles.
        userConfiguration.setHost(domain);
        userConfiguration.setPassword(password);
        userConfiguration.setPort(port);
        userConfiguration.setService(host);
        userConfiguration.setResource(resource);
        userConfiguration.setUser(user);
        userConfiguration.setSaslEnabled(saslEnabled);
        userConfiguration.setSslEnabled(sslEnabled);
        userConfiguration.setSrvEnabled(srvEnabled);
        userConfiguration.setTimeout(xmppConnectionTimeout);

        // Feature flags and limits are copied from the UC configuration, together with the product
        // id and the VCard interval, so the connector works from one configuration object.
        userConfiguration.setMyRoomEnabled(ucConfiguration.isMyRoomEnabled());
        userConfiguration.setRoomHistorySize(ucConfiguration.getRoomHistorySize());
        userConfiguration.setGroupChatEnabled(ucConfiguration.areRoomsEnabled());
        userConfiguration.setSelfSignedCertificateEnabled(ucConfiguration.isSelfSignedCertificateEnabled());
        userConfiguration.setUseDomainForSSLValidation(ucConfiguration.isUseDomainForSSLValidation());
        userConfiguration.setTablet(ClientCommonApplication.getInstance().isTablet());
        // The flag is set only when the room type string matches exactly, case included.
        userConfiguration.setUVSEnabled("UVS".equals(ucConfiguration.getMyRoomType()));
        userConfiguration.setCPREnabled(ucConfiguration.isAreCustomPresenceRulesEnabled());
        userConfiguration.setProdID(CommonFunction.generateProdID(ClientCommonApplication.getInstance()));
        userConfiguration.setvCardInterval(ucConfiguration.getvCardInterval());

        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(app);
        // The stored free-text message is reused on fresh logins and on reconnects; an empty
        // string is sent when none was saved.
        String message = prefManager.getString(getCurrentUserMessageKey(), "");
        int status;
        // The default status depends on the form factor: 0 on tablets and -10 otherwise.
        if (ClientCommonApplication.getInstance().isTablet()) {
            status = 0;
        } else {
            status = -10;
        }
        // A reconnect restores the last stored status and falls back to the default. A fresh login
        // overwrites the stored status with the default. Example: a phone user who saved 1 gets 1
        // back on reconnect but -10 after a new login.
        if (isReconnect) {
            status = prefManager.getInt(getCurrentUserStatusKey(), status);
        } else {
            SharedPreferences.Editor sharedEditor = prefManager.edit();
            sharedEditor.putInt(getCurrentUserStatusKey(), status);
            // commit writes synchronously, so the status is stored before the connector is
            // started.
            sharedEditor.commit();
        }

        // The UI chat listener is registered before the start call, so it is in place when the
        // connector begins.
        addChatListener(XMPPChatManagerUIListener.getInstance(app));

        // The chosen status, the stored message and the reconnect flag are handed to the
        // connector, which starts the connection with them.
        xmppConnector.sendXmppStart(status, message, isReconnect);
    }

    /**
     * Checks whether the xmpp configuration held by the connector is complete.
     * 
     * @return true, if the configuration is complete
     */
    public boolean hasConfirmedParams() {

        return xmppConnector.getConfig().isComplete();
    }

    /**
     * setPresence uses this to decide between sending presence and asking for a login.
     */
    public boolean isConnected() {
        return xmppConnector.getAppState().isConnected();
    }

    /**
     * Clears UserConfiguration from the xmppConnector.
     */
    public void clearCredentials() {
        // Replaces the connector's configuration with a fresh, empty one; the settings written by
        // loginXmpp are gone until the next login.
        xmppConnector.setConfig(new UserConfiguration());
    }

    /**
     * Close the existing XMPP connection.
     */
    public void closeXmpp() {
        Log.d(Log.getTagClient(XmppManager.class), "closing xmpp");
        // Only asks the connector to stop; roomMap is emptied later, in onDisconnect or
        // onConnectionLost, not here.
        xmppConnector.sendXmppStop();
    }

    /**
     * Checks whether a message with the given id is stored.
     * 
     * @return true if the message exists
     */
    public boolean hasMessageByID(String id) {
        // Message storage is keyed by the local part of the configured user name, for example
        // "user" for "user@host"; every storage method below derives it the same way.
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        return xmppConnector.hasMessageByID(xmppUser, id);
    }

    /**
     * Returns the stored message with the given id.
     * 
     * @return the message
     */
    public DBMessage getMessageByID(String id) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        return xmppConnector.getMessageByID(xmppUser, id);
    }

    /**
     * Any state other than the sign-out value is saved to preferences before it is published, so
     * loginXmpp can restore it on a reconnect. Sign-out logs out of XMPP only and stores nothing.
     */
    public void publishPresence(int state, String message) {

        // -1000 means sign out
        if (state == -1000) {
            ClientCommonApplication.getInstance().getConnectionManager().logoutXMPPOnly();
        }else{
            saveNewPresence(state, message);
        }

    }

    /**
     * Sends the state without storing it and flags it as not triggered by the user, so the saved
     * state in preferences stays unchanged.
     */
    public void publishTempPresence(int state, String message) {

        setPresence(state, message, false);
    }

    /**
     * Message and status are committed together under the per-user keys that loginXmpp and
     * getCurrentUserStatus read.
     */
    private void saveNewPresence(int userState, String message) {
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor sharedEditor = prefManager.edit();
        sharedEditor.putString(getCurrentUserMessageKey(), message);
        sharedEditor.putInt(getCurrentUserStatusKey(), userState);
        sharedEditor.commit();
        
        setPresence(userState, message, true);
    }

    private void setPresence(int userState, String message, boolean isTriggerredByUser) {

        // When offline, nothing is sent and an XMPP-only login is requested instead; the given
        // state and message are not passed to that request.
        if(isConnected()){
            String currentUserMessage = xmppConnector.getConfig().getLatestFreeText();
            // A notification is requested only when the new free text differs from the last one
            // held by the configuration, so a new status with an unchanged text gives false.
            boolean isNotificationNeeded = !currentUserMessage.equals(message) ? true : false;
            xmppConnector.sendPresence(userState, message, isTriggerredByUser, isNotificationNeeded);
        }else{
            ClientCommonApplication.getInstance().getConnectionManager().loginXMPPOnly();
        }
    }

    public int getNewChatSize() {
        return xmppConnector.getAppState().getNewChatsSize();
    }

    /**
     * Reuses an active chat whose participant, stripped of its resource, equals the given URI
     * exactly (case-sensitive), and adds the listener to it. Example: participant
     * "user@host/phone" matches "user@host". Only when no chat matches is a new one created
     * through the ChatManager with the listener attached.
     */
    public Chat getChat(String xmppUri, MessageListener messageListener) {

        ArrayList<Chat> xmppChats = xmppConnector.getAppState().getActiveChats();
        Chat correctChat = null;
        for (Chat xmppChat : xmppChats) {
            String userId = StringUtils.parseBareAddress(xmppChat.getParticipant());
            if (userId.equals(xmppUri)) {
                correctChat = xmppChat;
                correctChat.addMessageListener(messageListener);
                return correctChat;
            }
        }

        ChatManager chatManager = xmppConnector.getAppState().getChatManager();
        return chatManager.createChat(xmppUri, messageListener);
    }

    /**
     * Adds a listener once; a second call with the same instance is ignored.
     */
    public void setChatManagementListener(GroupChatManagementListener listener) {
        if (!groupChatManagementListeners.contains(listener)) {
            groupChatManagementListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeChatManagementListener(GroupChatManagementListener listener) {
        if (groupChatManagementListeners.contains(listener)) {
            groupChatManagementListeners.remove(listener);
        }
    }

    /**
     * Removes every existing listener from the chat first, so afterwards only the given listener
     * is attached by this call.
     */
    public void addListener(Chat chat, MessageListener messageListener) {
        removeOldListeners(chat);
        chat.addMessageListener(messageListener);
    }

    /**
     * Unlike the Chat overload, earlier packet listeners on the room are kept, so repeated calls
     * add listeners on top of each other.
     */
    public void addListener(MultiUserChat chat, PacketListener messageListener) {
        chat.addMessageListener(messageListener);
    }

    private void removeOldListeners(Chat chat) {

        // The listeners are first copied into a separate list and only then removed, so the
        // removals do not change the collection while it is being iterated.
        Collection<MessageListener> oldListeners = chat.getListeners();
        ArrayList<MessageListener> cashedListeners = new ArrayList<MessageListener>();

        MessageListener listener;
        for (Iterator<MessageListener> iterator = oldListeners.iterator(); iterator.hasNext();) {
            listener = iterator.next();
            cashedListeners.add(listener);
        }

        MessageListener messageListener;

        for (Iterator<MessageListener> iterator = cashedListeners.iterator(); iterator.hasNext();) {
            messageListener = iterator.next();
            chat.removeMessageListener(messageListener);
        }
    }

    public void renameContact(String xmppUri, String name) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        xmppConnector.renameContact(xmppUser, xmppUri, name);
    }

    /**
     * Only the URI and the name of the entry reach the connector.
     */
    public void addEntryFromAddressbook(XMPPContact addressEntry) {
        // we create the new entry
        xmppConnector.addContact(addressEntry.getUri(), addressEntry.getName());
    }

    public void removeContact(String userId) {
        xmppConnector.removeContact(userId);
    }

    /**
     * Returns the connector's stored contacts for the current user's local part.
     */
    public ArrayList<DBContact> getAllContacts() {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        return xmppConnector.loadDbContacts(xmppUser);
    }

    public DBContact getContact(String userId) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        return xmppConnector.getDbUser(xmppUser, userId);
    }

    /**
     * Retrieves the Avatar of selected contact as a byte array.
     * 
     * @param userId , a contacts xmppUri
     * @return
     */
    public byte[] getAvatar(String userId) {
        return xmppConnector.getAvatar(userId);
    }

    public ChatManager getChatManager() {
        return xmppConnector.getAppState().getChatManager();
    }

    /**
     * Always makes a new chat, unlike getChat, which reuses an active chat when one matches.
     */
    public Chat createChat(String id, MessageListener messageListener) {
        return getChatManager().createChat(id, messageListener);
    }

    public void sendSubscribe(String addressString) {
        xmppConnector.sendSubscribe(addressString);
    }

    public void sendSubscribeAccepted(String addressString) {
        xmppConnector.sendSubscribeAccepted(addressString);
    }

    public void sendSubscribeRejected(String addressString) {
        xmppConnector.sendSubscribeRejected(addressString);
    }

    public void sendUnSubscribe(String addressString) {
        xmppConnector.sendUnsubscribe(addressString);
    }

    public XMPPVCard getEntryCard(String userId) {
        return xmppConnector.getAppState().getVCard(userId);
    }
    
    public void updateOwnSipUri(String newSipUri)
    {
    	xmppConnector.updateOwnSipUri(newSipUri);
    }
    
    public void updateOwnAvatar(String newAvatar)
    {
    	xmppConnector.updateOwnAvatar(newAvatar);
    }

    /**
     * Sends the new MyRoom data only when it differs from the old data; a null old value counts as
     * a default RoomBridgeData.
     */
    public void updateOwnMyRoomNumber(RoomBridgeData oldData, RoomBridgeData newData) {
        
        if(shouldUpdateOwnMyRoomNumber(oldData, newData)){
            xmppConnector.updateOwnMyRoomNumber(newData);        
        }
    }

    /**
     * Sends the new room id only when it differs from the old one; a null old id counts as empty,
     * so an empty new id after a null old id sends nothing.
     */
    public void updateOwnMyRoomId(String oldId, String newId) {

        if(shouldUpdateOwnMyRoomId(oldId, newId)){
            xmppConnector.updateOwnMyRoomId(newId);
        }
    }

    public void addRosterListener(RosterListener listener) {
        xmppConnector.getHolder().addRosterListener(listener);
    }

    public void removeRosterListener(RosterListener listener) {
        xmppConnector.getHolder().removeRosterListener(listener);
    }

    /**
     * Argument order differs from the connector's: the id moves to the front.
     */
    public DBMessage createMessage(String text, String jid, boolean received, Date timestamp, String id,
            boolean isSystem) {
        return xmppConnector.createDBMessage(id, text, jid, received, timestamp, isSystem);
    }

    public void archiveMessage(DBMessage message) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        xmppConnector.archiveMessage(xmppUser, message);
    }

    public List<DBMessage> loadMessages(String participant) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        return xmppConnector.loadMessagesForChat(xmppUser, participant);
    }

    public boolean markMessagesAsRead(String participant, List<DBMessage> messages) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        return xmppConnector.markMessagesAsRead(xmppUser, participant, messages);
    }

    public void markMessageAsRead(String id) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        xmppConnector.markMessageAsRead(xmppUser, id);
    }

    public boolean markRoomMessagesAsRead(String participant, List<DBMessage> messages) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        return xmppConnector.markRoomMessagesAsRead(xmppUser, participant, messages);
    }

    public void clearHistory(String xmppUri) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        xmppConnector.clearHistory(xmppUser, xmppUri);
    }
    
    public void addChatListener(ChatManagerListener listener) {
        xmppConnector.getHolder().addChatManagerListener(listener);
    }

    public void unregisterChatListener(ChatManagerListener listener) {
        xmppConnector.getHolder().removeChatManagerListener(listener);
    }

    /**
     * Returns true when any active chat has the same participant string, resource included, as the
     * given chat; otherwise it returns false.
     */
    public boolean isClosedChat(Chat chat) {
        List<Chat> chats = xmppConnector.getAppState().getActiveChats();
        for (Chat closedChat : chats) {
            if (chat.getParticipant().equals(closedChat.getParticipant()))
                return true;
        }
        return false;
    }

    /**
     * Notify all chat Listeners about new xmppchat.
     */
    public void notifyNewChat(Chat chat, boolean wasCreated) {
        // Holds the lock on the holder's own list while the listeners run, so other code that
        // synchronizes on that list waits until every listener has finished.
        ArrayList<ChatManagerListener> listeners = xmppConnector.getHolder().getChatManagerListeners();
        synchronized (listeners) {
            for (ChatManagerListener listener : listeners) {
                listener.chatCreated(chat, wasCreated);
            }
        }
    }

    /**
     * Sends a notification that the given message was displayed.
     * 
     * @param id
     * @param hitMessage
     */
    public void sendDisplayedNotification(String id, DBMessage hitMessage) {
        xmppConnector.sendDisplayedNotification(id, hitMessage);

    }

    /**
     * Sends a notification that the user is composing a message.
     * 
     * @param xmppUri
     */
    public void sendComposingNotification(String xmppUri) {

        xmppConnector.sendComposingNotification(xmppUri);
    }

    /**
     * Sends a notification that the user stopped composing.
     * 
     * @param xmppUri
     */
    public void sendCanceledNotification(String xmppUri) {
        xmppConnector.sendCanceledNotification(xmppUri);
    }

    /**
     * Wraps the single participant in a list and calls the general overload.
     */
    public void createGroupChat(String name, String from) {

        ArrayList<String> userIds = new ArrayList<String>();
        userIds.add(from);
        this.createGroupChat(name, userIds);
    }

    public void createGroupChat(String name, ArrayList<String> ids) {
        // The progress dialog is shown before the connector is asked to create the room.
        showJoinGroupChatProgressDialog();
        xmppConnector.createGroupChat(name, ids);
    }

    /**
     * Joins the user's own room on a worker thread, because the own room id may not be known yet.
     */
    public void joinOwnRoom() {
        showJoinGroupChatProgressDialog();
        new Thread() {
            @Override
            public void run() {
                // wait until the own room id is known
                while (TextUtils.isEmpty(MockMSRPChatManager.getInstance().getOwnRoomId())) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }

                // Runs on the worker thread, so the join and any listener callbacks it triggers
                // start off the caller's thread.
                handleJoinGroupChat(MockMSRPChatManager.getInstance().getOwnRoomId());
            }
        }.start();
    }

    /**
     * Unlike joinOwnRoom, this runs on the caller's thread and does not wait for an id.
     */
    public void joinGroupChat(String roomId) {
        showJoinGroupChatProgressDialog();
        handleJoinGroupChat(roomId);
    }

    /**
     * A room that is already joined is not requested again. Its existing XmppRoom goes to
     * onGroupChatRoomCreated, which registers it again and notifies the listeners as if it had
     * just been created. The cast relies on isJoinedGroupChat being true only for group chat
     * beans.
     */
    private void handleJoinGroupChat(String roomId) {
        ChatBean chat = MockMSRPChatManager.getInstance().findChatByXmppUri(roomId);
        if (MockMSRPChatManager.getInstance().isJoinedGroupChat(chat)) {
            GroupChatBean groupChatBean = (GroupChatBean)chat;
            onGroupChatRoomCreated(groupChatBean.getXmppRoom());
        } else {
            xmppConnector.joinGroupChat(roomId);
        }
    }

    public void declineGroupChat(String room, String from) {
        xmppConnector.declineGroupChat(room, from);
    }

    /**
     * Creates a subscription request event, resolving the requester's display
     * name from the directory or the contact lists.
     */
    @Override
    public void onSubscribeRequested(String fromXmppUri) {
        // The display name is looked up in three places in order: the directory, then the first
        // address book contact with this JID, then the roster contact. When all three miss, the
        // name stays as the directory lookup returned it, which may be empty.
        String userName = ContactUtils.getNameByEmailFromXsiDirectory(fromXmppUri);
        if (TextUtils.isEmpty(userName)) {
            ArrayList<ExtendedContact> extendedsByJid = app.getXmppContactManager().getAddressbook().getContactsByJid(fromXmppUri);
            if (extendedsByJid != null && !extendedsByJid.isEmpty()) {
                userName = extendedsByJid.get(0).getDisplayName();
            } else {
                XMPPContact xmppContact = app.getXmppContactManager().findContactByXmppUri(fromXmppUri);
                if (xmppContact != null) {
                    userName = xmppContact.getDisplayName();
                }
            }
        }
        // The event is created with whatever name was found.
        BackgroundEventManager eventManager = ClientCommonApplication.getInstance().getBackgroundEventManager();
        eventManager.createSubscribtionRequest(fromXmppUri, userName);
    }

    @Override
    public void onSubscribeHandledElsewhere(String from) {

        BackgroundEventManager eventManager = ClientCommonApplication.getInstance().getBackgroundEventManager();
        eventManager.createSubscribtionHandledRequest(from);
    }

    /**
     * The dialog appears only when the application has focus, so joins started in the background
     * show nothing.
     */
    private void showJoinGroupChatProgressDialog() {
        if (ClientCommonApplication.getInstance().hasFocus()) {
            ProgressActivity.showProgressChatDialog(app);
        }
    }

    /**
     * Subscription failures and unsubscribe requests are ignored here.
     */
    @Override
    public void onSubscribeFailed(String xmppUri) {
    }

    @Override
    public void onUnSubscribeFailed(String xmppUri) {
    }

    @Override
    public void onUnSubscribeRequested(String xmppUri) {
    }

    /**
     * Method will do all stuff we need on successful Login.
     * 
     * @param isReconnect if true then it is reconnect
     */
    @Override
    public void onLoginSuccsessfull(boolean isReconnect) {
        // A reconnect only notifies the listener. A first login also loads the cached contact
        // list, which a reconnect skips.
        if (isReconnect) {
            if (connectionListener != null)
                connectionListener.onXMPPReconnected();
        } else {
            if (connectionListener != null)
                connectionListener.onXMPPConnected();
            app.getXmppContactManager().loadCachedContactList(app);
        }
    }

    @Override
    public void onNewChat() {
    }

    @Override
    public void onLoginFailed(String message, Throwable ex, boolean isReconnect) {
        // First logins and reconnects report failure the same way; the message and the exception
        // are not used.
        if (connectionListener != null)
            connectionListener.onXMPPConnectionFailed();
    }

    @Override
    public void onConnectionUnauthorised(Exception e) {
        if (connectionListener != null) {
            // Only a certificate problem counts as unauthorised. Any other exception, or none at
            // all, is reported as a plain connection failure.
            if (e != null && e instanceof CertificateException) {
                connectionListener.onXMPPConnectionUnauthorised();
            } else {
                connectionListener.onXMPPConnectionFailed();
            }
        }
    }

    @Override
    public void onConnectionLost() {
        // Order of steps: group chat listeners are told to leave their rooms (only when group chat
        // is licensed), then the connection listener hears of the loss, and finally the room map
        // is emptied.
        if (LicenseManager.getInstance().isGroupChatLicensed()) {
            for (GroupChatManagementListener listener : groupChatManagementListeners) {
                listener.onLeaveAllGroupChatRooms();
            }
        }
        if (connectionListener != null) {
            connectionListener.onXMPPConnectionLost();
        }
        roomMap.clear();
    }

    @Override
    public void onDisconnect() {
       // Unlike a lost connection, a disconnect does not tell the group chat listeners to leave
       // their rooms; only the room map is cleared.
       if (connectionListener != null)
            connectionListener.onXMPPDisconnected();
       roomMap.clear();
    }

    /**
     * Updates the contact list with the added entries on a background thread.
     */
    @Override
    public void entriesAdded(Collection<String> allEntries) {

        // Each event starts a new thread, so the connector's callback returns at once; when
        // several events come close together, these threads may run in any order.
        new Thread() {
            @Override
            public void run() {
                app.getXmppContactManager().updateContactsList(app, allEntries);
            }
        }.start();
    }

    /**
     * Deletes the removed entries from the contact list on a background thread.
     */
    @Override
    public void entriesDeleted(Collection<String> deleted) {

        // The deleted URIs are removed one after another on a single worker thread.
        new Thread() {
            @Override
            public void run() {
                for (String deletedUri : deleted) {
                    app.getXmppContactManager().deleteContact(deletedUri);
                }
            }
        }.start();
    }

    /**
     * Updates the contact list with the updated entries on a background thread.
     */
    @Override
    public void entriesUpdated(Collection<String> allEntries) {
        new Thread() {
            public void run() {
                app.getXmppContactManager().updateContactsList(app, allEntries);
            }
        }.start();
    }

    /**
     * Handles the presence change as coming from a client without MUC support.
     */
    @Override
    public void presenceChanged(Presence presence) {
        // Delegates with MUC support set to false.
        presenceChanged(presence, false);
    }

    @Override
    public void onRosterRetrieved(ArrayList<DBContact> deletedDBEntries) {
        // Contacts that are no longer in the retrieved roster are deleted first, and then all
        // remaining contacts are refreshed.
        for(DBContact contact : deletedDBEntries) {
            app.getXmppContactManager().deleteContact(contact.getUserId());
        }
        app.getXmppContactManager().updateAllContacts();
    }

    @Override
    public void presenceChanged(Presence presence, boolean isMUCSupported) {
        // Splits the sender at the first slash into bare address and resource: "user@host/phone"
        // gives uri "user@host" and res "phone". With no slash, or a slash at position 0, uri
        // stays whole and res stays null.
        String uri = presence.getFrom();
        String res = null;
        int resIndex = 0;
        if (!TextUtils.isEmpty(uri)
            && (resIndex = uri.indexOf("/")) > 0) {
            res = uri.substring(resIndex + 1);
            uri = uri.substring(0, resIndex);
        }
        // The user's own presence, compared case-insensitively with the configured name, goes to
        // the own presence manager; resources are tracked only for other contacts.
        if (uri.equalsIgnoreCase(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName())) {
            ClientCommonApplication.getInstance().getOwnPresenceManager().onOwnPresenceChanged(presence);
        } else {
            app.getXmppContactManager().presenceChanged(uri, presence, isMUCSupported);
            // Without a resource, only the contact manager is updated. With one, an available
            // presence adds that resource's info, and any other presence removes it.
            if (!TextUtils.isEmpty(res)) {
                if (presence.isAvailable()) {
                    FullJIDInfo fullJidInfo = new FullJIDInfo();
                    fullJidInfo.setFullJID(res);
                    fullJidInfo.setGroupChatSupported(isMUCSupported);

                    // geoloc
                    Collection<PacketExtension> packetExtensions = presence.getExtensions();
                    // Only the first extension named geoloc is used; the cast expects that
                    // extension to arrive as a DefaultPacketExtension.
                    for (PacketExtension packetExtension : packetExtensions) {
                        if (packetExtension.getElementName().equals("geoloc")) {
                            GeoLocation geolocation = new GeoLocation((DefaultPacketExtension)packetExtension);
                            fullJidInfo.setGeolocation(geolocation);
                            break;
                        }
                    }

                    app.addResource(uri, fullJidInfo);
                } else {
                    app.removeResource(uri, res);
                }
            }
        }
    }

    @Override
    public void onVCardRetrieved(String xmppUri) {

        Logger.logTrace("com.belrito.xmpp.android.core", "onVCardsRetrieved " + xmppUri);
        // The cached avatar for this user is removed before the contact manager is told that the
        // VCard changed.
        app.getXmppAvatarManager().removeAvatar(xmppUri);
        app.getXmppContactManager().notifyVCardsUpdated(xmppUri);
    }

    /**
     * This method informs, that our own VCard has been received. It stores the
     * own avatar and MyRoom data and updates the own SIP uri if needed.
     * 
     * @param xmppUri
     * @param byteArray
     * @param roomUri
     * @param roomBridgeData
     */
    @Override
    public void onOwnVCardRetrieved(String xmppUri, byte[] byteArray, String roomUri, RoomBridgeData roomBridgeData) {
        // A null byte array leaves the current own avatar unchanged.
        if (byteArray != null) {
            ClientCommonApplication.getInstance().getOwnAvatarManager().setOwnAvatar(byteArray);
        }
        
        app.getMyRoomDataManager().populateMyRoomData(roomUri, roomBridgeData);

        // The SIP URI is built from the string resource, the phone number and the domain only when
        // a phone number and SIP credentials exist. It is written to the VCard only when it
        // differs from the value passed as xmppUri.
        if (ClientCommonApplication.getInstance().getUCConfiguration().getPhoneNumber() != null &&
                ClientCommonApplication.getInstance().getUCConfiguration().hasSipCredentials()) { // XSI user  
            String sipUri = app.getString(R.string.sipuri, app.getUCConfiguration().getPhoneNumber(), 
                    app.getUCConfiguration().getDomain());
            if (shouldUpdateOwnVCard(xmppUri, sipUri)) {
                updateOwnSipUri(sipUri);
            }
        }
    }

    /**
     * True when both values are empty, or when sipUri is non-empty and differs from xmppUri.
     * Example: "a" against "b" gives true, "a" against "a" gives false, and an empty sipUri
     * against a non-empty xmppUri gives false, so an existing value is never replaced by an empty
     * one.
     */
    private boolean shouldUpdateOwnVCard(String xmppUri, String sipUri) {
        return (TextUtils.isEmpty(sipUri) && TextUtils.isEmpty(xmppUri))
                    || (!TextUtils.isEmpty(sipUri) && !sipUri.equals(xmppUri));
    }
    
    /**
     * Null old data is replaced by a default instance so that equals can run; the decision rests
     * on RoomBridgeData.equals.
     */
    private boolean shouldUpdateOwnMyRoomNumber(RoomBridgeData xmppData, RoomBridgeData newData) {
        if(xmppData == null) {
            xmppData = new RoomBridgeData();
        }
        return !xmppData.equals(newData);
    }
    
    /**
     * Example: old null and new "r1" gives true; old "r1" and new "r1" gives false; a null new id
     * gives true for any old id.
     */
    private boolean shouldUpdateOwnMyRoomId(String xmppRoomId, String newRoomId) {
        xmppRoomId = xmppRoomId == null ? "" : xmppRoomId;
        return !xmppRoomId.equals(newRoomId);
    }


    @Override
    public void onGroupChatRoomCreated(XmppRoom room) {

        // The room is stored under its JID before the listeners run, so getRoom already finds it
        // inside their callbacks; joining a room again replaces the earlier entry.
        roomMap.put(room.getRoomJid(), room.getChat());
        // Room info is requested on every creation or rejoin; onRoomInfoUpdated applies it to the
        // chat bean.
        updateRoomInfo(room.getRoomJid());
        
        for (GroupChatManagementListener listener : groupChatManagementListeners) {
            listener.onGroupChatCreated(room);
        }
    }

    public void setTypingNotificationListener(INotificationListener typingNotificationListener) {
        this.typingNotificationListener = typingNotificationListener;
    }

    public INotificationListener getTypingNotificationListener() {
        return typingNotificationListener;
    }

    public Chat getActiveChat(String handledXmppUri) {
        return xmppConnector.getActiveChat(handledXmppUri);
    }

    @Override
    public void onGroupChatInvitationReceived(String room, String from, String password) {
        
        // Looks up the inviter's display name in the same order as onSubscribeRequested, then
        // creates the invite event with the room and its password.
        String userName = ContactUtils.getNameByEmailFromXsiDirectory(from);
        if (TextUtils.isEmpty(userName)) {
            ArrayList<ExtendedContact> extendedsByJid = app.getXmppContactManager().getAddressbook().getContactsByJid(from);
            if (extendedsByJid != null && !extendedsByJid.isEmpty()) {
                userName = extendedsByJid.get(0).getDisplayName();
            } else {
                XMPPContact xmppContact = app.getXmppContactManager().findContactByXmppUri(from);
                if (xmppContact != null) {
                    userName = xmppContact.getDisplayName();
                }
            }
        }
            BackgroundEventManager eventManager = ClientCommonApplication.getInstance().getBackgroundEventManager();
            eventManager.createRoomInviteRequest(from, userName, room, password);
    }

    /**
     * Looks up a room by its JID; returns null when the room has not been joined since the last
     * disconnect or connection loss.
     */
    public MultiUserChat getRoom(String participant) {
        return roomMap.get(participant);
    }

    public void removeExtendedContact(ExtendedContact extendedContact, Addressbook addressbook) {
        xmppConnector.removeExtendedContact(extendedContact, addressbook);
    }

    public void removeGroup(Group groupToRemove, Addressbook selectedAddressbook) {
        xmppConnector.removeGroup(groupToRemove, selectedAddressbook);
    }

    public void editExtendedContact(ExtendedContact contact, Addressbook addressbook) {
        xmppConnector.editExtendedContact(contact, addressbook);
    }

    public void editGroup(Group groupToEdit, Addressbook addressbook) {
        xmppConnector.editGroup(groupToEdit, addressbook);
    }

    @Override
    public void onAddressbookLoaded(Addressbook addressbook) {
        app.getXmppContactManager().loadAddressbook(addressbook);
    }

    /**
     * Replaces the latest room list held by the chat manager.
     */
    @Override
    public void onRoomsRetrieved(Collection<HostedRoom> rooms) {
        MockMSRPChatManager.getInstance().setLatestRooms(rooms);
    }

    /**
     * Uses the same form-factor default as loginXmpp when nothing is stored: 0 on tablets, -10
     * otherwise.
     */
    public int getCurrentUserStatus() {
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(app);
        int status;
        if (ClientCommonApplication.getInstance().isTablet()) {
            status = 0;
        } else {
            status = -10;
        }
        status = prefManager.getInt(getCurrentUserStatusKey(), status);
        return status;
    }

    /**
     * Read from the connector's configuration, not from preferences; returns an empty string when
     * no configuration exists.
     */
    public String getCurrentUserMessage() {
        UserConfiguration config =  xmppConnector.getConfig();
        return config != null ? config.getLatestFreeText() : "";
    }

    public void archiveMessageForRoom(DBMessage message, String regardedRoomUri) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        xmppConnector.archiveMessageForRoom(xmppUser, message, regardedRoomUri);
    }

    /**
     * A delayed message gets the delay stamp, in milliseconds, as its archived time; without delay
     * information the message keeps its own time.
     */
    public void archiveMessageForRoom(DBMessage message, String regardedRoomUri, DelayInformation delay) {
        // delayed messages keep their original timestamp
        if (delay != null) {
            message.setArchivedTime(delay.getStamp().getTime());
        }
        archiveMessageForRoom(message, regardedRoomUri);
    }

    public void deleteMessagesForRoom(String room) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        xmppConnector.deleteMessagesForRoom(xmppUser, room);
    }

    public void deleteRoom(String room) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        xmppConnector.deleteRoom(xmppUser, room);
    }

    public void ping() {
        xmppConnector.ping();
    }

    public ArrayList<DBMessage> getLocalRoomHistory(String room) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        return xmppConnector.getLocalRoomHistory(xmppUser, room);
    }

    public ArrayList<XmppRoom> getArchivedRooms() {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        return xmppConnector.getArchivedRooms(xmppUser);
    }

    public void retrieveRoomsList() {
        xmppConnector.retrieveRoomsList();
    }

    /**
     * Called by onGroupChatRoomCreated after every room creation or rejoin, and open to callers
     * that want to refresh a room directly.
     */
    public void updateRoomInfo(String jid) {
        xmppConnector.updateRoomInfo(jid);
    }

    @Override
    public void onRoomInfoUpdated(XmppRoom room) {
        // The cast and the call expect a group chat bean to exist for the room JID; the chat list
        // is refreshed after the bean is updated.
        GroupChatBean chatbean = (GroupChatBean)MockMSRPChatManager.getInstance().findChatByXmppUri(room.getRoomJid());
        chatbean.updateRoomInfo(room);
        MockMSRPChatManager.getInstance().notifyChatChanged();
    }

    @Override
    public void onGroupChatRoomJoinFailed(String uri, boolean isRestrictedRoom) {
        // Leaves the local room bean, if one exists and is a group chat, before the listeners hear
        // of the failure; isRestrictedRoom is passed on unchanged.
        ChatBean chat = MockMSRPChatManager.getInstance().findChatByXmppUri(uri);
        if (chat != null) {
            if (chat instanceof GroupChatBean) {
                ((GroupChatBean) chat).leaveRoom();
            }
        }
        for (GroupChatManagementListener listener : groupChatManagementListeners) {
            listener.onGroupChatJoinFailed(isRestrictedRoom);
        }
    }

    // BCLD
    public void getCallBridgePrivateStorageData(MyRoomCallBridgeChangeListener listener) {
        xmppConnector.getCallBridgePrivateStorageData(listener);
    }

    public void setCallBridgePrivateStorageData(MyRoomCallBridge callBridge) {
        xmppConnector.setCallBridgePrivateStorageData(callBridge);
    }

    // CGC

    @Override
    public void onRoomsGuestLinkDataRetrieved(String data, String roomId, int type) {
        // Null data means there is no link, and no listener is called.
        if (data != null) {
            try {
                // If the profile request throws an XsiException, the link is dropped silently and
                // no listener is called.
                XsiRequestManager requestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
                UserProfileData userProfile = requestManager.getProfileRequest();
                // The host name is the first and last name joined by a space.
                String hostName = userProfile.getFirstName() + " " + userProfile.getLastName();
                String hostPhoneNumber = UCSharedPreference.getLastLoggedInUser();
                // The payload is "name,phone,data", for example "First Last,123,xyz". It is
                // encoded as one Base64 line (NO_WRAP) and appended to the guest client URI after
                // "?join=".
                String guestLink = hostName + "," + hostPhoneNumber + "," + data;
                guestLink = Base64.encodeToString(guestLink.getBytes(), Base64.NO_WRAP);
                StringBuilder linkUri = new StringBuilder();
                linkUri.append(ClientCommonApplication.getInstance().getUCConfiguration().getGuestClientUri());
                linkUri.append("?join=");
                linkUri.append(guestLink);
                for (GroupChatManagementListener listener : groupChatManagementListeners) {
                    listener.onRoomsGuestLinkDataRetrieved(linkUri.toString(), hostName, roomId, type);
                }
            } catch (XsiException e) {
            }
        }

    }

    @Override
    public void onGuestClientRequestReceived(GuestIQ iq) {
        // Requests are handled only when guest support is enabled. With auto-accept on, they are
        // accepted at once and are never queued or given a timeout.
        if (ClientCommonApplication.getInstance().getUCConfiguration().isGuestClientSupportEnabled()) {
            if (ClientCommonApplication.getInstance().getUCConfiguration().isGuestClientAutoAccept()) {
                xmppConnector.acceptRoomGuestClientRequest(iq);
            } else {
                // Otherwise the request is queued, its timeout is scheduled, the listeners are
                // notified and the notification is refreshed.
                pendingGuestsStack.push(iq);
                GuestIQTimerTask guestTimerTask = new GuestIQTimerTask(iq);
                guestTimeoutTimerTaskMap.put(iq, guestTimerTask);
                // getTimeout is read as seconds: a timeout of 30 schedules the task after 30000
                // ms.
                guestTimeoutTimer.schedule(guestTimerTask, iq.getTimeout() * 1000);
                for (GroupChatManagementListener listener : groupChatManagementListeners) {
                    listener.onGuestClientRequestReceived(iq);
                }
                updatePendingGuestNotification();
            }
        }
    }

    public void getRoomGuestClientLinkData(String roomId, int type) {
        xmppConnector.getRoomGuestClientLinkData(roomId, type);
    }

    public void resetRoomGuestClientLinkData(String roomId) {
        xmppConnector.resetRoomGuestClientLinkData(roomId);
    }

    /**
     * Order matters. The timeout is cancelled first so that a pending timeout does not fire later,
     * then the answer is sent, and then the request leaves the stack.
     */
    public void acceptRoomGuestClientRequest(GuestIQ iq) {
        stopGuestIQTimeout(iq);
        xmppConnector.acceptRoomGuestClientRequest(iq);
        removeRoomGuestClientRequest(iq);
    }

    /**
     * Same sequence as accepting, with a rejection sent instead.
     */
    public void rejectRoomGuestClientRequest(GuestIQ iq) {
        stopGuestIQTimeout(iq);
        xmppConnector.rejectRoomGuestClientRequest(iq);
        removeRoomGuestClientRequest(iq);
    }
    
    /**
     * Matches on a prefix of the sender address, so the first pending request whose sender starts
     * with guestId is removed. The loop stops right after the removal and does not continue over
     * the changed stack.
     */
    public void onGuestClientJoined(String guestId) {
        for (GuestIQ iq : pendingGuestsStack) {
            if (iq.getFrom().startsWith(guestId)) {
                removeRoomGuestClientRequest(iq);
                break;
            }
        }
    }

    /**
     * Shared by timeout, accept, reject and join. Removing a request that is not in the stack
     * leaves the stack unchanged but still notifies the listeners and refreshes the notification.
     */
    private void removeRoomGuestClientRequest(GuestIQ iq) {
        pendingGuestsStack.remove(iq);
        for (GroupChatManagementListener listener : groupChatManagementListeners) {
            listener.onGuestClientRequestReceived(iq);
        }
        updatePendingGuestNotification();
    }

    /**
     * purge removes cancelled tasks from the timer queue.
     */
    private void stopGuestIQTimeout(GuestIQ iq) {
        GuestIQTimerTask timerTask = guestTimeoutTimerTaskMap.get(iq);
        if (timerTask != null) {
            timerTask.cancel();
            guestTimeoutTimer.purge();
        }
    }

    /**
     * Returns the live stack, not a copy, so changes made by callers affect the pending requests
     * and the notification count.
     */
    public Stack<GuestIQ> getRoomPendingGuestClients() {
        return pendingGuestsStack;
    }

    private void updatePendingGuestNotification() {
        int size = pendingGuestsStack.size();
        // The notification shows the most recent request and the total count, but only while the
        // own room is joined; otherwise, or when the stack is empty, it is cancelled.
        if (size >= 1 && MockMSRPChatManager.getInstance().isOwnRoomJoined()) {
            app.getAppNotificationManager().showPendingGuestNotification(pendingGuestsStack.peek(), size);
        } else {
            app.getAppNotificationManager().cancelPendingGuestNotification();
        }
    }

    /**
     * Guest records are stored under the current user's local part.
     */
    public HashMap<String, String> getGuestsForRoom(String room) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        return xmppConnector.getGuestsForRoom(xmppUser, room);
    }

    public void addGuestForRoom(String contactId, String guestId, String guestName) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        xmppConnector.addGuestForRoom(xmppUser, contactId, guestId, guestName);
    }

    //CPR
    public void setCustomPresenceRulesListener(CustomPresenceRulesListener listener) {
        this.customPresenceRulesListener = listener;
    }
    
    /**
     * Clears the listener no matter which instance is passed.
     */
    public void removeCustomPresenceRulesListener(CustomPresenceRulesListener listener) {
        this.customPresenceRulesListener = null;
    }
    
    @Override
    public void onCustomPresenceRulesDataReceived(ArrayList<CustomPresenceRule> rules) {
        CustomPresenceRulesListener listener = customPresenceRulesListener;
        if (listener != null) {
            listener.onCustomPresenceRulesDataReceived(rules);
        }
    }
    
    @Override
    public void onCustomPresenceRulesDataUploadFailed() {
        CustomPresenceRulesListener listener = customPresenceRulesListener;
        if (listener != null) {
            listener.onCustomPresenceRulesDataUploadFailed();
        }
    }

    public void getCustomPresenceRules() {
        xmppConnector.getCustomPresenceRulesRequest();
    }

    public void setCustomPresenceRules(ArrayList<CustomPresenceRule> rules) {
        xmppConnector.setCustomPresenceRulesRequest(rules);
    }

    /**
     * Per-user preference keys use the full configured name, not the local part. For "user@host"
     * they are "user@host_key_status" and, below, "user@host_key_message".
     */
    public String getCurrentUserStatusKey() {
        return ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName() + "_key_status";
    }

    public String getCurrentUserMessageKey() {
        return ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName() + "_key_message";
    }

    /**
     * Read from the connector's configuration, which loginXmpp fills from the UC configuration;
     * after clearCredentials it comes from an empty configuration.
     */
    public boolean isCPREnabled() {
        return xmppConnector.getConfig().isCPREnabled();
    }

    public String getOwnFullJid() {
        return xmppConnector.getConfig().getOwnJid();
    }

    public void clearSystemMessages() {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        xmppConnector.clearSystemMessages(xmppUser);
    }

    public void clearSystemRoomMessages(String roomId) {
        String xmppUser = StringUtils.parseName(app.getUCConfiguration().getXmppUserName());
        xmppConnector.clearRoomSystemMessages(xmppUser, roomId);
    }

    /**
     * Background mode requests are sent only when the connector's configuration enables them;
     * otherwise start and stop do nothing.
     */
    public void startBGMode() {
        if (xmppConnector.getConfig().isBGModeEnabled()) {
            xmppConnector.startBGModeRequest();
        }
    }
    
    public void stopBGMode() {
        if (xmppConnector.getConfig().isBGModeEnabled()) {
            xmppConnector.stopBGModeRequest();
        }
    }
    
}
