/*
 * Starts a repeating ringing vibration when the ringer mode and vibration settings allow it.
 * Before API 16 the deprecated ringer vibrate setting decides; from API 16 on, the
 * VIBRATE_WHEN_RINGING system setting and the ringer mode decide. The vibration repeats until
 * cancelVibrate is called.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

public class Vibration {
	
	private Context mContext;
	private Vibrator vibrator;
	private AudioManager audioManager;

	public Vibration(Context context) {
		mContext = context;
		vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void initVibration() {
		if (audioManager != null) {
			int ringerMode = audioManager.getRingerMode();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				initVibrationBelowAPI16(ringerMode);
			} else {
				// A missing setting reads as 0, so vibration while ringing then counts as off.
				boolean isVibrationEnabledInSettings = Settings.System.getInt(mContext.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) == 0 ? false
						: true;

				// Vibrate mode always vibrates, normal mode only with the setting on, and silent
				// mode never.
				boolean isVibrationSupportedByMode = (ringerMode == AudioManager.RINGER_MODE_NORMAL && isVibrationEnabledInSettings) || ringerMode == AudioManager.RINGER_MODE_VIBRATE;
				if (isVibrationSupportedByMode) {
					// Android reads this as off/on pairs: wait 100 ms, buzz 10 ms, wait 100 ms,
					// buzz 100 ms; repeat index 0 loops the whole pattern until cancel.
					long[] pattern = { 100, 10, 100, 100 };
					vibrator.vibrate(pattern, 0);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void initVibrationBelowAPI16(int ringerMode) {
		int vibrationType = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		if (vibrationType != AudioManager.VIBRATE_SETTING_OFF) {
			// With setting ON, normal and vibrate modes buzz but silent does not; with
			// ONLY_SILENT, silent and vibrate modes buzz but normal does not.
			if ((ringerMode != AudioManager.RINGER_MODE_NORMAL || vibrationType != AudioManager.VIBRATE_SETTING_ONLY_SILENT)
					&& (ringerMode != AudioManager.RINGER_MODE_SILENT || vibrationType == AudioManager.VIBRATE_SETTING_ONLY_SILENT)) {
				long[] pattern = { 100, 10, 100, 100 };
				vibrator.vibrate(pattern, 0);
			}
		}
	}

	public void cancelVibrate() {
		if (vibrator != null) {
			vibrator.cancel();
		}
	}

}
