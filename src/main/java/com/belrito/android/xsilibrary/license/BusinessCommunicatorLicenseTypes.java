/*
 * Fixed license name strings in three groups: mobile tiers (video, audio and a plain chat name),
 * collaboration tiers (video, audio, none) and call center tiers (basic, standard, premium),
 * matched as exact text.
 */
package com.belrito.android.xsilibrary.license;

public interface BusinessCommunicatorLicenseTypes {
	String	LICENSE_VIDEO_MOBILE = "broadtouch business communicator mobile - video";
	String	LICENSE_AUDIO_MOBILE = "broadtouch business communicator mobile - audio";
	String	LICENSE_CHAT_MOBILE = "broadtouch business communicator mobile";

	String	LICENSE_VIDEO_UVS = "Collaborate-Video";
	String	LICENSE_AUDIO_UVS = "Collaborate-Audio";
	String	LICENSE_NO_UVS = "Collaborate-None";
	
	String	LICENSE_CALL_CENTER_BASIC = "Call Center - Basic";
	String	LICENSE_CALL_CENTER_STANDARD = "Call Center - Standard";
	String	LICENSE_CALL_CENTER_PREMIUM = "Call Center - Premium";
}
