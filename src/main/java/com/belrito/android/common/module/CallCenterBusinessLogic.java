package com.belrito.android.common.module;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.common.application.ClientCommonApplication;

/** Simple singleton class that handles different call center administrative actions with server. It doesn't make
 * calls to server automatically so you need to call its methods when fetching or sending data. */
public class CallCenterBusinessLogic {

    private static final String TAG = CallCenterBusinessLogic.class.getSimpleName();

    private static CallCenterBusinessLogic instance;

    public static final String STATUS_AVAILABLE = "Available";
    public static final String STATUS_UNAVAILABLE = "Unavailable";
    public static final String STATUS_WRAPPED_UP = "Wrap-Up";
    public static final String STATUS_SIGNED_IN = "Sign-In";
    public static final String STATUS_SIGNED_OUT = "Sign-Out";

    /**
     * callCenterData is the working copy the setters edit. callCenterDataOld is a clone of the
     * last fetched or successfully sent state, used to roll back. Both are null until the first
     * successful fetch and after clearData.
     */
    private CallCenterData callCenterData;
    private CallCenterData callCenterDataOld;

    private CallCenterBusinessLogic() {
    }

    public static CallCenterBusinessLogic getInstance() {
        if (instance == null) {
            instance = new CallCenterBusinessLogic();
        }
        return instance;
    }

    /**
     * This and the other accessors dereference callCenterData, so they need a successful fetch
     * first.
     */
    public String getUnavailableCode() {
        return callCenterData.getAgentUnavailableCode();
    }

    public void setUnavailableCode(String code) {
        callCenterData.setAgentUnavailableCode(code);
    }

    public String getUnavailableCodeDescription() {
        // Null when the current code has no entry in the description map.
        return getUnavailableCodeDescriptionMap().get(getUnavailableCode());
    }

    public HashMap<String, String> getUnavailableCodeDescriptionMap() {
        return callCenterData.getUnavailableCodesData().getUnavailableCodesToDescriptionMap();
    }

    /** return list of available unavailable codes */
    public ArrayList<String> getUnavailableCodesList() {
        return callCenterData.getUnavailableCodesData().getUnavailableCodes();
    }

    /** return cached queue data, you need to call {@link #fetchCallCenterData} before using it; empty list if there
     * are no queues */
    public ArrayList<CallCenterQueueData> getQueues() {
        // A missing queue list gives a fresh empty list, so changes to it are not kept. Otherwise
        // edits go into the working data.
        return callCenterData.getCallCenterQueues() != null ? callCenterData.getCallCenterQueues() : new ArrayList<CallCenterQueueData>();
    }

    public void setACDStatus(String status) {
        callCenterData.setAgentACDState(status);
    }

    public String getACDStatus() {
        return callCenterData.getAgentACDState();
    }

    /** @return true if fetch was made before (if any data is available) */
    public boolean isDataFetched() {
        return callCenterData != null;
    }

    /** @return true if fetch was done successfully, false otherwise */
    public boolean fetchCallCenterData() {
        boolean result = false;
        try {
            XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
            // If either request throws, callCenterData keeps its previous value.
            callCenterData = xsiRequestManager.getCallCenterServicesRequest(xsiRequestManager.getProfileRequest());
            // The snapshot becomes the rollback point for a later failed put.
            saveLastFetchedData();
            result = true;
        } catch (XsiException e) {
            Log.e(TAG, "", e);
        }
        return result;
    }

    private void saveLastFetchedData() {
        try {
            // If cloning fails, the previous snapshot stays in place.
            callCenterDataOld = (CallCenterData) callCenterData.clone();
        } catch (CloneNotSupportedException cnse) {
            Log.e(TAG, "", cnse);
        }
    }

    private void restoreLastFetchedData() {
        try {
            // Cloned so that further edits do not touch the snapshot object.
            callCenterData = (CallCenterData) callCenterDataOld.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "", e);
        }
    }

    /** @return true if update was applied on server. All changed data should be placed in {@link #callCenterData} by
     *         that moment. On failure the last fetched data is restored. */
    public boolean putCallCenterData() {
        boolean result = false;
        try {
            XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
            xsiRequestManager.putCallCenterServicesRequest(callCenterData);
            // The data the server accepted becomes the new rollback point.
            saveLastFetchedData();
            result = true;
        } catch (XsiException e) {
            Log.e(TAG, "", e);
            // All local edits since the last fetch or successful put are discarded.
            restoreLastFetchedData();
        }
        return result;
    }

    /** @return true if current license of client is "Call Center - Basic" */
    public boolean isBasicLicense() {
        // Exact, case-sensitive match. A null license gives false.
        return "Call Center - Basic".equals(LicenseManager.getInstance().getCallCenterLicense());
    }

    /** @return true if current license of client is "Call Center - Standard" */
    public boolean isStandardLicense() {
        return "Call Center - Standard".equals(LicenseManager.getInstance().getCallCenterLicense());
    }

    /** @return true if current license of client is "Call Center - Premium" */
    public boolean isPremiumLicense() {
        return "Call Center - Premium".equals(LicenseManager.getInstance().getCallCenterLicense());
    }

    /**
     * Zero-based index into the queue list. The change stays local until putCallCenterData.
     */
    public void toggleAvailableStatus(int toggledQueueNumber) {
        CallCenterQueueData queueItem = callCenterData.getCallCenterQueues().get(toggledQueueNumber);
        queueItem.setAvailable(!queueItem.isAvailable());
    }

    public boolean isUnavailableCodesAgentEnabled() {
        return callCenterData.getUnavailableCodesData().isEnableAgentUnavailableCodes();
    }

    public boolean areUnavailableCodesForceUsed() {
        return callCenterData.getUnavailableCodesData().isForceUseOfAgentUnavailableCodes();
    }

    /** delete all locally cached data */
    public void clearData() {
        callCenterDataOld = null;
        callCenterData = null;
    }

    /** @return true if the current ACD status is unavailable */
    public boolean isStatusUnavailableSelected() {
        // A null status gives false.
        return STATUS_UNAVAILABLE.equals(getACDStatus());
    }
}
