package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.xmpp.android.database.DBMessage;

/**
 * To handle chat history changed events.
 */

public interface OnChatHistoryChangedEventListener {

    /**
     * Passes the affected chat together with the message that changed its history.
     */
    void onChatHistoryChanged(ChatBean contact, DBMessage message);
}
