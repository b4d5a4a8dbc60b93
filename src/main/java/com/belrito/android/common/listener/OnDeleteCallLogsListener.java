/*
 * Callbacks that delete one CallLogInfo entry or every call log entry.
 */
package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.core.CallLogInfo;

public interface OnDeleteCallLogsListener {
    void onDeleteCallLog(CallLogInfo calllog);

    void onDeleteAllCallLogs();
}
