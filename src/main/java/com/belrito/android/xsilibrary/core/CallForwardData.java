package com.belrito.android.xsilibrary.core;

/**
 * Contains the parameters of one of the forwarding-like services set by the User:
 * Call Forwarding Always/Busy/No Answer/Not Reachable, Remote Office, Do Not Disturb
 * and Calling Line ID Delivery Blocking (services without a number leave it empty).
 * 
 */
public class CallForwardData {

	/**
	 * Fields are set only by the constructor, so changing a setting means building a new instance.
	 */
	private boolean isActive;

	private String forwardNumber;

	private boolean isRingSplashEnabled;

	private int nbRings;

	/**
	 * Nothing is checked: a null or empty number and any ring count are stored as given.
	 */
	public CallForwardData(boolean isActive, String forwardNumber, boolean isRingSplashEnabled, int nbRings) {
		this.isActive = isActive;
		this.forwardNumber = forwardNumber;
		this.isRingSplashEnabled = isRingSplashEnabled;
		this.nbRings = nbRings;
	}

	public boolean isActive() {
		return isActive;
	}

	/**
	 * @return the number calls are forwarded to (Remote Office: the remote office number).
	 */
	public String getForwardNumber() {
		return forwardNumber;
	}

	public boolean isRingSplashEnabled() {
		return isRingSplashEnabled;
	}

	/**
	 * @return the number of rings before forwarding (Call Forwarding No Answer).
	 */
	public int getNbRings() {
		return nbRings;
	}
}
