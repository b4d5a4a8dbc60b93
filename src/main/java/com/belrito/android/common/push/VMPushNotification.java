/*
 * Holds the user and the voicemail counts from a voicemail push notification. The constructor
 * marks the type as voice mail, extractInfo fills the fields from the push data bundle, and the
 * getters expose them.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

public class VMPushNotification extends PushNotification {

	/**
	 * ATTRIBUTES
	 */
	private String user;
	private int newVM;
	private int oldVM;
	private int newUrgentVM;
	private int oldUrgentVM;

	/**
	 * CONSTRUCTOR
	 */
	public VMPushNotification() {
		super(PushNotification.TYPE_VOICE_MAIL);
	}

	/**
	 * GETTERS
	 */
	public String getUser() {
		return user;
	}

	public int getNewVM() {
		return newVM;
	}

	public int getOldVM() {
		return oldVM;
	}

	public int getNewUrgentVM() {
		return newUrgentVM;
	}

	public int getOldUrgentVM() {
		return oldUrgentVM;
	}
	
	/**
	 * Overriden method that extracts the user and the voicemail counts
	 * from the push notification data.
	 */
	@Override
	public void extractInfo(Bundle data) {

		this.user = data.getString("user");
		// A missing count defaults to "0", so for example an absent newVM gives 0. A value that is
		// not a number throws NumberFormatException.
		this.newVM = Integer.parseInt(data.getString("newVM", "0"));
		this.oldVM = Integer.parseInt(data.getString("oldVM", "0"));
		this.newUrgentVM = Integer.parseInt(data.getString("newUrgentVM", "0"));
		this.oldUrgentVM = Integer.parseInt(data.getString("oldUrgentVM", "0"));
	}
	
	@Override
	public int loginTypeRequired() {
	    
	    return 2;
	}
}
