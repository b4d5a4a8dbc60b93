/*
 * Holds the license flags that LicenseManager fills from server settings. Every boolean starts
 * false, and the call center string starts null until it is set.
 */
package com.belrito.android.common.module;

public class License {

	private boolean isAudioEnabled;
	private boolean isVideoEnabled;
	private boolean isUvsAudioEnabled;
	private boolean isUvsVideoEnabled;
	/**
	 * LicenseManager stores either an accepted call center tier or an empty string here; it is
	 * null only before the first populate.
	 */
	private String callCenterLicense;
	private boolean isScreenSharingEnabled;
	private boolean isBasicCallLogEnabled;
	private boolean isEnhancedCallLogEnabled;

	public boolean isAudioEnabled() {
		return isAudioEnabled;
	}

	public void setAudioEnabled(boolean isAudioEnabled) {
		this.isAudioEnabled = isAudioEnabled;
	}

	public boolean isVideoEnabled() {
		return isVideoEnabled;
	}

	public void setVideoEnabled(boolean isVideoEnabled) {
		this.isVideoEnabled = isVideoEnabled;
	}

	public boolean isUvsAudioEnabled() {
		return isUvsAudioEnabled;
	}

	public void setUvsAudioEnabled(boolean isUvsAudioEnabled) {
		this.isUvsAudioEnabled = isUvsAudioEnabled;
	}

	public boolean isUvsVideoEnabled() {
		return isUvsVideoEnabled;
	}

	public void setUvsVideoEnabled(boolean isUvsVideoEnabled) {
		this.isUvsVideoEnabled = isUvsVideoEnabled;
	}

	public String getCallCenterLicense() {
		return callCenterLicense;
	}

	public void setCallCenterLicense(String callCenterLicense) {
		this.callCenterLicense = callCenterLicense;
	}

	public boolean isScreenSharingEnabled() {
		return isScreenSharingEnabled;
	}

	public void setScreenSharingEnabled(boolean isScreenSharingEnabled) {
		this.isScreenSharingEnabled = isScreenSharingEnabled;
	}

	public boolean isBasicCallLogEnabled() {
		return isBasicCallLogEnabled;
	}

	public void setBasicCallLogEnabled(boolean isBasicCallLogEnabled) {
		this.isBasicCallLogEnabled = isBasicCallLogEnabled;
	}

	public boolean isEnhancedCallLogEnabled() {
		return isEnhancedCallLogEnabled;
	}

	public void setEnhancedCallLogEnabled(boolean isEnhancedCallLogEnabled) {
		this.isEnhancedCallLogEnabled = isEnhancedCallLogEnabled;
	}

}
