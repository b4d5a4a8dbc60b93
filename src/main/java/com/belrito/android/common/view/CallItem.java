/*
 * Plain holder for one call in a call list, with its id, caller name and number, and whether it
 * can be chosen.
 */
package com.belrito.android.common.view;

import com.belrito.android.common.utils.SipSimpleUtils;

public class CallItem {

	/**
	 * The default of -1 is always replaced, because the only constructor sets the id.
	 */
	private int callId = -1;
	private CharSequence currentName = "";
	private CharSequence currentNumber = "";
	private boolean enabled = true;	

	public CallItem(int callId, boolean enabled) {
		this.callId = callId;
		this.enabled = enabled;
	}
	

	
	public int getCallId() {
		return callId;
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public CharSequence getCurrentName() {
		return currentName;
	}

	public CharSequence getCurrentNumber() {
		return currentNumber;
	}
	
	

	public void setCurrentNameAndNumber(CharSequence name, CharSequence number) {
		this.currentName = name;
		// Stored after partialStripSipUri, so the number is read back as a String even though a
		// CharSequence goes in. A null number throws.
		this.currentNumber = SipSimpleUtils.partialStripSipUri(number.toString());
	}

	public boolean isEnabled() {
		return enabled;
	}

}
