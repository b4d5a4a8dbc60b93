/*
 * Callback set for headset connection changes, call button presses and long presses, and SCO audio
 * state changes.
 */
package com.belrito.android.common.bluetooth;

public interface BluetoothEventsListener
{

    public void onBluetoothHeadsetConnected();

    public void onBluetoothHeadsetDisconnected();

    public void onBluetoothCallButtonPressed();

    public void onBluetoothCallButtonLongPressed();

    public void onAudioStateChanged(int systemState);
}
