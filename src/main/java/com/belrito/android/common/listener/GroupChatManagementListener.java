/*
 * Group chat callbacks that pass a created room, a guest request, or a room's guest link data.
 * Three signatures match methods in ChatManagementListener, so one method can serve both
 * interfaces.
 */
package com.belrito.android.common.listener;

import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.XmppRoom;

/**
 * Interface for GroupChat management events.
 */
public interface GroupChatManagementListener {
    void onGroupChatCreated(XmppRoom xmppRoom);

    void onGroupChatJoinFailed(boolean success);

    void onGuestClientRequestReceived(GuestIQ guestIq);

    void onRoomsGuestLinkDataRetrieved(String domain, String roomId, String shortLink, int expire);

    void onLeaveAllGroupChatRooms();
}
