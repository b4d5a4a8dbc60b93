package com.belrito.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belrito.android.common.listener.ScreenStateListener;

import java.util.ArrayList;

/**
 * The Class ScreenReceiver. Detects when the device performs a
 * transition between screen off and on.
 */
public class ScreenReceiver extends BroadcastReceiver {
    /** The instance. */
    private static ScreenReceiver instance;

    /** The is registered. */
    private boolean isRegistered;

    /** The screen is off. */
    private volatile boolean isScreenOff;

    /** The listeners. */
    private ArrayList<ScreenStateListener> listeners;

    /**
     * Instantiates a new screen receiver.
     */
    private ScreenReceiver() {
        // The constructor is private so that getInstance is the only way to obtain the receiver;
        // every field starts from the state reset sets.
        reset();
    }

    /**
     * Gets the single instance of ScreenReceiver.
     * 
     * @return single instance of ScreenReceiver
     */
    public static ScreenReceiver getInstance() {
        // Lazily creates the shared receiver. The second null check inside the lock stops two
        // racing callers from each building one.
        if (instance == null) {
            synchronized (ScreenReceiver.class) {
                if (instance == null) {
                    instance = new ScreenReceiver();
                }
            }
        }

        return instance;
    }

    /**
     * Register the screen receiver.
     * 
     * @param ctx
     *            the screens context
     */
    public void register(Context ctx) {
        // The flag stops this receiver from being registered twice. The screen on/off broadcasts
        // reach only receivers registered in code, not in the manifest.
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            ctx.registerReceiver(this, filter);
            isRegistered = true;
        }
    }

    /**
     * Unregister the screen receiver.
     * 
     * @param ctx
     *            the screen context
     */
    public void unregister(Context ctx) {
        // Guarded because unregisterReceiver throws IllegalArgumentException for a receiver that
        // is not registered.
        if (isRegistered) {
            ctx.unregisterReceiver(this);
            isRegistered = false;
        }
    }

    /**
     * Adds a listener to the interested in hearing about screen state events.
     * 
     * @param listener
     *            the listener
     */
    public synchronized void addScreenStateListener(ScreenStateListener listener) {
        // The same listener added twice is notified twice. Null entries are accepted here and
        // skipped when notifying.
        listeners.add(listener);
    }

    /**
     * Checks if is screen off.
     * 
     * @return true, if is screen off
     */
    public boolean isScreenOff() {
        return isScreenOff;
    }

    /**
     * Reset.
     */
    private void reset() {
        isRegistered = false;
        isScreenOff = false;
        listeners = new ArrayList<ScreenStateListener>();
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Listeners run on a new thread per broadcast, keeping them off the main thread. Two quick
        // broadcasts can therefore reach the notify methods in either order.
        new Thread() {
            @Override
            public void run() {
                // Any action other than screen on or off is ignored.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    notifyScreenOff(context);
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    notifyScreenOn(context);
                }
            }
        }.start();
    }

    /**
     * Notify screen off.
     * 
     * @param context
     *            the context
     */
    private synchronized void notifyScreenOff(Context context) {
        // The flag is set before the callbacks so a listener calling isScreenOff sees the new
        // state. The lock is held while listeners run, so addScreenStateListener waits for them.
        isScreenOff = true;
        for (int i = 0; i < listeners.size(); i++) {
            ScreenStateListener listener = listeners.get(i);
            if (listener != null) {
                listener.onScreenOff();
            }
        }
    }

    /**
     * Notify screen on.
     * 
     * @param context
     *            the context
     */
    private synchronized void notifyScreenOn(Context context) {
        isScreenOff = false;
        for (int i = 0; i < listeners.size(); i++) {
            ScreenStateListener listener = listeners.get(i);
            if (listener != null) {
                listener.onScreenOn();
            }
        }
    }
}
