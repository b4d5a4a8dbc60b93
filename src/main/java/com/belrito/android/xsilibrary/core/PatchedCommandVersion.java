/*
 * Pairs a version value with a list of feature names. It keeps the constructor's list itself, so a
 * null argument makes getFeature return null.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class PatchedCommandVersion {
	
	private String value;
	private ArrayList<String> features;
	
	public PatchedCommandVersion(final String value, final ArrayList<String> features) {
		this.features = new ArrayList<String>();
		this.value = value;
		this.features = features;
	}
	
	public String getValue() {
		return value;
	}
	
	public ArrayList<String> getFeature() {
		return features;
	}

}
