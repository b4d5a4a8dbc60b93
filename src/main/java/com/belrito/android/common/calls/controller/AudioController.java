/*
 * Manages the audio side of a call. It requests and abandons transient audio focus, and routes
 * sound to the speaker, the handset or a Bluetooth device taken from the SIP call manager. It also
 * reacts to wired headset plug broadcasts during video calls. Every speaker change goes through
 * switchSpeakerphone, which reports the new state to the SpeakerphoneListener. The owner registers
 * the headset receiver and requests focus when a call starts and calls release when it ends;
 * speaker and handset routing run on a short-lived background thread.
 */
package com.belrito.android.common.calls.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.Log;

class AudioController {
	
	protected static final String TAG  = Log.getTagClient(AudioController.class);
	
	private Context mContext;
	private SipCallManager sipCallManager;
	private TPJniManager jniManager;
	private AudioManager mAudioManager;
	private SpeakerphoneListener speakerphoneListener;

	/**
	 * Only logs focus changes; losing focus changes neither routing nor speaker state.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.d(TAG, "[audioFocus] onAudioFocusChange: " + focusChange);
		}

	};

	/**
	 * Stays null until registerHeadsetPlugReceiver runs, which lets unregisterHeadsetPlugReceiver
	 * skip the unregister call.
	 */
	private BroadcastsHandler receiver;

	
	public AudioController(Context context, SipCallManager sipCallManager, TPJniManager jniManager, AudioManager audioManager, SpeakerphoneListener speakerphoneListener) {
		mContext = context;
		this.sipCallManager = sipCallManager;
		this.jniManager = jniManager;
		mAudioManager = audioManager;
		this.speakerphoneListener = speakerphoneListener;
	}

	/**
	 * Does nothing when the SIP call manager has no Bluetooth manager, so the listener then
	 * receives no Bluetooth events.
	 */
	public void setBluetoothListener(BluetoothEventsListener bluetoothListener) {
		BluetoothManager bluetoothManager = sipCallManager.getBluetoothManager();
		if (bluetoothManager != null) {
			bluetoothManager.addListener(bluetoothListener);
		}
	}

	public void requestAudioFocus() {
		// Asks for transient gain on the music stream; the result is only logged, so a refused
		// request does not stop call audio setup.
		int result = mAudioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		Log.d(TAG, "[audioFocus] result from request: " + result);
	}
	
	private void abandonAudioFocus() {
		if (mAudioManager != null) {
			int result = mAudioManager.abandonAudioFocus(audioFocusListener);
			Log.d(TAG, "[audioFocus] result from request: " + result);
		}
	}

	public void registerHeadsetPlugReceiver() {
		receiver = new BroadcastsHandler();
		mContext.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	private void unregisterHeadsetPlugReceiver() {
		if (receiver != null) {
			// unregisterReceiver throws for a receiver that is not registered, and the receiver
			// field is never cleared; catching the exception keeps a second release from failing
			// here.
			try {
				mContext.unregisterReceiver(receiver);
			} catch (Exception e) {
				// the receiver may not be registered
			}
		}
	}
	
	private void resetBluetooth() {
		sipCallManager.resetBluetooth();
	}

	/**
	 * Touches the AudioManager only when the requested state differs from the current one, but
	 * notifies the listener on every call, so the UI is refreshed even when nothing changed.
	 */
	public void switchSpeakerphone(boolean isOn) {
		if (isOn != getSpeakerOn()) {
			Log.d(TAG, "[bluetoothDevice] switchSpeakerphone " + isOn);
			setSpeakerOn(isOn);
		}

		if (speakerphoneListener != null) {
			speakerphoneListener.onSpeakerPhoneSwitched(isOn);
		}

	}

	/**
	 * This check and the two below return false when there is no Bluetooth manager, so callers
	 * need no null check of their own.
	 */
	public boolean isBluetoothDeviceAvailable() {
		return sipCallManager.getBluetoothManager() != null && sipCallManager.getBluetoothManager().isBluetoothDeviceAvailable();
	}
	
	public boolean isWaitingForAudioRouteChange() {
		return sipCallManager.getBluetoothManager() != null && sipCallManager.getBluetoothManager().isWaitingForAudioRouteChange();
	}

	public boolean isAudioThroughBluetooth() {
		return sipCallManager.getBluetoothManager() != null && sipCallManager.getBluetoothManager().isAudioThroughBluetooth();
	}

	private void setSpeakerOn(boolean on) {
		mAudioManager.setSpeakerphoneOn(on);
	}

	public boolean getSpeakerOn() {
		return mAudioManager.isSpeakerphoneOn();
	}
	
	private void resetAudioManager() {
		if (mAudioManager != null) {
			// Turning the speaker off here also reports false to the SpeakerphoneListener.
			switchSpeakerphone(false);
		}
	}

	public void audioThroughSpeaker() {
		Log.d(TAG, "[bluetoothDevice] audioThroughSpeaker ");
		// Returns at once; the speaker switch happens later on the routing thread.
		new RouteAudioToDeviceThread(true).start();
	}

	public void audioThroughHandset() {
		Log.d(TAG, "[bluetoothDevice] audioThroughHandset ");
		new RouteAudioToDeviceThread(false).start();
	}

	public void audioThroughBluetooth() {
		Log.d(TAG, "[bluetoothDevice] audioThroughBluetooth ");
		// The speaker is turned off and reported even when there is no Bluetooth manager to take
		// the route.
		this.switchSpeakerphone(false);
		if (sipCallManager.getBluetoothManager() != null) {
			sipCallManager.getBluetoothManager().routeAudioToBluetooth();
		}
	}

	public void tuneAudioForVideoCall() {
		// Waits for the Bluetooth service on the caller's thread, before the Bluetooth state is
		// read below.
		if (sipCallManager.getBluetoothManager() != null)
			sipCallManager.getBluetoothManager().waitForServiceConnection();
		// Chooses a wired or speaker route unless Bluetooth is available and either already
		// carries audio or has a route change pending. For example, with Bluetooth available, not
		// routed and not waiting, the test is true, so a phone with no wired headset goes to the
		// speaker.
		if (!this.isBluetoothDeviceAvailable() || (!this.isWaitingForAudioRouteChange() && !this.isAudioThroughBluetooth())) {
			Log.d(TAG, "[bluetoothDevice] tuneAudioForVideoCall in if");
			if (mAudioManager.isWiredHeadsetOn())
				this.audioThroughHandset();
			else
				this.audioThroughSpeaker();
		}
	}
	
	/**
	 * Turning the speaker off here reports false to the listener before the headset receiver is
	 * removed.
	 */
	public void release() {
		resetBluetooth();
		abandonAudioFocus();
		resetAudioManager();
		unregisterHeadsetPlugReceiver();
	}

	/**
	 * Asks the Bluetooth manager to route audio to the device and waits for its service connection
	 * before switching the speaker, so the speaker change comes after the Bluetooth routing.
	 */
	private class RouteAudioToDeviceThread extends Thread {

		private boolean switchSpeakerOn = false;

		public RouteAudioToDeviceThread(boolean switchSpeakerOn) {
			this.switchSpeakerOn = switchSpeakerOn;
		}

		@Override
		public void run() {
			if (sipCallManager.getBluetoothManager() != null) {
				sipCallManager.getBluetoothManager().routeAudioToDevice();
				sipCallManager.getBluetoothManager().waitForServiceConnection();
			}
			// Runs on this background thread, so the listener callback also arrives off the
			// caller's thread.
			switchSpeakerphone(switchSpeakerOn);
		}
	}

	public class BroadcastsHandler extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "[bluetoothDevice] wiredheadset broadcast");
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				// A state of 1 or 2 is treated as plugged in, and any other value as unplugged.
				int state = intent.getExtras().getInt("state");
				if (state == 1 || state == 2) {
					// Outside video calls a plug event only logs.
					if (sipCallManager.isVideoCall()) {
						switchSpeakerphone(false);
					}
					Log.v(TAG, "[BroadcastsHandler] ACTION_HEADSET_PLUG no speaker, headset is plug");
				} else {
					Log.v(TAG, "[BroadcastsHandler] ACTION_HEADSET_PLUG speaker, headset is unplug");
					// isBluetoothDeviceAvailable is false when there is no Bluetooth manager, so
					// the right-hand call runs only when the manager exists. Example: in a video
					// call, pulling the headset while Bluetooth is connected but audio stays on
					// the phone turns the speaker on.
					if (sipCallManager.isVideoCall() && (!isBluetoothDeviceAvailable() || !sipCallManager.getBluetoothManager().isAudioThroughBluetooth())) {
						switchSpeakerphone(true);
					}
				}
			}
		}
	}
	
	/**
	 * Implemented by the owner to learn the speaker state after every switchSpeakerphone call,
	 * whether or not the state changed.
	 */
	public interface SpeakerphoneListener {
		
		public void onSpeakerPhoneSwitched(boolean  isNewSpeakerPhoneState);
		
	}
}
