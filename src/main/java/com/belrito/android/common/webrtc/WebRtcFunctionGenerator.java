/*
 * Builds the list of audio-processing settings shown on the WebRTC settings screen, filling each
 * entry's current value by reading it back through TPJniManager. getWebRtcFunctions adds five
 * entries that need no call and, when a call id other than -1 is given, three more read for that
 * call. Each generator pairs a display string with an id constant, and the settings screen later
 * switches on that id to pick the native setter, so ids and entries must stay in step. Mode
 * entries get a label list whose positions stand for integer mode values; config entries are
 * GainControlConfig objects carrying level, gain and a limiter flag.
 */
package com.belrito.android.common.webrtc;

import com.belrito.android.common.jni.TPJniManager;

import java.util.ArrayList;

public class WebRtcFunctionGenerator {

	/**
	 * Ids given to each WebRtcFunction and matched in the settings screen's apply switch; 0 to 4
	 * are read without a call, 5 to 7 are read and written for one call.
	 */
	public static final int NOISE_SUPPRESSION = 0;
	public static final int AUTOMATIC_GAIN_CONTROL_MODE = 1;
	public static final int AUTOMATIC_GAIN_CONTROL_CONFIG = 2;
	public static final int ECHO_CONTROL = 3;
	public static final int ACOUSTIC_ECHO_CONTROL_FOR_MOBILES = 4;
    
	public static final int NOISE_SUPPRESSION_ON_THE_RECEIVING_SIDE = 5;
	public static final int AUTOMATIC_GAIN_CONTROL_ON_THE_RECEIVING_SIDE = 6;
	public static final int AUTOMATIC_GAIN_CONTROL_CONFIG_ON_THE_RECEIVING_SIDE = 7;
    
	/**
	 * Display names shown as each list row's title.
	 */
	public static final String NOISE_SUPPRESSION_STRING = "Noise Suppression";
	public static final String AUTOMATIC_GAIN_CONTROL_MODE_STRING = "Automatic Gain Control Mode";
	public static final String AUTOMATIC_GAIN_CONTROL_CONFIG_STRING = "Automatic Gain Control Config";
	public static final String ECHO_CONTROL_STRING = "Echo Control";
	public static final String ACOUSTIC_ECHO_CONTROL_FOR_MOBILES_STRING = "Acoustic Echo Control for Mobiles";

	public static final String NOISE_SUPPRESSION_ON_THE_RECEIVING_SIDE_STRING = "Noise Suppression on the receiving side";
	public static final String AUTOMATIC_GAIN_CONTROL_ON_THE_RECEIVING_SIDE_STRING = "Automatic Gain Control on the receiving side";
	public static final String AUTOMATIC_GAIN_CONTROL_CONFIG_ON_THE_RECEIVING_SIDE_STRING = "Automatic Gain Control Config on the receiving side";

	/**
	 * Static synchronized, so concurrent callers build their lists one after another. A callId of
	 * -1 yields five entries; any other value yields eight, the last three queried with that id.
	 * The order of adds here is the order rows appear on screen.
	 */
	public static synchronized ArrayList<WebRtcFunction> getWebRtcFunctions(TPJniManager jniManager, int callId) {
		ArrayList<WebRtcFunction> functions = new ArrayList<WebRtcFunction>();
		functions.add(generateNoiseSuppression(jniManager));
		functions.add(generateAutomaticGainControlMode(jniManager));
		functions.add(generateAutomaticGainControlConfig(jniManager));
		functions.add(generateEchoControl(jniManager));
		functions.add(generateAcousticEchoControlForMobiles(jniManager));
		if (callId != -1) {
			functions.add(generateNoiseSuppressionOnTheReceivingSide(jniManager, callId));
			functions.add(generateAutomaticGainControlOnTheReceivingSide(jniManager, callId));
			functions.add(generateAutomaticGainControlConfigOnTheReceivingSide(jniManager, callId));
		}

		return functions;
	}

	/**
	 * Each label's position is the mode value: a native reading of 2 selects the third label,
	 * kNsConference, and picking "Disabled" stores 0.
	 */
	private static WebRtcFunction generateNoiseSuppression(TPJniManager jniManager) {
		ArrayList<String> modes = new ArrayList<String>();
		modes.add("Disabled");
		modes.add("kNsDefault");
		modes.add("kNsConference");
		modes.add("kNsLowSuppression");
		modes.add("kNsModerateSuppression");
		modes.add("kNsHighSuppression");
		modes.add("kNsVeryHighSuppression");
		// false, so the row for this entry shows no checkbox.
		WebRtcFunction function = new WebRtcFunction(NOISE_SUPPRESSION_STRING, NOISE_SUPPRESSION, modes, false);
		function.setCurrentMode(jniManager.WebRTCgetNoiseSuppression());
		return function;
	}

	private static WebRtcFunction generateAutomaticGainControlMode(TPJniManager jniManager) {
		ArrayList<String> modes = new ArrayList<String>();
		modes.add("Disabled");
		modes.add("kAgcDefault");
		modes.add("kAgcAdaptiveAnalog");
		modes.add("kAgcAdaptiveDigital");
		modes.add("kAgcFixedDigital");
		WebRtcFunction function = new WebRtcFunction(
				AUTOMATIC_GAIN_CONTROL_MODE_STRING, AUTOMATIC_GAIN_CONTROL_MODE, modes, false);
		function.setCurrentMode(jniManager.WebRTCgetAutomaticGainControlMode());
		return function;
	}

	private static WebRtcFunction generateEchoControl(TPJniManager jniManager) {
		ArrayList<String> modes = new ArrayList<String>();
		modes.add("Disabled");
		modes.add("kEcDefault");
		modes.add("kEcConference");
		modes.add("kEcAec");
		modes.add("kEcAecm");
		WebRtcFunction function = new WebRtcFunction(ECHO_CONTROL_STRING, ECHO_CONTROL, modes, false);
		function.setCurrentMode(jniManager.WebRTCgetEchoControl());
		return function;
	}

	/**
	 * Unlike the other mode lists this one has no "Disabled" label, so index 0 is
	 * kAecmQuietEarpieceOrHeadset; it is also the only mode entry built with a flag, filled from
	 * the comfort-noise getter.
	 */
	private static WebRtcFunction generateAcousticEchoControlForMobiles(TPJniManager jniManager) {
		ArrayList<String> modes = new ArrayList<String>();
		modes.add("kAecmQuietEarpieceOrHeadset");
		modes.add("kAecmEarpiece");
		modes.add("kAecmLoudEarpiece");
		modes.add("kAecmSpeakerphone");
		modes.add("kAecmLoudSpeakerphone");
		WebRtcFunction function = new WebRtcFunction(
				ACOUSTIC_ECHO_CONTROL_FOR_MOBILES_STRING, 
				ACOUSTIC_ECHO_CONTROL_FOR_MOBILES, 
				modes, true);
		function.setCurrentMode(jniManager.WebRTCgetAcousticEchoControlforMobilesMode());
		function.setBooleanValue(jniManager.WebRTCgetAcousticEchoControlforMobilesComfortNoise());
		return function;
	}

	/**
	 * Same labels as generateNoiseSuppression, but the current value is read for the given call.
	 */
	private static WebRtcFunction generateNoiseSuppressionOnTheReceivingSide(TPJniManager jniManager, int callId) {
		ArrayList<String> modes = new ArrayList<String>();
		modes.add("Disabled");
		modes.add("kNsDefault");
		modes.add("kNsConference");
		modes.add("kNsLowSuppression");
		modes.add("kNsModerateSuppression");
		modes.add("kNsHighSuppression");
		modes.add("kNsVeryHighSuppression");
		WebRtcFunction function = new WebRtcFunction(NOISE_SUPPRESSION_ON_THE_RECEIVING_SIDE_STRING, NOISE_SUPPRESSION_ON_THE_RECEIVING_SIDE, modes, false);
		function.setCurrentMode(jniManager.WebRTCgetNoiseSuppressionRX(callId));
		return function;
	}

	private static WebRtcFunction generateAutomaticGainControlOnTheReceivingSide(TPJniManager jniManager, int callId) {
		ArrayList<String> modes = new ArrayList<String>();
		modes.add("Disabled");
		modes.add("kAgcDefault");
		modes.add("kAgcAdaptiveAnalog");
		modes.add("kAgcAdaptiveDigital");
		modes.add("kAgcFixedDigital");
		WebRtcFunction function = new WebRtcFunction(
				AUTOMATIC_GAIN_CONTROL_ON_THE_RECEIVING_SIDE_STRING, 
				AUTOMATIC_GAIN_CONTROL_ON_THE_RECEIVING_SIDE, modes, false);
		function.setCurrentMode(jniManager.WebRTCgetAutomaticGainControlModeRX(callId));
		return function;
	}

	/**
	 * Built from a name and id only; level, gain and limiter flag are read by separate native
	 * getters, and the screen shows them as two text fields and a checkbox instead of a spinner.
	 */
	private static WebRtcFunction generateAutomaticGainControlConfig(TPJniManager jniManager) {
		GainControlConfig function = new GainControlConfig(
				AUTOMATIC_GAIN_CONTROL_CONFIG_STRING, 
				AUTOMATIC_GAIN_CONTROL_CONFIG);
		function.setLevel(jniManager.WebRTCgetAutomaticGainControlConfigTargetLevel());
		function.setGain(jniManager.WebRTCgetAutomaticGainControlConfigDigitalCompressionGain());
		function.setBooleanValue(jniManager.WebRTCgetAutomaticGainControlConfigLimiterEnable());
		return function;
	}

	/**
	 * Per-call counterpart of the config entry above; all three values are read with the call id.
	 */
	private static WebRtcFunction generateAutomaticGainControlConfigOnTheReceivingSide(TPJniManager jniManager, int callId) {
		GainControlConfig function = new GainControlConfig(AUTOMATIC_GAIN_CONTROL_CONFIG_ON_THE_RECEIVING_SIDE_STRING, AUTOMATIC_GAIN_CONTROL_CONFIG_ON_THE_RECEIVING_SIDE);
		function.setLevel(jniManager.WebRTCgetAutomaticGainControlConfigTargetLevelRX(callId));
		function.setGain(jniManager.WebRTCgetAutomaticGainControlConfigDigitalCompressionGainRX(callId));
		function.setBooleanValue(jniManager.WebRTCgetAutomaticGainControlConfigLimiterEnableRX(callId));
		return function;
	}
}
