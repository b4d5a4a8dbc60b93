/*
 * Turns messages from one multi-user chat room into archived chat entries and UI updates.
 * processPacket finds the chat bean for the room, refreshes room info for body-less status
 * packets, rewrites screen-sharing payloads into localized system text, and works out the sender
 * and direction from the sender address. It then drops delayed messages judged old by
 * isOldMessage, archives the rest, and updates the chat's last message, notifications and change
 * events.
 */
package com.belrito.android.xmpp;

import android.text.TextUtils;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * RoomPacketListener for handling xmpp messages from group chat rooms
 *
 */
public class RoomPacketListener implements PacketListener {
	private static final String TAG = Log.getTagClient(RoomPacketListener.class);
	
	/** The room. */
	private MultiUserChat room;
	
	/**
	 * Instantiates a new room packet listener.
	 *
	 * @param room the room
	 */
	public RoomPacketListener(MultiUserChat room) {
		this.room = room;
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet instanceof Message) {
			Message message = (Message)packet;
			// The room must already have a registered chat bean, because the steps below use it
			// directly.
			GroupChatBean chat = (GroupChatBean)MockMSRPChatManager.getInstance().findChatByXmppUri(room.getRoom());
			String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
			String body = message.getBody();
			boolean hasFocus = ClientCommonApplication.getInstance().hasFocus();
			boolean notify = true;
			boolean system = false;
			if (message.getType() == Message.Type.groupchat) {
				// A group message with an empty body carries only a room event. When its muc#user
				// extension has a status code, the room info for this chat's session is refreshed
				// and nothing is archived.
				if (TextUtils.isEmpty(body)) {
					MUCUser mucUserExt = (MUCUser)message.getExtension("http://jabber.org/protocol/muc#user");
					if (mucUserExt != null && mucUserExt.getStatus() != null && mucUserExt.getStatus().getCode() != null) {
						ClientCommonApplication.getInstance().getXmppManager().updateRoomInfo(chat.getSessionId());
					}
				} else {
					if (body.startsWith("<uss-share><room-ip>")) {
						// On a licensed tablet the payload is stored on the chat. If that gives no
						// sharing info the packet is dropped; otherwise the archived body becomes
						// the localized share-started text, marked as a system message.
						if (ClientCommonApplication.getInstance().isTablet() && LicenseManager.getInstance().isScreenSharingLicensed()) {
							Log.d(TAG, "[screen-sharing] groupChat processPacket tablet");
							chat.setScreenSharingInfo(body);
							if (!chat.hasScreenSharingInfo()) {
								Log.d(TAG, "[screen-sharing] groupChat processPacket tablet skipped");
								return;
							}
							
							Log.d(TAG, "[screen-sharing] groupChat processPacket tablet started");
							body = ClientCommonApplication.getInstance().getString(R.string.share_started);
							system = true; 
							MockMSRPChatManager.getInstance().notifyScreenSharingInfoReceived(chat);

							// No notification is raised while the app has focus and this room is
							// the open chat.
							if (hasFocus && chat.equals(MockMSRPChatManager.getInstance().getCurrentChat())) {
								notify = false;
							}
						} else {
							// Without a tablet or a license, a payload with an empty room-ip is
							// ignored. Any other payload is archived as a silent system error
							// message.
							if (body.contains("<room-ip></room-ip>")) {
								return; // Ignore
							}
							notify = false;
							system = true; 
							body = ClientCommonApplication.getInstance().getString(R.string.share_error);
						}
					} else if (body.startsWith("<share>")) {
						return; // Ignore
					}
					
					boolean inbox = true;
					String from = "";
					// Sender resolution, for room "r@conf" with nickname "me": "r@conf/me" is our
					// own echo, so it is stored as outgoing under the user's name and its pending
					// copy is removed. "r@conf" alone is the room itself and is dropped.
					// "r@conf/alice" gives "alice", the text after the room address plus one for
					// the slash. Any other address is kept whole.
					if (message.getFrom().equals(room.getRoom() + "/" + room.getNickname())) {
						from = user;
						inbox = false;
						// Remove message from pending queue
						chat.removePendingMessage(body);						
					} else if (message.getFrom().equals(room.getRoom())) {
						return; 
					}
					else if (message.getFrom().contains(room.getRoom())) {
						from = message.getFrom().substring(message.getFrom().indexOf(room.getRoom()) + room.getRoom().length() + 1);
					} else {
						from = message.getFrom();
					}
					DelayInformation delay = null;
					Date date = null;
					// Any failure while reading the delay extension is swallowed, and the message
					// is then archived with a null date.
					try {
						delay = (DelayInformation)message.getExtension("jabber:x:delay");
						if (delay != null) {
							date = delay.getStamp();
							if (date != null && isOldMessage(date, chat.getLastChatMessageTime())) {
								return; // Old message, skip
							}
						}
					} catch (Exception e) {}
					DBMessage dbMessage = ClientCommonApplication.getInstance().getXmppManager().createMessage(body, from, inbox, date, message.getPacketID(), system);
					ClientCommonApplication.getInstance().getXmppManager().archiveMessageForRoom(dbMessage, room.getRoom(), delay);
					Log.d(TAG, "[screen-sharing] groupChat processPacket dbMessage " + dbMessage.getMessage());
					// System messages leave the last message and its time unchanged, so they never
					// move the cutoff isOldMessage uses for later delayed messages.
					if (!system) {
						chat.setLastChatMessageTime(new Date(dbMessage.getArchivedTime()));
						chat.setLastMessage(dbMessage);
					}
					Log.d(TAG, "[screens-sharing-notify] notifyUI: " + notify);
					// On a tablet with this chat current and the app focused, only the tablet
					// notification is shown. Otherwise, when another chat is current or the app
					// lacks focus and the delivery status is not 2, the chat is flagged as having
					// a new message and a notification is posted.
					if (notify) {
						if (ClientCommonApplication.getInstance().isTablet() && !chat.isDifferentChat() && hasFocus) {
							ClientCommonApplication.getInstance().getAppNotificationManager().showTabletXMPPMessageNotification();
						} else if ((chat.isDifferentChat() || !hasFocus) && dbMessage.getDeliveryStatus() != 2) {
							chat.setHaveNewMessage();
							ClientCommonApplication.getInstance().getAppNotificationManager().showXMPPMessageNotification(chat);
						}
					}
					
					MockMSRPChatManager.getInstance().notifyChatChanged();
					// History listeners get a null message for system entries and the archived
					// message for normal ones.
					if (system)
						MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chat, null);
					else
						MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chat, dbMessage);
				}
			}
		}
	}

	/**
	 * Checks if message is old and should be ignored.
	 *
	 * @param dalayTime the dalay time
	 * @param lastMessageTime the last message time
	 * @return true, if is old message
	 */
	private boolean isOldMessage(Date dalayTime, Date lastMessageTime) {

		// A delayed message is old when its stamp is at or before the chat's last message time (0
		// when there is none), or at or before the seven-day filter value. Example: last time 5000
		// and stamp 5000 gives true, so the message is skipped.
		long time = dalayTime.getTime();
		long lastTime = 0;
		if (lastMessageTime != null)
			lastTime = lastMessageTime.getTime();

		return time <= lastTime || time <= ChatDbAdapter.getOlderThanSevenDaysFilter();
	}

}
