package com.belrito.android.xsilibrary.core;

/**
 * The call that the server started for a click-to-dial (call back) request.
 * 
 */
public class CallInfoData {

	/**
	 * Both ids are fixed at construction and returned as given, which may be null.
	 */
	private final String callId;

	private final String externalTrackingId;

	public CallInfoData(String callId, String externalTrackingId) {
		this.callId = callId;
		this.externalTrackingId = externalTrackingId;
	}

	public String getCallId() {
		return callId;
	}

	public String getExternalTrackingId() {
		return externalTrackingId;
	}
}
