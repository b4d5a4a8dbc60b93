/*
 * Holds the user and reason from a deregistration push under TYPE_DEREGISTRATION and reports login
 * type 0. Callers can compare getReason() with the two public reason constants, which this class
 * itself never checks.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

/**
 * Deregistration push notification object.
 */
public class DeregistrationPushNotification extends PushNotification {

    /** login user. */
    private String user;

    /** reason of deregistration. */
    private String reason;
    /** Token limit exceeded reason string. */
    public static final String REASON_DEVICE_TOKEN_LIMIT_EXCEEDED = "DeviceTokenLimitExceeded";
    /** Registration failed reason string. */
    public static final String REASON_REGISTRATION_FAILED = "RegistrationFailed";

    public DeregistrationPushNotification() {
        super(PushNotification.TYPE_DEREGISTRATION);
    }

    public String getUser() {
        return user;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Both values come from Bundle.getString, so an absent user or reason stays null.
     */
    @Override
    public void extractInfo(Bundle pushNotificationData) {
        user = pushNotificationData.getString("user");
        reason = pushNotificationData.getString("reason");
    }

    @Override
    public int loginTypeRequired() {
        return 0;
    }
}
