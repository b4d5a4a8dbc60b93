/*
 * Holds the mobility settings as plain mutable fields: one string naming which phones ring, the
 * mobile number, and six on/off flags, each with its own getter and setter. A copy is made through
 * clone(). Because every field is a primitive or an immutable String, that copy is fully
 * independent of the original.
 */
package com.belrito.android.xsilibrary.core;

/**
 * Contains the BroadWorks Mobility parameters set by the User.
 * 
 */
public class BroadWorksMobilityData implements Cloneable {

	private boolean isActive;

	/**
	 * Stored exactly as given. The setter does not check it against the three values the getter's
	 * comment lists.
	 */
	private String phonesToRing;

	private String mobilePhoneNumber;

	private boolean toAlertClickToDialCalls;

	private boolean toAlertGroupPagingCalls;

	private boolean hasCallControl;

	private boolean toUseDiversionInhibitor;

	private boolean hasAnswerConfirmation;

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	/**
	 * @return which phones ring: "Fixed", "Mobile" or "Both".
	 */
	public String getPhonesToRing() {
		return phonesToRing;
	}

	public void setPhonesToRing(String phonesToRing) {
		this.phonesToRing = phonesToRing;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public boolean toAlertClickToDialCalls() {
		return toAlertClickToDialCalls;
	}

	public void setToAlertClickToDialCalls(boolean toAlertClickToDialCalls) {
		this.toAlertClickToDialCalls = toAlertClickToDialCalls;
	}

	public boolean toAlertGroupPagingCalls() {
		return toAlertGroupPagingCalls;
	}

	public void setToAlertGroupPagingCalls(boolean toAlertGroupPagingCalls) {
		this.toAlertGroupPagingCalls = toAlertGroupPagingCalls;
	}

	public boolean hasCallControl() {
		return hasCallControl;
	}

	public void setHasCallControl(boolean hasCallControl) {
		this.hasCallControl = hasCallControl;
	}

	public boolean toUseDiversionInhibitor() {
		return toUseDiversionInhibitor;
	}

	public void setToUseDiversionInhibitor(boolean toUseDiversionInhibitor) {
		this.toUseDiversionInhibitor = toUseDiversionInhibitor;
	}

	public boolean hasAnswerConfirmation() {
		return hasAnswerConfirmation;
	}

	public void setHasAnswerConfirmation(boolean hasAnswerConfirmation) {
		this.hasAnswerConfirmation = hasAnswerConfirmation;
	}

	/**
	 * Object.clone copies each field as it stands, and implementing Cloneable keeps it from
	 * throwing. With only booleans and Strings here, a setter call on the copy never shows in the
	 * original, so no deep copy is needed.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
