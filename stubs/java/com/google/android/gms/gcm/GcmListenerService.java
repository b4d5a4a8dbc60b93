// Stand-in for Google Play services' GcmListenerService (com.google.android.gms.gcm), which can't be had here:
// a Service that takes each push message Google's GcmReceiver hands it (an Intent of action
// com.google.android.c2dm.intent.RECEIVE whose extras are the message, "from" its sender) and passes it to
// onMessageReceived on a thread of its own; other message types (deleted, sent, send error) are dropped.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String type = intent == null ? null : intent.getStringExtra("message_type");
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())
                || (type != null && !"gcm".equals(type))) {
            // The library passes deleted, sent and send-error messages to their own callbacks;
            // this stub drops them.
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        final String from = data.getString("from");
        data.remove("from");
        data.remove("message_type");
        new Thread("GcmListenerService") {
            @Override
            public void run() {
                onMessageReceived(from, data);
                stopSelfResult(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
