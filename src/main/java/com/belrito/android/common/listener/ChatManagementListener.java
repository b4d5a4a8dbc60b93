/*
 * Chat callbacks that pass rooms, contacts or chat beans to a handler as chats are created,
 * opened, closed and left. Three methods have exactly the same signatures as methods in
 * GroupChatManagementListener, so a class that implements both interfaces serves each matching
 * pair with one method.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.XmppRoom;

/**
 * Listener to handle chat management events.
 */
public interface ChatManagementListener {

    void onGroupChatCreated(XmppRoom xmppRoom);

    void onGroupChatJoinFailed(boolean isConferenceChat);

    void onCreateChat(XMPPContact contact);

    void startNewGroupChatChooser(ChatBean chatBean);

    void initiateChat(ChatBean chatBean);

    void startNewSingleChat();

    void closeChatFragment(ChatBean chatBean);

    void leaveConversation(GroupChatBean groupChatBean);

    void onLeaveAllGroupChatRooms();

    void onGroupChatDismissed(GroupChatBean groupChatBean);
}
