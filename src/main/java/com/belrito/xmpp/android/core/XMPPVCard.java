/*
 * Holds a contact's SIP URI and its room and call ids, built either directly or from an
 * ExtendedVCard whose two id fields are Base64-decoded on the way in. Cards compare by all three
 * strings, so two cards with the same values are equal.
 */
package com.belrito.xmpp.android.core;

import android.text.TextUtils;
import android.util.Base64;

/**
 * The values of a contact's vCard that the client keeps: its SIP URI and the ids of its own chat room
 * and conference call (decoded).
 */
public class XMPPVCard {

	private String sipUri;

	private String roomId;

	private String callId;

	public XMPPVCard(String sipUri, String roomId, String callId) {
		this.sipUri = sipUri;
		this.roomId = roomId;
		this.callId = callId;
	}

	public XMPPVCard(ExtendedVCard vCard) {
		this(vCard.getSipUri(), decode(vCard.getChatRoomId()), decode(vCard.getCallRoomId()));
	}

	/**
	 * Empty or null input is returned as is, and input that is not valid Base64 makes the decoder
	 * throw and is also returned unchanged, so a plain id passes through.
	 */
	private static String decode(String encoded) {
		if (TextUtils.isEmpty(encoded)) {
			return encoded;
		}
		try {
			return new String(Base64.decode(encoded, Base64.NO_WRAP));
		} catch (IllegalArgumentException e) {
			return encoded;
		}
	}

	public String getSipUri() {
		return sipUri;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getCallId() {
		return callId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof XMPPVCard)) {
			return false;
		}
		XMPPVCard other = (XMPPVCard) o;
		return TextUtils.equals(sipUri, other.sipUri) && TextUtils.equals(roomId, other.roomId)
				&& TextUtils.equals(callId, other.callId);
	}

	@Override
	public int hashCode() {
		return (sipUri + "|" + roomId + "|" + callId).hashCode();
	}
}
