package com.belrito.android.common.calls.controller;

/**
 * A participant of a conference call, shown with its label and number. It is the chat room
 * participant ({@link com.belrito.android.xmpp.ParticipantData}) with the number as its address.
 */
public class ParticipantData extends com.belrito.android.xmpp.ParticipantData {

	public ParticipantData(String label, String number) {
		// The number is stored as the contact URI and the label as the contact name, with no
		// presence id; the getters read them back from there.
		super(number, NO_PRESENCE_ID, label);
	}

	public String getLabel() {
		return getContactName();
	}

	public String getNumber() {
		return getContactUri();
	}
}
