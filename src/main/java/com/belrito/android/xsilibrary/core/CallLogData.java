package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The user's call logs (basic or enhanced), split into placed, received and missed.
 * 
 */
public class CallLogData {

	private ArrayList<CallLogInfo> placedCallLogs = new ArrayList<CallLogInfo>();

	private ArrayList<CallLogInfo> receivedCallLogs = new ArrayList<CallLogInfo>();

	private ArrayList<CallLogInfo> missedCallLogs = new ArrayList<CallLogInfo>();

	/**
	 * Adds a call log to the list of its type.
	 * 
	 * @param callLog the call log, of type {@link CallLogInfo#PLACED},
	 *        {@link CallLogInfo#RECEIVED} or {@link CallLogInfo#MISSED}.
	 */
	public void addCallLog(CallLogInfo callLog) {
		// The checks are exclusive, so each log lands in at most one list. A log of none of the
		// three types is silently dropped.
		if (callLog.isPlaced()) {
			placedCallLogs.add(callLog);
		} else if (callLog.isReceived()) {
			receivedCallLogs.add(callLog);
		} else if (callLog.isMissed()) {
			missedCallLogs.add(callLog);
		}
	}

	public ArrayList<CallLogInfo> getPlacedCallLogs() {
		return placedCallLogs;
	}

	public ArrayList<CallLogInfo> getReceivedCallLogs() {
		return receivedCallLogs;
	}

	public ArrayList<CallLogInfo> getMissedCallLogs() {
		return missedCallLogs;
	}

	/**
	 * @return all call logs, the newest first.
	 */
	public ArrayList<CallLogInfo> getAllCallLogs() {
		// Builds a new list on each call. Its order comes from CallLogInfo's natural ordering,
		// while the three getters above return the live lists.
		ArrayList<CallLogInfo> all = new ArrayList<CallLogInfo>();
		all.addAll(placedCallLogs);
		all.addAll(receivedCallLogs);
		all.addAll(missedCallLogs);
		Collections.sort(all);
		return all;
	}
}
