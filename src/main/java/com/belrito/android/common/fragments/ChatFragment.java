/*
 * Base fragment for one-to-one and group chat screens. It binds the chat views, looks up the chat
 * named by the session id argument, hands it to the subclass through applyChatBean, and keeps the
 * message list in step with history, presence and typing events. Callbacks from the chat manager,
 * contact manager and XMPP manager post codes to the handler, which reloads or appends to the
 * history adapter and updates presence or the typing label on the handler's thread. prepareChat
 * ends in onInitData, which registers the listeners; onClear, run from onDestroy, removes them.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.Toolbar.OnMenuItemClickListener;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.SmileyAdapter;
import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.chat.Smiley;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.AddParticipantsListener;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.OnBackPressedListener;
import com.belrito.android.common.listener.OnChatHistoryChangedEventListener;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.view.ChatEditText;
import com.belrito.android.common.view.ChatEditText.EmptyListener;
import com.belrito.android.common.view.utils.SmileyImageGetter;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.INotificationListener;
import com.belrito.android.xmpp.XMPPMessageUIListener;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.Arrays;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.MessageListener;

/**
 ** Fragment used for P2P and group chat
 **/
public abstract class ChatFragment extends BaseFragment implements OnClickListener, OnBackPressedListener, OnChatHistoryChangedEventListener, OnContactChangedEventListener,
		EmptyListener, INotificationListener {

	private static final String TAG = Log.getTagClient(ChatFragment.class);

	/**
	 * ChatFragmentFactory returns one of these tags for a chat, and maps the group tag back to
	 * GroupChatFragment.
	 */
	public static final String SINGLE_CHAT_FRAGMENT_TAG = "SINGLE_CHAT_FRAGMENT_TAG";
	public static final String GROUP_CHAT_FRAGMENT_TAG = "GROUP_CHAT_FRAGMENT_TAG";

	/**
	 * Argument key for the session id that prepareChat passes to findChatByXmppUri.
	 */
	public static final String SESSION_ID_EXTRA = "com.belrito.android.common.activity.SEESION_ID_EXTRA";

	/**
	 * Codes for the handler's what field: onChatHistoryChanged posts CONTACT_DATA_CHANGED, and the
	 * two typing callbacks post CONTACT_IS_TYPING and CONTACT_STOPPED_TYPING.
	 */
	protected static final int CONTACT_DATA_CHANGED = 0;
	protected static final int CONTACT_PRESENCE_CHANGED = 1;
	protected static final int CONTACT_IS_TYPING = 2;
	protected static final int CONTACT_STOPPED_TYPING = 3;

	public static final int CONTACT_COMMAND_CALL = 1000;
	public static final int CONTACT_COMMAND_VIDEO_CALL = 1001;
	public static final int CONTACT_COMMAND_CONTACT_CARD = 1002;

	protected LinearLayout chat_top_view;

	/**
	 * Fetched once, when the fragment is constructed, from the application singleton.
	 */
	protected XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();

	protected TextView tvdisplayname;
	protected TypingTimoutThread typingTimoutThread;
	/**
	 * Checked by emptyNotification, onClear, onBackPressed and TypingTimoutThread to decide
	 * whether a typing-canceled notification is still owed.
	 */
	protected boolean sentTyping;
	/**
	 * Set through the subclass's applyChatBean and reset to null by onClear, so events that arrive
	 * after clearing fail the null checks and are dropped.
	 */
	protected ChatBean currentChatBean;
	protected Context mContext;
	protected ProgressDialog progressDialog;
	protected ListView chatlistView;
	protected ChatEditText editMessage;
	protected ImageButton btnSend;
	protected ImageButton btnSmileys;
	protected LinearLayout securityBar;
	protected TextView securityStatus;
	protected TextView chatRecorded;
	protected MessageListener xmppMessageListener;
	protected TextView isTypingTextView;
	protected Toolbar toolbar;

	private FrameLayout chatListFrameLayout;
	private LinearLayout chatListLayout;

	private View pageIndicatorMargin;

	private LinearLayout focusPool;
	private LinearLayout smileysLayout;
	private GridView gv;
	private SmileyImageGetter smileyImageGetter;

	/**
	 * True while the smiley grid is hidden, so the next smiley button tap opens it; false while
	 * the grid is showing.
	 */
	private boolean shouldShowSmileys = true;

	/**
	 * A Handler built without a looper binds to the thread that constructs the fragment. Listener
	 * callbacks from other threads therefore reach the views only through the codes posted here.
	 */
	protected Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			Log.started(TAG, "handler.dispatchMessage()#started");
			if (msg.what == CONTACT_DATA_CHANGED) {
				if (currentChatBean != null) {

					// A null obj asks for a full reload from getChatBeanMessages. A non-null obj
					// is one new message, which is appended instead.
					if (msg.obj == null) {
						// reload new chats records
						List<DBMessage> lock = getChatBeanMessages();
						// onChatHistoryChanged posts a null obj only once the adapter exists, so
						// it is not null-checked here.
						chatHistoryAdapter.replaceStory(lock, (currentChatBean instanceof GroupChatBean));
						chatHistoryAdapter.setChatBean(currentChatBean);

						onDataChangedInUi(null);
					} else {
						DBMessage edb = (DBMessage) msg.obj;
						// The chat is on screen, so an arriving message is marked read before it
						// is shown.
						MockMSRPChatManager.getInstance().markMessagesAsReadForChat(currentChatBean, Arrays.asList(edb));
						onDataChangedInUi(edb);
					}
				}
			} else if (msg.what == CONTACT_PRESENCE_CHANGED) {
				updateContactPresenceStatus();
				onDataChangedInUi(null);
			} else if (msg.what == CONTACT_IS_TYPING) {
				if (isTypingTextView != null && currentChatBean != null) {
					onTypingNotification();
				}
			} else if (msg.what == CONTACT_STOPPED_TYPING) {
				if (isTypingTextView != null) {
					isTypingTextView.setVisibility(View.INVISIBLE);
				}
			}
		};
	};
	/**
	 * Assigned outside this class and null until then; the other uses check for null before
	 * touching it.
	 */
	XMPPChatHistoryAdapter chatHistoryAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.xmppMessageListener = XMPPMessageUIListener.getInstance(getActivity());
		// The application context is kept so mContext stays valid beyond this activity's lifetime.
		this.mContext = getActivity().getApplicationContext();
		// Tablets show the chat menu in the activity's options menu; phones use the fragment's own
		// toolbar (see initToolbar).
		if (ClientCommonApplication.getInstance().isTablet()) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		if (ClientCommonApplication.getInstance().isTablet()) {
			inflater.inflate(R.menu.xmpp_chat_menu, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	/**
	 * Phones only. The toolbar inflates the same menu and routes clicks into
	 * onOptionsItemSelected, so both layouts share one menu handler. The navigation arrow closes
	 * the smiley grid before the activity's back handling runs.
	 */
	private void initToolbar(View view) {
		if (!ClientCommonApplication.getInstance().isTablet()) {
			toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
			toolbar.inflateMenu(R.menu.xmpp_chat_menu);
			toolbar.setVisibility(View.VISIBLE);
			toolbar.setOnMenuItemClickListener(new OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});

			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
			toolbar.setNavigationOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					removeSmileysLayout();
					getActivity().onBackPressed();
				}
			});
		}
	}

	/**
	 * The toolbar menu is not part of the activity's options menu, so invalidating the activity
	 * menu alone would leave it stale. It is prepared again by hand.
	 */
	public void updateToolbar() {
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
		if (null != toolbar)
			onPrepareOptionsMenu(toolbar.getMenu());
	}

	/**
	 * Does nothing when the fragment has no arguments. smileyImageGetter, which smiley insertion
	 * uses, is created only here.
	 */
	public void prepareChat() {
		// init chat bean
		Bundle bundle = getArguments();
		if (bundle != null) {

			smileyImageGetter = new SmileyImageGetter(mContext);

			String sessionId = bundle.getString(SESSION_ID_EXTRA);
			ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(sessionId);

			applyChatBean(chatBean);
			FragmentActivity fragmentActivity = getActivity();

			// The menu is invalidated only while the activity is alive and not finishing.
			if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
				fragmentActivity.supportInvalidateOptionsMenu();
			}

			onInitData();
		}
	}

	protected abstract void applyChatBean(ChatBean chatBean);

	/**
	 * Binds every view and listener the rest of the class uses. The security bar is hidden only
	 * when both the security level and chat recording are off in the configuration.
	 */
	public void initView(View rootView) {
		Log.started(TAG, "initView()#started");
		focusPool = (LinearLayout) rootView.findViewById(R.id.focusPool);
		initToolbar(rootView);
		UCConfiguration ucConfig = ClientCommonApplication.getInstance().getUCConfiguration();

		chat_top_view = (LinearLayout) rootView.findViewById(R.id.topLayout);

		// top toolbar layout is hidden on tablets
		if (ClientCommonApplication.getInstance().isTablet()){
			chat_top_view.setVisibility(View.GONE);
		}
		else{
			chat_top_view.setVisibility(View.VISIBLE);
		}

		securityBar = (LinearLayout) rootView.findViewById(R.id.security_bar);
		securityStatus = (TextView) rootView.findViewById(R.id.security_status);
		chatRecorded = (TextView) rootView.findViewById(R.id.chat_recorded);
		// secure bar
		if (!ucConfig.isXmppSecurityLevelEnabled() && !ucConfig.isXmppChatRecordingEnabled()) {
			securityBar.setVisibility(View.GONE);
		} else {
			securityBar.setVisibility(View.VISIBLE);
		}
		if (ucConfig.isXmppSecurityLevelEnabled()) {
			securityStatus.setText(ucConfig.getXmppSecurityLevel());
		} else {
			securityStatus.setText("");
		}

		if (ucConfig.isXmppChatRecordingEnabled()) {
			chatRecorded.setVisibility(View.VISIBLE);
		} else {
			chatRecorded.setVisibility(View.GONE);
		}

		chatListFrameLayout = (FrameLayout) rootView.findViewById(R.id.chatListFrameLayout);
		chatListFrameLayout.setOnClickListener(this);
		chatListLayout = (LinearLayout) rootView.findViewById(R.id.chatListLayout);
		chatListLayout.setOnClickListener(this);

		pageIndicatorMargin = rootView.findViewById(R.id.pageIndicatorMargin);

		smileysLayout = (LinearLayout) rootView.findViewById(R.id.smileysLayout);
		// Inflated without a parent; showSmileysLayout attaches it to smileysLayout and
		// removeSmileysLayout detaches it again.
		gv = (GridView) View.inflate(mContext, R.layout.smileys_grid, null);

		btnSend = (ImageButton) rootView.findViewById(R.id.btn_chat_send);
		btnSend.setOnClickListener(this);
		btnSmileys = (ImageButton) rootView.findViewById(R.id.chat_smileys);
		btnSmileys.setOnClickListener(this);

		chatlistView = (ListView) rootView.findViewById(R.id.list);
		chatlistView.setCacheColorHint(0);

		editMessage = (ChatEditText) rootView.findViewById(R.id.edit_chat_msg);
		editMessage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the text field closes the smiley grid. Returning false lets the touch
				// still reach the field for focus and cursor placement.
				removeSmileysLayout();
				return false;
			}
		});
		// The field reports empty and non-empty text through emptyNotification, which drives the
		// send button and typing notifications.
		editMessage.registerListener(this);

		OnKeyListener onKeyListener = new OnKeyListener() {

			public boolean onKey(View view, int keyCode, KeyEvent event) {
				return false;
			}
		};
		editMessage.setOnKeyListener(onKeyListener);

		OnEditorActionListener onEditorActionListener = new OnEditorActionListener() {

			public boolean onEditorAction(TextView smsEditText, int id, KeyEvent event) {
				return false;
			}
		};
		editMessage.setOnEditorActionListener(onEditorActionListener);

		// send action of the keyboard sends the chat message
		editMessage.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView smsEditText, int id, KeyEvent event) {
				// The keyboard's send action works only while the send button is enabled, that is,
				// while the field is not empty. Returning true consumes the action.
				if (id == EditorInfo.IME_ACTION_SEND && btnSend.isEnabled()) {
					// send message !
					btnSend.performClick();
					return true;
				}
				return false;
			}
		});

		tvdisplayname = (TextView) rootView.findViewById(R.id.tv_chat_displayname);
		isTypingTextView = (TextView) rootView.findViewById(R.id.is_typing_text_view);


		// Typing events from the XMPP manager come back through onTypingNotification(String) and
		// onTypingNotificationCanceled.
		xmppManager.setTypingNotificationListener(this);

		Log.finished(TAG, "initView()#finished");
	}



	protected abstract void updateContactPresenceStatus();


	/**
	 * Called at the end of prepareChat; each call registers this fragment with the contact and
	 * chat-history managers once more.
	 */
	public void onInitData() {
		Log.started(TAG, "onInitData()#started");

		ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedEventListener(this);
		MockMSRPChatManager.getInstance().addChatHistoryChangedListener(this);
		updateToolbar();

		Log.finished(TAG, "onInitData()#finished");
	}

	/**
	 * A pending typing notification is canceled while the chat is still set. The manager's current
	 * chat and currentChatBean are then cleared, so late callbacks are ignored.
	 */
	public void onClear() {
		Log.started(TAG, "onClear()#started");
		dismissProgressDialog();
		if (sentTyping) {
			sendCanceledNotification();
		}

		ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);
		MockMSRPChatManager.getInstance().setCurrentChat(null);
		MockMSRPChatManager.getInstance().removeChatHistoryChangedListener(this);

		currentChatBean = null;

		Log.finished(TAG, "onClear()#finished");
	}

	/**
	 * Returns true, consuming the press, only when the smiley grid was open; the first back press
	 * just closes it. The typing cancel is sent before that check, so it goes out either way.
	 * Otherwise, on phones, a chat that is not type 2 (the factory's group type) and has no
	 * messages is closed. Returning false lets the activity carry on with its normal back
	 * handling.
	 */
	public boolean onBackPressed() {

		if (sentTyping) {
			sendCanceledNotification();
		}
		if (removeSmileysLayout()) {
			return true;
		}

		hideKeyboard();
		if (!ClientCommonApplication.getInstance().isTablet() && currentChatBean != null) {
			// if is group chat, do not close the chat.
			// for multiple participants.
			if (currentChatBean.getChatType() != 2) {
				if (getChatBeanMessages().isEmpty()) {
					MockMSRPChatManager.getInstance().closeChat(currentChatBean);
				}
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		onClear();
		super.onDestroy();
	}

	public void onClick(View view) {
		Log.started(TAG, "onClick()#started   view=" + view);

		// The smiley button toggles the grid and hides the keyboard when opening it. Taps on the
		// list area or the top bar only close the grid.
		if (view == btnSmileys) {
			if (shouldShowSmileys) {
				hideKeyboard();
				showSmileysLayout();
			} else {
				removeSmileysLayout();
			}

		} else if (view == chatListFrameLayout || view == chatListLayout || view == chat_top_view) {
			removeSmileysLayout();
		}

		Log.finished(TAG, "onClick()#finished");
	}

	/**
	 * Returns true only when the grid was open. Emptying the layout lets the next
	 * showSmileysLayout add gv again.
	 */
	protected boolean removeSmileysLayout() {
		if (!shouldShowSmileys) {
			smileysLayout.removeAllViews();
			smileysLayout.setVisibility(View.GONE);
			shouldShowSmileys = true;
			return true;
		}
		return false;
	}


	/**
	 * The send button is enabled whenever the field is not empty. A typing notification is sent on
	 * the first non-empty edit and canceled when the field empties. When the state has not
	 * changed, for example text is present and typing was already sent, nothing is sent.
	 */
	public void emptyNotification(boolean empty) {
		if (btnSend != null) {
			btnSend.setEnabled(!empty);
		}
		if (empty && sentTyping) {
			// cancel typing notification
			sendCanceledNotification();
		} else if (!sentTyping && !empty) {
			// send typing notification
			sendTypingNotification();
		}
	}

	protected abstract void sendCanceledNotification();

	protected abstract void sendTypingNotification();

	/**
	 * May run on any thread. Events for other chats, compared by session id, are dropped. A null
	 * message with no adapter yet has nothing to reload; everything else goes through the handler.
	 */
	public void onChatHistoryChanged(ChatBean chatBean, DBMessage chatHistory) {
		Log.started(TAG, "onChatHistoryChanged()#started");

		if (chatBean != null && currentChatBean != null && chatBean.getSessionId().equals(currentChatBean.getSessionId())) {
			if (chatHistory == null && chatHistoryAdapter == null) {
				// no message now.
			} else {
				android.os.Message m = new android.os.Message();
				m.what = CONTACT_DATA_CHANGED;
				m.obj = chatHistory;
				handler.sendMessage(m);
			}
		}

		Log.finished(TAG, "onChatHistoryChanged()#finished");

	}

	protected abstract List<DBMessage> getChatBeanMessages();

	/**
	 * Appends the message, if any, and refreshes the list. For group chats the text is also
	 * scanned for membership changes.
	 */
	public void onDataChangedInUi(DBMessage dbMessage) {
		Log.started(TAG, "onDataChangedInUi()#started");
		if (chatHistoryAdapter != null) {
			if (dbMessage != null) {
				chatHistoryAdapter.addRecord(dbMessage);
			}
			chatHistoryAdapter.notifyDataSetChanged();
		}
		if (currentChatBean instanceof GroupChatBean && dbMessage != null) {
			// A message is taken as this user leaving the room when it contains both the own XMPP
			// user name and the left-chat string. For example, with user name "bob", a leave
			// message naming bob leaves the room and dismisses the chat, while a join or leave
			// message without "bob" only refreshes the title.
			if (dbMessage.getMessage().contains(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName()) && dbMessage.getMessage().contains(getString(R.string.left_chat))) {
				// If user has been kicked of a room.
				currentChatBean.setLastMessage(null);
				((GroupChatBean) currentChatBean).leaveRoom();

				BackgroundToast
						.show(mContext, getString(R.string.group_chat_participant_kicked_message));
				// The activity is told only while the fragment is still attached.
				if (!isDetached()) {
					Activity activity = getActivity();
					if (activity instanceof ChatManagementListener) {
						((ChatManagementListener) activity).onGroupChatDismissed((GroupChatBean) currentChatBean);
					}
				}
			} else if (dbMessage.getMessage().contains(getString(R.string.joined_chat)) || dbMessage.getMessage().contains(getString(R.string.left_chat))) {
				updateChatTitle();
			}
		}
		Log.finished(TAG, "onDataChangedInUi()#finished");
	}

	protected abstract void updateChatTitle();

	protected boolean hasProgressDialog() {
		return progressDialog != null && progressDialog.isShowing();
	}

	protected void dismissProgressDialog() {
		if (hasProgressDialog()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Each of the three chat items returns true, even when the activity lacks the listener or no
	 * chat is set, so they never fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Activity activity = getActivity();
		if (item.getItemId() == R.id.action_participants_add) {
			if (activity != null && activity instanceof AddParticipantsListener) {
				((AddParticipantsListener) activity).onAddParticipantChooser(currentChatBean);
			}
			return true;
		} else if (item.getItemId() == R.id.action_contactcard) {
			if (currentChatBean instanceof SingleChatBean) {
				AbstractContact contact = ((SingleChatBean) currentChatBean).getContact();
				if (activity != null && activity instanceof ViewContactDetailsListener) {
					((ViewContactDetailsListener) activity).viewContactDetail(contact);
				}
			}
			return true;
		} else if (item.getItemId() == R.id.clear_history) {
			if (currentChatBean != null) {
				new ClearHistoryTask(currentChatBean).execute();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Empty Chat Bean Messages Task.
	 */
	private class ClearHistoryTask extends AsyncTask<Void, Void, Void> {

		protected ChatBean chatBean;

		public ClearHistoryTask(ChatBean chatBean) {
			this.chatBean = chatBean;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown only while attached. When it is not shown, the later
			// dismissProgressDialog does nothing.
			if (getActivity() != null && !isDetached()) {
				String message = getString(R.string.processing);
				progressDialog = ProgressDialog.show(getActivity(), "", message, true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.started(TAG, "XMPPClearHistoryTask.doInBackground()#started");
			// The last message is cleared before notifyChatChanged, so listeners told of the
			// change no longer see it.
			chatBean.setLastMessage(null);
			// Group chats are cleared by room JID; single chats by session id.
			if (chatBean instanceof GroupChatBean) {
				xmppManager.deleteMessagesForRoom(((GroupChatBean) chatBean).getXmppRoom().getRoomJid());
			} else {
				xmppManager.clearHistory(chatBean.getSessionId());
			}

			MockMSRPChatManager.getInstance().notifyChatChanged();
			Log.finished(TAG, "XMPPClearHistoryTask.doInBackground()#finished");
			return null;
		}

		@Override
		protected void onPostExecute(Void returnValue) {
			Log.started(TAG, "XMPPClearHistoryTask.onPostExecute()#started");
			dismissProgressDialog();
			if (chatHistoryAdapter != null) {
				chatHistoryAdapter.clearRecords();
				chatHistoryAdapter.notifyDataSetChanged();
			}
			Log.finished(TAG, "XMPPClearHistoryTask.onPostExecute()#finished");
		}
	}

	/**
	 * When the last key stroke was sent, typing notification is to be canceled if
	 * no other key strokes are detected in the next 10 seconds
	 */
	class TypingTimoutThread extends Thread {
		private static final long TYPING_TIMEOUT = 10000;
		long lastTypedTime;
		boolean canceled = false;

		TypingTimoutThread(long lastTypedTime) {
			super();
			this.lastTypedTime = lastTypedTime;
		}

		public void run() {
			do {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// ignore
				}
				if (canceled)
					return;
				if (!sentTyping)
					return;
			} while (System.currentTimeMillis() < lastTypedTime + TYPING_TIMEOUT);
			sendCanceledNotification();
		}
	}

	/**
	 * Called by the handler, on its thread, to show the typing indicator for the current chat.
	 */
	protected abstract void onTypingNotification();

	/**
	 * Only events whose user equals the current chat's session id are forwarded; the views are
	 * changed later in the handler.
	 */
	public void onTypingNotification(String user) {
		if (this != null && handler != null && currentChatBean != null && user.equals(currentChatBean.getSessionId()))
			handler.sendEmptyMessage(CONTACT_IS_TYPING);
	}

	public void onTypingNotificationCanceled(String user) {
		if (this != null && handler != null && currentChatBean != null && user.equals(currentChatBean.getSessionId()))
			handler.sendEmptyMessage(CONTACT_STOPPED_TYPING);
	}

	/**
	 * The host must be a MainActivity. Without a login the activity is finished. Otherwise this
	 * fragment takes back presses, the hint is reset and the list is redrawn.
	 */
	@Override
	public void onResume() {
		super.onResume();

		MainActivity parent = ((MainActivity) getActivity());
		if (!ClientCommonApplication.getInstance().isLoggedIn()) {
			parent.finish();
		} else {
			// register for back button
			parent.registerBackPressedListener(this);
			editMessage.setHint(R.string.type_your_message);
			if (chatHistoryAdapter != null) {
				chatHistoryAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause() {
		// Unregistering here keeps back presses from reaching a paused fragment.
		MainActivity activity = (MainActivity) getActivity();
		activity.unregisterBackPressedListener();
		super.onPause();
	}

	/**
	 * Runs on the caller's thread and needs a current chat. Unlike the clear-history menu item, it
	 * leaves the displayed list untouched.
	 */
	public void clearHistory() {
		this.xmppManager.clearHistory(currentChatBean.getSessionId());
	}

	public ChatBean getCurrentChatBean() {
		return currentChatBean;
	}

	@Override
	protected View getFocusPool() {
		return focusPool;
	}

	/**
	 * Does nothing before initView has bound the margin view.
	 */
	public void setPageIndicatorMarginVisiblity(boolean b) {
		if (pageIndicatorMargin != null) {
			pageIndicatorMargin.setVisibility(b ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A new adapter is set each time the grid opens. Tapping a smiley turns an img tag, whose src
	 * is the smiley key, into a span through smileyImageGetter, then inserts it at the cursor
	 * followed by a space.
	 */
	private void showSmileysLayout()
	{
		Log.started(TAG, "showPopup()#started");
		gv.setAdapter(new SmileyAdapter(getActivity(), SmileyHelper.getSmilys()));
		smileysLayout.addView(gv);
		smileysLayout.setVisibility(View.VISIBLE);

		gv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> o, View view, int pos, long id) {
				Smiley smiley = (Smiley) o.getItemAtPosition(pos);
				Spanned spanned = Html.fromHtml(String.format("<img src='%1$s'/>", smiley.getKey()), smileyImageGetter, null);
				editMessage.getText().insert(editMessage.getSelectionEnd(), spanned);	
				editMessage.getText().insert(editMessage.getSelectionEnd(), " "); 
			}
		});
		// mark as displaying
		shouldShowSmileys = false;

		Log.finished(TAG, "showPopup()#finished");

	}
}
