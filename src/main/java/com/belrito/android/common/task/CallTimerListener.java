package com.belrito.android.common.task;

/**
 * Callback interface for being notified of call timer changes.
 */
public interface CallTimerListener {
	/**
	 * Invoked whenever the call time text changed.
	 */
	void onTimeChanged (String timeText);
}
