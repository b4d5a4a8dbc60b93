package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The vCard (vcard-temp) with the client's own fields: the SIP URI, the Base64-encoded ids of the
 * user's own chat room and conference call, the web collaboration URL and the PRODID time stamp
 * of the last change.
 */
public class ExtendedVCard extends VCard {

	/**
	 * The names of the client's own elements on the card.
	 */
	private static final String FIELD_SIP_URI = "SIPURI";

	private static final String FIELD_CHAT_ROOM_ID = "CHATROOMID";

	private static final String FIELD_CALL_ROOM_ID = "CALLROOMID";

	private static final String FIELD_WEBCOLLAB_URL = "WEBCOLLABURL";

	private static final String FIELD_PRODID = "PRODID";

	public String getSipUri() {
		// value() never returns null: a missing field reads as "".
		return value(FIELD_SIP_URI);
	}

	public void setSipUri(String sipUri) {
		set(FIELD_SIP_URI, sipUri);
	}

	public String getChatRoomId() {
		return value(FIELD_CHAT_ROOM_ID);
	}

	public void setMyRoomId(String encodedRoomId) {
		set(FIELD_CHAT_ROOM_ID, encodedRoomId);
	}

	public String getCallRoomId() {
		return value(FIELD_CALL_ROOM_ID);
	}

	/**
	 * The call room field holds the encoded conference number.
	 */
	public void setMyRoomConferencNumber(String encodedNumber) {
		set(FIELD_CALL_ROOM_ID, encodedNumber);
	}

	public String getWebcollabUrl() {
		return value(FIELD_WEBCOLLAB_URL);
	}

	public void setProdID(String prodID) {
		set(FIELD_PRODID, prodID);
	}

	/**
	 * Stores the values of the user's own room at once.
	 */
	public void saveConfValues(String encodedRoomId, String callId, String webcollabUrl) {
		// Each value goes through set(): an empty value only changes a field that is already
		// present.
		setMyRoomId(encodedRoomId);
		setMyRoomConferencNumber(callId);
		set(FIELD_WEBCOLLAB_URL, webcollabUrl);
	}

	/**
	 * Loads the own card. Smack's parser reads the photo's BINVAL only, not PHOTO as a field to write: it is set again
	 * (with the type the app saves its photos with), so that the card saved again keeps it. A card the server has
	 * not yet lacks the FN (empty without names) that Smack's parser gives every card it reads back: it is added,
	 * so that the card saved matches the card read back.
	 */
	@Override
	public void load(Connection connection) throws XMPPException {
		super.load(connection);
		if (getAvatar() != null) {
			setAvatar(getAvatar(), "image/png");
		}
		if (getField("FN") == null) {
			setField("FN", "");
		}
	}

	/**
	 * Sets the avatar from its Base64 form.
	 */
	public void setAvatar(String base64Avatar, String mimeType) {
		setAvatar(StringUtils.decodeBase64(base64Avatar), mimeType);
	}

	/**
	 * Sets a field; an empty value is left out unless the field is set already, as the server returns the card
	 * without empty fields and the saved card is compared with the returned one.
	 */
	private void set(String field, String value) {
		// && binds tighter than ||, so this reads as (value non-empty) or (field already present).
		if (value != null && value.length() > 0 || getField(field) != null) {
			setField(field, value);
		}
	}

	private String value(String field) {
		String value = getField(field);
		return value == null ? "" : value;
	}
}
