/*
 * Decides which chat screen menu items are shown and carries out the voice and video call items.
 * For a one-to-one chat it resolves the peer's contact and a number to dial. For a group chat it
 * looks at the user's own room, the room's contact and the room's conference type. Visibility
 * depends on licences, configuration, whether a call for this chat already exists, and whether
 * content is being shared. The same number-resolution rules are used both to decide whether call
 * items are shown and to place the call.
 */
package com.belrito.android.common.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ChatMenuUtils {

	/**
	 * Any other ChatBean type, including null, leaves the menu as it is.
	 */
	public static void onPrepareOptionsMenu(Menu menu, ChatBean currentChatBean, boolean isSharing) {
		if (currentChatBean instanceof SingleChatBean) {
			prepareSingleChatMenu(menu, currentChatBean, isSharing);
		} else if (currentChatBean instanceof GroupChatBean) {
			prepareGroupChatMenu(menu, currentChatBean, isSharing);

		}
	}
	
	/**
	 * Returns true only when the item is the voice or video call item and the chat is single or
	 * group; any other item or chat type returns false, so the caller can handle it.
	 */
	public static boolean handleCallItemSelected(MenuItem item, ChatBean currentChatBean, Activity activity) {
		String chatId;
		
		if (currentChatBean instanceof SingleChatBean) {
			chatId = currentChatBean.getSessionId();
			XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(chatId);
			// Gives an empty string when no contact matches the session id; the call is still
			// attempted with that value.
			String priorityNumber = getPriorityNumberForXmppContact(chatId, contact);
			if (item.getItemId() == R.id.action_call_voice) {
				CallHelper helper = new CallHelper(activity);
				// Voice calls pass the user's outgoing call setting, while video calls use only
				// the number.
				int outgoingCallOption = CallSettings.getInstance().getOutgoingCallOption();
				helper.makeVoiceCall(priorityNumber, outgoingCallOption);
				return true;
			} else if (item.getItemId() == R.id.action_call_video) {
				CallHelper helper = new CallHelper(activity);
				helper.makeVideoCall(priorityNumber);
				return true;
			}
		}else if (currentChatBean instanceof GroupChatBean){
			if (item.getItemId() == R.id.action_call_voice) {
				handleCallRoom(false, currentChatBean, activity);
				return true;
			} else if (item.getItemId() == R.id.action_call_video) {
				handleCallRoom(true, currentChatBean, activity);
				return true;
			}
		}
		return false;
	}
	

	private static void prepareSingleChatMenu(Menu menu, ChatBean currentChatBean, boolean isSharing) {
		String chatId = currentChatBean.getSessionId();
		XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(chatId);
		String priorityNumber = getPriorityNumberForXmppContact(chatId, contact);
        Call call = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCallForChat(currentChatBean);
		// Both call items depend on a known contact, a non-empty number, no existing call for this
		// chat and a licence to call; video also needs the video licence.
		boolean isEnabled = (contact != null && !TextUtils.isEmpty(priorityNumber) && call == null && LicenseManager
				.getInstance().canCall());
		
		MenuItem item = menu.findItem(R.id.action_call_voice);
		if (item != null) {
			item.setVisible(isEnabled);
		}
		
		item = menu.findItem(R.id.action_call_video);
		if (item != null) {
			item.setVisible(isEnabled && LicenseManager.getInstance().isVideoLicensed());
		}
		
		// Adding participants turns this chat into a room, so it is offered only when rooms are
		// enabled in the configuration.
		boolean disableGroupChat = !ClientCommonApplication.getInstance().getUCConfiguration().areRoomsEnabled();
		
		item = menu.findItem(R.id.action_participants_add);
		if (item != null) {
			item.setVisible(!isSharing && !disableGroupChat);
		}
		
		item = menu.findItem(R.id.action_contactcard);
		if (item != null) {		
			item.setVisible(!isSharing);
		}
		
		item = menu.findItem(R.id.clear_history);
		if (item != null) {		
            item.setVisible(!isSharing);
		}

		// These group-only actions are always hidden for a one-to-one chat.
		item = menu.findItem(R.id.action_participants_view);
		if (item != null) {
			item.setVisible(false);
		}
		
		item = menu.findItem(R.id.leave_conversation);
		if (item != null) {
			item.setVisible(false);
		}
	}

	private static void prepareGroupChatMenu(Menu menu, ChatBean currentChatBean, boolean isSharing) {		
		MockMSRPChatManager mockMSRPChatManager = MockMSRPChatManager.getInstance();
		String chatId = currentChatBean.getSessionId();
		String myroomId = mockMSRPChatManager.getOwnRoomId();
		boolean isOwnMyRoom = chatId.equals(myroomId);		
		ClientCommonApplication application = ClientCommonApplication
				.getInstance();
		XMPPContact xmppContactForRoom = application.getXmppContactManager().getContactForRoom(chatId);
		// && binds tighter than ||, so this reads as (own room enabled, this is it, and it has a
		// vCard number) OR (room contact with a call id AND canCall). The licence check therefore
		// gates only the second case. Example: the user's own room with a vCard number is enabled
		// even when canCall() is false.
		boolean isEnabled = (application.getUCConfiguration().isMyRoomEnabled() && isOwnMyRoom && !TextUtils
				.isEmpty(mockMSRPChatManager.getMyRoomInfoData().getVCardNumber()))
				|| xmppContactForRoom != null
				&& !TextUtils.isEmpty(xmppContactForRoom.getMyRoomCallId())
				&& LicenseManager.getInstance().canCall();
		
		// A room whose conference type is "UVS" is callable even without a room contact or call
		// id.
		if (!isEnabled && currentChatBean instanceof GroupChatBean) {
			GroupChatBean groupChatBean = (GroupChatBean) currentChatBean;
			String confType = groupChatBean.getXmppRoom().getData().getConfType();
			if ("UVS".equals(confType )) {
				isEnabled = true;
			}
		}
        Call call = application.getCallControllerBusinessLogic().getCallForChat(currentChatBean);
		
		// The existing-call check is applied last, so it overrides both enabling paths above.
		isEnabled = isEnabled && call == null;
		
		MenuItem item = menu.findItem(R.id.action_call_voice);
		if (item != null) {
			item.setVisible(isEnabled);
		}
		
		item = menu.findItem(R.id.action_call_video);
		if (item != null) {		
			// Video is hidden for the user's own room when it is configured audio-only and the UVS
			// audio licence is absent.
			boolean isOwnMyRoomAndIsAudioOnly = isOwnMyRoom
					&& application.getUCConfiguration()
							.isMyRoomAudioOnly()
					&& !LicenseManager.getInstance()
							.isUvsAudioLicensed();
			
			// The licence model depends on the UVS audio licence: with it, video needs the UVS
			// video licence; without it, video needs the plain video licence.
			boolean isVideoLicensed = (!LicenseManager.getInstance().isUvsAudioLicensed() && LicenseManager.getInstance().isVideoLicensed())
										|| (LicenseManager.getInstance().isUvsAudioLicensed() && LicenseManager.getInstance().isUvsVideoLicensed());
			item.setVisible(isEnabled
					&& isVideoLicensed
					&& !isOwnMyRoomAndIsAudioOnly);
		}

		item = menu.findItem(R.id.clear_history);
		if (item != null) {
            item.setVisible(!isSharing);
		}

		item = menu.findItem(R.id.action_contactcard);
		if (item != null) {		
			item.setVisible(false);
		}

		item = menu.findItem(R.id.action_participants_add);
		if (item != null) {
			// The cast cannot fail here because this method is reached only for GroupChatBean
			// instances.
			item.setVisible(!isSharing && currentChatBean != null && !((GroupChatBean) currentChatBean).isRoomMembersOnly());
		}
		
		item = menu.findItem(R.id.action_participants_view);
		if (item != null) {
			// Hidden for the user's own room on a tablet, and hidden while sharing.
			item.setVisible((!isOwnMyRoom || !application.isTablet()) && !isSharing);
		}
		
		item = menu.findItem(R.id.leave_conversation);
		if (item != null) {
			item.setVisible(!isSharing);
		}
	}

	/**
	 * Defaults to the contact's SIP URI, but the first address book entry for the same JID
	 * overrides it with its priority number. With no contact the result is the empty string.
	 */
	private static String getPriorityNumberForXmppContact(String chatId,
			XMPPContact contact) {
		String priorityNumber = "";
		if (contact != null) {
			priorityNumber = contact.getSipUri();
			ArrayList<ExtendedContact> extendedContact = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(chatId);
			if (extendedContact != null && !extendedContact.isEmpty()) {
				priorityNumber = extendedContact.get(0).getPriorityNumber();
			}
		}
		return priorityNumber;
	}

	/**
	 * The number comes from the own room's conference number, or from the room's UVS SIP number
	 * for "UVS" rooms, or from the room contact's call id. It stays empty if none of these
	 * applies. The room data is passed to the call so it can be tied to the room.
	 */
	private static void handleCallRoom(boolean isVideo, ChatBean currentChatBean, Activity activity) {		
		MockMSRPChatManager mockMSRPChatManager = MockMSRPChatManager.getInstance();		
		String chatId = currentChatBean.getSessionId();
		String myroomId = mockMSRPChatManager.getOwnRoomId();
		String phoneNumberToCall = "";
		RoomBridgeData data = null;

		XMPPContact xmppContactForRoom = ClientCommonApplication
				.getInstance().getXmppContactManager()
				.getContactForRoom(chatId);
		if (myroomId.equals(chatId)) {
			RoomBridgeData myRoomInfoData = mockMSRPChatManager.getMyRoomInfoData();
			data = myRoomInfoData;
			phoneNumberToCall = myRoomInfoData.getConferenceNumber();
		} else {
			GroupChatBean groupChat = (GroupChatBean) currentChatBean;
			data = groupChat.getXmppRoom().getData();
			if (currentChatBean != null && "UVS".equals(data.getConfType())) {
				phoneNumberToCall = data.getUVSSIPNumber();
			} else if (xmppContactForRoom != null) {
				phoneNumberToCall = xmppContactForRoom.getMyRoomCallId();
			}
		}

		CallHelper helper = new CallHelper(activity);
		if (isVideo) {
			helper.makeVideoCall(phoneNumberToCall, data);			
		} else {
			int outgoingCallOption = CallSettings.getInstance().getOutgoingCallOption();
			helper.makeVoiceCall(phoneNumberToCall, outgoingCallOption, data);			
		}
	}
}
