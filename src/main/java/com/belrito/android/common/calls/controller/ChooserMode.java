/*
 * Holds a serializable pending choice of call kind, request kind and an optional call id; any call
 * type other than NONE marks the mode as active until it is reset.
 */
package com.belrito.android.common.calls.controller;

import java.io.Serializable;

public class ChooserMode implements Serializable{

	private static final long serialVersionUID = -3845236737987778144L;

	public static final int CALL_TYPE_NONE = 0;
	public static final int CALL_TYPE_XSI = 1;
	public static final int CALL_TYPE_SIP = 2;
	
	public static final int REQUEST_NEW_CALL = 1;
	public static final int REQUEST_TRANSFER = 2;
	public static final int REQUEST_CONFERENCE = 3;
	
	private int callType = CALL_TYPE_NONE;
	private int requestType;
	/**
	 * Starts at -1, and the two-argument setter puts it back to -1.
	 */
	private int callId = -1;
	
	public boolean isModeChooser() {
		return callType != CALL_TYPE_NONE;
	}

	public int getCallId() {
		return callId;
	}

	/**
	 * Clears only the call type; requestType and callId keep their old values until the next
	 * setModeChooser.
	 */
	public void resetModeChooser() {
		callType = CALL_TYPE_NONE;

	}

	public void setModeChooser(int callType, int requestType) {
		this.setModeChooser(callType, requestType, -1);
	}

	public void setModeChooser(int callType, int requestType, int callId) {
		this.callType = callType;
		this.requestType = requestType;
		this.callId = callId;
	}

	public int getCallType() {
		return this.callType;
	}

	public int getRequestType() {
		return this.requestType;
	}

}
