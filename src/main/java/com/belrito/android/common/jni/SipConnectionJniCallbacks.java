package com.belrito.android.common.jni;

/**
 * JNI Callbacks specific to the connection state.
 */
public interface SipConnectionJniCallbacks {
    /**
     * Called when the SIP connection is established.
     */
    void onConnected();

    /**
     * Called when the connection to the SIP server is destroyed.
     */
    void onDisconnected();

    /**
     * Called when the SIP connection is lost.
     */
    void onConnectionLost();

    /**
     * Called when the SIP connection failed.
     */
    void onConnectionFailed(int errorCode);
}
