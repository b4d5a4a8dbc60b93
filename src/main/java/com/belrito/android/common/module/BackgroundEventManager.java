/*
 * Queues incoming subscription requests and room invites and shows them one at a time as dialogs
 * on a foreground activity. The create methods build an event under the backgroundEvents lock,
 * skip duplicates of queued or displayed events, and prompt the listener when no dialog is up.
 * checkForEvents pops the next event, records it in shownEvent and posts the matching dialog to
 * the UI thread. Dialog handlers answer the server and usually call checkForEvents again to
 * advance the queue.
 */
package com.belrito.android.common.module;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.xmpp.XMPPContact;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BackgroundEventManager {
	/**
	 * Type codes stored on each event; checkForEvents switches on them to pick which dialog to
	 * build.
	 */
	public static final int TYPE_SUBSCRIPTION_REQUEST = 0;
	public static final int TYPE_ROOM_INVITE_REQUEST = 1;
	/**
	 * Pending events, also used as the lock guarding queue changes and shownEvent updates.
	 */
	private ArrayList<BackgroundEvent> backgroundEvents = new ArrayList<BackgroundEvent>();
	/**
	 * Event whose dialog is currently displayed; null means the next event may be shown.
	 */
	private BackgroundEvent shownEvent = null;
	private BackgroundEventListener listener;
	/**
	 * Open subscription dialog, kept so that a request answered elsewhere can close it.
	 */
	private ThemedAlertDialog subscriptionDialog;

	public void createSubscribtionRequest(String from, String name) {
		synchronized (backgroundEvents) {
			BackgroundEvent be = new BackgroundEvent();
			be.setType(TYPE_SUBSCRIPTION_REQUEST);
			be.setInviter(from);
			be.setName(name);
			// Duplicates of a queued or displayed event are dropped, but the listener may still be
			// prompted below.
			if (!be.equals(shownEvent) && !backgroundEvents.contains(be))
				backgroundEvents.add(be);
			// The listener is told only when no dialog is up; otherwise the event waits until the
			// current one is answered.
			if (shownEvent == null && listener != null)
				listener.onNewEvent();
		}
	}

	/**
	 * Called when a subscription request from this inviter no longer needs an answer. If it is on
	 * screen, the dialog is closed and the listener prompted for the next event; otherwise any
	 * queued copy is removed. Matching relies on BackgroundEvent.equals for an event with only
	 * type and inviter set.
	 */
	public void createSubscribtionHandledRequest(String from) {
		synchronized (backgroundEvents) {
			BackgroundEvent be = new BackgroundEvent();
			be.setType(TYPE_SUBSCRIPTION_REQUEST);
			be.setInviter(from);
			boolean isShownEvent = be.equals(shownEvent);
			if (isShownEvent) {
				hideSubscriptionDialog();
				shownEvent = null;
				if (listener != null)
					listener.onNewEvent();
			} else
				backgroundEvents.remove(be);
		}
	}

	public void createRoomInviteRequest(String from, String name, String room,
			String password) {
		synchronized (backgroundEvents) {
			BackgroundEvent be = new BackgroundEvent();
			be.setType(TYPE_ROOM_INVITE_REQUEST);
			be.setInviter(from);
			be.setName(name);
			be.setRoom(room);
			be.setPassword(password);
			if (!be.equals(shownEvent) && !backgroundEvents.contains(be))
				backgroundEvents.add(be);
			// With no listener, an app notification is shown instead so the invite still reaches
			// the user.
			if (shownEvent == null) {
				if (listener != null)
					listener.onNewEvent();
				else {
					ClientCommonApplication.getInstance()
							.getAppNotificationManager()
							.showBackgroundEventNotification();
				}
			}
		}
	}

	/**
	 * Takes from the end of the list, so the newest event comes first: with A then B queued, B is
	 * returned, then A.
	 */
	private BackgroundEvent getNextEvent() {
		synchronized (backgroundEvents) {
			int count = backgroundEvents.size();
			BackgroundEvent arg;
			if (count == 0)
				arg = null;
			else
				arg = backgroundEvents.remove(count - 1);
			return arg;
		}
	}

	/**
	 * Shows the next queued event on the given activity; dialog handlers call it again to step
	 * through the queue. An empty queue or a finishing activity clears shownEvent. Calling
	 * getNextEvent inside this block works because Java monitors are reentrant.
	 */
	public void checkForEvents(final Activity foregroundActivity) {
		synchronized (backgroundEvents) {
			final BackgroundEvent be = getNextEvent();
			if (be != null && !foregroundActivity.isFinishing()) {
				shownEvent = be;
				ClientCommonApplication.getInstance()
						.getAppNotificationManager()
						.notifyBackgroundEventRead();
				// Dialog creation is posted to the activity's UI thread, where Android views must
				// be built; shownEvent is already set, so new requests meanwhile only queue.
				foregroundActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						switch (be.getType()) {
						case BackgroundEventManager.TYPE_SUBSCRIPTION_REQUEST:
							showSubscribtionDialog(foregroundActivity, be);
							break;
						case BackgroundEventManager.TYPE_ROOM_INVITE_REQUEST:
							showRoomInviteDialog(foregroundActivity, be);
							break;
						}
					}
				});
			} else
				shownEvent = null;
		}
	}

	private void showSubscribtionDialog(final Activity foregroundActivity,
			BackgroundEvent be) {
		String name = be.getName();
		final String from = be.getInviter();

		XMPPContact contact = ClientCommonApplication.getInstance()
				.getXmppContactManager().findContactByXmppUri(from);
		// An already subscribed contact needs no answer, so this event is skipped and the next one
		// shown.
		if (contact != null && contact.isSubscribed()) {
			checkForEvents(foregroundActivity);
		} else {
			ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(
					foregroundActivity);
			// Each of the three handlers answers the server, drops the dialog reference and moves
			// on to the next event; cancelling counts as a rejection.
			OnClickListener okListener = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ClientCommonApplication.getInstance().getXmppManager()
							.sendSubscribeAccepted(from);
					subscriptionDialog.dismiss();
					subscriptionDialog = null;
					checkForEvents(foregroundActivity);
				}
			};
			OnClickListener cancelListener = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ClientCommonApplication.getInstance().getXmppManager()
							.sendSubscribeRejected(from);
					subscriptionDialog.dismiss();
					subscriptionDialog = null;
					checkForEvents(foregroundActivity);
				}
			};
			OnCancelListener onCancelListener = new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ClientCommonApplication.getInstance().getXmppManager()
							.sendSubscribeRejected(from);
					subscriptionDialog.dismiss();
					subscriptionDialog = null;
					checkForEvents(foregroundActivity);
				}
			};
			// An empty or null name falls back to the inviter address in the message text.
			if (TextUtils.isEmpty(name)) {
				name = from;
			}
			String message = foregroundActivity.getString(
					R.string.buddy_request_dialog_message, name);
			subscriptionDialog = dialogBuilder.setMessage(message)
					.setCancelable(true)
					.setTitle(R.string.presence_request_title)
					.setPositiveButton(R.string.accept, okListener)
					.setNegativeButton(R.string.decline, cancelListener)
					.setOnCancelListener(onCancelListener).build();
			subscriptionDialog.show();
		}
	}

	private void hideSubscriptionDialog() {
		if (subscriptionDialog != null) {
			subscriptionDialog.dismiss();
			subscriptionDialog = null;
		}
	}

	private void showRoomInviteDialog(final Activity foregroundActivity,
			BackgroundEvent be) {
		String name = be.getName();
		final String from = be.getInviter();
		final String room = be.getRoom();
		ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(
				foregroundActivity);
		// Accepting joins the room and clears shownEvent but does not call checkForEvents, so
		// later events wait for the next call from elsewhere.
		OnClickListener okListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClientCommonApplication.getInstance().getXmppManager()
						.joinGroupChat(room);
				dialog.dismiss();
				shownEvent = null;
			}
		};

		// Declining or cancelling sends a decline for the room to the inviter and then shows the
		// next event.
		OnClickListener cancelListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClientCommonApplication.getInstance().getXmppManager()
						.declineGroupChat(room, from);
				dialog.dismiss();
				checkForEvents(foregroundActivity);
			}
		};

		OnCancelListener onCancelListener = new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				ClientCommonApplication.getInstance().getXmppManager()
						.declineGroupChat(room, from);
				dialog.dismiss();
				checkForEvents(foregroundActivity);
			}
		};

		if (TextUtils.isEmpty(name)) {
			name = from;
		}

		String message;
		String headerTitle;
		String chatId = MockMSRPChatManager.getInstance().getOwnRoomId();
		XMPPContact roomOwner = ClientCommonApplication.getInstance()
				.getXmppContactManager().getContactForRoom(room);

		// Group-chat wording is used only when the room has no owner contact and is not the user's
		// own room id; otherwise the my-room wording applies.
		if (roomOwner == null && !room.equals(chatId)) {
			message = foregroundActivity.getString(
					R.string.group_chat_invite_dialog_message, name);
			headerTitle = foregroundActivity
					.getString(R.string.group_chat_title);
		} else {
			message = foregroundActivity.getString(
					R.string.my_room_invite_dialog_message, name);
			headerTitle = foregroundActivity.getString(R.string.my_room_title);
		}
		dialogBuilder.setMessage(message).setCancelable(true)
				.setTitle(headerTitle)
				.setPositiveButton(R.string.accept, okListener)
				.setNegativeButton(R.string.group_chat_decline, cancelListener)
				.setOnCancelListener(onCancelListener);
		// This dialog is not stored in subscriptionDialog, so hideSubscriptionDialog cannot close
		// it.
		ThemedAlertDialog dialog = dialogBuilder.build();
		dialog.show();
	}

	public void setListener(BackgroundEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Counts only queued events, not the one currently displayed.
	 */
	public boolean haveBackgroundEventNotRead() {
		return backgroundEvents.size() > 0;
	}

	public int getBackgroundEventSize() {
		return backgroundEvents.size();
	}
}
