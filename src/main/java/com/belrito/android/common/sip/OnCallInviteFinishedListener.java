package com.belrito.android.common.sip;

/**
 * Interface for notifying invite result of call.
 */
public interface OnCallInviteFinishedListener {

    /**
     * Notify invite success. Shall be invoked in the UI thread.
     * @param callId Generated sip call id
     */
    void onInviteSuccessful(int callId);

    /**
     * Notify invite fail. Shall be invoked in the UI thread.
     * @param callId Generated sip call id
     */
    void onInviteFail(int callId);

}
