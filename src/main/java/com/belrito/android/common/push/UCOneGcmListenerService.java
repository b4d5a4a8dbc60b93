package com.belrito.android.common.push;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import org.belrito.common.application.ClientCommonApplication;

/** The app's push listener: each push message goes to the PushNotificationsManager. */
public class UCOneGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Only the data bundle is passed on; the sender id is not used.
        ClientCommonApplication.getInstance().getPushNotificationsManager().onNewPushNotification(data);
    }
}
