/*
 * Tracks call recording for the current call by matching each recording event reported by the
 * native layer against the action the user last asked for. Callers use the single shared instance
 * from getInstance, set a mode (from config text or a server XML event) and a listener, then call
 * init at the start of a call. The start, stop and pause methods store the requested action before
 * calling the native manager, and the matching onRecording callback passes the reported action
 * through checkResponse. A mismatch marks the recording as failed and tells the listener, which
 * blocks later callbacks until init is called again.
 */
package com.belrito.android.common.module;

import android.text.TextUtils;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.CallRecordingEventListener;
import com.belrito.android.utils.Log;

import java.io.StringReader;

import org.belrito.common.application.ClientCommonApplication;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CallRecordingManager {
	private static final String TAG = Log.getTagClient(CallRecordingManager.class);

	public static final String MODE_NEVER = "never";
	public static final String MODE_ALWAYS = "always";
	public static final String MODE_ALWAYS_WITH_PAUSE_RESUME = "always-pause-resume";
	public static final String MODE_ON_DEMAND = "on-demand";
	public static final String MODE_ON_DEMAND_WITH_UI = "on-demand-user-start";

	/**
	 * Lazily created by getInstance without locking.
	 */
	private static CallRecordingManager instance;

	public static final int ACTION_NONE = 0;
	public static final int ACTION_START = 1;
	public static final int ACTION_STOP = 2;
	public static final int ACTION_PAUSE = 3;
	public static final int ACTION_RESUME = 4;

	private String mode;
	/**
	 * Action awaiting confirmation from the native layer, one of the ACTION_ constants;
	 * ACTION_NONE means any event that arrives was not asked for.
	 */
	private int requested_action;
	private CallRecordingEventListener listener;

	private boolean isRecording;
	private boolean isPaused;
	/**
	 * Once true, checkResponse rejects every event until init clears it.
	 */
	private boolean recordingFailed;

	public static CallRecordingManager getInstance() {
		if (instance == null) {
			instance = new CallRecordingManager();
		}
		return instance;
	}

	private CallRecordingManager() {
		mode = MODE_NEVER;
		requested_action = ACTION_NONE;
		listener = null;
		isRecording = false;
		isPaused = false;
		recordingFailed = false;

		Log.started(TAG, "CallRecordingManager()#");
	}

	/**
	 * Resets per-call state only; mode and listener are kept.
	 */
	public void init() {
		requested_action = ACTION_NONE;
		isRecording = false;
		isPaused = false;
		recordingFailed = false;
	}

	/**
	 * Matching ignores case but always stores the canonical constant, so the equals checks
	 * elsewhere work. Null or empty means never; an unknown non-empty value leaves the previous
	 * mode unchanged.
	 */
	public void setMode(String mode) {
		if (TextUtils.isEmpty(mode) || mode.equalsIgnoreCase(MODE_NEVER)) {
			this.mode = MODE_NEVER;
		} else if (mode.equalsIgnoreCase(MODE_ALWAYS)) {
			this.mode = MODE_ALWAYS;
		} else if (mode.equalsIgnoreCase(MODE_ALWAYS_WITH_PAUSE_RESUME)) {
			this.mode = MODE_ALWAYS_WITH_PAUSE_RESUME;
		} else if (mode.equalsIgnoreCase(MODE_ON_DEMAND)) {
			this.mode = MODE_ON_DEMAND;
		} else if (mode.equalsIgnoreCase(MODE_ON_DEMAND_WITH_UI)) {
			this.mode = MODE_ON_DEMAND_WITH_UI;
		}
	}

	public String getMode() {
		return mode;
	}

	public void setCallRecordingEventListener(CallRecordingEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Both the configuration flag and a mode other than never are required.
	 */
	public boolean isCallRecordingEnabled() {
		UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
		if (config != null && config.isCallRecordingEnabled() && !MODE_NEVER.equals(mode)) {
			return true;
		}

		return false;
	}

	private void setRequestedAction(int action) {
		requested_action = action;
	}

	/**
	 * Decides whether a reported event is accepted, and clears the pending request when it
	 * matches. Example: with mode always and nothing requested, a reported stop calls init, sets
	 * recordingFailed and notifies the listener. With ACTION_PAUSE pending, a reported start is a
	 * mismatch and fails the same way. If no listener is set, the event is rejected without
	 * changing state.
	 */
	private boolean checkResponse(int response_action) {
		if (recordingFailed) {
			return false;
		} else if (requested_action == ACTION_NONE) {
			if ((MODE_ALWAYS_WITH_PAUSE_RESUME.equals(mode) || MODE_ALWAYS.equals(mode)) && response_action == ACTION_STOP) {
				if (listener != null) {
					init();
					recordingFailed = true;
					listener.onRecordingActionFail();
				}
				return false;
			} else {
				return true;
			}
		} else if (requested_action != response_action) {
			if (listener != null) {
				init();
				recordingFailed = true;
				listener.onRecordingActionFail();
			}
			return false;
		} else {
			requested_action = ACTION_NONE;
			return true;
		}
	}

	public void startRecording() {
		Log.d(TAG, "[callRecording] startRecording");
		requested_action = ACTION_START;
		ClientCommonApplication.getInstance().getTPJniManager()
				.StartCallRecording(ACTION_NONE);
	}

	public void onRecordingStarted() {
		Log.d(TAG, "[callRecording] onRecordingStarted by requested action: " + requested_action);
		// An unrequested start is accepted in the always modes, where recording begins without the
		// user. Otherwise the start must confirm a pending ACTION_START, which comes from
		// startRecording or resumeRecording.
		if ((requested_action == ACTION_NONE && 
					(MODE_ALWAYS.equals(mode) || MODE_ALWAYS_WITH_PAUSE_RESUME.equals(mode)) 
					&& !recordingFailed) 
				|| checkResponse(ACTION_START)) {
			isRecording = true;
			isPaused = false;
			if (listener != null) {
				listener.onRecordingStarted();
			}
		}
	}

	public void stopRecording() {
		Log.d(TAG, "[callRecording] stopRecording");
		setRequestedAction(ACTION_STOP);
		ClientCommonApplication.getInstance().getTPJniManager()
				.StopCallRecording(ACTION_NONE);
	}

	public void onRecordingStopped() {
		Log.d(TAG, "[callRecording] onRecordingStopped by requested action: " + requested_action);
		// In the on-demand modes an unrequested stop does not change the flags; it only tells the
		// listener that the user can start recording. A failed state falls through to
		// checkResponse, which rejects it.
		if (requested_action == ACTION_NONE 
				&& (MODE_ON_DEMAND.equals(mode) || MODE_ON_DEMAND_WITH_UI.equals(mode))
				&& !recordingFailed) {
			if (listener != null) {
				listener.onRecordingEnabled();
			}
		} else if (checkResponse(ACTION_STOP)) {
			isRecording = false;
			isPaused = false;
			if (listener != null) {
				listener.onRecordingStopped();
			}
		}
	}

	public void pauseRecording() {
		Log.d(TAG, "[callRecording] pauseRecording");
		setRequestedAction(ACTION_PAUSE);
		ClientCommonApplication.getInstance().getTPJniManager()
				.PauseCallRecording(ACTION_NONE);
	}

	public void onRecordingPaused() {
		Log.d(TAG, "[callRecording] onRecordingPaused by requested action: " + requested_action);	
		if (checkResponse(ACTION_PAUSE)) {
			isRecording = true;
			isPaused = true;
			if (listener != null) {
				listener.onRecordingPaused();
			}
		}
	}

	public void resumeRecording() {
		Log.d(TAG, "[callRecording] resumeRecording");
		// a resumed recording is confirmed through onRecordingStarted
		setRequestedAction(ACTION_START);
		ClientCommonApplication.getInstance().getTPJniManager()
				.ResumeCallRecording(ACTION_NONE);
	}

	public boolean isRecording() {
		return isRecording;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public void onCallRecordingModeChanged(String body) {
		this.setMode(parseCallRecordingXmlResponse(body));
	}
	
	/**
	 * Returns the text of callRecordingMode, but only once a CallRecordingModeEvent start tag has
	 * been seen. If several match, the last one wins. For example, a CallRecordingModeEvent
	 * element holding callRecordingMode with the text always yields "always". A body that is null
	 * or cannot be parsed, or that lacks the event tag, gives null, which setMode turns into
	 * never.
	 */
	private String parseCallRecordingXmlResponse(String body) {
		String result = null;
		StringReader stringReader = null;
		try {
			String current_value = new String(body.getBytes(), "utf-8");

			XmlPullParserFactory pullXmlParserfactory = XmlPullParserFactory
					.newInstance();
			pullXmlParserfactory.setNamespaceAware(true);
			XmlPullParser pullParserXml = pullXmlParserfactory.newPullParser();
			stringReader = new StringReader(current_value);
			pullParserXml.setInput(stringReader);
			int type;
			String lastTag = null;
			boolean isCorrectXML = false;
			while ((type = pullParserXml.getEventType()) != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					lastTag = pullParserXml.getName();

					if ("CallRecordingModeEvent".equals(lastTag)) {
						isCorrectXML = true;
					}
				} else if (type == XmlPullParser.TEXT) {
					if (isCorrectXML && "callRecordingMode".equals(lastTag)) {
						result = pullParserXml.getText();
					}
				} else if (type == XmlPullParser.END_TAG) {
					// Clearing the tag keeps whitespace between elements from being read as the
					// mode.
					lastTag = null;
				}
				pullParserXml.next();
			}
			
			if (!isCorrectXML) {
				result = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Cannot parse call recording mode", ex);
			result = null;
		} finally {
			if (stringReader != null) {
				stringReader.close();
			}
		}

		Log.d(TAG, "parseCallRecordingXmlResponse#finished");
		return result;
	}
}
