package com.belrito.android.common.listener;

/**
 * Telephony state listener interface. This interface would help us to perform specific operations and processes.
 */
public interface TelephonyStateListener {

    /**
     * Call state is changed.
     */
    void onCallStateChanged(int state, String phoneNumber);

}
