package com.belrito.android.xsilibrary.core;

/**
 * The details of one of the user's calls, as the XSI Call document gives them.
 * 
 */
public class CallsCallDetailsData {

	/**
	 * Plain holder of the server's values. Every field is null until set, and personality and
	 * state are kept as text, not checked.
	 */
	private String callId;

	private String personality;

	private String state;

	private String remoteAddress;

	private String remoteName;

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	/**
	 * @return "Originator", "Terminator" or "Click-to-Dial".
	 */
	public String getPersonality() {
		return personality;
	}

	public void setPersonality(String personality) {
		this.personality = personality;
	}

	/**
	 * @return "Alerting", "Active", "Held", "Released" ...
	 */
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}
}
