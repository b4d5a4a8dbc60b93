/*
 * Callbacks for call control visibility, audio source, call list and call-end updates, and a
 * blocking spinner.
 */
package com.belrito.android.common.calls.controller;

public interface CommunicationEventsListener {
	void updateCallControlVisibility();
	void onAudioSourceUpdated();
	void onCallsUpdated();
	void onCallEnded();
	void showBlockingSpinner(int resId);
	void hideBlockingSpinner();
}
