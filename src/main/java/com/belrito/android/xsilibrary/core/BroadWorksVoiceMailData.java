package com.belrito.android.xsilibrary.core;

/**
 * Contains the Voice Messaging parameters set by the User.
 * 
 */
public class BroadWorksVoiceMailData {

	private boolean isActive;

	/**
	 * The three send options are independent flags. Nothing here keeps them consistent with each
	 * other or with isActive.
	 */
	private boolean toSendAllCalls;

	private boolean toSendBusyCalls;

	private boolean toSendUnansweredCalls;

	/**
	 * Both e-mail addresses stay null until set and are stored without any format check.
	 */
	private String notifyMeEmail;

	private String carbonCopyEmail;

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean toSendAllCalls() {
		return toSendAllCalls;
	}

	public void setToSendAllCalls(boolean toSendAllCalls) {
		this.toSendAllCalls = toSendAllCalls;
	}

	public boolean toSendBusyCalls() {
		return toSendBusyCalls;
	}

	public void setToSendBusyCalls(boolean toSendBusyCalls) {
		this.toSendBusyCalls = toSendBusyCalls;
	}

	public boolean isToSendUnansweredCalls() {
		return toSendUnansweredCalls;
	}

	public void setSendUnansweredCalls(boolean toSendUnansweredCalls) {
		this.toSendUnansweredCalls = toSendUnansweredCalls;
	}

	/**
	 * @return the address that is notified of new messages, or null.
	 */
	public String getNotifyMeEmail() {
		return notifyMeEmail;
	}

	public void setNotifyMeEmail(String notifyMeEmail) {
		this.notifyMeEmail = notifyMeEmail;
	}

	/**
	 * @return the address that gets a copy of each message, or null.
	 */
	public String getCarbonCopyEmail() {
		return carbonCopyEmail;
	}

	public void setCarbonCopyEmail(String carbonCopyEmail) {
		this.carbonCopyEmail = carbonCopyEmail;
	}
}
