/*
 * Callbacks for login and logout outcomes. Most carry no data, but failure passes an error label,
 * redirection passes a URL, and the emergency-location update passes an availability flag.
 */
package com.belrito.android.common.listener;

public interface LoginEventsListener {
    void onLoginFailed(String errLabel);

    void onLoginSuccess();

    void onLoginUpdateEmergencyLocation(boolean serviceIsAvailable);

    void onLoginRequiresConfirmation();

    void onLocationVerificationSuccessfulUpdated();

    void onLocationVerificationFailed();

    void onPermissionsRequired();

    void onLogoutSuccess();

    void onRedirectUrl(String url);

    void onWaitingForStatus();

    void onXMPPConnectionUnauthorised();

}
