package com.belrito.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The Class WiFiWakeService. Woken by a repeating alarm to refresh the SIP
 * registration when it is due and to send push heartbeats.
 */
public class WiFiWakeService extends Service {

    /** The Constant TAG. */
    private static final String TAG = Log.getTagClient(WiFiWakeService.class);

    /** The Constant DEFAULT_XMPP_EXPIRE_INTERVAL. */
    private static final int DEFAULT_XMPP_EXPIRE_INTERVAL = (290 - 20) * 1000; // 270 seconds

    /** The Constant DEFAULT_EXPIRE_INTERVAL. */
    private static final int DEFAULT_EXPIRE_INTERVAL = 45 * 1000;

    /** The last refresh register time sent. */
    private static volatile long lastRefreshRegisterTimeSent = System.currentTimeMillis();

    /** The expire interval. */
    private static volatile int expireInterval = DEFAULT_XMPP_EXPIRE_INTERVAL;

    /** The refresh register pending. */
    private static volatile boolean refreshRegisterPending = false;

    /** The partial lock. */
    private static PowerManager.WakeLock partialLock = null;

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        ConnectionManager conManager = app.getConnectionManager();
        // Checks run in order: network first, then any running failback, so that a refresh is
        // never sent while a failback is active.
        if (!conManager.hasNetworkConnectivity()) {
            Log.d(TAG, "[wifiAlarm] onStart no network connection, no wakelocks needed");
        } else if (FailbackTimerService.isFailbackInProgress()) {
            Log.d(TAG, "[wifiAlarm] Failback is currently in progress");
        } else {
            // The device has a network connection - send a register refresh
            // when it is due
            Log.d(TAG, "[wifiAlarm] onStart lastRefreshRegisterTimeSent: " + lastRefreshRegisterTimeSent + " expires: " + expireInterval);
            // A refresh is sent only when SIP is on, a full interval has passed since the last
            // refresh finished, and none is pending. The start time is class load, so the first
            // refresh waits one interval. Only refreshRegisterFinished clears the pending flag.
            if (app.isSipEnabled() && lastRefreshRegisterTimeSent + expireInterval <= System.currentTimeMillis() && !refreshRegisterPending) {
                // Sending REFRESH_REGISTER to SIP engine
                Log.d(TAG, "[wifiAlarm] sendRefreshRegister");
                // Set before sending so that an overlapping alarm cannot send a second refresh.
                // FailbackTimerService also reads this flag to postpone itself.
                refreshRegisterPending = true;
                app.getTPJniManager().sendRefreshRegister();
            }

            // Send a heartbeat to the notification server if we have push
            if (app.getUCConfiguration().arePushNotificationsEnabled() || app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
                Log.d(TAG, "[wifiAlarm] sending heart beat to keep gcm alive");
                // Both heartbeats are broadcast whenever either push option is enabled.
                Intent gTalkHeartBeatIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
                Intent mcsHeartBeatIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
                app.sendBroadcast(gTalkHeartBeatIntent);
                app.sendBroadcast(mcsHeartBeatIntent);
            }
        }
    }

    /**
     * Sets the alarm for periodic register refresh as well as push
     * heartbeats.
     * 
     * @param context
     *            the context
     */
    public static void setAlarm(Context context) {
        Log.d(TAG, "[wifiAlarm] setAlarm");
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // No alarm is set without a live connection.
        if (app.hasLiveConnection()) {
            // The interval drops to 45 s only when XMPP and both push options are off. Otherwise
            // it stays at 270 s or the value from setRegisterExpire. This method never raises it.
            if (!app.isXmppEnabled() && !app.getUCConfiguration().arePushNotificationsEnabled() && !app.getUCConfiguration()
                    .arePushNotificationsForChatEnabled()) {
                expireInterval = DEFAULT_EXPIRE_INTERVAL;
            }
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, WiFiWakeService.class);
            // This matches the PendingIntent built in cancelAlarm, so cancel finds it, and a new
            // setRepeating replaces the existing alarm.
            PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
            // The alarm first fires one interval from now, then repeats, waking the device. A
            // later interval change takes effect only when this is called again.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + expireInterval, expireInterval, pi);
        }
    }

    /**
     * Cancel alarm.
     * 
     * @param context
     *            the context
     */
    public static void cancelAlarm(Context context) {
        Log.d(TAG, "[wifiAlarm] cancelAlarm");
        Intent i = new Intent(context, WiFiWakeService.class);
        PendingIntent sender = PendingIntent.getService(context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets the register expire.
     * 
     * @param expire
     *            the new register expire
     */
    public static void setRegisterExpire(int expire) {
        Log.d(TAG,  "[wifiAlarm] setRegisterExpire: " + expire);
        // Half the server expiry in seconds, in ms, using integer division. For example, 120 gives
        // 60000 and 45 gives 22000.
        expireInterval = expire / 2 * 1000;
        // The interval is capped at 270000 ms. For example, an expiry of 3600 gives 1800000, which
        // is capped to 270000.
        expireInterval = expireInterval > DEFAULT_XMPP_EXPIRE_INTERVAL ? DEFAULT_XMPP_EXPIRE_INTERVAL : expireInterval;
    }

    /**
     * Refresh register finished.
     */
    public static void refreshRegisterFinished() {
        Log.d(TAG, "[wifiAlarm] refreshRegisterFinished");
        refreshRegisterPending = false;
        // The timestamp is taken when the refresh completes, so the next interval counts from
        // completion.
        lastRefreshRegisterTimeSent = System.currentTimeMillis();
    }

    /**
     * Checks if is refresh register in progress.
     * 
     * @return true, if is refresh register in progress
     */
    public static boolean isRefreshRegisterInProgress() {
        return refreshRegisterPending;
    }

    /**
     * Acquire wake lock.
     */
    public static void acquireWakeLock() {
        Log.d(TAG, "aquireWakelock");
        // One lock is created lazily and then shared by every caller.
        if (partialLock == null) {
            PowerManager pm = (PowerManager) ClientCommonApplication.getInstance().getSystemService(Context.POWER_SERVICE);
            partialLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }

        if (partialLock != null) {
            // Wake locks count references by default, so each acquire needs its own release before
            // the device may sleep.
            partialLock.acquire();
        }
    }

    /**
     * Release wake lock.
     */
    public static void releaseWakeLock() {
        Log.d(TAG, "releaseWakeLock");
        if (partialLock != null) {
            // Releasing more times than acquired throws a RuntimeException.
            partialLock.release();
        }
    }
}
