/*
 * Holds a list of call id strings; setUriList stores the caller's list itself, and getCallIdList
 * returns it, or null until it is set.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class CallsCallData {
	private ArrayList<String> callIdList;

	public ArrayList<String> getCallIdList() {
		return callIdList;
	}

	public void setUriList(ArrayList<String> callIdList) {
		this.callIdList = callIdList;
	}
}
