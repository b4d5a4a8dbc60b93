/*
 * Turns integer action codes into BluetoothEventsListener callbacks, timing call button presses
 * along the way. Down and up codes are paired through lastCallButtonDownTimestamp: a hold under 2
 * s is a press, and a hold from 2 s up to under 4 s is a long press. Press codes instead start a
 * SingleClickThread, which reports the press after 1.2 s unless a long press code cancels it
 * first. Volume codes are only logged, and audio state changes pass straight to the listener.
 */
package com.belrito.android.common.bluetooth;

import com.belrito.android.utils.Log;

public class BluetoothHandler
{

    private static final String TAG = Log.getTagClient(BluetoothReceiver.class);

    public static final int ACTION_UNKNOWN = -1;

    public static final int ACTION_HEADSET_CONNECTED = 1;

    public static final int ACTION_HEADSET_DISCONNECTED = 2;

    public static final int ACTION_BUTTON_VOLUME_UP = 3;

    public static final int ACTION_BUTTON_VOLUME_DOWN = 4;

    public static final int ACTION_BUTTON_CALL_UP = 5;

    public static final int ACTION_BUTTON_CALL_DOWN = 6;

    public static final int ACTION_BUTTON_CALL_PRESS = 7;

    public static final int ACTION_BUTTON_CALL_LONG_PRESS = 8;

    /**
     * Hold limit in ms; CALL_UP also uses twice this value as the upper bound for a long press.
     */
    private static final long LONG_PRESS_TIME = 2000L;

    /**
     * Delay in ms before a single press is reported, which leaves room for a long press code to
     * cancel it.
     */
    private static final long PLANTRONIC_SLEEP_TIME = 1200L;

    /**
     * Wall-clock time of the last CALL_DOWN; stays 0 until one arrives.
     */
    private long lastCallButtonDownTimestamp;

    private BluetoothEventsListener listener;

    private SingleClickThread singleClickThread;

    public BluetoothHandler(BluetoothEventsListener listener)
    {
        this.listener = listener;
    }

    public void handleMessage(int handlerActionCode)
    {

        switch (handlerActionCode)
        {

            case ACTION_HEADSET_CONNECTED:
                Log.d(TAG, "[bluetoothDevice] ACTION_HEADSET_CONNECTED");
                listener.onBluetoothHeadsetConnected();
                break;

            case ACTION_HEADSET_DISCONNECTED:
                Log.d(TAG, "[bluetoothDevice] ACTION_HEADSET_DISCONNECTED");
                listener.onBluetoothHeadsetDisconnected();
                break;

            case ACTION_BUTTON_VOLUME_UP:
                Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_UP");
                break;

            case ACTION_BUTTON_VOLUME_DOWN:
                Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_DOWN");
                break;

            case ACTION_BUTTON_CALL_UP:
                Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_UP");
                // Example: down at t and up at t+500 gives 500 and a press; up at t+2500 gives a
                // long press; up at t+5000 gives nothing. An interval of 0 or less also falls to
                // the long-press branch, and an up with no prior down (timestamp 0) yields a huge
                // interval and no callback.
                long buttonDownTimeInterval = System.currentTimeMillis() - lastCallButtonDownTimestamp;
                if ((buttonDownTimeInterval > 0) && (buttonDownTimeInterval < LONG_PRESS_TIME))
                {
                    listener.onBluetoothCallButtonPressed();
                }
                else if (buttonDownTimeInterval < LONG_PRESS_TIME * 2)
                {
                    listener.onBluetoothCallButtonLongPressed();
                }
                break;

            case ACTION_BUTTON_CALL_DOWN:
                Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_DOWN");
                lastCallButtonDownTimestamp = System.currentTimeMillis();
                break;

            case ACTION_BUTTON_CALL_PRESS:
                Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_PRESS");
                // Two press codes within 1200 ms cancel the first thread, so only the second one
                // reports a press.
                startNewSingleClickThread();
                break;

            case ACTION_BUTTON_CALL_LONG_PRESS:
                Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_LONG_PRESS");
                cancelSingleClickThread();
                // Cancelling first keeps a long press from also producing the delayed single
                // press.
                listener.onBluetoothCallButtonLongPressed();
                break;

            default:
                Log.d(TAG, "[bluetoothDevice] Headset event not handled:" + handlerActionCode);
                break;
        }
    }

    private void startNewSingleClickThread()
    {
        cancelSingleClickThread();
        singleClickThread = new SingleClickThread();
        singleClickThread.start();
    }

    private void cancelSingleClickThread()
    {
        if (singleClickThread != null)
        {
            singleClickThread.cancel();
        }
    }

    private class SingleClickThread extends Thread
    {

        /**
         * Set from the handling thread and read by run after the sleep; once it is set, the
         * pending press is dropped.
         */
        private boolean isCanceled;

        public void cancel()
        {
            isCanceled = true;
        }

        public void run()
        {
            try
            {
                // An interrupt ends the wait early, but the cancel flag is still checked.
                sleep(PLANTRONIC_SLEEP_TIME);
            }
            catch (InterruptedException e)
            {
            }

            if (!isCanceled)
            {
                listener.onBluetoothCallButtonPressed();
            }
        }
    }

    public void onAudioStateChanged(int systemState)
    {
        listener.onAudioStateChanged(systemState);
    }
}
