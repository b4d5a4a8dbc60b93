// Stand-in for Google Play services' InstanceIDListenerService (com.google.android.gms.iid), which can't be had
// here: a Service whose onTokenRefresh the app overrides; no push service ever asks for a refresh.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
