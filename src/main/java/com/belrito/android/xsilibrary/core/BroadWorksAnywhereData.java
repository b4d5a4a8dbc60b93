package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Contains the BroadWorks Anywhere parameters set by the User.
 * 
 */
public class BroadWorksAnywhereData {

	private boolean alertAllLocationsForClickToDialCalls;

	private boolean alertAllLocationsForGroupPagingCalls;

	/**
	 * Starts empty rather than null. The getter hands out this list itself, so changes made
	 * through it change this data.
	 */
	private ArrayList<BroadWorksAnywhereLocData> locations = new ArrayList<BroadWorksAnywhereLocData>();

	public boolean toAlertAllLocationsForClickToDialCalls() {
		return alertAllLocationsForClickToDialCalls;
	}

	public void setAlertAllLocationsForClickToDialCalls(boolean alert) {
		this.alertAllLocationsForClickToDialCalls = alert;
	}

	public boolean toAlertAllLocationsForGroupPagingCalls() {
		return alertAllLocationsForGroupPagingCalls;
	}

	public void setAlertAllLocationsForGroupPagingCalls(boolean alert) {
		this.alertAllLocationsForGroupPagingCalls = alert;
	}

	/**
	 * Returns all of the locations of the BroadWorks Anywhere service.
	 * 
	 * @return the list of locations, never null.
	 */
	public ArrayList<BroadWorksAnywhereLocData> getLocations() {
		return locations;
	}

	public void setLocations(ArrayList<BroadWorksAnywhereLocData> locations) {
		// Stores the given list as it is, without copying it.
		this.locations = locations;
	}
}
