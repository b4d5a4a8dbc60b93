/*
 * Tracks whether a Bluetooth headset is connected, through the platform HEADSET profile proxy, and
 * switches call audio between the headset's SCO link and the device's own route. As a
 * BluetoothEventsListener it receives headset, button and SCO audio events, and it reports button
 * presses, headset changes and audio changes to uiListener. serviceSemaphore is held while a
 * profile proxy request is pending, and routeSemaphore while an SCO start or stop awaits its
 * result, so waitForServiceConnection can block until both settle. A ControlThread gives each
 * route change 5 s before it is treated as a disconnect.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.utils.Log;

import java.util.List;
import java.util.concurrent.Semaphore;

public class BluetoothManager implements BluetoothEventsListener
{
    private static final String TAG = Log.getTagClient(BluetoothManager.class);

    /**
     * Values of state; the two waiting values mark an SCO start or stop whose outcome has not yet
     * arrived through onAudioStateChanged.
     */
    private static final int STATE_AUDIO_DISCONNECTED = 0;

    private static final int STATE_AUDIO_CONNECTED = 1;

    private static final int STATE_WAITING_FOR_AUDIO_CONNECT = 2;

    private static final int STATE_WAITING_FOR_AUDIO_DISCONNECT = 4;

    private BluetoothEventsListener uiListener;

    private BluetoothHeadset bluetoothHeadset;

    private AudioManager audioManager;

    private Context ctx;

    private BluetoothProfile.ServiceListener profileListener;

    /**
     * One permit, taken by initHeadset and given back by the profile callbacks; the route methods
     * also hold it briefly so they never run while a proxy request is pending.
     */
    private Semaphore serviceSemaphore;

    /**
     * One permit, taken when an SCO start or stop is requested and given back in
     * onAudioStateChanged once a final SCO state arrives or the ControlThread times out.
     */
    private Semaphore routeSemaphore;

    private ControlThread controlThread;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Set when the profile proxy reports a headset in the connected state and cleared by
     * resetHeadset; it gates routing to Bluetooth and the connect and disconnect callbacks.
     */
    private boolean isBluetoothScoConnected;

    /**
     * Written and read from the receiver threads and the ControlThread, so it is kept volatile.
     */
    private volatile int state;

    public BluetoothManager(Context ctx, AudioManager audioManager)
    {
        serviceSemaphore = new Semaphore(1);
        routeSemaphore = new Semaphore(1);
        isBluetoothScoConnected = false;
        state = STATE_AUDIO_DISCONNECTED;

        this.audioManager = audioManager;
        this.ctx = ctx;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Starts the asynchronous profile lookup; if a headset is found, audio is routed to it
        // from the callback.
        initHeadset();
    }

    public void addListener(BluetoothEventsListener listener)
    {
        uiListener = listener;
    }

    public void releaseManager()
    {
        // ctx and uiListener are cleared first so that resetHeadset sends no UI callback, while
        // audioManager stays set until after resetHeadset because routeAudioToDevice may use it.
        ctx = null;
        uiListener = null;
        resetHeadset();
        audioManager = null;

        // Returns any held permit so that callers blocked in waitForServiceConnection or in the
        // route methods can proceed; checking for zero keeps the count at one.
        if (serviceSemaphore.availablePermits() == 0)
        {
            serviceSemaphore.release();
            Log.d(TAG, "[bluetoothDevice-semaphore] releaseManager release serviceSemaphore");
        }

        if (routeSemaphore.availablePermits() == 0)
        {
            routeSemaphore.release();
            Log.d(TAG, "[bluetoothDevice-semaphore] releaseManager release routeSemaphore");
        }
    }

    public void onBluetoothHeadsetConnected()
    {
        Log.d(TAG, "[bluetoothDevice] onBluetoothHeadsetConnected");

        // Re-runs the proxy lookup only when no headset is known yet, so repeated connect events
        // do not reacquire serviceSemaphore.
        if (isBluetoothScoConnected)
        {
            Log.d(TAG, "[bluetoothDevice] already connected");
        }
        else
        {
            initHeadset();
        }
    }

    public void onBluetoothHeadsetDisconnected()
    {
        Log.d(TAG, "[bluetoothDevice] onBluetoothHeadsetDisconnected");

        // Also called when the lookup finds no headset; with no headset known, it only logs.
        if (!isBluetoothScoConnected)
        {
            Log.d(TAG, "[bluetoothDevice] already disconnected");
        }
        else
        {
            resetHeadset();
        }
    }

    public void onBluetoothCallButtonPressed()
    {
        if (uiListener != null)
        {
            uiListener.onBluetoothCallButtonPressed();
        }
    }

    public void onBluetoothCallButtonLongPressed()
    {
        if (uiListener != null)
        {
            uiListener.onBluetoothCallButtonLongPressed();
        }
    }

    public boolean isAudioThroughBluetooth()
    {
        Log.d(TAG, "[bluetoothDevice] isAudioThroughBluetooth " + (state == STATE_AUDIO_CONNECTED));
        return state == STATE_AUDIO_CONNECTED;
    }

    public boolean isBluetoothDeviceAvailable()
    {
        Log.d(TAG, "[bluetoothDevice] isBluetoothDeviceAvailable " + isBluetoothScoConnected);
        return isBluetoothScoConnected;
    }

    public boolean isWaitingForAudioRouteChange()
    {
        boolean waiting = (state == STATE_WAITING_FOR_AUDIO_CONNECT || state == STATE_WAITING_FOR_AUDIO_DISCONNECT);
        Log.d(TAG, "[bluetoothDevice] isWaitingForAudioRouteChange " + waiting);
        return waiting;
    }

    public void waitForServiceConnection()
    {
        // Acquiring and then at once releasing each semaphore waits until no proxy request and no
        // route change are pending, without keeping either permit.
        try
        {
            Log.d(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get serviceSemaphore");
            serviceSemaphore.acquire();
        }
        catch (InterruptedException ie)
        {
        }
        serviceSemaphore.release();
        Log.d(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release serviceSemaphore");

        try
        {
            Log.d(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get routeSemaphore");
            routeSemaphore.acquire();
        }
        catch (InterruptedException ie)
        {
        }
        routeSemaphore.release();
        Log.d(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release routeSemaphore");
    }

    /**
     * Only stops SCO when audio is currently on it; in any other state it just passes through
     * serviceSemaphore.
     */
    public void routeAudioToDevice()
    {
        try
        {
            Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice get serviceSemaphore");
            serviceSemaphore.acquire();
        }
        catch (InterruptedException ie)
        {
        }

        Log.d(TAG, "[bluetoothDevice] routeAudioToDevice");

        if (state == STATE_AUDIO_CONNECTED)
        {
            Log.d(TAG, "[bluetoothDevice] routeAudioToDevice in if");

            try
            {
                Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get routeSemaphore");
                routeSemaphore.acquire();
            }
            catch (InterruptedException ie)
            {
            }

            // The waiting state is set before SCO is stopped, so isWaitingForAudioRouteChange
            // reports true at once and the ControlThread can time the change out.
            state = STATE_WAITING_FOR_AUDIO_DISCONNECT;
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);

            startControlThread();
        }
        // routeSemaphore stays held here; onAudioStateChanged releases it when an SCO disconnected
        // or error state arrives, or when the ControlThread simulates one.
        serviceSemaphore.release();
        Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
    }

    public void routeAudioToBluetooth()
    {
        try
        {
            Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get serviceSemaphore");
            serviceSemaphore.acquire();
        }
        catch (InterruptedException ie)
        {
        }
        routeAudioToBluettothSemaphoreless();
        serviceSemaphore.release();
        Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
    }

    /**
     * Does the routing without serviceSemaphore so the profile callback can call it while
     * initHeadset still holds that single permit; acquiring the permit there would block. It acts
     * only with a known headset, SCO available off call and audio in the disconnected state;
     * otherwise it does nothing.
     */
    private void routeAudioToBluettothSemaphoreless()
    {
        Log.d(TAG, "[bluetoothDevice] routeAudioToBluetooth isBluetoothScoConnected: " + isBluetoothScoConnected
                + " isBluetoothScoAvailableOffCall: " + audioManager.isBluetoothScoAvailableOffCall() + " state: " + state);

        if (isBluetoothScoConnected && audioManager.isBluetoothScoAvailableOffCall() && state == STATE_AUDIO_DISCONNECTED)
        {
            Log.d(TAG, "[bluetoothDevice] routeAudioToBluetooth in if");

            try
            {
                Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get routeSemaphore");
                routeSemaphore.acquire();
            }
            catch (InterruptedException ie)
            {
            }

            state = STATE_WAITING_FOR_AUDIO_CONNECT;

            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();

            startControlThread();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initHeadset()
    {
        // With no adapter, or with Bluetooth turned off, the headset is treated as gone.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            Log.d(TAG, "[bluetoothDevice] initHeadset");

            try
            {
                Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset get serviceSemaphore");
                // Held until onServiceConnected or onServiceDisconnected gives it back, so route
                // calls and waitForServiceConnection wait for the lookup.
                serviceSemaphore.acquire();
            }
            catch (InterruptedException ie)
            {
            }

            profileListener = new BluetoothProfile.ServiceListener()
            {

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy)
                {
                    boolean hasConnectedHeadset = false;
                    if (profile == BluetoothProfile.HEADSET)
                    {
                        bluetoothHeadset = (BluetoothHeadset) proxy;
                        List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
                        if (!connectedDevices.isEmpty())
                        {
                            BluetoothDevice device = null;
                            // Takes the first listed device whose state is connected and skips the
                            // others; only the fact that such a device exists is used.
                            for (BluetoothDevice d : connectedDevices)
                            {
                                int deviceConnectionState = proxy.getConnectionState(d);
                                Log.d(TAG, "[bluetoothDevice] initHeadset: has device: " + d.getName() + " deviceConnectionState " + deviceConnectionState);
                                if (deviceConnectionState == BluetoothHeadset.STATE_CONNECTED)
                                {
                                    device = d;
                                    break;
                                }
                            }
                            if (device != null)
                            {
                                hasConnectedHeadset = true;
                            }
                        }
                    }

                    if (hasConnectedHeadset)
                    {
                        Log.d(TAG, "[bluetoothDevice] initHeadset: has headset");
                        isBluetoothScoConnected = true;

                        if (uiListener != null)
                        {
                            uiListener.onBluetoothHeadsetConnected();
                        }

                        // Routes to the headset right away, using the semaphoreless variant
                        // because serviceSemaphore is still held here.
                        routeAudioToBluettothSemaphoreless();

                        if (serviceSemaphore.availablePermits() == 0)
                        {
                            serviceSemaphore.release();
                            Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
                        }
                    }
                    else
                    {
                        Log.d(TAG, "[bluetoothDevice] initHeadset: has no headset");
                        onBluetoothHeadsetDisconnected();

                        if (serviceSemaphore.availablePermits() == 0)
                        {
                            serviceSemaphore.release();
                            Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
                        }
                    }
                }

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onServiceDisconnected(int profile)
                {
                    onBluetoothHeadsetDisconnected();

                    if (serviceSemaphore.availablePermits() == 0)
                    {
                        serviceSemaphore.release();
                        Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
                    }
                }
            };
            // Returns at once; the result comes later through profileListener.
            bluetoothAdapter.getProfileProxy(ctx, profileListener, BluetoothProfile.HEADSET);
        }
        else
        {
            onBluetoothHeadsetDisconnected();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void resetHeadset()
    {
        Log.d(TAG, "[bluetoothDevice] resetHeadset");

        isBluetoothScoConnected = false;
        if (bluetoothAdapter != null)
        {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        }
        bluetoothHeadset = null;
        // Stops SCO if it is active; state is then forced to disconnected, so
        // isAudioThroughBluetooth reports false without waiting for the SCO broadcast.
        routeAudioToDevice();
        state = STATE_AUDIO_DISCONNECTED;

        if (uiListener != null)
        {
            uiListener.onBluetoothHeadsetDisconnected();
        }
    }

    public void mobileCallEnded()
    {
        Log.d(TAG, "[bluetoothDevice] mobileCallEnded");
        // Example: if SCO is connected when a mobile call ends, state is set to disconnected so
        // the state check in the routing step passes and SCO is started again; in any other state
        // nothing happens.
        if (state == STATE_AUDIO_CONNECTED)
        {
            Log.d(TAG, "[bluetoothDevice] mobileCallEnded in if");

            state = STATE_AUDIO_DISCONNECTED;
            routeAudioToBluetooth();
        }
    }

    /**
     * Synchronized because both the broadcast handling threads and the ControlThread call it.
     */
    public synchronized void onAudioStateChanged(int systemState)
    {
        Log.d(TAG, "[bluetoothDevice] onAudioStateChanged systemState " + systemState + " our state " + state);

        boolean isConnected = systemState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
        boolean isDisconnected = systemState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED || systemState == AudioManager.SCO_AUDIO_STATE_ERROR;

        // For a system value other than connected, disconnected or error, state keeps that raw
        // value after the method returns.
        state = systemState;

        if (isConnected)
        {
            // A final SCO state ends the wait, so the pending timeout is cancelled before state
            // and the route permit are updated.
            stopControlThread();
            state = STATE_AUDIO_CONNECTED;

            if (uiListener != null)
            {
                uiListener.onAudioStateChanged(systemState);
            }

            if (routeSemaphore.availablePermits() == 0)
            {
                routeSemaphore.release();
                Log.d(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
            }
        }
        else if (isDisconnected)
        {
            stopControlThread();
            state = STATE_AUDIO_DISCONNECTED;

            if (uiListener != null)
            {
                uiListener.onAudioStateChanged(systemState);
            }

            if (routeSemaphore.availablePermits() == 0)
            {
                routeSemaphore.release();
                Log.d(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
            }
        }

        Log.d(TAG, "[bluetoothDevice] onAudioStateChanged isUsingBluetoothAudioRoute: " + (state == STATE_AUDIO_CONNECTED));
    }

    private class ControlThread extends Thread
    {

        private boolean isCanceled;

        public void cancel()
        {
            isCanceled = true;
        }

        public void run()
        {
            try
            {
                // Time in ms that a requested SCO start or stop is given before it is treated as
                // failed.
                sleep(5000);
            }
            catch (InterruptedException e)
            {
            }

            // Acts only if no newer route change has cancelled this thread and a change is still
            // pending.
            if (!isCanceled && isWaitingForAudioRouteChange())
            {
                Log.d(TAG, "[bluetoothDevice] ControlThread isNotCanceled");

                // Only a pending start needs SCO stopped; a pending stop has already called
                // stopBluetoothSco.
                if (state == STATE_WAITING_FOR_AUDIO_CONNECT)
                {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }

                // The simulated disconnect sets state, notifies uiListener and returns
                // routeSemaphore.
                onAudioStateChanged(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            }
        }
    }

    private void startControlThread()
    {
        // Cancels any earlier timer so that only the newest route change can time out.
        stopControlThread();
        controlThread = new ControlThread();
        controlThread.start();
    }

    private void stopControlThread()
    {
        if (controlThread != null)
        {
            controlThread.cancel();
        }
    }
}
