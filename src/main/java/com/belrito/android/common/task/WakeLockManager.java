/*
 * Keeps the device's CPU, screen and Wi-Fi awake in one of three modes, or lets them sleep, by
 * holding a matching set of power and Wi-Fi locks. The constructor creates every lock once.
 * Callers then switch modes through the request methods or drop everything with releaseWakeLocks.
 * mWakeState records the current mode, so a repeated request for the same mode does nothing. The
 * private acquire and release helpers check null and isHeld, which makes each step safe to repeat
 * and lets a missing proximity lock be skipped silently.
 */
package com.belrito.android.common.task;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.belrito.android.utils.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Helper class for releasing and acquiring wake locks.
 * 
 */
public class WakeLockManager {
    /**
     * Used both as the log tag and as the tag given to every lock created here.
     */
    private static String TAG = WakeLockManager.class.getName();
    /**
     * Values for mWakeState: the current mode, not lock flags passed to the platform.
     */
    private static final int SLEEP = 0;
    private static final int PARTIAL = 1;
    private static final int FULL = 2;
    private static final int PROXIMITY = 4;

    /**
     * Stays null when the proximity level cannot be found or is unsupported; the helpers treat
     * null as "nothing to do".
     */
    private WakeLock proximityLock;
    private PowerManager powerManager;
    private WakeLock partialLock;
    private WifiLock wifiLock;
    private WakeLock fullLock;
    /**
     * Starts as SLEEP, so the first call to any request method always acts.
     */
    private int mWakeState = SLEEP;

    public WakeLockManager(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);        
        fullLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
                PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                PowerManager.ON_AFTER_RELEASE, TAG);
        // With reference counting off, one release() frees the lock however many times acquire()
        // ran, so the isHeld checks below are enough to keep it balanced.
        fullLock.setReferenceCounted(false);
        partialLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        partialLock.setReferenceCounted(false);
        
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        wifiLock.setReferenceCounted(false);
        initProximityWakeLock(powerManager);
    }

    /**
     * Reads the proximity level through reflection and creates proximityLock only if the device
     * reports support for it; returns true only in that case.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean initProximityWakeLock(PowerManager powerManager) {
        try {
            /* Field PROXIMITY_SCREEN_OFF_WAKE_LOCK is hidden in PowerManager API */
            Field f = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            // Reading a static field, so the instance argument is null.
            int proximityScreenOffWakeLock = (Integer) f.get(null); 
            boolean isProximitySupported = false;            
            // From this API level support is checked per level; earlier releases expose a bitmask
            // of supported flags instead, which is tested against the same value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Method m = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);
                isProximitySupported = (Boolean) m.invoke(powerManager, proximityScreenOffWakeLock);
            } else {
                Method m= powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
                int flags = (Integer) m.invoke(powerManager);
                if ((flags & proximityScreenOffWakeLock) != 0) {
                    isProximitySupported = true;
                }
            }
                    
            if (isProximitySupported) {
                proximityLock = powerManager.newWakeLock(proximityScreenOffWakeLock, TAG);
                proximityLock.setReferenceCounted(false);
                return true;
            }
            
        } catch (Exception e) {
            Log.v(TAG, "Impossible to get power manager supported wake lock flags");
        }
        
        return false;        
    }
    
    //partial wake lock is requested, but full and proximity wake locks 
    //should be released
    public void requestPartialWakeLock() {
        Log.v(TAG, "[wake-lock] requestPartialWakeLock");

        if (mWakeState != PARTIAL) {
            releaseFullWakeLock();
            releaseProximityWakeLock();
            acquirePartialWakeLock();
            acquireWiFiWakeLock();
            mWakeState = PARTIAL;
        }
    }
    
    /**
     * The screen-on lock replaces the CPU-only and proximity locks; Wi-Fi is kept held.
     */
    public void requestFullWakeLock() {
        Log.v(TAG, "[wake-lock] requestFullWakeLock");
        if (mWakeState != FULL) {
            releaseProximityWakeLock();
            releasePartialWakeLock();
            acquireFullWakeLock();
            acquireWiFiWakeLock();
            mWakeState = FULL;
        }
    }
    
    /**
     * Keeps the partial lock alongside the proximity lock, so the CPU stays awake while the
     * proximity sensor controls the screen; only the full lock is dropped.
     */
    public void requestProximityWakeLock() {
        Log.v(TAG, "[wake-lock] requestProximityWakeLock");
        if (mWakeState != PROXIMITY) {
            releaseFullWakeLock();            
            acquireProximityWakeLock();
            acquirePartialWakeLock();
            acquireWiFiWakeLock();
            mWakeState = PROXIMITY;
        }
    }

    /**
     * Unlike the request methods this does not check mWakeState, so it can be called in any mode,
     * including SLEEP, and it always releases all four locks.
     */
    public void releaseWakeLocks() {
        Log.v(TAG, "[wake-lock] releaseWakeLocks");
        releaseFullWakeLock();
        releaseProximityWakeLock();
        releasePartialWakeLock();
        releaseWiFiWakeLock();
        mWakeState = SLEEP;
    }
    
    private void acquirePartialWakeLock() {
    	if (partialLock != null && !partialLock.isHeld()) {
    		partialLock.acquire();
    	}
    }
    
    private void acquireWiFiWakeLock() {    
    	if (wifiLock != null && !wifiLock.isHeld()) {
    		wifiLock.acquire();
    	}
    }
    
    private void acquireFullWakeLock() {
        if (fullLock != null && !fullLock.isHeld()) {
            fullLock.acquire();   
        }
    }
    
    private void acquireProximityWakeLock() {
        if (proximityLock != null && !proximityLock.isHeld()) {
            proximityLock.acquire();   
        }
    }
    
    private void releasePartialWakeLock() {
    	if (partialLock != null && partialLock.isHeld()) {
    		partialLock.release();
    	}
    }
    
    private void releaseProximityWakeLock() {
        if (proximityLock != null && proximityLock.isHeld()) {
            proximityLock.release();
        }
    }
    
    private void releaseFullWakeLock() {
        if (fullLock != null && fullLock.isHeld()) {
            fullLock.release();
        }
    }    

    private void releaseWiFiWakeLock() {
    	if (wifiLock != null && wifiLock.isHeld()) {
    		wifiLock.release();
    	}
    }
}
