/*
 * Shows the user's own conference room: its participants, its dial-in bridge details and buttons
 * to call, chat and join or leave. Room state comes from the MockMSRPChatManager singleton and the
 * application's XMPP managers. A caller passes in the joined room through onRoomJoined and clears
 * it through onRoomLeft, and the participant list, the refresh logic and the guest-link menu all
 * read that shared field. populateParticipants builds a sorted list of participants and installs a
 * new adapter on the UI thread; contact changes and guest requests rebuild it. Dial-in fields
 * refresh on resume and whenever the own room ID is retrieved.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.MyRoomParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * represent the the fragment containing the list of participants in my room
 */
public class MyRoomFragment extends Fragment implements OnContactChangedEventListener, OnRoomListRetrievedListener,
		OnLanguageChangedListener {
	/**
	 * Variables
	 */
	private String user;
	/**
	 * Replaced by a new list on each populateParticipants call and sorted in place; the current
	 * adapter is built over this same list, so a kick removes from it and then notifies the
	 * adapter.
	 */
	private List<ParticipantData> participants;
	private MyRoomParticipantAdapter participantAdapter;
	private MockMSRPChatManager chatManager;
	/**
	 * Set by onRoomJoined and cleared by onRoomLeft; while null, refresh, participant population
	 * and the guest-link menu items do nothing.
	 */
	private GroupChatBean myRoom;

	/**
	 * GUI components
	 */
	private ListView participantList;
	private ImageButton callBtn;
	private ImageButton chatBtn;
	private ImageButton leaveBtn;
	private TextView leaveLabel;
	private TextView chatLabel;
	private TextView callLabel;
	private LinearLayout dial_in_info;
	private RelativeLayout dial_in_content;
	private ImageView dial_in_group_indicator;
	private TextView dial_in_number_value;
	private TextView dialInTitleLabel;
	private TextView dialInNumberLabel;
	private TextView conferenceIDLabel;
	private TextView conference_id_value;
	private TextView moderatorPinLabel;
	private TextView moderator_pin_value;
	private TextView securityPinLabel;
	private TextView security_pin_value;
	private TextView callLogsEmptyText;
	private LinearLayout room_actions;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// XMPP user name compared exactly against occupant JIDs so the user is left out of their
		// own participant list.
		this.user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
		this.chatManager = MockMSRPChatManager.getInstance();
		// Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rooms_myroom_fragment, container, false);
		// Paired with the removal in onDestroy, so onOwnRoomIdRetrieved reaches this fragment
		// while it exists.
		chatManager.addRoomListRetrievedListener(this);
		room_actions = (LinearLayout) view.findViewById(R.id.room_actions);
		// Room actions are hidden on tablets
		if (ClientCommonApplication.getInstance().isTablet()) {
			room_actions.setVisibility(View.GONE);
		}
		// Setup Call Button and Listener
		callBtn = (ImageButton) view.findViewById(R.id.call);
		callBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RoomBridgeData data = chatManager.getMyRoomInfoData();
				final String number = data.getConferenceNumber();
				// Audio-only applies only when the configuration asks for it and the UVS audio
				// license is absent.
				boolean audioOnly = ClientCommonApplication.getInstance().getUCConfiguration().isMyRoomAudioOnly()
						&& !LicenseManager.getInstance().isUvsAudioLicensed();
                // && binds tighter than ||, so video is allowed either without UVS audio but with
                // a video license, or with both UVS audio and UVS video licenses. Example: UVS
                // audio licensed but UVS video not gives false.
                boolean video = ((!LicenseManager.getInstance().isUvsAudioLicensed()
                        && LicenseManager.getInstance().isVideoLicensed())
                        || LicenseManager.getInstance().isUvsAudioLicensed()
                        && LicenseManager.getInstance().isUvsVideoLicensed());
				CallHelper helper = new CallHelper(getActivity());
				// Uses the audio-or-video path only when video is allowed and audio-only is off;
				// otherwise places a voice call with the outgoing call option from CallSettings.
				if (video && !audioOnly) {
					helper.makeAudioOrVideoCall(number, data);
				} else {
					final int audioOpt = CallSettings.getInstance().getOutgoingCallOption();
					helper.makeVoiceCall(number, audioOpt, data);
				}
			}
		});
		// Setup Chat Button and Listener
		chatBtn = (ImageButton) view.findViewById(R.id.chat);
		chatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChat();
			}
		});
		// Setup Leave Button and Listener
		leaveBtn = (ImageButton) view.findViewById(R.id.leave);
		leaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button toggles membership: leave when joined, ask the XMPP manager to join
				// the own room when connected, and otherwise show a network warning.
				if (myRoom != null && myRoom.getXmppRoom().getChat().isJoined()) {
					leaveRoom();
				} else if (ClientCommonApplication.getInstance().isXmppConnected()) {
					ClientCommonApplication.getInstance().getXmppManager().joinOwnRoom();
				} else {
                    Toast.makeText(MyRoomFragment.this.getActivity(), R.string.check_network_settings, Toast.LENGTH_SHORT).show();
                }
			}
		});
		leaveLabel = (TextView) view.findViewById(R.id.leaveLabel);
		chatLabel = (TextView) view.findViewById(R.id.chatLabel);
		callLabel = (TextView) view.findViewById(R.id.callLabel);
		// Initialize room buttons
		updateRoomButtons();
		// Call button is enabled when my room has information about bridge
		// Setup Label controls
		dialInTitleLabel = (TextView) view.findViewById(R.id.dial_in_title);
		dialInNumberLabel = (TextView) view.findViewById(R.id.dial_in_number);
		conferenceIDLabel = (TextView) view.findViewById(R.id.conference_id);
		moderatorPinLabel = (TextView) view.findViewById(R.id.moderator_pin);
		securityPinLabel = (TextView) view.findViewById(R.id.security_pin);

		// Add listener
		dial_in_info = (LinearLayout) view.findViewById(R.id.dial_in_info);
		// The listener uses dial_in_content and dial_in_group_indicator, which are assigned below;
		// that works because clicks only arrive after onCreateView returns.
		dial_in_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips visibility, then reads isShown again to pick the expanded or collapsed
				// arrow for the new state.
				dial_in_content.setVisibility(dial_in_content.isShown() ? View.GONE : View.VISIBLE);
				if (dial_in_content.isShown()) {
					dial_in_group_indicator.setImageDrawable(ContextCompat.getDrawable(getActivity(),
							R.drawable.group_indicator_arrow_expanded));
				} else {
					dial_in_group_indicator.setImageDrawable(ContextCompat.getDrawable(getActivity(),
							R.drawable.group_indicator_arrow));
				}
			}
		});
		dial_in_group_indicator = (ImageView) view.findViewById(R.id.dial_in_group_indicator);
		dial_in_content = (RelativeLayout) view.findViewById(R.id.dial_in_content);
		// Tablets start with the dial-in details collapsed and a matching collapsed arrow.
		if (ClientCommonApplication.getInstance().isTablet()) {
			dial_in_content.setVisibility(View.GONE);
			dial_in_group_indicator.setImageDrawable(ContextCompat.getDrawable(getActivity(),
					R.drawable.group_indicator_arrow));
		}

		// Setup dial in info
		dial_in_number_value = (TextView) view.findViewById(R.id.dial_in_number_value);
		conference_id_value = (TextView) view.findViewById(R.id.conference_id_value);
		moderator_pin_value = (TextView) view.findViewById(R.id.moderator_pin_value);
		security_pin_value = (TextView) view.findViewById(R.id.security_pin_value);
		View participantEmptyView = view.findViewById(R.id.participantEmptyView);
		// Setup Participant List
		participantList = (ListView) view.findViewById(R.id.participantList);
		// The empty view appears whenever the list has no rows or no adapter, as after
		// clearParticipants.
		participantList.setEmptyView(participantEmptyView);
		callLogsEmptyText = (TextView) view.findViewById(R.id.callLogsEmptyText);
		return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Guest links are offered only when guest client support is configured and the own room's
		// chat exists and is joined.
		boolean resetAccessEnabled = ClientCommonApplication.getInstance().getUCConfiguration().
				isGuestClientSupportEnabled()
				&& myRoom != null
				&& myRoom.getXmppRoom().getChat() != null && myRoom.getXmppRoom().getChat().isJoined();

		MenuItem item = menu.findItem(R.id.copy_guest_link);
		if (item != null) {
			item.setVisible(resetAccessEnabled);
		}

		item = menu.findItem(R.id.reset_guest_link);
		if (item != null) {
			item.setVisible(resetAccessEnabled);
		}
		super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = true;

		if (item.getItemId() == R.id.copy_guest_link) {
			// The menu items are visible only when myRoom is set, so its session ID is read only
			// while a room is known.
			ClientCommonApplication.getInstance().getXmppManager().getRoomGuestClientLinkData(myRoom.getSessionId(), 0);
		} else if (item.getItemId() == R.id.reset_guest_link) {
			ClientCommonApplication.getInstance().getXmppManager().resetRoomGuestClientLinkData(myRoom.getSessionId());
			BackgroundToast.show(getActivity(), getString(R.string.guest_link_reset));
		} else {
			// Other items go to the default handling, and its result tells the framework whether
			// the item was handled.
			processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Dial-in details are refreshed before the room state, so both are current each time the
		// fragment returns to the foreground.
		updateDialInIfo();
		onRefresh();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		chatManager.removeRoomsListRetrievedListener(this);
		super.onDestroy();
	}

	/**
	 * Posts its view updates through runOnUiThread so it can be called from onOwnRoomIdRetrieved
	 * as well as from onResume; on the UI thread the runnable runs at once.
	 */
	private void updateDialInIfo() {
		// Setup dial in info
		if (dial_in_info != null) {
			final RoomBridgeData room = chatManager.getMyRoomInfoData();
			if (room != null) {
				final String dialNumber = room.getNumber();
				if (isParentActivityAlive()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dial_in_number_value != null) {
								dial_in_number_value.setText(dialNumber);
							}
							if (conference_id_value != null) {
								// UVS rooms show their room ID as the conference ID; other types
								// take it from the MeetMe bridge data and leave the field
								// unchanged when that data is null.
								if (!MyRoomFragment.UVS.equals(room.getConfType())) {
									MeetMeConferenceRoomData data = ClientCommonApplication.getInstance()
											.getMyRoomDataManager().getMyRoomBridgeData();
									if (data != null) {
										conference_id_value.setText(data.getConferenceId());
									}
								} else {
									conference_id_value.setText(room.getRoomId());
								}
							}
							// UVS rooms have no moderator PIN, so both label and value are hidden;
							// other types show the room ID as the moderator PIN.
							if (MyRoomFragment.UVS.equals(room.getConfType())) {
								if (moderatorPinLabel != null) {
									moderatorPinLabel.setVisibility(View.GONE);
								}
								if (moderator_pin_value != null) {
									moderator_pin_value.setVisibility(View.GONE);
								}
							} else {
								if (moderatorPinLabel != null) {
									moderatorPinLabel.setVisibility(View.VISIBLE);
								}
								if (moderator_pin_value != null) {
									moderator_pin_value.setVisibility(View.VISIBLE);
									moderator_pin_value.setText(room.getRoomId());
								}
							}
							if (security_pin_value != null) {
								security_pin_value.setText(room.getPin());
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Does nothing until a room has been joined; if the chat manager no longer reports the own
	 * room as joined, it runs the full leave cleanup instead.
	 */
	private void onRefresh() {
		if (this.myRoom != null) {
			if (chatManager.isOwnRoomJoined()) {
				updateRoomButtons();
				populateParticipants();
			} else {
				onRoomLeft();
			}
		}
	}

	private boolean isParentActivityAlive() {
		return getActivity() != null && !getActivity().isFinishing();
	}

	/**
	 * Looks up the own room bean from the chat manager rather than using the field, and starts a
	 * chat only when XMPP is enabled and connected and the room's chat is joined. The activity
	 * must implement ChatManagementListener.
	 */
	private void startChat() {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		GroupChatBean myRoom = (GroupChatBean) chatManager.findChatByXmppUri(chatManager.getOwnRoomId());
		if (app.isXmppEnabled() && app.isXmppConnected() && myRoom != null && myRoom.getXmppRoom().getChat() != null
				&& myRoom.getXmppRoom().getChat().isJoined()) {
			Activity activity = getActivity();
			if (activity instanceof ChatManagementListener) {
				((ChatManagementListener) activity).initiateChat(myRoom);
			}
		}
	}

	/**
	 * Only asks the activity to leave; myRoom stays set until onRoomLeft is called.
	 */
	private void leaveRoom() {
		if (this.myRoom != null && this.myRoom.getXmppRoom().getChat().isJoined()) {
			Activity activity = getActivity();
			if (isParentActivityAlive()) {
				if (activity instanceof ChatManagementListener) {
					((ChatManagementListener) activity).leaveConversation(myRoom);
				}
			}
		}
	}

	/**
	 * Called when room is joined. This method add listeners to room
	 * participants, and controls buttons state
	 */
	public void onRoomJoined(GroupChatBean myRoom) {
		// Must be set before populateParticipants, which reads it. Button updates are posted to
		// the UI thread, while populateParticipants may run on the calling thread and posts its
		// own adapter change.
		this.myRoom = myRoom;
		final Activity activity = getActivity();
		if (isParentActivityAlive() && !isDetached()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateRoomButtons();
				}
			});
		}
		populateParticipants();

		if (isParentActivityAlive()) {
			// Makes the framework call onPrepareOptionsMenu again, so the guest-link items appear
			// now that a room is joined.
			getActivity().supportInvalidateOptionsMenu();
		}

		// Added on each join and removed in onRoomLeft, so contact updates only rebuild the list
		// while a room is joined.
		ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedEventListener(this);
	}

	/**
	 * Cleans up the fragment by removing any listeners that might have
	 * referenced it. Should be called by the <code>Activity</code> whenever the
	 * room is left.
	 */
	public void onRoomLeft() {
		// When detached the call does nothing, and myRoom keeps its value.
		if (!isDetached()) {
			this.myRoom = null;
			final FragmentActivity activity = getActivity();
			if (isParentActivityAlive()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateRoomButtons();
						clearParticipants();
					}
				});
				// The menu refresh and the contact-listener removal happen only while the parent
				// activity is alive.
				activity.supportInvalidateOptionsMenu();
				ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);
			}
		}
	}

	/**
	 * Updates the state of the call/chat/leave buttons based on the state of
	 * the interface.
	 */
	protected void updateRoomButtons() {
		// Call needs both a joined room and a conference number; TextUtils.isEmpty treats null and
		// zero-length alike.
		boolean isJoined = chatManager.isOwnRoomJoined();
		RoomBridgeData data = chatManager.getMyRoomInfoData();
		String number = data.getConferenceNumber();
		callBtn.setEnabled(isJoined && !TextUtils.isEmpty(number));
		chatBtn.setEnabled(isJoined);
		int id = R.drawable.myroom_join;
		if (isJoined) {
			id = R.drawable.myroom_leave;
		}
		leaveBtn.setImageDrawable(ContextCompat.getDrawable(getActivity(), id));

		// The join and leave label follows the same joined state as the icon above.
		id = isJoined ? R.string.leave_room : R.string.join_room;
		leaveLabel.setText(id);
	}

	private static final String UVS = "UVS";

	/**
	 * Sorts by ParticipantData's natural ordering while holding the fragment's lock.
	 */
	public synchronized void sortParticipants() {
		Collections.sort(participants);
	}

	/**
	 * Populates the participant list with the occupants of the room, excluding
	 * the current user, and replaces any previously shown participants.
	 */
	private void populateParticipants() {
		if (myRoom != null) {
			MultiUserChat chat = myRoom.getXmppRoom().getChat();
			Collection<Occupant> occupants = null;
			try {
				// Any failure is swallowed and leaves occupants null, which sends control to the
				// stored occupant list below.
				occupants = chat.getParticipants();
			} catch (Exception e) {
			}

			// A fresh list each call; the old adapter keeps the previous list until the UI-thread
			// runnable replaces it.
			participants = new ArrayList<ParticipantData>();

			if (occupants != null && !occupants.isEmpty()) {
				for (Iterator<Occupant> iter = occupants.iterator(); iter.hasNext();) {
					Occupant occupant = iter.next();
					if (!occupant.getJid().equals(user)) {
						XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager()
								.findContactByXmppUri(occupant.getJid());
						String name = occupant.getNick();
						// -1 marks a participant with no known roster contact.
						int statusId = (contact == null ? -1 : ParticipantData.getXMPPStatusResId(contact));
						// Name priority: the first address book entry's display name, then the
						// roster contact's display name, else the MUC nickname.
						ArrayList<ExtendedContact> contacts = ClientCommonApplication.getInstance()
								.getXmppContactManager().getAddressbook().getContactsByJid(occupant.getJid());
						if (contacts != null && !contacts.isEmpty()) {
							name = contacts.get(0).getDisplayName();
						} else if (contact != null) {
							name = contact.getDisplayName();
						}
						extractParticipantDataFromContact(participants, name, occupant.getJid(), statusId);
					}
				}
			} else {
				// Used when the MUC reports no participants or failed; the raw JID serves as the
				// default name here.
				ArrayList<String> roomOcupants = myRoom.getOccupants();

				for (Iterator<String> iterator = roomOcupants.iterator(); iterator.hasNext();) {
					String occupant = iterator.next();
					if (!occupant.equals(user)) {
						XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager()
								.findContactByXmppUri(occupant);
						String name = occupant;
						int statusId = (contact == null ? -1 : ParticipantData.getXMPPStatusResId(contact));
						ArrayList<ExtendedContact> contacts = ClientCommonApplication.getInstance()
								.getXmppContactManager().getAddressbook().getContactsByJid(occupant);
						if (contacts != null && !contacts.isEmpty()) {
							name = contacts.get(0).getDisplayName();
						} else if (contact != null) {
							name = contact.getDisplayName();
						}
						extractParticipantDataFromContact(participants, name, occupant, statusId);
					}
				}
			}
			// Sorted before the adapter is built, so rows appear in sorted order.
			sortParticipants();
			if (isParentActivityAlive() && !isDetached()) {
				final Activity activity = getActivity();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A new adapter per rebuild, primed with the XMPP manager's pending guest
						// clients.
						MyRoomFragment.this.participantAdapter = new MyRoomParticipantAdapter(activity, participants,
								false);
						MyRoomFragment.this.participantAdapter.updateGuests(
								ClientCommonApplication.getInstance().getXmppManager().getRoomPendingGuestClients());
						MyRoomFragment.this.participantList.setAdapter(MyRoomFragment.this.participantAdapter);
						MyRoomFragment.this.participantList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
								Object obj = MyRoomFragment.this.participantAdapter.getItem(position);
								if (obj instanceof ParticipantData) {
									final ParticipantData participant = (ParticipantData) obj;
									final String jid = participant.getContactUri();
									final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
									final ArrayList<Integer> itemIds = new ArrayList<Integer>();
									items.add(new DialogListItem(getString(R.string.group_chat_participant_dismiss), 0));
									itemIds.add(Integer.valueOf(0));
									// Dismiss is always offered; View profile only for non-guest
									// occupants. itemIds maps each row position to its action,
									// e.g. for a guest the single row 0 maps to dismiss.
									if (!myRoom.isGuestOccupant(jid)) {
										items.add(new DialogListItem(getString(R.string.view_profile), 1));
										itemIds.add(Integer.valueOf(1));
									}
									if (items.size() >= 1) {
										final DialogListItem[] itemsArray = new DialogListItem[items.size()];
										for (int i = 0; i < itemsArray.length; i++) {
											itemsArray[i] = items.get(i);
										}
										DialogListAdapter optionsAdapter = new DialogListAdapter(activity, items);
										ListView optionsList = new ListView(activity);
										optionsList.setDivider(ContextCompat.getDrawable(MyRoomFragment.this.getContext(), R.color.listitem_divider_color));
										optionsList.setDividerHeight(1);
										optionsList.setCacheColorHint(ContextCompat.getColor(MyRoomFragment.this.getContext(), R.color.listview_background));
										optionsList.setAdapter(optionsAdapter);
										ThemedAlertDialog.Builder optionsBuilder = new ThemedAlertDialog.Builder(
												activity);
										optionsBuilder.setTitle(R.string.group_chat_participant_options)
												.setContentView(optionsList).setCancelable(true)
												.setCanceledOnTouchOutside(true);
										final ThemedAlertDialog optionsDialog = optionsBuilder.build();
										optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position,
													long rowId) {
												// Uses the position's mapped action ID, not the
												// position itself, to choose the action.
												int id = itemIds.get(position);
												if (id == 0) {
													try {
														MultiUserChat chat = myRoom.getXmppRoom().getChat();
														// Kicks by the nickname GroupChatFragment resolves
														// for the JID. On success the participant is removed
														// locally and the adapter notified; any exception is
														// swallowed and the list is left unchanged.
														chat.kickParticipant(GroupChatFragment.findRoomNickname(chat, jid), "kicked");
														participants.remove(participant);
														MyRoomFragment.this.participantAdapter.notifyDataSetChanged();
													} catch (Exception e) {
													}
												} else if (id == 1) {
													AbstractContact contact = ClientCommonApplication.getInstance()
															.getXmppContactManager().findContactByXmppUri(jid);
													// Occupants not in the roster still get a contact
													// built from their JID, so a profile can be shown.
													if (contact == null) {
														contact = ClientCommonApplication.getInstance()
																.getXmppContactManager().createContactFromParticipant(jid);
													}
													if (activity instanceof ViewContactDetailsListener) {
														((ViewContactDetailsListener) activity)
																.viewContactDetail(contact);
													}
												}
												// The dialog closes after either action, including
												// when a kick fails.
												optionsDialog.dismiss();
											}
										});
										optionsDialog.show();
									}
								}
								// Returning false leaves the long click unconsumed.
								return false;
							}
						});
					}
				});
			}
		}
	}

	private void extractParticipantDataFromContact(List<ParticipantData> participants, String name, String jid,
			int statusId) {
		// Guest occupants with stored guest data are shown under their guest name instead of the
		// given name.
		name = myRoom.isGuestOccupant(jid) && myRoom.hasGuestData(jid) ? myRoom.getGuestOccupant(jid) : name;
		// The role comes from the room bean for the same JID.
		participants.add(new ParticipantData(jid, statusId, name, myRoom.getOccupantRole(jid)));
	}

	private void clearParticipants() {
		// Setting a null adapter empties the list, so the empty view set in onCreateView shows.
		this.participantList.setAdapter(null);
		this.participantAdapter = null;
	}

	@Override
	public void onContactChanged(AbstractContact contact) {
		// Rebuilds the list only when the changed contact is in the room and stops at the first
		// match. The MUC path matches the contact's URI against occupant JIDs, while the fallback
		// path matches its ID against stored occupants.
		if (this.myRoom != null) {
			if (contact instanceof XMPPContact) {
				MultiUserChat chat = myRoom.getXmppRoom().getChat();
				Collection<Occupant> occupants = null;
				try {
					occupants = chat.getParticipants();
				} catch (Exception e) {
				}
				if (occupants != null && !occupants.isEmpty()) {
					for (Iterator<Occupant> iter = occupants.iterator(); iter.hasNext();) {
						Occupant occupant = iter.next();
						if (occupant.getJid().equals(((XMPPContact) contact).getUri())) {
							populateParticipants();
							return;
						}
					}
				} else {
					ArrayList<String> roomOcupants = myRoom.getOccupants();

					for (Iterator<String> iterator = roomOcupants.iterator(); iterator.hasNext();) {
						String occupant = iterator.next();
						if (occupant.equals(((XMPPContact) contact).getId())) {
							populateParticipants();
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void onRoomListRetrieved() {
		// no op
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belrito.android.common.listener.OnRoomListRetrievedListener#onOwnRoomIdRetrieved()
	 */
	@Override
	public void onOwnRoomIdRetrieved() {
		// The bridge details depend on the own room, so they are reloaded as soon as its ID
		// arrives.
		updateDialInIfo();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belrito.android.common.localization.OnLanguageChangedListener#onLanguageChanged()
	 */
	@Override
	public void onLanguageChanged() {
		// Reapplies every string resource after a language change; updateRoomButtons resets the
		// join and leave label, and the other labels are null-checked because they exist only
		// after onCreateView.
		updateRoomButtons();
		if (chatLabel != null) {
			chatLabel.setText(R.string.chat);
		}
		if (callLabel != null) {
			callLabel.setText(R.string.call);
		}
		if (dialInTitleLabel != null) {
			dialInTitleLabel.setText(R.string.bridge_dial_in_info);
		}
		if (dialInNumberLabel != null) {
			dialInNumberLabel.setText(R.string.pre_bridge_dial);
		}
		if (conferenceIDLabel != null) {
			conferenceIDLabel.setText(R.string.pre_bridge_conf_id);
		}
		if (moderatorPinLabel != null) {
			moderatorPinLabel.setText(R.string.pre_bridge_moderator_pin);
		}
		if (securityPinLabel != null) {
			securityPinLabel.setText(R.string.pre_bridge_security_pin);
		}
		if (callLogsEmptyText != null) {
			callLogsEmptyText.setText(R.string.room_no_participants);
		}
	}

	public void onGuestClientRequestReceived(GuestIQ iqe) {
		// A full rebuild also refreshes the adapter's pending guest clients.
		populateParticipants();
	}
}
