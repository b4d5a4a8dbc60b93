/*
 * Represents one multi-user XMPP room as a chat entry. It holds the room, tracks occupants and
 * their roles from presence packets, and writes "joined" and "left" system lines into the room's
 * archived history. Listeners are attached by the second constructor, updateRoom or initListeners.
 * Each presence then passes through onNewPresence into joined or left, which update the occupant
 * list and the cached participant string that getTitle falls back on. Listener removal goes
 * through xmppRoom.getChat(), so clearListeners, leaveRoom and clearRoomInfo must detach before
 * the chat reference is dropped. updateRoomInfo refreshes the title and conference data from the
 * contact manager, a directory lookup or a vCard call id.
 */
package com.belrito.android.common.chat;

import android.text.TextUtils;

import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.RoomPacketListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.xmpp.android.core.IGroupChatListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;

public class GroupChatBean extends ChatBean implements IGroupChatListener {

    public static final int CONTACT_CARD = 1;
    public static final int GROUPCHAT_PARTICIPANT_KICK = 0;

    /**
     * Set and read only through its accessors. It is separate from the inherited lastMessageTime
     * that the first constructor fills.
     */
    protected Date lastChatMessageTime;
    /**
     * Placeholder room until a constructor replaces it with the given room.
     */
    protected XmppRoom xmppRoom = new XmppRoom();
    /**
     * Comma-separated display names of the occupants other than the local user, rebuilt by
     * updateParticipantsInfo. It is null when there are no occupants, and getTitle uses it as a
     * fallback title.
     */
    private String lastKnownParticipants;
    /**
     * Keyed by occupant id after extractFrom. The value is "owner", the MUC role, or "unknown",
     * and removeOccupant drops the entry.
     */
    private HashMap<String, String> occupantRoles = new HashMap<String, String>();
    /**
     * Guest id mapped to "firstname lastname". The constructors store the caller's map itself, so
     * names added in onNewPresence also appear in that map.
     */
    private HashMap<String, String> guestOccupantNames = new HashMap<String, String>();
    /**
     * Ordered and free of duplicates, because addOccupant checks isOccupant first.
     */
    private ArrayList<String> occupants = new ArrayList<String>();
    /**
     * Message bodies resent by resumeSession. Entries leave only through removePendingMessage.
     */
    private ArrayList<String> pendingMessages = new ArrayList<String>();
    private RoomPacketListener messageListener;
    /**
     * Gates the system line written by joined. leaveRoom and clearRoomInfo reset it to false.
     */
    private boolean hasShownInChatMessage = false;

    /**
     * Attaches no listeners, so messageListener stays null here and updateRoom must run before
     * room events reach this object.
     */
    public GroupChatBean(XmppRoom xmppRoom, Date lastMessageDate, HashMap<String, String> guests) {
        type = 2;
        this.title = xmppRoom.getRoomName();
        this.xmppRoom = xmppRoom;
        this.sessionId = xmppRoom.getRoomJid();
        this.guestOccupantNames = guests;

        // A null date keeps whatever lastMessageTime the parent already holds.
        if (lastMessageDate != null) {
            this.lastMessageTime = lastMessageDate;
        }
    }

    /**
     * Attaches only the message listener, and only when the room already has a chat. The
     * participant, status, subject and rejection listeners wait for initListeners.
     */
    public GroupChatBean(XmppRoom xmppRoom, HashMap<String, String> guests) {
        type = 2;
        this.xmppRoom = xmppRoom;
        this.title = xmppRoom.getRoomName();
        this.sessionId = xmppRoom.getRoomJid();
        this.guestOccupantNames = guests;

        if (xmppRoom.getChat() != null) {
            // The field is still null during construction, so a new listener bound to this room's
            // chat is always created here.
            if (messageListener == null) {
                messageListener = new RoomPacketListener(xmppRoom.getChat());
            }

            // Removing before adding keeps the listener registered once even if it was already
            // present.
            this.xmppRoom.getChat().removeMessageListener(messageListener);
            this.xmppRoom.getChat().addMessageListener(messageListener);
        }
    }

    /**
     * Requires xmppRoom.getChat() to be non-null. It registers this object for invitation
     * rejections, participant status, subject updates and participant presence.
     */
    public void initListeners() {
        this.xmppRoom.getChat().removeMessageListener(messageListener);
        this.xmppRoom.getChat().addMessageListener(messageListener);
        this.xmppRoom.getChat().addInvitationRejectionListener(this);
        this.xmppRoom.getChat().addParticipantStatusListener(this);
        this.xmppRoom.getChat().addSubjectUpdatedListener(this);
        this.xmppRoom.getChat().addParticipantListener(this);

        // Replays the presence of everyone already in the room, so occupants and roles include
        // people who joined before the listeners existed.
        Iterator<String> occIter = this.xmppRoom.getChat().getOccupants();

        while (occIter.hasNext()) {
            String occupant = occIter.next();
            Presence presence = this.xmppRoom.getChat().getOccupantPresence(occupant);
            onNewPresence(presence);
        }
    }

    @Override
    public String toString() {
        return "GroupChatBean{" +
                "parent=" + super.toString() +
                '}';
    }

    public RoomPacketListener getMessageListener() {
        return messageListener;
    }

    /**
     * Detaches from the old chat only when both the chat and the listener exist. It then swaps the
     * room, uses the given listener or one built for the new chat, and reattaches. Occupants are
     * cleared so initListeners can rebuild them from the new chat.
     */
    public void updateRoom(XmppRoom xmppRoom, RoomPacketListener messageListener) {
        this.occupants.clear();

        if (this.xmppRoom.getChat() != null
                && this.messageListener != null) {
            this.xmppRoom.getChat().removeMessageListener(this.messageListener);
            this.xmppRoom.getChat().removeInvitationRejectionListener(this);
            this.xmppRoom.getChat().removeParticipantStatusListener(this);
            this.xmppRoom.getChat().removeSubjectUpdatedListener(this);
            this.xmppRoom.getChat().removeParticipantListener(this);
        }

        this.xmppRoom = xmppRoom;
        this.messageListener = messageListener == null ? new RoomPacketListener(this.xmppRoom.getChat())
                : messageListener;

        initListeners();
    }

    public void updateRoomInfo(XmppRoom xmppRoom) {
        // The copy must happen before this.xmppRoom is replaced, otherwise the old chat reference
        // is lost.
        xmppRoom.setChat(this.xmppRoom.getChat()); // maintain chat reference
        this.xmppRoom = xmppRoom;

        XMPPContactManager contactManager = ClientCommonApplication.getInstance().getXmppContactManager();
        XMPPContact contact = contactManager.getContactForRoom(xmppRoom.getRoomJid());
        String myChatId = MockMSRPChatManager.getInstance().getOwnRoomId();

        // Title precedence: a contact's room gives users_room with that contact's display name,
        // and the own room gives my_room. Otherwise the room name stands. If formatting with the
        // display name throws, the unformatted string is used.
        this.title = xmppRoom.getRoomName();

        if (contact != null) {
            try {
                this.title = ClientCommonApplication.getInstance().getString(R.string.users_room, contact.getDisplayName());
            } catch (Exception e) {
                this.title = ClientCommonApplication.getInstance().getString(R.string.users_room);
            }
        } else if (xmppRoom.getRoomJid().equals(myChatId)) {
            this.title = ClientCommonApplication.getInstance().getString(R.string.my_room);
        }

        // Conference data is looked up only when the room has no conference type and the version
        // check passes. The directory lookup runs first when licensed, and the vCard runs only if
        // the type is still empty afterwards.
        if (TextUtils.isEmpty(xmppRoom.getData().getConfType())
                && CallSettings.getInstance().isBroadWorksVersionAbove20()) {
            XMPPContact xmppContact = ClientCommonApplication.getInstance()
                    .getXmppContactManager().getContactForRoom(sessionId);

            if (LicenseManager.getInstance().isUvsAudioLicensed()) {
                extractDataFromDirectoryDetails(xmppContact);
            }

            if (TextUtils.isEmpty(xmppRoom.getData().getConfType())) {
                extractDataFromVCard(xmppContact);
            }
        }
    }

    /**
     * Two-step lookup. The contact's uri is looked up as an email, and the first enterprise
     * contact gives a room id and a bridge id. The bridge id is then looked up as an email, and
     * that result's first contact supplies the number. A null or empty result at either step
     * leaves the room data unchanged. Any exception, including one from a null contact, is logged
     * and not rethrown.
     */
    private void extractDataFromDirectoryDetails(XMPPContact xmppContact) {
        XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
        ContactsData bulkPIM = null;
        String roomId = null;
        String bridgeId = null;

        try {
            bulkPIM = xsiRequestManager.getContactInfoByEmail(xmppContact.getUri());
            if (bulkPIM != null && !bulkPIM.getEnterpriseContacts().isEmpty()) {
                ContactInfo contactInfo = (ContactInfo) bulkPIM.getEnterpriseContacts().get(0);
                roomId = contactInfo.getRoomId();
                bridgeId = contactInfo.getBridgeId();
                if (!TextUtils.isEmpty(bridgeId)) {
                    bulkPIM = xsiRequestManager.getContactInfoByEmail(bridgeId);
                    if (bulkPIM != null && !bulkPIM.getEnterpriseContacts().isEmpty()) {
                        contactInfo = (ContactInfo) bulkPIM.getEnterpriseContacts().get(0);

                        xmppRoom.setData(ClientCommonApplication.getInstance().getMyRoomDataManager()
                                .getConferenceData(contactInfo.getNumber(), roomId, null, bridgeId));

                    }
                }
            }
        } catch (Exception e) {
            Log.e(Log.getTagClient(GroupChatBean.class), "", e);
        }


    }

    /**
     * The call id has the form "number;roomId;pin". For example, "5551234;77;9090" gives number
     * 5551234, room 77 and pin 9090, while "5551234" gives only the number with the others null.
     */
    private void extractDataFromVCard(XMPPContact xmppContact) {
        String number = null;
        String roomId = null;
        String securityPin = null;

        if (xmppContact != null && !TextUtils.isEmpty(xmppContact.getMyRoomCallId())) {
            String[] split = xmppContact.getMyRoomCallId().split(";");
            // String.split drops trailing empty strings, so an input of ";" yields an empty array
            // and no data is set.
            if (split.length > 0) {
                number = split[0];
                if (split.length > 1) {
                    roomId = split[1];
                    if (split.length > 2) {
                        securityPin = split[2];
                    }
                }

                xmppRoom.setData(ClientCommonApplication.getInstance().getMyRoomDataManager()
                        .getConferenceData(number, roomId, securityPin, null));
            }
        }
    }

    /**
     * clearListeners must run before setChat(null), because it removes the listeners through
     * getChat(). It also nulls messageListener, so a later updateRoom builds a new one.
     */
    public void clearRoomInfo() {
        this.hasShownInChatMessage = false;
        ClientCommonApplication.getInstance().getXmppManager().clearSystemRoomMessages(sessionId);
        occupants.clear();
        this.clearListeners();
        this.xmppRoom.setChat(null);
    }

    /**
     * Listeners are removed only when both the chat and the listener are present, but
     * messageListener is nulled in every case.
     */
    public void clearListeners() {
        if (xmppRoom.getChat() != null
                && messageListener != null) {
            xmppRoom.getChat().removeMessageListener(messageListener);
            xmppRoom.getChat().removeInvitationRejectionListener(this);
            xmppRoom.getChat().removeParticipantStatusListener(this);
            xmppRoom.getChat().removeSubjectUpdatedListener(this);
            xmppRoom.getChat().removeParticipantListener(this);
        }


        messageListener = null;

    }

    /**
     * Each room-type check compares the room type case-insensitively with a fixed type string.
     */
    public boolean isRoomMembersOnly() {
        return "members_only_room_type".equalsIgnoreCase(this.xmppRoom
                .getRoomType());
    }

    public boolean isRoomPersistant() {
        return "persistent_room_type".equalsIgnoreCase(this.xmppRoom
                .getRoomType());
    }

    public boolean isRoomAdHoc() {
        return "add_hoc_room_type".equalsIgnoreCase(this.xmppRoom
                .getRoomType());
    }

    /**
     * True when the room is the user's own room or belongs to a known contact. It needs a non-null
     * sessionId.
     */
    public boolean isRoomUser() {
        String roomChatId = this.getSessionId();
        String myChatId = MockMSRPChatManager.getInstance().getOwnRoomId();
        XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().getContactForRoom(roomChatId);

        return roomChatId.equals(myChatId) || contact != null;
    }

    /**
     * Unlike clearRoomInfo, this keeps messageListener and the chat reference. A failing leave is
     * swallowed so that the sharing cleanup still runs.
     */
    public void leaveRoom() {
        this.hasShownInChatMessage = false;
        ClientCommonApplication.getInstance().getXmppManager().clearSystemRoomMessages(sessionId);
        occupants.clear();
        if (xmppRoom.getChat() != null) {
            xmppRoom.getChat().removeMessageListener(messageListener);
            xmppRoom.getChat().removeInvitationRejectionListener(this);
            xmppRoom.getChat().removeParticipantStatusListener(this);
            xmppRoom.getChat().removeSubjectUpdatedListener(this);
            xmppRoom.getChat().removeParticipantListener(this);

            try {
                xmppRoom.getChat().leave();
            } catch (Exception e) {

            }
        }

        handleSharingOnRoomExit();
    }

    /**
     * Stops screen sharing for this room only if it is active, then clears the sharing state and
     * notifies so the chat list refreshes.
     */
    private void handleSharingOnRoomExit() {
        if (hasActiveSharing()) {
            ClientCommonApplication.getInstance().getUnifiedScreenSharing().stop(getScreenSharingInfo().getRoomId());
            setActiveSharing(false);
            clearScreenSharingInfo();
            MockMSRPChatManager.getInstance().notifyChatChanged();
        }
    }

    /**
     * Each change to the occupant list recomputes lastKnownParticipants.
     */
    public void addOccupant(String jid) {
        if (!isOccupant(jid)) {
            occupants.add(jid);
            updateParticipantsInfo();
        }
    }

    /**
     * An absent jid leaves the list and the role map unchanged, but the participant string is
     * still recomputed.
     */
    public void removeOccupant(String jid) {
        occupants.remove(jid);
        this.occupantRoles.remove(jid);
        updateParticipantsInfo();
    }

    public boolean isOccupant(String jid) {
        return occupants.contains(jid);
    }

    /**
     * Returns the live list, so changes made by a caller alter this object's occupants.
     */
    public ArrayList<String> getOccupants() {
        return occupants;
    }

    public String getOccupantRole(String jid) {
        return this.occupantRoles.get(jid);
    }

    /**
     * An unknown jid has a null role, and equalsIgnoreCase(null) is false, so the result is false.
     */
    public boolean isOwner(String jid) {
        return isRoleOwner(this.occupantRoles.get(jid));
    }

    public static boolean isRoleOwner(String role) {
        return "owner".equalsIgnoreCase(role);
    }

    public boolean isModerator(String jid) {
        return isRoleModerator(this.occupantRoles.get(jid));
    }

    public static boolean isRoleModerator(String role) {
        return "moderator".equalsIgnoreCase(role);
    }

    public XmppRoom getXmppRoom() {
        return xmppRoom;
    }

    /**
     * Computed fresh on each call. A stored title equal to sessionId is skipped, and so is a
     * participant string equal to the local user's name. The ad hoc check here is case-sensitive,
     * unlike isRoomAdHoc.
     */
    @Override
    public String getTitle() {
        String titleStr = "";
        ClientCommonApplication application = ClientCommonApplication.getInstance();
        XMPPContactManager contactManager = application.getXmppContactManager();
        XMPPContact contact = contactManager.getContactForRoom(xmppRoom.getRoomJid());
        String myChatId = MockMSRPChatManager.getInstance().getOwnRoomId();

        if (contact != null) {
            try {
                titleStr = application.getString(R.string.users_room, contact.getDisplayName());

            } catch (Exception e) {
                titleStr = application.getString(R.string.users_room);
            }
        } else if (xmppRoom.getRoomJid().equals(myChatId)) {
            titleStr = application.getString(R.string.my_room);
        } else if (!(TextUtils.isEmpty(this.title)) && !this.title.equals(sessionId)) {
            titleStr = this.title;
        } else if (!(TextUtils.isEmpty(this.lastKnownParticipants))
                && !(this.lastKnownParticipants.contentEquals(application.getUCConfiguration().getXmppUserName()))) {
            titleStr = this.lastKnownParticipants;
        } else if ("add_hoc_room_type".equals(xmppRoom.getRoomType())) {
            titleStr = application.getString(R.string.group_chat_string);
        } else {
            titleStr = application.getString(R.string.room_value);
        }

        return titleStr;
    }

    /**
     * Skips the local user and uses contact display names where known, otherwise the raw id.
     */
    private void updateParticipantsInfo() {
        StringBuilder participantsList = new StringBuilder();
        String participantName;
        if (!occupants.isEmpty()) {
            for (int i = 0; i < occupants.size(); i++) {
                String participant = occupants.get(i);
                if (!participant.equals(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName())) {
                    XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(participant);

                    if (contact != null) {
                        participantName = contact.getDisplayName();
                    } else {
                        participantName = participant;
                    }

                    participantsList.append(participantName);

                    // The separator depends on the index, not on whether a later name will be
                    // added. For occupants [alice, me] with "me" local, the builder holds "Alice,
                    // ", which trim and the comma strip turn into "Alice".
                    if (i + 1 < occupants.size()) {
                        participantsList.append(", ");
                    }
                }
            }
            String participantsStr = participantsList.toString().trim();

            if (participantsStr.endsWith(",")) {
                participantsStr = participantsStr.substring(0, participantsStr.length() - 1);
            }

            lastKnownParticipants = participantsStr;
        } else {
            lastKnownParticipants = null;
        }
    }

    @Override
    public void invitationDeclined(String invitee, String reason) {
    }

    @Override
    public void adminGranted(String participant) {
    }

    @Override
    public void adminRevoked(String participant) {
    }

    @Override
    public void banned(String participant, String actor, String reason) {
    }


    @Override
    public void membershipGranted(String participant) {
    }

    @Override
    public void membershipRevoked(String participant) {
    }

    @Override
    public void moderatorGranted(String participant) {
    }

    @Override
    public void moderatorRevoked(String participant) {
    }

    @Override
    public void nicknameChanged(String participant, String newNickname) {
    }

    @Override
    public void ownershipGranted(String participant) {
    }

    @Override
    public void ownershipRevoked(String participant) {
    }

    @Override
    public void voiceGranted(String participant) {
    }

    @Override
    public void voiceRevoked(String participant) {
    }

    /**
     * Only Presence packets are handled, and other packet types are ignored.
     */
    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof Presence) {
            Presence presence = (Presence) packet;

            onNewPresence(presence);
        }
    }

    /**
     * Presence from the bare room address is neither a join nor a leave. Only unavailable presence
     * from someone else counts as a leave, and available presence from someone else counts as a
     * join. Both paths notify the manager when this is the user's own room.
     */
    private void onNewPresence(Presence presence) {
        String participant = presence.getFrom();

        if (!presence.isAvailable() && !participant.equals(xmppRoom.getChat()
                .getRoom())) {
            this.left(participant);

            if (this.sessionId.equals(MockMSRPChatManager.getInstance().getOwnRoomId())) {
                MockMSRPChatManager.getInstance().notifyOwnRoomLeft();
            }
        } else if (presence.isAvailable()) {
            String from = extractFrom(participant);
            if (this.isGuestOccupant(from)) {

                // A guest's name comes from the userinfo extension's firstname and lastname and is
                // stored both here and in XmppManager for this room. onGuestClientJoined runs even
                // when the extension is missing.
                DefaultPacketExtension displayNameExtension = (DefaultPacketExtension) presence
                        .getExtension("urn:xmpp:belrito:userinfo");

                if (displayNameExtension != null) {
                    String displayName = displayNameExtension.getValue("firstname") + " "
                            + displayNameExtension.getValue("lastname");

                    this.guestOccupantNames.put(from, displayName);
                    ClientCommonApplication.getInstance().getXmppManager().addGuestForRoom(this.xmppRoom.getChat().getRoom(),
                            from, displayName);
                }

                ClientCommonApplication.getInstance().getXmppManager().onGuestClientJoined(from);
            }

            for (final PacketExtension extension : presence.getExtensions()) {
                if (extension instanceof MUCUser) {
                    final MUCUser mucUser = (MUCUser) extension;

                    if (mucUser != null
                            && mucUser.getItem() != null) {
                        // An owner affiliation wins over the role. For example, affiliation
                        // "owner" with role "moderator" stores "owner", and an empty role with no
                        // owner affiliation stores "unknown".
                        String role = "unknown";

                        if ("owner".equals(mucUser.getItem().getAffiliation())) {
                            role = "owner";
                        } else if (!TextUtils.isEmpty(mucUser.getItem().getRole())) {
                            role = mucUser.getItem().getRole();
                        }

                        this.occupantRoles.put(extractFrom(participant), role);
                    }
                }
            }

            if (!participant.equals(xmppRoom.getChat()
                    .getRoom())) {
                this.joined(participant);
                if (this.sessionId.equals(MockMSRPChatManager.getInstance().getOwnRoomId())) {
                    MockMSRPChatManager.getInstance().notifyOwnRoomJoined(this);
                }
            }
        }
    }

    /**
     * Adds the participant only if they are not already present, are not the local user, and, for
     * a guest, have a known name. The system line is written only once hasShownInChatMessage is
     * true. The name is chosen from the address book first, then the contact, then the guest name,
     * then the raw id, and is HTML-encoded before the bold tags are added.
     */
    @Override
    public void joined(String participant) {
        ClientCommonApplication application = ClientCommonApplication.getInstance();
        participant = extractFrom(participant);

        if (!isOccupant(participant)
                && !participant.equals(application.getUCConfiguration().getXmppUserName())
                && ((!isGuestOccupant(participant)) || hasGuestData(participant))) {

            addOccupant(participant);

            if (hasShownInChatMessage) {
                Message m = new Message();
                XMPPContact contact = application.getXmppContactManager().findContactByXmppUri(participant);
                String senderDisplayName = participant;

                ArrayList<ExtendedContact> contactsForJid = application.getXmppContactManager().getAddressbook().
                        getContactsByJid(participant);
                if (contactsForJid != null && !contactsForJid.isEmpty()) {
                    senderDisplayName = contactsForJid.get(0).getDisplayName();
                } else if (contact != null) {
                    senderDisplayName = contact.getDisplayName();
                } else if (isGuestOccupant(participant)) {
                    senderDisplayName = getGuestOccupant(participant);
                }
                DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
                Date timeNow = new Date();
                final StringBuilder message = new StringBuilder(100);
                message.append("<b>").append(TextUtils.htmlEncode(String.valueOf(senderDisplayName))).
                        append("</b> ").append(application.getString(R.string.joined_chat)).
                        append(" ").append(timeFormat.format(timeNow));
                m.setFrom(sessionId);
                DBMessage dbMessage = application.getXmppManager().createMessage(message.toString(), sessionId, true, null, m.getPacketID(), true);
                application.getXmppManager().archiveMessageForRoom(dbMessage, sessionId);

                MockMSRPChatManager.getInstance().notifyChatChanged();
                MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this, dbMessage);
            }
        }
    }

    /**
     * For room "room@conf" and participant "room@conf/alice@x", this returns "alice@x", where the
     * +1 skips the "/". The bare room address and strings not containing it are returned
     * unchanged.
     */
    private String extractFrom(String participant) {
        String from;

        if (participant.contains(xmppRoom.getChat().getRoom())
                && !participant.equals(xmppRoom.getChat().getRoom())) {
            from = participant.substring(participant.indexOf(xmppRoom.getChat().getRoom())
                    + xmppRoom.getChat().getRoom().length() + 1);
        } else {
            from = participant;
        }
        return from;
    }

    /**
     * Unlike joined, this always writes the "left" line. When the local user leaves, occupants are
     * cleared and listeners detached, but the chat reference stays so that isDifferentChat can
     * still compare it.
     */
    @Override
    public void left(String participant) {
        ClientCommonApplication application = ClientCommonApplication.getInstance();
        Message m = new Message();
        participant = extractFrom(participant);

        removeOccupant(participant);

        if (participant.equals(application.getUCConfiguration().getXmppUserName())) {
            occupants.clear();

            if (xmppRoom.getChat() != null) {
                xmppRoom.getChat().removeMessageListener(messageListener);
                xmppRoom.getChat().removeInvitationRejectionListener(this);
                xmppRoom.getChat().removeParticipantStatusListener(this);
                xmppRoom.getChat().removeSubjectUpdatedListener(this);
                xmppRoom.getChat().removeParticipantListener(this);

            }
        }
        XMPPContact contact = application.getXmppContactManager().findContactByXmppUri(participant);
        String senderDisplayName = participant;

        ArrayList<ExtendedContact> contactsForJid = application.getXmppContactManager().getAddressbook().
                getContactsByJid(participant);
        if (contactsForJid != null && !contactsForJid.isEmpty()) {
            senderDisplayName = contactsForJid.get(0).getDisplayName();
        } else if (contact != null) {
            senderDisplayName = contact.getDisplayName();
        } else if (isGuestOccupant(participant) && hasGuestData(participant)) {
            senderDisplayName = getGuestOccupant(participant);
        }

        DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        Date timeNow = new Date();
        final StringBuilder message = new StringBuilder(100);
        message.append("<b>").append(TextUtils.htmlEncode(String.valueOf(senderDisplayName))).
                append("</b> ").append(application.getString(R.string.left_chat)).
                append(" ").append(timeFormat.format(timeNow));
        m.setFrom(sessionId);
        DBMessage dbMessage = application.getXmppManager().createMessage(message.toString(), sessionId, true, null, m.getPacketID(), true);

        application.getXmppManager().archiveMessageForRoom(dbMessage, sessionId);

        if (participant.equals(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName())) {
            // If this room is not the open chat, the user is taken out fully and shown the kicked
            // message. If it is the open chat, only screen sharing is stopped.
            if (isDifferentChat()) {
                setLastMessage(null);
                leaveRoom();

                BackgroundToast.show(ClientCommonApplication.getInstance(),
                        ClientCommonApplication.getInstance().getString(R.string.group_chat_participant_kicked_message));
            } else {
                handleSharingOnRoomExit();
            }
        }


        MockMSRPChatManager.getInstance().notifyChatChanged();
        MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this, dbMessage);
    }

    @Override
    public void kicked(String participant, String actor, String reason) {
    }

    @Override
    public void subjectUpdated(String subject, String from) {
    }

    /**
     * True when no chat is open, the open chat is not a group chat, or its room chat object is not
     * equal to this one.
     */
    @Override
    public boolean isDifferentChat() {
        ChatBean currentChat = MockMSRPChatManager.getInstance().getCurrentChat();
        return currentChat == null || !(currentChat instanceof GroupChatBean)
                || !(xmppRoom.getChat().equals(((GroupChatBean) currentChat).getXmppRoom().getChat()));
    }

    /**
     * Duplicates are allowed, and removePendingMessage removes only the first equal entry.
     */
    public void addPendingMessage(String message) {
        pendingMessages.add(message);
    }

    public void removePendingMessage(String message) {
        pendingMessages.remove(message);
    }

    /**
     * Sends each pending body as a groupchat message to the room address, from the configured
     * user. A failure on one message is swallowed so the rest are still tried, and the list is not
     * emptied here.
     */
    public synchronized void resumeSession() {
        if (xmppRoom != null) {
            Message sendMessage;

            for (String message : pendingMessages) {
                try {
                    sendMessage = new Message(xmppRoom.getChat().getRoom(), Message.Type.groupchat);
                    sendMessage.setBody(message);
                    String xmppUserName = XMPPConnector.getInstance(ClientCommonApplication.getInstance()).getConfig().getUser();
                    sendMessage.setFrom(xmppUserName);
                    xmppRoom.getChat().sendMessage(sendMessage);
                } catch (Exception e) {

                }
            }
        }
    }

    public Date getLastChatMessageTime() {
        return lastChatMessageTime;
    }

    public void setLastChatMessageTime(Date lastChatMessageTime) {
        this.lastChatMessageTime = lastChatMessageTime;
    }

    public boolean isGuestOccupant(String participant) {
        return StringUtils.parseServer(participant).equals(ClientCommonApplication
                .getInstance().getUCConfiguration().getGuestClientDomain());
    }

    public String getGuestOccupant(String jid) {
        return guestOccupantNames.get(jid);
    }

    public boolean hasGuestData(String jid) {
        return guestOccupantNames.containsKey(jid);
    }

    public boolean hasShownInChatMessage() {
        return this.hasShownInChatMessage;
    }

    public void setHasShownInChatMessage(boolean hasShownInChatMessage) {
        this.hasShownInChatMessage = hasShownInChatMessage;
    }

    /**
     * Stores the text as an archived room message with a fresh packet id, then notifies the list
     * and history views.
     */
    @Override
    public void addSystemMessage(String message) {
        Message m = new Message();
        XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
        DBMessage systemMessage = xmppManager.createMessage(message, sessionId, true, null, m.getPacketID(), true);
        xmppManager.archiveMessageForRoom(systemMessage, sessionId);

        MockMSRPChatManager.getInstance().notifyChatChanged();
        MockMSRPChatManager.getInstance().notifyChatHistoryChanged(this, systemMessage);
    }
}
