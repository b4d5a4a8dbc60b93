package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Contains the Simultaneous Ring parameters set by the User.
 * 
 */
public class SimRingData implements Cloneable {

	/**
	 * Stored as its own flag, unlike SequentialRingData, which works out its enabled state from
	 * its criteria.
	 */
	private boolean isEnabled;

	private boolean doNotRing;

	/**
	 * Null until setSimRingItems is called.
	 */
	private ArrayList<SimRingLocData> simRingItems;

	/**
	 * Returns the state of the Simultaneous Ring service.
	 * 
	 * @return the isEnabled Simultaneous Ring service state.
	 */
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Sets the state of the Simultaneous Ring service.
	 * 
	 * @param isEnabled the Simultaneous Ring service state to set.
	 */
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * Returns the state of the "Do not ring when on another call" option
	 * in the Simultaneous Ring service.
	 * 
	 * @return the doNotRing "Do not ring when on another call" option state.
	 */
	public boolean isDoNotRing() {
		return doNotRing;
	}

	/**
	 * Sets the state of the "Do not ring when on another call" option
	 * in the Simultaneous Ring service.
	 * 
	 * @param doNotRing the "Do not ring when on another call" option state to set.
	 */
	public void setDoNotRing(boolean doNotRing) {
		this.doNotRing = doNotRing;
	}

	/**
	 * Returns all of the locations of the Simultaneous Ring service.
	 * 
	 * @return the array of all locations.
	 */
	public ArrayList<SimRingLocData> getSimRingItems() {
		return simRingItems;
	}

	/**
	 * Sets all of the locations of the Simultaneous Ring service.
	 * 
	 * @param simRingItems the array of locations to set.
	 */
	public void setSimRingItems(ArrayList<SimRingLocData> simRingItems) {
		this.simRingItems = simRingItems;
	}

	/**
	 * Object.clone makes a shallow copy. The clone shares the same simRingItems list and the same
	 * SimRingLocData items, so a change to either one shows in both.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
