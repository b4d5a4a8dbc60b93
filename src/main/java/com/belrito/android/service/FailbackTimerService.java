package com.belrito.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.task.WakeLockManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The Class FailbackTimerService. This class is responsible for running the
 * fail back attempt, postponing it while a register refresh is in progress.
 */
public class FailbackTimerService extends Service {

    /** The app. */
    private static ClientCommonApplication app = ClientCommonApplication.getInstance();

    /** The failback in progress. */
    private static volatile boolean failbackInProgress = false;

    /** The wake lock man. */
    private WakeLockManager wakeLockMan;

    /** The con manager. */
    private ConnectionManager conManager;

    /**
     * Instantiates a new failback timer service.
     */
    public FailbackTimerService() {
        // Built from the application object because the service's own context is not attached yet
        // when the constructor runs.
        wakeLockMan = new WakeLockManager(app);
        conManager = app.getConnectionManager();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // Without network nothing happens and no retry is scheduled.
        if (conManager.hasNetworkConnectivity()) {
            // The flag is static so that it spans separate starts of this service.
            if (failbackInProgress) {
                // There is already an active failback process.
                return;
            }

            // While a register refresh is in flight, the failback is postponed by re-arming the
            // alarm 5 seconds out.
            if (WiFiWakeService.isRefreshRegisterInProgress()) {
                onCreateFailbackTimer(5);
            } else {
                // The flag is set before the thread starts, so a second start arriving meanwhile
                // returns early.
                failbackInProgress = true;
                wakeLockMan.requestPartialWakeLock();
                new Thread() {
                    @Override
                    public void run() {
                        if (app.isSipEnabled() && app.isScreenOff()) {
                            app.getTPJniManager().doFailback();
                            // Polls every 10 ms until failbackFinished clears the flag, holding
                            // the wake lock for the whole wait. Interrupts are ignored.
                            while (failbackInProgress) {
                                try {
                                    sleep(10);
                                } catch (InterruptedException ex) {
                                }
                            }
                            wakeLockMan.releaseWakeLocks();
                        } else {
                            // Conditions not met: the flag is cleared so a later start can try
                            // again.
                            failbackInProgress = false;
                            wakeLockMan.releaseWakeLocks();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * On create failback timer.
     * 
     * @param countdown
     *            the countdown
     */
    public static void onCreateFailbackTimer(int countdown) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(app, FailbackTimerService.class);
        // Request code 0 and the same intent give the same PendingIntent, so a new call replaces
        // any alarm still pending.
        PendingIntent pi = PendingIntent.getService(app, 0, i, 0);
        // The countdown is in seconds. For example, 5 fires 5000 ms from now and wakes the device.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (countdown * 1000), pi);
    }

    /**
     * Failback finished.
     */
    public static void failbackFinished() {
        failbackInProgress = false;
    }

    /**
     * Checks if is failback in progress.
     * 
     * @return true, if is failback in progress
     */
    public static boolean isFailbackInProgress() {
        return failbackInProgress;
    }
}
