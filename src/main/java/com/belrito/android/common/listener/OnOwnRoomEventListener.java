package com.belrito.android.common.listener;

import com.belrito.android.common.chat.GroupChatBean;

/**
 * Listener to handle guest client room events.
 */
public interface OnOwnRoomEventListener {
    /**
     * Joining passes the room's chat bean; leaving passes nothing.
     */
    void onOwnRoomJoined(GroupChatBean chatBean);
    void onOwnRoomLeft();
}
