/*
 * Flips the hold state of one call on a separate thread, making one call to the native manager.
 */
package com.belrito.android.common.sip;

import android.util.Log;

import com.belrito.android.common.jni.TPJniManager;

import org.belrito.common.application.ClientCommonApplication;

public class ToggleHoldThread extends Thread {

    /**
     * This holds the call's current state, not the wanted one. True means the call is on hold now,
     * so run resumes it; false makes run put it on hold.
     */
    private final boolean isOnHold;
    private final int callId;

    public ToggleHoldThread(final boolean changeState, final int callId) {
        this.isOnHold = changeState;
        this.callId = callId;
    }

    @Override
    public void run() {
        TPJniManager tpJni = ClientCommonApplication.getInstance().getTPJniManager();

        if (isOnHold) {
            Log.d("ToggleHoldThread", "resumeCall called " + callId);
            tpJni.resumeCall(callId);
        } else {
            Log.d("ToggleHoldThread", "holdCall called " + callId);
            tpJni.holdCall(callId);
        }

    }

}
