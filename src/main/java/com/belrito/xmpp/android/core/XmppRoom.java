package com.belrito.xmpp.android.core;

import com.belrito.xmpp.android.core.util.RoomBridgeData;

import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * This class will represents a room data.
 */
public class XmppRoom {


	/**
	 * Type of an ad hoc room.
	 */
	public final static String ADD_HOC_ROOM_TYPE = "add_hoc_room_type";

	/**
	 * Type of a members only room.
	 */
	public final static String MEMBERS_ONLY_ROOM_TYPE = "members_only_room_type";

	/**
	 * Type of a persistent room.
	 */
	public final static String PERSISTENT_ROOM_TYPE = "persistent_room_type";


	/**
	 * The chat instance that will be used to send and receive data.
	 */
	private MultiUserChat chat;

	/**
	 * Create bridge data instance that contains the additional needed data for the chats.
	 */
	private RoomBridgeData data;

	/**
	 * The name that will be the nickname of the room instance.
	 */
	private String roomName;

	/**
	 * The type is one of ADD_HOC_ROOM_TYPE, MEMBERS_ONLY_ROOM_TYPE and
	 * PERSISTENT_ROOM_TYPE.
	 */
	private String roomType;

	/**
	 * The JID of this {@link XmppRoom}.
	 */
	private String roomJid;

	/**
	 * data is created up front, so getData returns null only after setData(null).
	 */
	public XmppRoom() {
		data = new RoomBridgeData();
	}
	
	/**
	 * Get the chat instance that will represent the XmppRoom.
	 */
	public MultiUserChat getChat() {
		return chat;
	}

	/**
	 * Set the chat instance that will represent the XmppRoom.
	 * 
	 * @param chat
	 *            The chat instance that will represent the room.
	 */
	public void setChat(MultiUserChat chat) {
		// chat stays null until this is called. Callers of getChat must be ready for that.
		this.chat = chat;
	}

	/**
	 * Get the room name.
	 */
	public String getRoomName() {
		return roomName;
	}

	/**
	 * Set the room name.
	 * 
	 * @param roomName
	 *            A name for the new {@link XmppRoom}.
	 */
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	/**
	 * Get the type of the {@link XmppRoom}.
	 */
	public String getRoomType() {
		return roomType;
	}

	/**
	 * Set the new room's type.
	 * 
	 * @param roomType
	 *            option for the new room's type.
	 */
	public void setRoomType(String roomType) {
		// Any string is accepted. Nothing checks it against the three type constants.
		this.roomType = roomType;
	}

	/**
	 * Get the room JID.
	 */
	public String getRoomJid() {
		return roomJid;
	}

	/**
	 * Set the new room's JID.
	 * 
	 * @param roomJid
	 *            The room's new JID.
	 */
	public void setRoomJid(String roomJid) {
		this.roomJid = roomJid;
	}

	/**
	 * Get the stored bridge data for the current room instance.
	 */
	public RoomBridgeData getData() {
		return data;
	}
	
	/**
	 * Set the stored bridge data for the current room instance.
	 * 
	 * @param data The stored bridge data for the current room instance.
	 */
	public void setData(RoomBridgeData data) {
		// Replaces the instance created in the constructor. The old one is no longer referenced
		// from this room.
		this.data = data;
	}
}
