package com.belrito.android.common.jni;

/**
 * Callbacks for per-call events. Most carry the clid of the call concerned. The conference and
 * transfer callbacks carry none, so an implementation has to keep track itself of which call they
 * belong to. A failed participant add reports its clids as a single String. A ring splash is keyed
 * by cart_line rather than by clid. Acceptance of an incoming call reports newClid, and nothing
 * here ties it to the clid passed to onIncomingCall.
 */
public interface SipCallJniCallbacks {

    /**
     * Called when an incoming call has been received.
     */
    void onIncomingCall(int clid,
                        String remoteDisplayName,
                        String remoteUri,
                        String locusId,
                        String screenReferenceId,
                        boolean isVidMayBePresent);

    /**
     * Called when an outgoing call was answered by the remote party.
     */
    void onOutgoingCallAnswered(int clid,
                                boolean isAudioOnly,
                                String remoteUri,
                                String remoteDisplayName);

    /**
     * Called whenever an active call is terminated.
     */
    void onCallTerminated(int clid);

    /**
     * Called when an outbound call is rejected or ignored.
     */
    void onOutgoingCallRejected(int clid);

    /**
     * Called when an incoming call has been accepted successfully.
     */
    void onIncomingCallAcceptedSuccess(int newClid);

    /**
     * Called when the remote party puts the call on hold.
     */
    void onRemoteHold(int clid);

    /**
     * Called when the remote party resumes the call from hold.
     */
    void onRemoteResume(int clid);

    /**
     * Called when conference create is successful.
     */
    void onConferenceCreateSuccess();

    /**
     * Called when conference create has failed.
     */
    void onConferenceCreateFailed();

    /**
     * Called when participant add in a conference was successful.
     */
    void onConferenceParticipantAddSuccess();

    /**
     * Called when transfer has failed.
     */
    void onTransferFailed();

    /**
     * Called when early media is received.
     */
    void onEarlyMediaReceived(int clid);

    /**
     * Called when participant add was unsuccessful.
     */
    void onConferenceParticipantAddFailed(String failedClids);

    /**
     * Called when call is completed elsewhere.
     */
    void onCallCompletedElsewhere(int clid);

    /**
     * Called on incoming VIDEO req. received (needs user response .. video not turned on based on
     * default with incoming VIDEO)
     */
    void onVideoInvite(int clid);

    /**
     * Called when video is successfully added.
     */
    void onUpgradeToVideoAccepted(int clid);

    /**
     * Called when a ring splash is signalled for the given line.
     */
    void onCallRingSplash(int cart_line);

    /**
     * Called when the remote party has rejected a VIDEO offer.
     */
    void onDowngradeToAudio(int clid);

}
