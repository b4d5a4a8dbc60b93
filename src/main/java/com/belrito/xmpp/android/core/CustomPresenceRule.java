package com.belrito.xmpp.android.core;

import java.io.Serializable;

/**
 * One custom presence rule: the action (with its parameter) the server applies while the user is in
 * the given presence state. Sent and received in {@link CustomPresenceRulesIQ}.
 */
public class CustomPresenceRule implements Serializable {

	/**
	 * Rules travel serialized in a command's extras, so this fixed id lets them be read back with
	 * this class.
	 */
	private static final long serialVersionUID = 1L;

	private String presenceState;

	private String action;

	/**
	 * Starts as "" so that a rule without a parameter still gives an empty string. The state and
	 * action start as null.
	 */
	private String param = "";

	public String getPresenceState() {
		return presenceState;
	}

	public void setPresenceState(String presenceState) {
		this.presenceState = presenceState;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}
}
