package com.belrito.android.common.sip;

import android.os.Handler;
import android.os.Looper;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Class implements thread wrapper for invite operations.
 *
 */
public class InviteThread extends Thread {

    private OnCallInviteFinishedListener inviteFinishedListener;
    private String remoteUri;
    private boolean isVideo;
    private int callId;

    /**
     * Constructor for outgoing invite operations.
     *
     * @param number URI or phone number
     * @param isVideo true if video invite and false if audio
     * @param inviteFinishedListener Instance of OnCallInviteFinishedListener
     */
    public InviteThread(int callId, String number, boolean isVideo,
            OnCallInviteFinishedListener inviteFinishedListener) {
        this.inviteFinishedListener = inviteFinishedListener;

        if (number.indexOf("sip:") >= 0) {
            this.remoteUri = number;
        } else {
            this.remoteUri = ClientCommonApplication.getInstance().getString(
                    R.string.teluri_format, number);
        }

        this.isVideo = isVideo;
        this.callId = callId;
    }

    @Override
    public void run() {
        if (isVideo) {
            startVideoCall();
        } else {
            startAudioCall();
        }
    }

    /**
     * Performs starting audio call operation.
     */
    private void startAudioCall() {
        boolean isCallEstablished
                = ClientCommonApplication.getInstance().getTPJniManager()
                .startOutgoingAudioCall(callId, remoteUri);

        notifyListener(isCallEstablished);
    }

    /**
     * Notify listener of invite status.
     * @param isCallEstablished true if call is established
     */
    private void notifyListener(final boolean isCallEstablished) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isCallEstablished) {
                    inviteFinishedListener.onInviteSuccessful(callId);
                } else {
                    inviteFinishedListener.onInviteFail(callId);
                }
            }
        });
    }

    /**
     * Performs starting video call operation.
     */
    private void startVideoCall() {
        boolean isCallEstablished
                = ClientCommonApplication.getInstance().getTPJniManager()
                .startOutgoingVideoCall(callId, remoteUri);

        notifyListener(isCallEstablished);
    }

}
