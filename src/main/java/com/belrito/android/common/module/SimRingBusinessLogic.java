/*
 * Loads the simultaneous-ring settings and their list of ring locations over Xsi, exposes them for
 * editing, and sends them back with putSimRingData. After each successful fetch or put, a snapshot
 * is taken that copies the data object and clones each location item. A failed put then restores
 * the working copy from the snapshot. Callers must fetch successfully before using the accessors
 * or put.
 */
package com.belrito.android.common.module;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class SimRingBusinessLogic {

	private static final String TAG = SimRingBusinessLogic.class
			.getSimpleName();
	/**
	 * Working copy; null until a fetch succeeds, which isDataFetched reports.
	 */
	private SimRingData simRingData;
	private SimRingData simRingDataOld;

	/**
	 * On XsiException it shows a toast, logs, returns false, and keeps any earlier data.
	 */
	public boolean fetchSimRingData(Context ctx) {
		try {
			XsiRequestManager xsiRequestManager = ClientCommonApplication
					.getInstance().getXsiRequestManager();
			simRingData = xsiRequestManager.getSimRingServicesRequest();
			saveFetchedData();
			return true;
		} catch (XsiException ex) {
			XsiErrorToastUtil.showToast(ctx, ex);
			Log.e(TAG, "", ex);
			return false;
		}
	}

	/**
	 * A failed put shows a toast and replaces the working copy with the snapshot, discarding
	 * unsent edits.
	 */
	public boolean putSimRingData(Context ctx) {
		try {
			XsiRequestManager xsiRequestManager = ClientCommonApplication
					.getInstance().getXsiRequestManager();
			xsiRequestManager.putSimRingServicesRequest(simRingData);
			saveFetchedData();
			return true;
		} catch (XsiException ex) {
			XsiErrorToastUtil.showToast(ctx, ex);
			Log.e(TAG, "", ex);
			restoreFetchedData();
			return false;
		}
	}

	private void saveFetchedData() {
		try {
			simRingDataOld = (SimRingData) simRingData.clone();
			// The list is replaced with cloned items, so the snapshot holds no location object
			// that the working copy can change.
			simRingDataOld.setSimRingItems(cloneSimRingList(simRingData.getSimRingItems()));
		} catch (CloneNotSupportedException ex) {
			Log.e(TAG, "", ex);
		}
	}

	private void restoreFetchedData() {
		try {
			simRingData = (SimRingData) simRingDataOld.clone();
			// The items are copied again, so the snapshot stays reusable for later failures.
			simRingData.setSimRingItems(cloneSimRingList(simRingData.getSimRingItems()));
		} catch (CloneNotSupportedException ex) {
			Log.e(TAG, "", ex);
		}
	}
	
	/**
	 * Builds a new list with a clone of each item; an empty input gives an empty list. A clone
	 * failure is thrown to the caller, which logs it.
	 */
	private ArrayList<SimRingLocData> cloneSimRingList(ArrayList<SimRingLocData> list) throws CloneNotSupportedException {
		ArrayList<SimRingLocData> resultArray = new ArrayList<SimRingLocData>();
		for (SimRingLocData simRingLocData : list) {
			resultArray.add((SimRingLocData) simRingLocData.clone());
		}
		return resultArray;
	}

	/**
	 * Accessors below throw NullPointerException before a successful fetch.
	 */
	public void setEnabled(boolean isEnabled) {
		simRingData.setEnabled(isEnabled);
	}

	public void setDoNotRing(boolean isEnabled) {
		simRingData.setDoNotRing(isEnabled);
	}

	public ArrayList<SimRingLocData> getSimRingItems() {
		return simRingData.getSimRingItems();
	}

	public boolean isEnabled() {
		return simRingData.isEnabled();
	}

	public boolean isDoNotRing() {
		return simRingData.isDoNotRing();
	}
	
	public boolean isDataFetched() {		
		return simRingData != null;
	}

}
