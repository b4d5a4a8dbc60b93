/*
 * On an instance ID token refresh, the registration intent service is started with
 * "action_register", the same request the manager sends after a RegistrationFailed deregistration.
 * This happens only when the UC configuration has push notifications enabled.
 */
package com.belrito.android.common.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import org.belrito.common.application.ClientCommonApplication;

public class UCOneInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        if (ClientCommonApplication.getInstance().getUCConfiguration().arePushNotificationsEnabled()) {
            Intent intent = new Intent(this, UCOneRegistrationIntentService.class);
            intent.setAction("action_register");
            startService(intent);
        }
    }
}
