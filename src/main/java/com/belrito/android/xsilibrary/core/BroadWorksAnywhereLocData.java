/*
 * Holds one location's number, free-text description and four independent on/off settings, each
 * read and written through its own accessor with no checks or derived values; until set, strings
 * are null and every flag false.
 */
package com.belrito.android.xsilibrary.core;

/**
 * Contains the data of one BroadWorks Anywhere location.
 * 
 */
public class BroadWorksAnywhereLocData {

	private String telephoneNumber;

	private String description;

	/**
	 * Read by isActive() and written by setActive(); the other flags use has... and use... getters
	 * instead.
	 */
	private boolean isActive;

	private boolean answerConfirmation;

	private boolean callControl;

	private boolean useDiversionInhibitor;

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean hasAnswerConfirmation() {
		return answerConfirmation;
	}

	public void setAnswerConfirmation(boolean answerConfirmation) {
		this.answerConfirmation = answerConfirmation;
	}

	public boolean hasCallControl() {
		return callControl;
	}

	public void setCallControl(boolean callControl) {
		this.callControl = callControl;
	}

	/**
	 * The getter shares the field's name and has no is/has prefix.
	 */
	public boolean useDiversionInhibitor() {
		return useDiversionInhibitor;
	}

	public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
		this.useDiversionInhibitor = useDiversionInhibitor;
	}
}
