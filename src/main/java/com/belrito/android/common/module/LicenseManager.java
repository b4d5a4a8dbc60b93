/*
 * Answers whether a feature may be used by combining the stored License flags with the current
 * UCConfiguration, runtime permissions and device capabilities. populateLicenses and setLicense
 * write the flags. The query methods read the configuration again on each call, so their answers
 * can change without repopulating. One lazily created instance is shared by all callers.
 */
package com.belrito.android.common.module;

import android.hardware.Camera;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;

import org.belrito.common.application.ClientCommonApplication;

public class LicenseManager {

	private static final String TAG = Log.getTagClient(LicenseManager.class);

	private static LicenseManager instance;

	private License license;

	private LicenseManager() {
		license = new License();
		Log.started(TAG, "LicenseManager()#");
	}

	public static LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}

		return instance;
	}

	/**
	 * Anything other than the three accepted tiers, null included, is stored as an empty string,
	 * so isCallCenterLicensed reports false. A match keeps the caller's casing.
	 */
	private void setCallCenterLicense(String callCenterLicense) {
		if (isValidCallCenterLicense(callCenterLicense)) {
			license.setCallCenterLicense(callCenterLicense);
		} else {
			license.setCallCenterLicense("");
		}
	}

	private boolean isValidCallCenterLicense(String callCenterLicense) {
		return ("Call Center - Basic".equalsIgnoreCase(callCenterLicense)
				|| "Call Center - Standard".equalsIgnoreCase(callCenterLicense) || "Call Center - Premium"
					.equalsIgnoreCase(callCenterLicense));
	}

	/**
	 * The video product implies audio. Any other string, null included, clears both.
	 * populateLicenses does not touch these two flags.
	 */
	public void setLicense(String license) {
		if ("broadtouch business communicator mobile - audio".equalsIgnoreCase(license)) {
			this.license.setAudioEnabled(true);
			this.license.setVideoEnabled(false);
		} else if ("broadtouch business communicator mobile - video".equalsIgnoreCase(license)) {
			this.license.setAudioEnabled(true);
			this.license.setVideoEnabled(true);
		} else {
			this.license.setAudioEnabled(false);
			this.license.setVideoEnabled(false);
		}
	}

	/**
	 * Same pattern as setLicense: Collaborate-Video enables both UVS flags, and any other value
	 * clears both.
	 */
	private void setUvsLicense(String uvsLicense) {
		if ("Collaborate-Audio".equalsIgnoreCase(uvsLicense)) {
			this.license.setUvsAudioEnabled(true);
			this.license.setUvsVideoEnabled(false);
		} else if ("Collaborate-Video".equalsIgnoreCase(uvsLicense)) {
			this.license.setUvsAudioEnabled(true);
			this.license.setUvsVideoEnabled(true);
		} else {
			this.license.setUvsAudioEnabled(false);
			this.license.setUvsVideoEnabled(false);
		}
	}

	private void setScreenSharingLicensed(boolean licenseExists) {
		this.license.setScreenSharingEnabled(licenseExists);
	}

	private void setBasicCallLogLicensed(boolean licenseExists) {
		this.license.setBasicCallLogEnabled(licenseExists);
	}

	private void setEnhancedCallLogLicensed(boolean licenseExists) {
		this.license.setEnhancedCallLogEnabled(licenseExists);
	}

	/**
	 * Needs the base audio license and the UVS room type as well as a UVS license flag.
	 */
	public boolean isUvsAudioLicensed() {
		UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
		return isAudioLicensed() && config != null && "UVS".equals(config.getMyRoomType())
				&& (license.isUvsAudioEnabled() || license.isUvsVideoEnabled());
	}

	public boolean isUvsVideoLicensed() {
		UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
		return isVideoLicensed() && config != null && "UVS".equals(config.getMyRoomType())
				&& license.isUvsVideoEnabled();
	}

	public boolean isScreenSharingLicensed() {
		boolean isScreenSharingLicensed = false;
		UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
		if (configuration != null && configuration.isScreenSharingEnabled()) {
			isScreenSharingLicensed = license.isScreenSharingEnabled();
		}

		return isScreenSharingLicensed;
	}

	/**
	 * A video license also counts as audio. The configuration must have audio enabled and SIP
	 * credentials.
	 */
	public boolean isAudioLicensed() {
		boolean isAudioLicensed = false;
		UCConfiguration ucConfg = ClientCommonApplication.getInstance().getUCConfiguration();
		if (ucConfg != null && ucConfg.isAudioEnabled() && ucConfg.hasSipCredentials()) {
			isAudioLicensed = (license.isAudioEnabled() || license.isVideoEnabled());
		}

		return isAudioLicensed;
	}

	/**
	 * Adds the video call permission check to hasVideoLicense.
	 */
	public boolean isVideoLicensed() {
		boolean isVideoLicensed = false;

		if (hasVideoLicense()) {
			if (ClientCommonApplication.getInstance().getPermissionManager().hasVideoCallPermissions()) {
				isVideoLicensed = true;
			}
		}

		return isVideoLicensed;
	}

	/**
	 * Needs at least one camera on the device, so a licensed account on a camera-less device gets
	 * false.
	 */
	public boolean hasVideoLicense() {
		boolean isVideoLicensed = false;
		UCConfiguration ucConfg = ClientCommonApplication.getInstance().getUCConfiguration();
		if (null != ucConfg) {
			if (ucConfg.isVideoEnabled() && ucConfg.hasSipCredentials() && (Camera.getNumberOfCameras() > 0)) {
				isVideoLicensed = license.isVideoEnabled();
			}
		}

		return isVideoLicensed;
	}

	/**
	 * No license flag is read; chat depends only on configuration and XMPP.
	 */
	public boolean isChatLicensed() {
		boolean isLicensed = false;
		UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
		if (config != null && config.isChatEnabled() && isXMPPEnabled()) {
			isLicensed = true;
		}

		return isLicensed;
	}

	public boolean isXMPPEnabled() {
		boolean isXMPPEnabled = false;
		UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
		if (config != null && config.getChatType().equals("xmpp") && config.hasXmppCredentials()) {
			isXMPPEnabled = true;
		}

		return isXMPPEnabled;
	}

	public boolean isGroupChatLicensed() {
		boolean isPreAuthorized = false;
		UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
		if (isXMPPEnabled() && config != null && config.areRoomsEnabled()) {
			isPreAuthorized = true;
		}

		return isPreAuthorized;
	}

	public boolean isBasicCallogsLicensed() {
		boolean isPreAuthorized = false;

		UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
		if (config != null && config.isCallLogsEnabled()) {
			isPreAuthorized = license.isBasicCallLogEnabled();
		}

		return isPreAuthorized;
	}

	public boolean isEnhancedCallogsLicensed() {
		boolean isPreAuthorized = false;
		UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
		// Enhanced logs need both the general and the enhanced call log switches.
		if (config != null && config.isCallLogsEnabled() && config.isEnhancedCallLogsEnabled()) {
			isPreAuthorized = license.isEnhancedCallLogEnabled();
		}

		return isPreAuthorized;
	}

	public boolean isCallCenterLicensed() {
		return !StringUtils.isEmpty(license.getCallCenterLicense());
	}

	public String getCallCenterLicense() {
		return license.getCallCenterLicense();
	}

	/**
	 * Short-circuits in the order shown, so the later checks run only when the earlier ones fail.
	 */
	public boolean canCall() {
		return canCallVoip() || canCallVideo() || canCallBack() || canCallThrough() || canCallMobile();
	}

	public boolean canCallVoip() {
		boolean canCall = false;
		// The direct getUCConfiguration call is reached only after isAudioLicensed has found a
		// non-null configuration.
		if (ClientCommonApplication.getInstance().getPermissionManager().hasVoipCallPermissions() && isAudioLicensed()
				&& ClientCommonApplication.getInstance().isSipEnabled()
				&& ClientCommonApplication.getInstance().getUCConfiguration().isVoipShown()) {
			canCall = true;
		}

		return canCall;
	}

	public boolean canCallVideo() {
		boolean canCall = false;
		if (ClientCommonApplication.getInstance().isSipEnabled() && isVideoLicensed()) {
			canCall = true;
		}

		return canCall;
	}

	/**
	 * Depends on call settings and configuration only, not on any license flag.
	 */
	public boolean canCallBack() {
		boolean canCall = false;
		CallSettings callSettings = CallSettings.getInstance();
		if (callSettings.canCallBack() && ClientCommonApplication.getInstance().getUCConfiguration().isCallBackShown()) {
			canCall = true;
		}

		return canCall;
	}

	public boolean canCallThrough() {
		boolean canCall = false;
		CallSettings callSettings = CallSettings.getInstance();
		if (ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions()) {
			if (callSettings.canCallThrough()
					&& ClientCommonApplication.getInstance().getUCConfiguration().isCallThroughShown()) {
				canCall = true;
			}
		}

		return canCall;
	}

	public boolean canCallMobile() {
		boolean canCall = false;
		// Needs the mobile call permission, device telephony capability and circuit-switched calls
		// enabled in the configuration.
		if (ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions()
				&& ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance())
				&& ClientCommonApplication.getInstance().getUCConfiguration().isCallsCircuitSwitchedEnabled()) {
			canCall = true;
		}

		return canCall;
	}

	/**
	 * If some license string is null, the license is considered as disabled
	 */
	public void populateLicenses(CallSettingsData callSettingsData) {
		// Every field except base audio and video is overwritten on each call, so stale values are
		// not kept.
		if (callSettingsData != null) {

			String uvsLicense = callSettingsData.getBusinessCommunicatorUVSLicense();
			setUvsLicense(uvsLicense);

			boolean screenSharingLicensed = callSettingsData.hasScreenSharingLicense();
			setScreenSharingLicensed(screenSharingLicensed);

			boolean basicCallLogsLicensed = callSettingsData.hasBasicCallLogsLicense();
			setBasicCallLogLicensed(basicCallLogsLicensed);

			boolean enhancedCallLogsLicensed = callSettingsData.hasEnhancedCallLogsLicense();
			setEnhancedCallLogLicensed(enhancedCallLogsLicensed);

			String callControlLicense = callSettingsData.getCallControlLicense();
			setCallCenterLicense(callControlLicense);
		} else {
			// Passing null to the setters clears the UVS flags and empties the call center tier.
			setUvsLicense(null);
			setScreenSharingLicensed(false);
			setBasicCallLogLicensed(false);
			setEnhancedCallLogLicensed(false);
			setCallCenterLicense(null);
		}
	}

}
