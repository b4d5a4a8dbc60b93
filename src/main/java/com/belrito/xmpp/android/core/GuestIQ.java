/*
 * Models a guest-client request for a chat room and serializes it as a query element whose content
 * depends on status. REQUESTED sends the guest's names and a timeout, ALLOWED sends only an accept
 * flag, and DENIED sends the names followed by an auth error. The room ID is written in every
 * case. The class keeps its own from field, and equals and hashCode use only room ID, sender and
 * status.
 */
package com.belrito.xmpp.android.core;

import java.io.Serializable;

import org.jivesoftware.smack.packet.IQ;

public class GuestIQ extends IQ implements Serializable {

	private static final long serialVersionUID = -8132220708847180259L;

	public final String NAMESPACE = "urn:xmpp:belrito:guestclient:query";

	public static final int STATUS_REQUESTED = 0;

	public static final int STATUS_ALLOWED = 1;

	public static final int STATUS_DENIED = 2;

	private String firstName = "";

	private String lastName = "";

	private String roomID = "";

	/**
	 * Written only when the status is REQUESTED.
	 */
	private int timeout = 120;

	private int status = STATUS_REQUESTED;

	/**
	 * Used by the overridden getFrom and setFrom in place of the sender held by the IQ base class.
	 */
	private String from;

	public GuestIQ() {
		super();
	}

	@Override
	public String getFrom() {
		return from;
	}

	@Override
	public void setFrom(String from) {
		this.from = from;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();

		sb.append("<query xmlns='").append(NAMESPACE).append("'>");

		if (STATUS_ALLOWED == status) {
			sb.append("<accept>true</accept>");
		} else {
			sb.append("<firstname>").append(firstName)
					.append("</firstname><lastname>").append(lastName)
					.append("</lastname>");

			if (status == STATUS_REQUESTED) {
				sb.append("<timeout>").append(timeout).append("</timeout>");
			}
		}

		sb.append("<mucroom>").append(roomID).append("</mucroom></query>");

		// The error element is appended after the closing query tag, so it sits beside the query
		// rather than inside it.
		if (STATUS_DENIED == status) {
			sb.append(" <error type=\"auth\">")
					.append("<not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>")
					.append("</error>");
		}

		return sb.toString();
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getRoomID() {
		return roomID;
	}

	public void setRoomID(String roomID) {
		this.roomID = roomID;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o != null && o instanceof GuestIQ) {
			GuestIQ other = (GuestIQ) o;

			// Precondition: from must be set on this instance, because equals is called on it.
			result = roomID.equals(other.roomID) && from.equals(other.from)
					&& status == other.status;
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Adds the three hashes to 17, using the same fields as equals so equal objects hash
		// alike. For example, status ALLOWED adds 1.
		int hashcode = 17;
		hashcode += roomID.hashCode();
		hashcode += from.hashCode();
		hashcode += status;

		return hashcode;
	}

}
