package com.belrito.android.xsilibrary.core;

/**
 * The state of the BroadWorks services that decide how calls reach the user
 * (Remote Office, BroadWorks Mobility and BroadWorks Anywhere).
 * 
 */
public class BroadWorksServiceInfo {

	private boolean hasRemoteOffice;

	/**
	 * Stays null until set, meaning the service is not available. Setting null marks it
	 * unavailable again.
	 */
	private BroadWorksMobilityData broadWorksMobilityData;

	/**
	 * Same null rule as the Mobility data, for BroadWorks Anywhere.
	 */
	private BroadWorksAnywhereData broadWorksAnywhereData;

	public boolean hasRemoteOffice() {
		return hasRemoteOffice;
	}

	public void setHasRemoteOffice(boolean hasRemoteOffice) {
		this.hasRemoteOffice = hasRemoteOffice;
	}

	/**
	 * @return the BroadWorks Mobility data, or null when the service is not available.
	 */
	public BroadWorksMobilityData getBroadWorksMobilityData() {
		return broadWorksMobilityData;
	}

	public void setBroadWorksMobilityData(BroadWorksMobilityData broadWorksMobilityData) {
		this.broadWorksMobilityData = broadWorksMobilityData;
	}

	/**
	 * @return the BroadWorks Anywhere data, or null when the service is not available.
	 */
	public BroadWorksAnywhereData getBroadWorksAnywhereData() {
		return broadWorksAnywhereData;
	}

	public void setBroadWorksAnywhereData(BroadWorksAnywhereData broadWorksAnywhereData) {
		this.broadWorksAnywhereData = broadWorksAnywhereData;
	}
}
