/*
 * Holds personal assistant settings as plain strings and flags behind direct getters and setters.
 * No value is checked or parsed, so the expiration time and the attendant number are kept exactly
 * as given.
 */
package com.belrito.android.xsilibrary.core;

public class PersonalAssistantData implements Cloneable {
	
	private String presence;
	private boolean isExpirationTimeEnabled;
	private boolean isTransferToAttendantEnabled;
	private boolean isRingSplashEnabled;
	private String exprationTime;
    private String  attendantNumber;
	
	
	public String getPresence() {
		return presence;
	}
	public void setPresence(String mPresence) {
		this.presence = mPresence;
	}
	public boolean isExpirationTimeEnabled() {
		return isExpirationTimeEnabled;
	}
	public void setExpirationTimeEnabled(boolean isExpirationTimeEnabled) {
		this.isExpirationTimeEnabled = isExpirationTimeEnabled;
	}
	public boolean isTransferToAttendantEnabled() {
		return isTransferToAttendantEnabled;
	}
	public void setTransferToAttendantEnabled(boolean isTransferToAttendantEnabled) {
		this.isTransferToAttendantEnabled = isTransferToAttendantEnabled;
	}
	public boolean isRingSplashEnabled() {
		return isRingSplashEnabled;
	}
	public void setRingSplashEnabled(boolean isRingSplashEnabled) {
		this.isRingSplashEnabled = isRingSplashEnabled;
	}
	public void setAttendantNumber(String number){
		attendantNumber = number;
	}
	public String getAttendantNumber()
	{
		return attendantNumber;
	}
	public String getExpriationTime()
	{
		return exprationTime;
	}
	public void setExpirationTime(String time)
	{
		exprationTime = time;
	}

    /**
     * Object.clone copies the object field by field. Every field here is a primitive or an
     * immutable String, so the copy shares no changeable state with the original. Because the
     * class implements Cloneable, the declared CloneNotSupportedException is not thrown here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
