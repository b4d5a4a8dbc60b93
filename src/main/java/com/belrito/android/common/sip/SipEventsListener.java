package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

/**
 * Interface represents list of callbacks that should be implemented by UI.
 */
public interface SipEventsListener {

    /**
     * Notify about adding call. Shall be called in UI thread.
     *
     * @param call Call object added to call list
     * @param heldCallToConference Call object of held call that should be
     * turned into conference
     */
    void onCallAdded(Call call, Call heldCallToConference);

    /**
     * Notify that phone is ringing. Shall be called in UI thread.
     */
    void onCallRinging();

    /**
     * Notify about call establishment. Shall be called in UI thread.
     *
     * @param call Established call object from call list
     */
    void onCallEstablished(Call call);

    /**
     * Notify about termination. Shall be called in UI thread.
     *
     * @param isRemoteUpdated true if callback was initiated by terminating of
     * remote host
     * @param call Terminated call
     */
    void onCallTerminated(boolean isRemoteUpdated, Call call);

    /**
     * Notify about adding new participant to call. Shall be called in UI thread.
     */
    void onAddConferenceParticipantSuccess();

    /**
     * Notify about error of call participant adding. Shall be called in UI thread.
     */
    void onAddConferenceParticipantFailed();

    /**
     * Notify about error of call transfer. Shall be called in UI thread.
     */
    void onTransferFailed();

    /**
     * Notify about error of call swapping. Shall be called in UI thread.
     */
    void onSwapFailed();

    /**
     * Notify about successful swapping of calls. Shall be called in UI thread.
     *
     * @param swappedCall Estiblished call
     * @param heldCall    Held call which we should answer to
     */
    void onSwapSuccess(Call swappedCall, Call heldCall);

    /**
     * Notify about error of new call creating. Shall be called in UI thread.
     */
    void onAcceptWaitingCallFailed();

    /**
     * Notify about successfully created new call. Shall be called in UI thread.
     *
     * @param existingCall Call which should be terminated
     * @param newCall New created call
     */
    void onAcceptWaitingCallSuccess(Call existingCall, Call newCall);

    /**
     * Notify that conference creation failed. Shall be called in UI thread.
     */
    void onCreateConferenceFailed();

    /**
     * Notify that conference creation was successful. Shall be called in UI
     * thread.
     *
     */
    void onCreateConferenceSuccess();

    /**
     * Notify that outgoing call failed. Shall be called in UI thread.
     *
     * @param call Call object which hasn't been terminated now
     */
    void onOutgoingCallFailed(Call call);

    /**
     * Passes a debug text for the video call; unlike most callbacks here, no thread is stated for
     * it.
     */
    void onVideoCallChangeDebugText(String debugText);

    /**
     * Receives the call the video invite belongs to, together with its isOnHold flag.
     */
    void onVideoInviteAnswered(Call callObject, boolean isOnHold);

    /**
     * Shall be invoked when an INVITE message is received that adds video media
     * to an audio-only session. This event allows the client to either accept
     * or deny the video upgrade
     *
     * @param callObject Call object to be updated with video
     * @param videoUpgradeListener Listener to use on click events to either
     * accept or reject the video upgrade
     */
    void askForVideoUpgrade(final Call callObject,
            final VideoUpgradeListener videoUpgradeListener);

    /**
     * Shall be executed on UI thread to downgrade video call to audio.
     */
    void onDowngradedToAudio();

    /**
     * Notify about new incoming call. Shall be called in UI thread.
     *
     * @param call Incoming call object
     */
    void onNewIncomingCall(Call call);

    /**
     * Notify about new outgoing call. Shall be called in UI thread.
     *
     * @param call Outgoing call object
     */
    void onNewOutgoingCall(Call call);

    /**
     * Notify that current call called has been hold. Shall be called in UI
     * thread.
     */
    void onExecuteCurrentCallHold();

    /**
     * Notify that current call called has been resume. Shall be called in UI
     * thread.
     */
    void onExecuteCurrentCallResume();
    
    /**
     * Notify about call updating. Shall be called in UI thread.
     * 
     * @param call Updated call object
     */
    void onCallUpdated(Call call);

    /**
     * Notify about call information.
     * 
     * @param call Updated call object
     */
    void onCallInfoGathered(Call call);

    /**
     * Remote call is hold. Shall be called in UI thread.
     */
    void onRemoteHold();

    /**
     * Remote call is resumed. Shall be called in UI thread.
     */
    void onRemoteResume();
    
    /**
     * Notify about an early media state.
     * 
     * @param call Call object
     */
    void onEarlyMediaReceived(Call call);

    /**
     * Offer to close video of secondary during call
     */
    void onOfferCloseVideo();
    
    /**
     * Update a change in call quality.
     * 
     * @param quality engine expressed call quality
     */
    void onCallQualityChanged(int quality);
}
