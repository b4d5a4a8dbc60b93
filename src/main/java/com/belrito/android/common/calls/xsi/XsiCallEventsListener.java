/*
 * Callbacks for call-list updates, hold changes, waiting-call termination and call time changes.
 */
package com.belrito.android.common.calls.xsi;

public interface XsiCallEventsListener {
    void onCallsUpdated(XsiCall updatedCall, XsiCall terminatedCall);

    void onHoldStateChanged(XsiCall activeCall);

    void onWaitingCallTerminated();

    void onTimeChanged(String callId);
}
