/*
 * Holds five string constants naming configuration tags; as interface fields they are implicitly
 * public, static and final.
 */
package com.belrito.android.common.configuration;

public interface UCConfigurationElements {
	public static final String TAG_ALWAYS_ASK = "always-ask";
	public static final String TAG_CALL_BACK = "call-back";
	public static final String TAG_CALL_THROUGH = "call-through";
	public static final String TAG_MOBILE_CALL = "mobile-call";
	public static final String TAG_SIP_CALL = "sip-call";
}
