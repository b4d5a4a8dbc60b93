/*
 * Callbacks through which call-control code tells a call screen about call list changes, ended
 * incoming or waiting calls, tab switches, Bluetooth answer or decline and changed call info.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

public interface ActiveCallsUpdateListener {
	
	public void updateCurrentCalls();
	public void onIncomingCallTerminated();
	public void onWaitingCallTerminated();
	public void showDialpadTab();
	public void showChatTab();
	public void onDeclineCallViaBluetooth();
	public void onAnswerCallViaBluetooth();
	public void onCallInfoUpdated(Call call);

}
