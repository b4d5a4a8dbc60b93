/*
 * Holds one Sequential Ring location: the address to ring, how many rings it gets, and whether
 * answering needs confirmation, through plain getters and setters.
 */
package com.belrito.android.xsilibrary.core;

/**
 * Contains a single Sequential Ring location.
 * 
 */
public class SequentialRingLocationData {

    private String address;

    private int numberOfRings;

    private boolean isAnswerConfirmationRequired;

    public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getNumberOfRings() {
		return numberOfRings;
	}

	/**
	 * The count is stored as given, with no range check, so zero or negative values pass through
	 * unchanged.
	 */
	public void setNumberOfRings(int numberOfRings) {
		this.numberOfRings = numberOfRings;
	}

	public boolean isAnswerConfirmationRequired() {
		return isAnswerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean isAnswerConfirmationRequired) {
		this.isAnswerConfirmationRequired = isAnswerConfirmationRequired;
	}
}
