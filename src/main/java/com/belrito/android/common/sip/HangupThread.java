/*
 * Ends one call off the calling thread. It asks the native manager to stop a conference call or
 * hang up a normal one, logs the result, and then reports the termination to the SIP call manager.
 */
package com.belrito.android.common.sip;

import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

public class HangupThread extends Thread {

    private final int callId;
    private final boolean isConference;
    private static final String TAG = Log.getTagClient(HangupThread.class);

    public HangupThread(final int callId, final boolean isConference) {
        this.callId = callId;
        this.isConference = isConference;
    }

    public void run() {

        Log.i(TAG, "2call hangUpJob started, callId:" + callId + " isConference:" + isConference);

        if (isConference) {
            ClientCommonApplication.getInstance().getTPJniManager().stopCall(callId);
        } else {
            ClientCommonApplication.getInstance().getTPJniManager().hangupCall(callId);
        }

        Log.i(TAG, "2call session terminated");

        // This runs after either branch, so the call manager is told the call ended whether or not
        // it was a conference.
        ClientCommonApplication.getInstance().getSipCallManager().onCallTerminated(callId);

    }
}
