/*
 * Holds one audio-processing setting for the settings screen: a display name, an id matched when
 * applying, mode labels whose index is the current mode, and an optional on/off flag.
 */
package com.belrito.android.common.webrtc;

import java.util.ArrayList;

public class WebRtcFunction {

	/**
	 * Starts at 0, the first mode label, until a generator sets it from the native reading.
	 */
	private int currentMode = 0;

	private String name;
	private int id;
	private ArrayList<String> modes;
	private boolean hasBoolean;
	private boolean booleanValue;

	public WebRtcFunction(String name, int id,
			ArrayList<String> modes, boolean hasBoolean) {
		super();
		this.name = name;
		this.id = id;
		this.modes = modes;
		this.hasBoolean = hasBoolean;
	}

	public int getCurrentMode() {
		return currentMode;
	}
	public void setCurrentMode(int currentMode) {
		this.currentMode = currentMode;
	}
	public boolean hasBoolean() {
		return hasBoolean;
	}
	public boolean booleanValue() {
		return booleanValue;
	}
	public void setBooleanValue(boolean booleanValue) {
		this.booleanValue = booleanValue;
	}
	public String getName() {
		return name;
	}
	public int getId() {
		return id;
	}
	public ArrayList<String> getModes() {
		return modes;
	}

}
