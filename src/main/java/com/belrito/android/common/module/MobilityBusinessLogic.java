/*
 * Loads the user's mobility settings from the server through the Xsi request manager, lets callers
 * read and edit them through pass-through accessors, and sends them back with putMobilityData. The
 * fetched object is also handed to the CallSettings singleton. After each successful fetch or put,
 * a cloned snapshot is kept so a failed put can roll local edits back. fetchMobilityData must
 * succeed before any accessor or put is used, because all of them dereference the working object.
 */
package com.belrito.android.common.module;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;

import org.belrito.common.application.ClientCommonApplication;

public class MobilityBusinessLogic {

	private static final String TAG = MobilityBusinessLogic.class
			.getSimpleName();

	/**
	 * Working copy that the setters change and putMobilityData sends; null until the first
	 * successful fetch, which is what isDataFetched reports.
	 */
	private BroadWorksMobilityData mobilityData;
	/**
	 * Snapshot of the last state the server returned or accepted; only restoreFetchedData reads
	 * it.
	 */
	private BroadWorksMobilityData mobilityDataOld;

	/**
	 * On XsiException the field is never assigned, so any earlier data stays in place; the user
	 * sees a toast built from ctx and the method returns false.
	 */
	public boolean fetchMobilityData(Context ctx) {
		try {
			XsiRequestManager xsiRequestManager = ClientCommonApplication
					.getInstance().getXsiRequestManager();
			// The request form depends on whether CallSettings reports a server version above 20.
			mobilityData = xsiRequestManager
					.getBroadWorksMobilityServicesRequest(CallSettings
							.getInstance().isBroadWorksVersionAbove20());
			CallSettings.getInstance().setMobilityData(mobilityData);
			// The snapshot is taken after CallSettings gets the new object, so a later failed put
			// rolls back to exactly this data.
			saveFetchedData();
			return true;
		} catch (XsiException ex) {
			XsiErrorToastUtil.showToast(ctx, ex);
			Log.e(TAG, "", ex);
			return false;
		}
	}

	/**
	 * On success the sent values become the new snapshot; on failure the local edits are dropped
	 * and replaced with a copy of the snapshot, so callers see the last confirmed state again.
	 */
	public boolean putMobilityData(Context ctx) {
		try {
			XsiRequestManager xsiRequestManager = ClientCommonApplication
					.getInstance().getXsiRequestManager();
			xsiRequestManager
					.putBroadWorksMobilityServicesRequest(
							mobilityData,
							CallSettings.getInstance()
									.isBroadWorksVersionAbove20());
			saveFetchedData();
			return true;
		} catch (XsiException ex) {
			XsiErrorToastUtil.showToast(ctx, ex);
			Log.e(TAG, "", ex);
			restoreFetchedData();
			return false;
		}
	}

	/**
	 * The copy comes from clone() rather than a shared reference, so later setter calls on the
	 * working object leave the snapshot as it was; if cloning fails, the previous snapshot stays
	 * and only a log entry is made.
	 */
	private void saveFetchedData() {
		try {
			mobilityDataOld = (BroadWorksMobilityData) mobilityData.clone();
		} catch (CloneNotSupportedException ex) {
			Log.e(TAG, "", ex);
		}
	}

	/**
	 * A fresh clone is taken, so the snapshot stays usable for later failures; CallSettings is
	 * pointed at the restored object so both again hold the same instance.
	 */
	private void restoreFetchedData() {
		try {
			mobilityData = (BroadWorksMobilityData) mobilityDataOld.clone();
			CallSettings.getInstance().setMobilityData(mobilityData);
		} catch (CloneNotSupportedException ex) {
			Log.e(TAG, "", ex);
		}
	}

	/**
	 * Each accessor below passes straight through to the working copy and throws
	 * NullPointerException before a successful fetch.
	 */
	public String getMobilePhoneNumber() {
		return mobilityData.getMobilePhoneNumber();
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		mobilityData.setMobilePhoneNumber(mobilePhoneNumber);
	}

	public String getPhonesToRing() {
		return mobilityData.getPhonesToRing();
	}

	public void setPhonesToRing(String phonesToRing) {
		mobilityData.setPhonesToRing(phonesToRing);
	}

	public boolean isActive() {
		return mobilityData.isActive();
	}

	public void setActive(boolean isActive) {
		mobilityData.setActive(isActive);
	}

	public boolean toAlertClickToDialCalls() {
		return mobilityData.toAlertClickToDialCalls();
	}

	public void setToAlertClickToDialCalls(boolean toAlertClickToDialCalls) {
		mobilityData.setToAlertClickToDialCalls(toAlertClickToDialCalls);
	}

	public boolean toAlertGroupPagingCalls() {
		return mobilityData.toAlertGroupPagingCalls();
	}

	public void setToAlertGroupPagingCalls(boolean toAlertGroupPagingCalls) {
		mobilityData.setToAlertGroupPagingCalls(toAlertGroupPagingCalls);
	}

	public boolean hasCallControl() {
		return mobilityData.hasCallControl();
	}

	public void setHasCallControl(boolean hasCallControl) {
		mobilityData.setHasCallControl(hasCallControl);
	}

	public boolean toUseDiversionInhibitor() {
		return mobilityData.toUseDiversionInhibitor();
	}

	public void setToUseDiversionInhibitor(boolean toUseDiversionInhibitor) {
		mobilityData.setToUseDiversionInhibitor(toUseDiversionInhibitor);
	}

	public boolean hasAnswerConfirmation() {
		return mobilityData.hasAnswerConfirmation();
	}

	public void setHasAnswerConfirmation(boolean hasAnswerConfirmation) {
		mobilityData.setHasAnswerConfirmation(hasAnswerConfirmation);
	}
	
	public boolean isDataFetched() {		
		return mobilityData != null;
	}
}
