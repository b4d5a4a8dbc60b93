package com.belrito.xmpp.android.core;

import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.Addressbook;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * This will provide a full functionality in order to create any class that will
 * use the XMPP user side operations.
 */
public interface CoreEventsListener {

	public void onLoginSuccsessfull(boolean restored);

	public void onLoginFailed(String failed, Throwable e, boolean isFinished);

	public void onNewChat();

	public void onConnectionLost();
	
	/**
	 * will be called in case the server doesn't authorise this user.
	 */
	public void onConnectionUnauthorised(Exception e );

	/**
	 * will be called in case logout requested by user.
	 */
	public void onDisconnect();

	public void onRosterRetrieved(ArrayList<DBContact> list);

	public void onVCardRetrieved(String from);

	public void onOwnVCardRetrieved(String nickName, byte[] file, String from,
			RoomBridgeData data);

	public void onAddressbookLoaded(Addressbook addressbook);

	public void onRoomsRetrieved(Collection<HostedRoom> group);

	public void onGroupChatRoomCreated(XmppRoom room);
	
	/**
	 * isAutoJoin separates a join the client attempted on its own from one that was requested, so
	 * the implementer can decide whether to report it.
	 */
	public void onGroupChatRoomJoinFailed(String room, boolean isAutoJoin);

	/**
	 * Receives the complete rule list in one call, not one rule at a time.
	 */
	public void onCustomPresenceRulesDataReceived(
			ArrayList<CustomPresenceRule> rules);

	public void onCustomPresenceRulesDataUploadFailed();

	public void onGuestClientRequestReceived(GuestIQ guestIQ);

	public void onGroupChatInvitationReceived(String roomJID, String fromJID, String message);

	public void onRoomInfoUpdated(XmppRoom mucRoom);

	public void onRoomsGuestLinkDataRetrieved(String roomID, String inviteLink,
			int validPeriod);
	
}
