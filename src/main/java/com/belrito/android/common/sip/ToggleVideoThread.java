/*
 * Flips video on one call on a separate thread, using the native manager.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.jni.TPJniManager;

import org.belrito.common.application.ClientCommonApplication;

public class ToggleVideoThread extends Thread {

    /**
     * This is the current state: true makes run remove video from the call, and false makes run
     * add it.
     */
    private final boolean isVideo;
    private final int callId;

    public ToggleVideoThread(final boolean isVideo, final int callId) {
        this.isVideo = isVideo;
        this.callId = callId;
    }

    @Override
    public void run() {
        TPJniManager tpJni = ClientCommonApplication.getInstance().getTPJniManager();

        if (isVideo) {
            tpJni.removeVideo(callId);
        } else {
            tpJni.addVideo(callId);
        }

    }

}
