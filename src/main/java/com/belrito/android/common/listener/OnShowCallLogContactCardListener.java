/*
 * Shows the contact card for a call log and passes along a listener for reporting deletions.
 */
package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.core.CallLogInfo;

public interface OnShowCallLogContactCardListener {
    void onShowCallLogContactCard(OnDeleteCallLogsListener onDeleteCallLogsListener, CallLogInfo callLog);
}
