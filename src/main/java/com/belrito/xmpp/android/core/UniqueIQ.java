/*
 * Serializes an IQ child element named unique whose text is the stored unique ID, which is empty
 * by default.
 */
package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.packet.IQ;

public class UniqueIQ extends IQ {

	public final String NAMESPACE = "http://jabber.org/protocol/muc#unique";

	private String unique = "";

	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();

		// The ID is appended as is, with no escaping at this point.
		sb.append("<unique xmlns='").append(NAMESPACE).append("'>")
				.append(unique).append("</unique>");

		return sb.toString();
	}

	public String getUniqueId() {
		return unique;
	}

	public void setUniqueId(String unique) {
		this.unique = unique;
	}

}
