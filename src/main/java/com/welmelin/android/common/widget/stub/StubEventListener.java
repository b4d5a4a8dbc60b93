/*
 * Host callbacks used by stub tabs to switch tabs or exit, plus the inherited login events.
 */
package com.welmelin.android.common.widget.stub;

import com.belrito.android.common.listener.OnLoginEventListener;

public interface StubEventListener extends OnLoginEventListener {

	void onSwitchTab(StubTabBase tab, int newTabType, boolean bIsNeedCleanUserInfo);

	void onExitApp();
}
