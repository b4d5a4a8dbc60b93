/*
 * Holds the user, call id and reason carried by a call-status-change push, filled from the push
 * bundle under TYPE_CALL_STATUS_CHANGE and reporting login type 2.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

/**
 * Call status push notification object.
 */
public class CallStatusChangePushNotification extends PushNotification {
    /** login user. */
    private String user;
    /** call id. */
    private String callId;
    /** reason of status change. */
    private String reason;

    public CallStatusChangePushNotification() {
        super(PushNotification.TYPE_CALL_STATUS_CHANGE);
    }

    public String getUser() {
        return user;
    }

    public String getCallId() {
        return callId;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Each field is read by its key, and a key absent from the bundle leaves that field null
     * because Bundle.getString returns null.
     */
    @Override
    public void extractInfo(Bundle pushNotificationData) {
        user = pushNotificationData.getString("user");
        callId = pushNotificationData.getString("callId");
        reason = pushNotificationData.getString("reason");
    }

    @Override
    public int loginTypeRequired() {
        return 2;
    }
}
