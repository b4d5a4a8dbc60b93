package com.belrito.android.xsilibrary.core;

/**
 * Contains the Voice Messaging greetings set by the User.
 * 
 */
public class BroadWorksVoiceGreetingsData {

	/**
	 * Both selections are kept as the server's text and are not checked against the allowed
	 * values.
	 */
	private String busyAnnouncementSelection;

	private String noAnswerAnnouncementSelection;

	/**
	 * 0 until set; no range is enforced here.
	 */
	private int noAnswerNumberOfRings;

	/**
	 * @return "Default Greeting" or "Personal Greeting".
	 */
	public String getBusyAnnouncementSelection() {
		return busyAnnouncementSelection;
	}

	public void setBusyAnnouncementSelection(String busyAnnouncementSelection) {
		this.busyAnnouncementSelection = busyAnnouncementSelection;
	}

	/**
	 * @return "Default Greeting", "Personal Greeting" or "Alternate Greeting 01" ...
	 */
	public String getNoAnswerAnnouncementSelection() {
		return noAnswerAnnouncementSelection;
	}

	public void setNoAnswerAnnouncementSelection(String noAnswerAnnouncementSelection) {
		this.noAnswerAnnouncementSelection = noAnswerAnnouncementSelection;
	}

	public int getNoAnswerNumberOfRings() {
		return noAnswerNumberOfRings;
	}

	public void setNoAnswerNumberOfRings(int noAnswerNumberOfRings) {
		this.noAnswerNumberOfRings = noAnswerNumberOfRings;
	}
}
