package com.belrito.android.xsilibrary.core;

/**
 * Contains the data of one call center queue the agent is joined to.
 * 
 */
public class CallCenterQueueData implements Cloneable {

	private String serviceUserId;

	private String phoneNumber;

	private boolean isAvailable;

	private boolean isLogOffAllowed;

	public String getServiceUserId() {
		return serviceUserId;
	}

	public void setServiceUserId(String serviceUserId) {
		this.serviceUserId = serviceUserId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * @return whether the agent takes calls from this queue.
	 */
	public boolean isAvailable() {
		return isAvailable;
	}

	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	/**
	 * @return whether the agent may leave this queue.
	 */
	public boolean isLogOffAllowed() {
		return isLogOffAllowed;
	}

	public void setLogOffAllowed(boolean isLogOffAllowed) {
		this.isLogOffAllowed = isLogOffAllowed;
	}

	/**
	 * A field-by-field copy is enough. The fields are booleans and Strings, which cannot change,
	 * so the copy is independent.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
