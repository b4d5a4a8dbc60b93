// Stand-in for Crashlytics' crash-reporting kit (com.crashlytics.android.Crashlytics), which can't be had here:
// it has no server to report to, so what the app gives it goes to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
