/*
 * Receives headset, media button and SCO audio broadcasts and hands them to a BluetoothHandler as
 * action codes or audio state values. onReceive only decides whether to abort an ordered media
 * button broadcast, then moves the parsing to a new thread. Vendor headset events are parsed
 * first; key events become call button down or up codes, SCO updates go to onAudioStateChanged,
 * and connection changes become connect or disconnect codes. The handler comes from the
 * constructor or, with the no-argument constructor, from the application's call manager at each
 * message.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.view.KeyEvent;

import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

public class BluetoothReceiver extends BroadcastReceiver
{

    private static final String TAG = Log.getTagClient(BluetoothReceiver.class);

    private BluetoothHandler handler;

    /**
     * Builds the filter that callers register this receiver with; an intent matches only if all of
     * its categories appear in the filter, so the headset categories let vendor events that carry
     * them through.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static IntentFilter createIntentFilter()
    {
        IntentFilter btIntentFilter = new IntentFilter();

        btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.63");
        btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.138");

        btIntentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        btIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        btIntentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        btIntentFilter.addAction(Intent.ACTION_CALL_BUTTON);
        btIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        return btIntentFilter;
    }

    public BluetoothReceiver(BluetoothHandler btHandler)
    {
        handler = btHandler;
    }

    /** Created by the system from the manifest (media buttons): the events go to the call manager's handler. */
    public BluetoothReceiver()
    {
    }

    @Override
    public void onReceive(Context context, final Intent intent)
    {
        String intentAction = intent.getAction();
        // A media button intent carrying a key event is consumed here, so lower-priority receivers
        // of the ordered broadcast do not also act on it.
        if ((Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || Intent.EXTRA_KEY_EVENT.equals(intentAction))
                && intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) != null)
        {
            abortBroadcast();
        }

        // Handle the intent on a separate thread
        new Thread()
        {
            @Override
            public void run()
            {
                // intent is declared final so this thread can capture it, and onReceive returns
                // without waiting for the parsing.
                handleIntent(intent);
            }
        }.start();
    }

    private void handleIntent(Intent intent)
    {
        int handlerActionCode = BluetoothHandler.ACTION_UNKNOWN;

        String intentAction = intent.getAction();
        Log.d(TAG, "[bluetoothDevice] intentAction " + intentAction);

        // If the vendor event cannot be parsed, the intent falls through; its action matches none
        // of the later checks, so ACTION_UNKNOWN is sent and the handler only logs it.
        if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intentAction))
        {
            PlantronicsReceiver pr = new PlantronicsReceiver();
            PlantronicsXEventMessage message = pr.generateMessageFromEvent(intent);
            if (message != null)
            {
                sendMessage(message.toActionCode());
                return;
            }
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || Intent.EXTRA_KEY_EVENT.equals(intentAction))
        {

            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Log.d(TAG, "[bluetoothDevice] ACTION_MEDIA_BUTTON or  EXTRA_KEY_EVENT" + key);

            if (key != null)
            {
                int action = key.getAction();
                int keyCode = key.getKeyCode();

                // Call, hook and play keys map to down and up codes, which leaves press timing to
                // BluetoothHandler; other keys and other actions are ignored.
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_CALL:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (action == KeyEvent.ACTION_DOWN)
                        {
                            sendMessage(BluetoothHandler.ACTION_BUTTON_CALL_DOWN);
                        }
                        else if (action == KeyEvent.ACTION_UP)
                        {
                            sendMessage(BluetoothHandler.ACTION_BUTTON_CALL_UP);
                        }
                        break;

                    default:
                        break;
                }
            }

        }
        else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intentAction))
        {

            // -1 marks a missing extra, which is skipped. This call uses the handler field
            // directly rather than the lookup in sendMessage.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            if (state != -1)
            {
                handler.onAudioStateChanged(state);
            }

        }
        else
        {

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intentAction))
            {
                handlerActionCode = BluetoothHandler.ACTION_HEADSET_CONNECTED;
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction))
            {
                handlerActionCode = BluetoothHandler.ACTION_HEADSET_DISCONNECTED;
            }
            else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intentAction))
            {
                // Connecting and disconnecting states leave the code at ACTION_UNKNOWN, which is
                // still sent below.
                final int currentConnState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                if (currentConnState == BluetoothProfile.STATE_CONNECTED)
                {
                    handlerActionCode = BluetoothHandler.ACTION_HEADSET_CONNECTED;
                }
                else if (currentConnState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    handlerActionCode = BluetoothHandler.ACTION_HEADSET_DISCONNECTED;
                }
            }

            sendMessage(handlerActionCode);
        }
    }

    /**
     * Falls back to the call manager's handler when none was given, looking it up on each call; if
     * none is found, the code is dropped.
     */
    private void sendMessage(int actionCode)
    {
        BluetoothHandler current = handler != null ? handler
                : ClientCommonApplication.getInstance().getSipCallManager().getBluetoothHandler();
        if (current != null)
        {
            current.handleMessage(actionCode);
        }
    }
}
