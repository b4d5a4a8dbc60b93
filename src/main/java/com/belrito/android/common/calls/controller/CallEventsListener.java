package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.VideoUpgradeListener;

/**
 * UI callbacks driven by call state transitions.
 */
public interface CallEventsListener {
	/**
	* Called whenever new call transition to {@code CALL_STATUS_CALLING} or
	* {@code CALL_STATUS_INCOMING_INCOMPATIBLE_MEDIA} state
	*
	* @param isPushCall push call flag
	* @param call Call that transition to state
	*/
	void onCallStatusCallingOrRinging(boolean isPushCall, Call call);

	/**
	* Called whenever new call transition to {@code CALL_STATUS_INCALL} state
	*/
	void onCallStatusIncall();

	/**
	* Called whenever call transition to {@code CALL_STATUS_PEER_DECLINE} or
	* {@code CALL_STATUS_PEER_NOTANSWER} state.
	*/
	void onCallStatusEndRequested();
	/**
	 * Called when the call enters early media.
	 */
	void onCallStatusEarlyMedia();

	/**
	* Called whenever call transition to {@code CALL_STATUS_HOLD_REQUEST_SENT}
	* or {@code CALL_STATUS_RESUME_REQUEST_SENT} state
	*
	* @param holdRequestedByUser {@code true} if the hold was requested by
	* the user, {@code false} otherwise
	*/
	void onCallStatusHold(boolean holdRequestedByUser);

	/**
	* Called whenever call status become {@code CALL_STATUS_RESUME} state
	*
	* @param resumeRequesterByUser {@code true} if the resume was requested
	* by the user, {@code false} otherwise
	*/
	void onCallStatusResume(boolean resumeRequesterByUser);

	/**
	* Called when new call established.
	*
	* @param call An Call object that contains information about
	* establishing call.
	*/
	void updateCallsUI(Call call, boolean isIncomingCall);

	void rebuildBackgroundCalls(Call incomingCall);
	void updateBackgroundView(Call token, Call call);
	void removeVideoLayout();
	void updateVideoLayout(Call activeCall);

	/**
	* Called at the end of a call.
	*/
	void updateCallControlVisibility();

	/**
	* Called at the real current time.
	*/
	void onTimeChanged(String time);

	/**
	* Called when microphone button was clicked.
	*
	* @param mute mute flag
	*/
	void updateMuteUIControls(boolean mute);

	/**
	* Called when audio source was changed.
	*/
	void updateAudioSourceUI();

	/**
	* Called when display video request was received.
	*
	* @param isVideoEstablished video displayed flag
	*/
	void callEstablished(Call establishedCall, boolean isVideoEstablished);

	/**
	* Called when video is started or stopped
	*/
	void videoStarted();
	/**
	 * Called when a video call falls back to audio only.
	 */
	void downgradedToAudio();

	/**
	* Called on every first call to enumerate cameras so if we have more than
	* 1 camera we can show/hide camera switch button
	*/
	void refreshCallFunctions();
	void dismissCallDialogs();
	void offerCloseVideo();
	/**
	 * isUnmuteRequest marks a quality update that comes with an unmute request.
	 */
	void updateCallQuality(int callQuality, boolean isUnmuteRequest);
	void updateDebugText(String debugText);
	/**
	 * The callback receives the user's answer to the video upgrade request for this call.
	 */
	void createVideoAcceptDialog(Call call, VideoUpgradeListener callback);
	void updateCallHoldAndVideoButtons(Call selectedCall);
	void onSpeakerPhoneSwitched(boolean isNewSpeakerPhoneState);
	/**
	 * switchSpeakerphone tells the UI whether the speakerphone should change once the last call
	 * has ended.
	 */
	void onLastCallTerminated(boolean switchSpeakerphone);
	
	/**
	 * Receives the call whose video was removed.
	 */
	void onVideoRemoved(Call callWithActiveVideo);

}
