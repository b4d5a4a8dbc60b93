/*
 * Mutable holder that pairs a full JID with a group chat support flag and an optional location;
 * each getter returns what its setter last stored, with no checks.
 */
package com.belrito.android.xmpp;

public class FullJIDInfo {
	// The user's full JID (jid/resource)
	private String fullJID;
	private boolean isGroupChatSupported;
	private GeoLocation geolocation;

	public String getFullJID() {
		return fullJID;
	}

	public void setFullJID(String fullJID) {
		this.fullJID = fullJID;
	}
	
	public boolean isGroupChatSupported() {
		return isGroupChatSupported;
	}
	
	public void setGroupChatSupported(boolean isGroupChatSupported) {
		this.isGroupChatSupported = isGroupChatSupported;
	}
	
	public GeoLocation getGeolocation() {
		return geolocation;
	}
	
	public void setGeolocation(GeoLocation geolocation) {
		this.geolocation = geolocation;
	}

}
