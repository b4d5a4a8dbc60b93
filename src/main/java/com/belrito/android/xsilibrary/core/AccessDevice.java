package com.belrito.android.xsilibrary.core;

/**
 * One access device of the user, as listed in the XSI AccessDevices document
 * (profile/Device). Its device-type URL is where the device's configuration file
 * is downloaded from, with the device's own credentials.
 */
public class AccessDevice {

	private String deviceType;
	private String deviceTypeUrl;
	private String deviceLinePort;
	private String userName;
	private String password;

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * @return the URL of the device type, under which its configuration files are found.
	 */
	public String getDeviceTypeUrl() {
		if (deviceTypeUrl != null && !deviceTypeUrl.endsWith("/")) {
			return deviceTypeUrl + "/";
		}
		return deviceTypeUrl;
	}

	public void setDeviceTypeUrl(String deviceTypeUrl) {
		this.deviceTypeUrl = deviceTypeUrl;
	}

	public String getDeviceLinePort() {
		return deviceLinePort;
	}

	public void setDeviceLinePort(String deviceLinePort) {
		this.deviceLinePort = deviceLinePort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param mobileDeviceType the device type name of the mobile client.
	 * @return whether this device is of the mobile client's device type.
	 */
	public boolean isDeviceMobile(String mobileDeviceType) {
		// The match ignores case. An unset device type never matches, and neither does a null
		// argument.
		return deviceType != null && deviceType.equalsIgnoreCase(mobileDeviceType);
	}

	/**
	 * @param tabletDeviceType the device type name of the tablet client.
	 * @return whether this device is of the tablet client's device type.
	 */
	public boolean isDeviceTablet(String tabletDeviceType) {
		// Same rule as isDeviceMobile.
		return deviceType != null && deviceType.equalsIgnoreCase(tabletDeviceType);
	}
}
