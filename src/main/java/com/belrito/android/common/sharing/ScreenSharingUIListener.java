/*
 * Callbacks for sharing errors, ratio changes, and showing or clearing a chat's sharing, where a
 * null listener means clear.
 */
package com.belrito.android.common.sharing;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.uss.IUssCallbacksListener;

public interface ScreenSharingUIListener {

    void onSharingError(int errorStringId, ChatBean chat);

    void onRatioUpdated(double v, String room);

    void handleCurrentScreenSharing(IUssCallbacksListener screenSharingListener, ChatBean chatBean);
}
