/*
 * Callbacks for changed chat data and received screen sharing information.
 */
package com.belrito.android.xmpp;

import com.belrito.android.common.chat.ChatBean;

public interface OnChatBeanDataChangedEventListener {

	public void onChatBeanDataChanged();

	public void onScreenSharingInfoReceived(ChatBean contactChat);

}
