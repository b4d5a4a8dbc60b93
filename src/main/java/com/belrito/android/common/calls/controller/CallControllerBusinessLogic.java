/*
 * Coordinates call handling between the SIP call layer and the screens that show calls. It
 * registers itself as the SipCallManager's UI listener and turns each SIP event into changes of
 * callState, the call timer, ringtone, vibration, wake locks and notifications. It then forwards
 * those changes to one CallEventsListener, one CommunicationEventsListener and any number of
 * ActiveCallsUpdateListeners. User actions such as accept, decline, hold, swap, transfer, merge,
 * mute and video are handed to SipCallManager, several of them on new background threads, and the
 * SIP callbacks they trigger drive the state back. Every call end passes through closeCalling,
 * which either promotes the remaining call or releases all call resources.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.module.CallFunctionManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.SipEventsListener;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.task.CallTimerListener;
import com.belrito.android.common.task.CallTimerTask;
import com.belrito.android.common.task.CallTonePlayer;
import com.belrito.android.common.task.WakeLockManager;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.CallItem;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UVSRoom;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Implements SpeakerphoneListener so AudioController can report route switches back here, and
 * SipEventsListener so SipCallManager can deliver call events; both links are made in the
 * constructor.
 */
public class CallControllerBusinessLogic implements AudioController.SpeakerphoneListener, SipEventsListener {

	private static final String TAG = Log.getTagClient(CallControllerBusinessLogic.class);
	private static final String SUB_TAG = "[call-business-logic] ";

	/**
	 * callState only ever holds these values; -1 is just the initial value, and switchCallState is
	 * never called with it.
	 */
	private static final int CALLSTATUS_ISNT_INITIALIZED = -1;
	private static final int CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL = 1;
	/**
	 * Set when a call is established, resumed locally or remotely, or promoted after another call
	 * ends; callers outside read it through getCallState.
	 */
	public static final int CALLSTATUS_INCALL = 2;
	/**
	 * Set for a hold started on this side (onExecuteCurrentCallHold, or a remaining call found on
	 * hold), reported to the UI with notifyHoldStatus(false).
	 */
	public static final int CALLSTATUS_ONHOLD = 3;
	/**
	 * Set when the far end holds the call (onRemoteHold, or a foreground call found in remote hold
	 * after swap or conference creation), reported with notifyHoldStatus(true).
	 */
	public static final int CALLSTATUS_ACCEPT_ONHOLD_COMMAND = 4;
	/**
	 * Set as soon as the user asks to end a call and again when the last call is torn down.
	 */
	private static final int CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED = 5;

	private AudioManager audioManager;
	private Vibration vibration;
	/**
	 * Recreated each time ringing starts; start and stop go through ringtoneLock so they cannot
	 * interleave between threads.
	 */
	private MediaPlayer ringtoneMediaPlayer;
	private ReentrantLock ringtoneLock = new ReentrantLock();

	private Context mContext;
	private AudioController audioController;
	private CallEventsListener callEventsListener;
	private CommunicationEventsListener communicationEventsListener;

	/**
	 * Handler created as a field initializer, so it is bound to the looper of the thread that
	 * constructs this controller; the incoming-call timeout is delivered there.
	 */
	private final VideoActivityHandler mHandler = new VideoActivityHandler();

	/**
	 * Copy-on-write so notification loops can run while listeners are added or removed from other
	 * threads or from inside a callback.
	 */
	private CopyOnWriteArrayList<ActiveCallsUpdateListener> activeCallsUpdateListeners = new CopyOnWriteArrayList<ActiveCallsUpdateListener>();
	private SipCallManager sipCallManager;
	private TPJniManager jniManager;
	private CallTonePlayer callTonePlayer;
	/**
	 * Non-null from onNewIncomingCall until the call is accepted or declined; the Bluetooth button
	 * handler uses it to choose between answer/decline and end/hold.
	 */
	private Call incomingCall;
	/**
	 * True from addVideo until onVideoInviteAnswered arrives, whatever the answer; canAddVideo
	 * refuses while it is set.
	 */
	private boolean isAddingVideo = false;
	/**
	 * Lives together with callTimer: cancelCallTimer nulls both, so the next initCallTimer builds
	 * a fresh pair.
	 */
	private CallTimerTask callTimerTask;
	private Timer callTimer;
	private int callState = CALLSTATUS_ISNT_INITIALIZED;
	/**
	 * Last level reported by onCallQualityChanged while a current call existed.
	 */
	private int callQualityLevel;
	/**
	 * Chat lookup cache keyed by call id. A stored null means the lookup already ran and found no
	 * chat, which indexOfKey tells apart from a missing key.
	 */
	private SparseArray<ChatBean> chats;
	/**
	 * Set by acceptVideoCallWhenUIisReady and cleared only when acceptIncomingVideoCall finds a
	 * pending incoming call.
	 */
	private boolean shouldAcceptVideocall;

	/**
	 * Feature flags copied from the configuration in updateConfiguration; they stay false until
	 * that is called.
	 */
	private boolean isConferenceEnabled;
	private boolean isTransferEnabled;
	private boolean isCircuitSwitchEnabled;
	private boolean isCallParkEnabled;
	private boolean isTestCallsAddRemoveVideoEnabled;

	private WakeLockManager wakeLockManager;

	/**
	 * Calls for which the close-video offer was already shown, keyed by call id. Entries are
	 * dropped when the call closes, is downgraded to audio or has its video invite refused, so the
	 * offer can be shown again after that.
	 */
	private SparseArray<Call> videoSessions;

	/**
	 * Set when merging a video call into an audio conference must first remove the video;
	 * onVideoInviteAnswered with a refused answer then finishes the merge.
	 */
	private boolean isWaitingForMerge;

	public CallControllerBusinessLogic(Context context) {
		// A Timer is created up front; once cancelCallTimer has cancelled and nulled it,
		// initCallTimer makes a new one.
		callTimer = new Timer();
		videoSessions = new SparseArray<Call>();
		chats = new SparseArray<ChatBean>();
		sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();
		jniManager = ClientCommonApplication.getInstance().getTPJniManager();
		mContext = context;
		callTonePlayer = new CallTonePlayer(mContext);
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		vibration = new Vibration(context);
		wakeLockManager = ClientCommonApplication.getInstance().getWakeLockManager();

		// AudioController receives this object as its speakerphone listener, so
		// onSpeakerPhoneSwitched is called back here.
		audioController = new AudioController(context, sipCallManager, jniManager, audioManager, this);
		// From here on, SIP events for all calls arrive at the SipEventsListener methods below.
		sipCallManager.setUIListener(this);
	}

	/**
	 * Replaces the single call screen listener; null is accepted and all forwarding code checks
	 * for it.
	 */
	public void setCallEventsListener(CallEventsListener videoCallEventsListener) {
		Log.d(TAG, SUB_TAG + "setCallEventsListener: " + videoCallEventsListener);
		this.callEventsListener = videoCallEventsListener;
		if (videoCallEventsListener != null) {
		}
	}

	/**
	 * Clears the listener only if it is still the same instance, so a screen that was already
	 * replaced cannot remove its successor.
	 */
	public void removeCallEventsListener(CallEventsListener videoCallEventsListener) {
		Log.d(TAG, SUB_TAG + "removeCallEventsListener: " + videoCallEventsListener);
		if (this.callEventsListener == videoCallEventsListener) {
			this.callEventsListener = null;
		}
	}

	/**
	 * Duplicate registrations are ignored, so each listener is notified once per event.
	 */
	public void addActiveCallsUpdateListener(ActiveCallsUpdateListener updateListener) {
		Log.d(TAG, SUB_TAG + "setActiveCallsUpdateListener: " + updateListener);
		if (!activeCallsUpdateListeners.contains(updateListener)) {
			activeCallsUpdateListeners.add(updateListener);
		}
	}

	public void removeActiveCallsUpdateListener(ActiveCallsUpdateListener updateListener) {
		Log.d(TAG, SUB_TAG + "removeActiveCallsUpdateListener: " + updateListener);
		activeCallsUpdateListeners.remove(updateListener);
	}

	/**
	 * Asks every registered listener to refresh its call list; called after nearly every state
	 * change.
	 */
	private void notifyUpdateCurrentCalls() {
		for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
			activeCallsUpdateListener.updateCurrentCalls();
		}
	}

	public void setCommunicationEventsListener(
			CommunicationEventsListener communicationEventsListener) {
		Log.d(TAG, SUB_TAG + "setCommunicationEventsListener: " + communicationEventsListener);
		this.communicationEventsListener = communicationEventsListener;
	}

	public void removeCommunicationEventsListener(
			CommunicationEventsListener communicationEventsListener) {
		Log.d(TAG, SUB_TAG + "removeCommunicationEventsListener: " + communicationEventsListener);
		if (this.communicationEventsListener == communicationEventsListener) {
			this.communicationEventsListener = null;
		}
	}

	/**
	 * Call park needs both the configuration switch and hasCallParkFACs to be true; the other
	 * flags are copied as they are.
	 */
	public void updateConfiguration(UCConfiguration configuration, boolean hasCallParkFACs) {
		Log.d(TAG, SUB_TAG + "updateConfiguration()");
		this.isConferenceEnabled = configuration.isConferenceEnabled();
		this.isTransferEnabled = configuration.isTransferEnabled();
		this.isCircuitSwitchEnabled = configuration.isTransferToCircuitSwitchEnabled();
		this.isCallParkEnabled = configuration.isCallParkEnabled() && hasCallParkFACs;
		this.isTestCallsAddRemoveVideoEnabled = configuration.isTestCallsAddRemoveVideoEnabled();
	}

	/**
	 * The first call schedules a CallTimerTask at once and every 1000 ms after. Later calls keep
	 * the task and only resync its count to the seconds since the call started, so after a swap
	 * the clock shows the new foreground call's age.
	 */
	private void initCallTimer(Call call) {
		if (callTimer == null) {
			callTimer = new Timer();
		}

		if (callTimerTask == null) {
			callTimerTask = new CallTimerTask(callClockListener);
			this.callTimer.schedule(callTimerTask, 0, 1000);
		} else {
			Date currentDate = new Date();
			Date callDate = call.getStartTime();
			if (callDate != null) {
				// The cast applies to the millisecond difference before the integer division: a
				// call started 65 400 ms ago gives 65 400 / 1000 = 65.
				int currentCount = (int) (currentDate.getTime() - callDate.getTime()) / 1000;
				callTimerTask.resetCurrentCount(currentCount);
			}
		}
	}

	/**
	 * A cancelled java.util.Timer cannot schedule again, so both references are nulled and the
	 * next initCallTimer recreates them. Exceptions from cancel are swallowed.
	 */
	private void cancelCallTimer() {
		if (callTimer != null) {
			try {
				callTimer.cancel();
				callTimer = null;
			} catch (Exception e) {
			}
		}
		if (callTimerTask != null) {
			try {
				callTimerTask.cancel();
				callTimerTask = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Forwards each clock string produced by CallTimerTask to the current call screen, if one is
	 * attached.
	 */
	private CallTimerListener callClockListener = new CallTimerListener() {
		@Override
		public void onTimeChanged(final String clockTime) {
			if (callEventsListener != null) {
				callEventsListener.onTimeChanged(clockTime);
			}
		}
	};

	/**
	 * While a call exists, a full wake lock is taken for video, a ringing call or speakerphone.
	 * Otherwise a tablet gets a partial lock and a phone a proximity lock. With no call, all wake
	 * locks are released.
	 */
	public void handleWakeLock() {
		if (sipCallManager.isCurrentlyCalling()) {
			if (sipCallManager.isVideoCall() || sipCallManager.hasRingingCall() || getSpeakerOn()) {
				wakeLockManager.requestFullWakeLock();
			} else if (ClientCommonApplication.getInstance().isTablet()) {
				wakeLockManager.requestPartialWakeLock();
			} else {
				wakeLockManager.requestProximityWakeLock();
			}
		} else {
			releaseWakeLock();
		}
	}

	/**
	 * Variant for when the call screen is hidden: only video keeps a full lock, every other call
	 * gets a partial lock, and a proximity lock is never taken.
	 */
	public void handleWakeLockOnHide() {
		if (sipCallManager.isCurrentlyCalling()) {
			if (sipCallManager.isVideoCall()) {
				wakeLockManager.requestFullWakeLock();
			} else {
				wakeLockManager.requestPartialWakeLock();
			}
		} else {
			releaseWakeLock();
		}
	}

	private void releaseWakeLock() {
		Log.d(TAG, SUB_TAG + "releaseWakeLock()");
		if (wakeLockManager != null) {
			wakeLockManager.releaseWakeLocks();
		}
	}

	/**
	 * Compares object identity of the two Call instances returned by SipCallManager; false when
	 * there is no current call.
	 */
	public boolean isCurrentCall(int callId) {
		Call currentCall = getCurrentCall();
		return currentCall != null && getCall(callId) == currentCall;
	}

	public boolean isCurrentlyCalling() {
		return sipCallManager.isCurrentlyCalling();
	}

	public boolean hasTransferTalkFirstCalls() {
		return sipCallManager.hasTransferTalkFirstCalls();
	}

	public boolean hasBackgroundCalls() {
		return sipCallManager.hasBackgroundCalls();
	}

	/**
	 * Returns the first background call in SipCallManager's list, or null when there is none.
	 */
	public Call getBackgroundCall() {
		return sipCallManager.hasBackgroundCalls() ? sipCallManager.getBackgroundCalls().get(0)
				: null;
	}

	public Call getCurrentCall() {
		return sipCallManager.getCurrentCall();
	}

	public Call getCall(int id) {
		return sipCallManager.getCall(id);
	}

	public void sendDTMF(char inputDigitChar) {
		sipCallManager.sendDTMF(inputDigitChar);
	}

	/**
	 * Stops vibration, removes the pending two-minute timeout so the handler will not decline a
	 * call that was just answered, and clears incomingCall. Does nothing but stop vibration when
	 * no incoming call is pending.
	 */
	public void acceptIncomingAudioCall() {
		Log.d(TAG, SUB_TAG + "acceptIncomingAudioCall() ");
		vibration.cancelVibrate();
		if (incomingCall != null) {
			sipCallManager.acceptIncomingAudioCall(incomingCall.getId());
			mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
			incomingCall = null;
		}
	}

	/**
	 * Only records the wish; the UI is expected to check shouldAcceptVideoCall and then call
	 * acceptIncomingVideoCall.
	 */
	public void acceptVideoCallWhenUIisReady() {
		shouldAcceptVideocall = true;
	}

	public boolean shouldAcceptVideoCall() {
		return shouldAcceptVideocall;
	}

	/**
	 * Same steps as the audio accept, and it also clears the deferred-accept flag.
	 */
	public void acceptIncomingVideoCall() {
		Log.d(TAG, SUB_TAG + "acceptIncomingVideoCall() ");
		vibration.cancelVibrate();
		if (incomingCall != null) {
			sipCallManager.acceptIncomingVideoCall(incomingCall.getId());
			mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
			incomingCall = null;
			shouldAcceptVideocall = false;
		}
	}

	/**
	 * Unlike the other accept paths, this does not check incomingCall; it works on the given id
	 * and still clears the timeout and incomingCall.
	 */
	public void acceptWaitingCall(boolean isVideo, int callId) {
		Log.d(TAG, SUB_TAG + "acceptWaitingCall() " + callId);
		vibration.cancelVibrate();
		sipCallManager.acceptWaitingCall(isVideo, callId);
		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
		incomingCall = null;
	}

	/**
	 * Reached both from the UI and from the timeout message. closeCalling is given result 1, which
	 * is not the busy-tone result, so declining plays no tone.
	 */
	public void declineIncomingCall() {
		Log.d(TAG, SUB_TAG + "declineIncomingCall()");
		if (incomingCall != null) {
			sipCallManager.rejectCall(incomingCall.getId());
			vibration.cancelVibrate();
			mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
			closeCalling(incomingCall.getId(), 1);

			incomingCall = null;

			// Listeners get both the incoming-call-ended event and a refresh of the call list.
			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onIncomingCallTerminated();
				activeCallsUpdateListener.updateCurrentCalls();
			}
		}
	}

	/**
	 * Does nothing without a conference call. The thread adds the given calls to the conference
	 * and then swaps to the conference, which it looks up again at that point, so the conference
	 * becomes the foreground call.
	 */
	private void startAddParticipantWithCallsOnBackground(final int[] callIds) {
		Log.d(TAG, SUB_TAG + "startAddParticipantWithCallsOnBackground()");

		final Call confCall = sipCallManager.getConfCall();
		if (confCall != null) {
			new Thread() {
				@Override
				public void run() {
					sipCallManager.addConfParticipantWithCalls(callIds);
					sipCallManager.swapCall(getConfCall());
				}
			}.start();
		}
	}

	/**
	 * Runs on its own thread: UVS setup first (only with the UVS audio license), then a conference
	 * is created with the normalized number as its only contact.
	 */
	private void startConferenceOnBackground(final String number) {
		new Thread() {
			@Override
			public void run() {
				handleUVSConference();
				ContactInfo contactInfo = new ContactInfo();
				contactInfo.setNumber(ContactUtils.getContactIndenty(number));
				sipCallManager.createConference(contactInfo);
			}
		}.start();
	}

	/**
	 * Shows the conferencing spinner first; it is hidden by the conference success or failure
	 * callbacks. With no conference yet one is created; otherwise the contact is added to the
	 * existing conference's contact list and sent to the server.
	 */
	public void startAddParticipantOnBackground(final String number) {
		if (communicationEventsListener != null) {
			communicationEventsListener.showBlockingSpinner(R.string.conferencing);
		}

		final Call confCall = sipCallManager.getConfCall();
		if (confCall == null) {
			startConferenceOnBackground(number);
		} else {
			new Thread() {
				@Override
				public void run() {
					ContactInfo contactInfo = new ContactInfo();
					contactInfo.setNumber(ContactUtils.getContactIndenty(number));
					confCall.addRemoteContactInfo(contactInfo);
					sipCallManager.addConfParticipant(contactInfo);
				}
			}.start();
		}
	}

	/**
	 * Places a second outgoing call, with the same audio or video kind as the current call, linked
	 * to the current call's id for a talk-first transfer. The video layout is removed first for a
	 * video call. With no current call, only the spinner is hidden.
	 */
	public void startTransferTalkFirstOnBackground(final String number) {
		Log.d(TAG, SUB_TAG + "startTransferTalkFirstOnBackground()");
		final Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {

			if (currentCall.isVideo() && callEventsListener != null) {
				callEventsListener.removeVideoLayout();
			}

			new Thread() {
				@Override
				public void run() {
					// The dialed number is made into a SIP URI with the default domain, and the
					// raw number is passed along as well.
					String remote = ContactUtils.createSipUriWithDefaultDomain(mContext, number);
					sipCallManager.onOutgoingCall(currentCall.isVideo(), remote,
							currentCall.getId(), false, null, false, number);
				}
			}.start();
		}
	}

	/**
	 * Swaps only when a background call exists, always to the first one.
	 */
	public void swapCalls() {
		if (hasBackgroundCalls()) {
			swapCalls(getBackgroundCall());
		}
	}

	/**
	 * Runs the swap on a named thread; the outcome comes back through onSwapSuccess or
	 * onSwapFailed.
	 */
	public void swapCalls(final Call call) {
		Log.d(TAG, SUB_TAG + "swapCalls() ");
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			new Thread("swapCallThread") {
				@Override
				public void run() {
					sipCallManager.swapCall(call);
				}
			}.start();
		}
	}

	/**
	 * A missing current call fails inside the try as well, so it is only logged, the same as an
	 * error from the native camera call.
	 */
	public void swapCamera() {
		Log.d(TAG, SUB_TAG + "swapCamera() ");
		Call currentCall = sipCallManager.getCurrentCall();
		try {
			jniManager.swapCamera(currentCall.getId());
		} catch (Exception e) {
			Log.e(TAG, SUB_TAG + "Exception in swapCamera: " + e.getMessage());
		}
	}

	/**
	 * Also invoked from the mergeCalls background thread, so the onVideoRemoved callback can run
	 * off the main thread.
	 */
	public void executeRemoveVideo() {
		Log.d(TAG, SUB_TAG + "executeRemoveVideo()");
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			sipCallManager.removeVideo();
			if (callEventsListener != null) {
				callEventsListener.onVideoRemoved(currentCall);
			}
		}
	}

	/**
	 * On a background thread it marks presence as in-call, then resolves the call: the current
	 * call first, otherwise the call with the given id. An accepted call refreshes its info and
	 * replays the status, an unaccepted outgoing call shows the calling state, and an unaccepted
	 * video call is laid out through callEstablished.
	 */
	public void startCall(final int callId) {
		Log.d(TAG, SUB_TAG + "startCall()");
		new Thread() {
			@Override
			public void run() {
				ClientCommonApplication.getInstance().getOwnPresenceManager().notifyInCall();
				Call call = sipCallManager.getCurrentCall();
				if (call == null) {
					call = sipCallManager.getCall(callId);
				}

				if (call == null) {
					dismissBlockingSpinner();
				} else if (call.isAccepted()) {

					updateCurrentCallInfo(call);
					if (callEventsListener != null) {
						callEventsListener.callEstablished(call, hasBackgroundCalls());

						// callState keeps the status left by earlier SIP events, so a screen
						// attached later still receives the matching in-call, local-hold or
						// remote-hold status.
						if (callState == CallControllerBusinessLogic.CALLSTATUS_INCALL) {
							callEventsListener.onCallStatusIncall();
						} else if (callState == CallControllerBusinessLogic.CALLSTATUS_ONHOLD) {
							notifyHoldStatus(false);
						} else if (callState == CallControllerBusinessLogic.CALLSTATUS_ACCEPT_ONHOLD_COMMAND) {
							notifyHoldStatus(true);
						}
					}

					if (call.isVideo()) {
						playVideo();
					}
				} else if (call.isOutgoing()) {
					startOutgoingCall(call);
				} else if (call.isVideo() && callEventsListener != null) {
					callEventsListener.callEstablished(call, hasBackgroundCalls());
				}
			}
		}.start();
	}

	/**
	 * Audio is tuned for video before the calling state is shown; true tells the screen this is
	 * the outgoing calling phase.
	 */
	private void startOutgoingCall(Call outgoingCall) {
		Log.d(TAG, SUB_TAG + "startOutgoingCall() " + outgoingCall.getId());
		if (outgoingCall.isVideo()) {
			audioController.tuneAudioForVideoCall();
		}
		switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
		if (callEventsListener != null) {
			callEventsListener.onCallStatusCallingOrRinging(true, outgoingCall);
		}
	}

	public int getCallState() {
		return callState;
	}

	/**
	 * Only writer of callState apart from its initializer; each change is logged.
	 */
	private void switchCallState(int callstatus) {
		Log.d(TAG, SUB_TAG + "switchCallState() callstatus=" + callstatus);
		callState = callstatus;
	}

	private void notifyHoldStatus(boolean acceptHold) {
		if (callEventsListener != null) {
			callEventsListener.onCallStatusHold(acceptHold);
		}
	}

	public boolean isTransferEnabled() {
		return isTransferEnabled;
	}

	public boolean isConferenceEnabled() {
		return isConferenceEnabled;
	}

	public boolean isCircuitSwitchEnabled() {
		return isCircuitSwitchEnabled;
	}

	public boolean isCallParkEnabled() {
		return isCallParkEnabled;
	}

	public boolean isCallQualityInfoEnabled() {
		return UCSharedPreference.isCallQualityInfoEnabled();
	}

	// ------------------------------------------------------------------------
	// Audio & bluetooth
	// ------------------------------------------------------------------------

	public boolean isBluetoothDeviceAvailable() {
		// The audio queries and route switches in this section hand over to AudioController
		// without further logic.
		return audioController.isBluetoothDeviceAvailable();
	}

	public boolean isWaitingForAudioRouteChange() {
		return audioController.isWaitingForAudioRouteChange();
	}

	public boolean isAudioThroughBluetooth() {
		return audioController.isAudioThroughBluetooth();
	}

	public boolean getSpeakerOn() {
		return audioController.getSpeakerOn();
	}

	public void audioThroughSpeaker() {
		Log.d(TAG, SUB_TAG + "audioThroughSpeaker()");
		audioController.audioThroughSpeaker();
	}

	public void audioThroughHandset() {
		Log.d(TAG, SUB_TAG + "audioThroughHandset()");
		audioController.audioThroughHandset();
	}

	public void audioThroughBluetooth() {
		Log.d(TAG, SUB_TAG + "audioThroughBluetooth()");
		audioController.audioThroughBluetooth();
	}

	@SuppressWarnings("deprecation")
	public void switchSpeakerphone(boolean enable) {
		Log.d(TAG, SUB_TAG + "switchSpeakerphone()");
		audioController.switchSpeakerphone(enable);
		handleWakeLock();
	}

	@Override
	public void onSpeakerPhoneSwitched(boolean isSpeakerphoneOn) {
		if (callEventsListener != null) {
			callEventsListener.onSpeakerPhoneSwitched(isSpeakerphoneOn);
			callEventsListener.updateAudioSourceUI();
		}
	}

	// ------------------------------------------------------------------------
	// Ringtone & vibration
	// ------------------------------------------------------------------------

	public boolean handleVolumeUpDownButtons() {
		// Returns true only while a call is ringing, so the caller can consume the key; the call
		// keeps ringing silently and is not rejected.
		boolean handled = false;
		if (sipCallManager.hasRingingCall()) {
			stopRingtone();
			vibration.cancelVibrate();
			handled = true;
		}
		return handled;
	}

	// ------------------------------------------------------------------------
	// Call lifecycle handling
	// ------------------------------------------------------------------------

	// Call control tab control
	public void showDialpadTab() {
		// Both tab requests are broadcast to every registered listener.
		for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
			activeCallsUpdateListener.showDialpadTab();
		}
	}

	public void showChatTab() {
		for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
			activeCallsUpdateListener.showChatTab();
		}
	}

	// Current calls handling

	private class SortByCallID implements Comparator<CallItem> {
		/**
		 * Orders call items by ascending call id.
		 */
		@Override
		public int compare(CallItem callItem1, CallItem callItem2) {
			return (Integer.valueOf(callItem1.getCallId()).compareTo(Integer.valueOf(callItem2
					.getCallId())));
		}
	}

	/**
	 * Builds one CallItem per call known to SipCallManager, with display name and number. Sorting
	 * is needed because HashMap key order is unspecified. Returns an empty list when there is no
	 * current call, even if other calls exist.
	 */
	public ArrayList<CallItem> getCurrentCalls() {
		ArrayList<CallItem> callList = new ArrayList<CallItem>();
		final Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall != null) {
			boolean isFirstFACCallPassed = false;
			HashMap<Integer, Call> rawList = sipCallManager.getCalls();
			Call call = null;
			for (Integer callId : rawList.keySet()) {
				call = rawList.get(callId);
				CallItem callItem = new CallItem(call.getId(), !isFirstFACCallPassed);
				callItem.setCurrentNameAndNumber(call.getDisplayName(), call.getDisplayNumber());
				callList.add(callItem);
			}
			Collections.sort(callList, new SortByCallID());
		}
		return callList;
	}

	/**
	 * Teardown when no call is left: dialogs closed, timer cancelled, end state set, busy tone for
	 * result 2, screens and listeners told, presence restored, calling notification removed and,
	 * last, audio, vibration, wake locks and the chat cache released.
	 */
	private void handleLastCallTerminated(int callResult) {
		Log.d(TAG, SUB_TAG + "handleLastCallTerminated() type=" + callResult);
		if (callEventsListener != null) {
			callEventsListener.dismissCallDialogs();
		}

		cancelCallTimer();
		switchCallState(CallControllerBusinessLogic.CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);

		// result type 2 plays the busy tone
		boolean isBusy = 2 == callResult;
		// Results 0, 1 and 3 end without any tone.
		if (isBusy) {
			if (callTonePlayer == null) {
				callTonePlayer = new CallTonePlayer(mContext);
			}
			callTonePlayer.playBusyTone();
		}

		if (callEventsListener != null) {
			callEventsListener.onLastCallTerminated(isBusy);
		}
		notifyUpdateCurrentCalls();
		dismissBlockingSpinner();

		if (communicationEventsListener != null) {
			communicationEventsListener.onCallEnded();
		}
		ClientCommonApplication.getInstance().getOwnPresenceManager().notifyInCallNormal();
		ClientCommonApplication.getInstance().getAppNotificationManager()
				.cancelCallingNotification();
		releaseResources();
	}

	/**
	 * The chat cache is cleared only here, when the last call has ended.
	 */
	private void releaseResources() {
		chats.clear();
		audioController.release();
		vibration.cancelVibrate();
		releaseWakeLock();
	}

	/**
	 * Handles the end of one call while others remain. With no current call, the video layout and
	 * spinner are cleared. A remaining call in state 4 is treated as a new incoming call.
	 * Otherwise the remaining call is brought to the foreground with its hold state, UI and
	 * notification.
	 */
	private void handleCallTerminated(int callId) {
		if (callEventsListener != null) {
			callEventsListener.dismissCallDialogs();
		}

		Call newCurrentCall = getCurrentCall();
		if (newCurrentCall == null) {
			if (callEventsListener != null) {
				callEventsListener.removeVideoLayout();
			}
			dismissBlockingSpinner();
		} else if (newCurrentCall.getState() == 4) {
			// the remaining call is a waiting call
			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onWaitingCallTerminated();
			}

			if (callEventsListener != null) {
				callEventsListener.removeVideoLayout();
			}
			// Re-runs the incoming-call setup for the remaining call: audio preparation,
			// incomingCall, ringing state, a new two-minute timeout and a call intent.
			onNewIncomingCall(newCurrentCall);
		} else {

			// A talk-first transfer call whose linked call was the one just ended becomes an
			// ordinary call.
			if (newCurrentCall.isTransferTalkFirst()
					&& newCurrentCall.getTransferTalkFirstId() == callId) {
				newCurrentCall.transformToNormalCall();
			}

			if (callEventsListener != null) {
				callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
				callEventsListener.updateMuteUIControls(newCurrentCall.isMuted());
				callEventsListener.refreshCallFunctions();
				callEventsListener.updateVideoLayout(newCurrentCall);
			}

			if (newCurrentCall.isVideo()) {
				playVideo();
			}
			updateCurrentCallInfo(newCurrentCall);
			// A remaining call that is on hold is shown as held locally; any other is shown as in
			// call.
			if (newCurrentCall.isOnHold()) {
				switchCallState(CallControllerBusinessLogic.CALLSTATUS_ONHOLD);
				notifyHoldStatus(false);
			} else {
				switchCallState(CallControllerBusinessLogic.CALLSTATUS_INCALL);
			}
			if (callEventsListener != null) {
				callEventsListener.updateCallHoldAndVideoButtons(newCurrentCall);
			}
			if (communicationEventsListener != null) {
				communicationEventsListener.onCallEnded();
			}
			// The ongoing-call notification now shows the remaining call.
			ClientCommonApplication.getInstance()
					.getAppNotificationManager()
					.showCallingNotification(newCurrentCall.getId(),
							newCurrentCall.getDisplayName());
		}
	}

	/**
	 * Every call end goes through here. From the callers, result 0 is a normal end or failed
	 * outgoing call, 1 a user decline, 2 a rejected call and 3 a missed call or one completed
	 * elsewhere; only 2 changes behaviour, in handleLastCallTerminated. Any pending merge and the
	 * call's video-offer record are dropped first.
	 */
	private void closeCalling(int callId, int callResult) {
		Log.d(TAG, SUB_TAG + "closeCalling() callId= " + callId + " type=" + callResult);
		videoSessions.remove(callId);
		isWaitingForMerge = false;

		if (sipCallManager.isCurrentlyCalling()) {
			handleCallTerminated(callId);
		} else {
			handleLastCallTerminated(callResult);
		}
	}

	/**
	 * Ignores null. Otherwise it starts or resyncs the timer for this call and refreshes the mute
	 * state, call UI and available call functions.
	 */
	private void updateCurrentCallInfo(Call call) {
		if (call != null) {

			Log.d(TAG, SUB_TAG + "updateCurrentCallInfo() callId= " + call.getId() + " isConference=" + call.isConference());
			initCallTimer(call);
			if (callEventsListener != null) {
				callEventsListener.updateMuteUIControls(call.isMuted());
				callEventsListener.updateCallsUI(call, false);
				callEventsListener.refreshCallFunctions();
			}
		}
	}

	/**
	 * True only when a current audio call is in call and no video add is pending. A test call also
	 * needs isTestCallsAddRemoveVideoEnabled, and a call whose original dialed number equals this
	 * user's room number needs the UVS video license. The room data and, once the earlier checks
	 * pass, the dialed number are dereferenced, so both must be non-null.
	 */
	public boolean canAddVideo() {
		RoomBridgeData myRoomInfoData = MockMSRPChatManager.getInstance().getMyRoomInfoData();
		String myRoomNumber = myRoomInfoData.getConferenceNumber();
		boolean canAdd = false;
		if (sipCallManager.getCurrentCall() != null && !isAddingVideo
				&& !sipCallManager.isVideoCall() && callState == CALLSTATUS_INCALL
				&& (!sipCallManager.getCurrentCall().isTestCall() || 
						(sipCallManager.getCurrentCall().isTestCall() && isTestCallsAddRemoveVideoEnabled))
						&& (!sipCallManager.getCurrentCall().getOriginalDialedNumber().equals(myRoomNumber) || LicenseManager.getInstance().isUvsVideoLicensed())) {
			canAdd = true;
		}

		return canAdd;
	}

	public boolean isAddingVideo() {
		return isAddingVideo;
	}

	// ------------------------------------------------------------------------
	// Button actions
	// ------------------------------------------------------------------------

	public void endCall() {
		Log.d(TAG, SUB_TAG + "endCall()");
		switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);
		sipCallManager.hangupCall();
		if (callEventsListener != null) {
			callEventsListener.onCallStatusEndRequested();
		}
	}

	/**
	 * The current call takes the full endCall path; any other call is hung up by id without
	 * touching callState or the screen.
	 */
	public void endCall(int callId) {
		Log.d(TAG, SUB_TAG + "endCall() " + callId);
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall != null && currentCall.getId() == callId) {
			endCall();
		} else {
			sipCallManager.hangupCall(callId);
		}
	}

	/**
	 * The resulting state arrives later through onExecuteCurrentCallHold or
	 * onExecuteCurrentCallResume.
	 */
	public void toggleHold() {
		Log.d(TAG, SUB_TAG + "toggleHold()");
		sipCallManager.toggleHold();
	}

	/**
	 * Marks a video add as pending until onVideoInviteAnswered, which blocks canAddVideo
	 * meanwhile.
	 */
	public void addVideo() {
		Log.d(TAG, SUB_TAG + "addVideo()");
		isAddingVideo = true;
		sipCallManager.addVideo();
		notifyUpdateCurrentCalls();
	}

	public Call getConfCall() {
		return sipCallManager.getConfCall();
	}

	/**
	 * Shows the transferring spinner, then transfers the current call on a thread to the number
	 * turned into a SIP URI with the default domain; the spinner is hidden by onTransferFailed or
	 * when a call terminates.
	 */
	public void startDirectTransfer(final String number) {
		if (communicationEventsListener != null) {
			communicationEventsListener.showBlockingSpinner(R.string.transferring);
		}

		new Thread() {
			@Override
			public void run() {
				String remote = ContactUtils.createSipUriWithDefaultDomain(mContext, number);
				Log.d(TAG, SUB_TAG + "startDirectTransfer() to " + remote);
				sipCallManager.transferCurrentCall(remote);
			}
		}.start();
	}

	/**
	 * Same spinner and threading as the direct transfer, but joins the current call to the
	 * background call.
	 */
	public void startTransferToBackgroundCall() {
		Log.d(TAG, SUB_TAG + "startTransferToBackgroundCall()");
		if (communicationEventsListener != null) {
			communicationEventsListener.showBlockingSpinner(R.string.transferring);
		}

		new Thread() {
			@Override
			public void run() {
				sipCallManager.transferToBackgroundCall();
			}
		}.start();
	}

	/**
	 * Completes a talk-first transfer on a thread; the spinner is cleared by the same failure or
	 * termination paths.
	 */
	public void finalizeTransferTalkFirst() {
		Log.d(TAG, SUB_TAG + "finalizeTransferTalkFirst()");
		if (communicationEventsListener != null) {
			communicationEventsListener.showBlockingSpinner(R.string.transferring);
		}

		new Thread() {
			@Override
			public void run() {
				sipCallManager.finalizeTransferTalkFirst();
			}
		}.start();
	}

	/**
	 * Shows the dialing spinner, then on a thread prepares UVS and merges. With a background
	 * conference, the current call's first remote contact is added to it. If the current call has
	 * video and the conference does not, the video is removed first and the merge waits for
	 * onVideoInviteAnswered. Without a background conference, a new conference is created from the
	 * background calls only when conferencing is enabled.
	 */
	public void mergeCalls() {
		Log.d(TAG, SUB_TAG + "mergeCalls()");
		if (communicationEventsListener != null) {
			communicationEventsListener.showBlockingSpinner(R.string.dialing);
		}

		final Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			new Thread() {
				@Override
				public void run() {
					handleUVSConference();
					if (sipCallManager.hasBackgroundConference()) {
						// Takes the first remote contact, so the current call must have at least
						// one.
						ContactInfo contactInfo = currentCall.getRemoteContactInfosList().get(0);
						final Call conference = sipCallManager.getConfCall();
						conference.addRemoteContactInfo(contactInfo );

						if (currentCall.isVideo() && !conference.isVideo()) {
							isWaitingForMerge = true;
							executeRemoveVideo();
						} else {
							isWaitingForMerge = false;
							startAddParticipantWithCallsOnBackground(new int[] { currentCall.getId() });
						}
					} else if (isConferenceEnabled) {
						sipCallManager.createConferenceWithBackgroundCalls();
					}
				}
			}.start();
		}
	}

	/**
	 * Toggles mute on the current call, then reads the flag again so the screen shows the
	 * resulting state.
	 */
	public void executeMute() {
		Log.d(TAG, SUB_TAG + "executeMute()");
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			if (currentCall.isMuted()) {
				sipCallManager.unmuteCall();
			} else {
				sipCallManager.muteCall();
			}

			if (callEventsListener != null) {
				callEventsListener.updateMuteUIControls(currentCall.isMuted());
			}
			notifyUpdateCurrentCalls();
		}
	}

	// ------------------------------------------------------------------------
	// Video
	// ------------------------------------------------------------------------

	public void acceptVideoUpgrade() {
		playVideo();
		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}
	}

	/**
	 * Tunes audio for video and tells the screen video started, but only while a call is still in
	 * progress; with no current call it just hides the spinner.
	 */
	private void playVideo() {
		Log.d(TAG, SUB_TAG + "playVideo()");
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else if (sipCallManager.isCurrentlyCalling()) {
			audioController.tuneAudioForVideoCall();
			if (callEventsListener != null) {
				callEventsListener.videoStarted();
			}
		}
	}

	// ------------------------------------------------------------------------
	// Chats
	// ------------------------------------------------------------------------

	public boolean hasActiveCallForChat(ChatBean chat) {
		return chat != null && chat.equals(getChatBeanForCall(getCurrentCall()));
	}

	/**
	 * Linear search over every call, resolving (and caching) each call's chat until one equals the
	 * given chat; null for a null chat or no match.
	 */
	public Call getCallForChat(ChatBean chat) {
		if (chat != null) {
			ArrayList<Call> calls = sipCallManager.getAllCalls();
			for (Call call : calls) {
				ChatBean callChat = getChatBeanForCall(call);
				if (chat.equals(callChat)) {
					// found relevant chat
					return call;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null for null, FAC and conference calls without caching anything. Otherwise it
	 * returns the cached result or resolves it: a call to this user's own room opens the own room;
	 * else contacts are searched, then the chat found for the resulting JID, or a newly retrieved
	 * contact chat, is cached.
	 */
	public ChatBean getChatBeanForCall(Call call) {
		ChatBean chat = null;
		if (call == null || call.isFAC() || call.isConference()) {
			return chat;
		}
		int callId = call.getId();

		// return saved chatBean if it was already calculated for that call
		if (chats.indexOfKey(callId) >= 0) {
			chat = chats.get(callId);
		} else {
			// get the phone number used for the call initiation
			String phoneNumber = call.getOriginalDialedNumber();
			// if there was no user dialing (incoming call for example) take the
			// number of the remote participant
			if (TextUtils.isEmpty(phoneNumber)) {
				// Takes the first remote contact's number, so an incoming call must carry at least
				// one remote contact.
				phoneNumber = call.getRemoteContactInfosList().get(0).getNumber();
			}

			// Both sides of every comparison are normalized the same way (partial SIP URI strip,
			// then all '#' removed), so a dialed and a stored form of one number compare equal.
			if (!TextUtils.isEmpty(phoneNumber)) {
				// clear the number to be suitable for compare
				phoneNumber = SipSimpleUtils.partialStripSipUri(phoneNumber).replace("#", "");
			}

			// all ok to continue
			if (!TextUtils.isEmpty(phoneNumber)) {
				// take contact info from addressbook
				String jid = null;
				XMPPContactManager xmppContactManager = ClientCommonApplication.getInstance()
						.getXmppContactManager();

				// sip call to my room number should open chat to myself
				RoomBridgeData myRoomInfoData = MockMSRPChatManager.getInstance()
						.getMyRoomInfoData();
				String myRoomPhoneNumber = myRoomInfoData.getConferenceNumber();
				if (!TextUtils.isEmpty(myRoomPhoneNumber)) {
					myRoomPhoneNumber = SipSimpleUtils.partialStripSipUri(myRoomPhoneNumber)
							.replace("#", "");
				}
				// my room number call
				if (phoneNumber.equals(myRoomPhoneNumber)) {
					// myRoomNumber -> open chat to myself
					jid = MockMSRPChatManager.getInstance().getOwnRoomId();
				} else {
					// looking for the contact by phoneNumber
					ArrayList<AbstractContact> arrayList = new ArrayList<AbstractContact>(
							xmppContactManager.getAddressbook().getContactList());

					// Contacts are checked in address book order and the first match wins. Only
					// ExtendedContacts with at least one JID count, and their first JID is used.
					for (AbstractContact abstractContact : arrayList) {
						if (!(abstractContact instanceof ExtendedContact)) {
							continue;
						}

						ExtendedContact contact = (ExtendedContact) abstractContact;
						if (contact.getJidList().isEmpty()) {
							continue;
						}

						String contactJid = contact.getJidList().get(0);
						XMPPContact xmppContact = xmppContactManager.findContactByXmppUri(contactJid);
						// extract from vcard
						if (xmppContact != null && xmppContact.getvCard() != null
								&& phoneNumber.equals(xmppContact.getvCard().getCallId())) {
							jid = xmppContact.getvCard().getRoomId();
							break;
						}

						// maybe it is the number of the contact's my room
						// group chat
						if (xmppContact != null) {
							ChatBean myRoomChatBean = MockMSRPChatManager.getInstance()
									.findChatByXmppUri(xmppContact.getMyRoomId());
							if (myRoomChatBean != null
									&& myRoomChatBean instanceof GroupChatBean) {
								GroupChatBean myRoomConf = (GroupChatBean) myRoomChatBean;
								RoomBridgeData confData = myRoomConf.getXmppRoom().getData();
								String myRoomCallId = null;
								// A UVS room is matched by its UVS SIP number, any other room by
								// the contact's room call id.
								if ("UVS".equals(confData.getConfType())) {
									myRoomCallId = confData.getUVSSIPNumber();
								} else {
									myRoomCallId = xmppContact.getMyRoomCallId();
								}
								myRoomCallId = SipSimpleUtils.partialStripSipUri(myRoomCallId)
										.replace("#", "");
								if (phoneNumber.equals(myRoomCallId)) {
									// A match on a contact's room number returns that group chat
									// at once and caches it, skipping the JID lookup below.
									chats.put(callId, myRoomChatBean);
									return myRoomChatBean;
								}
							}
						}

						// look in all numbers of the contact
						for (Communication communication : contact.getAllNumbers()) {
							String contactPhoneNumber = communication.getNumber();
							// This check compares the call's display number, not the normalized
							// phoneNumber, against each of the contact's numbers.
							if (StringUtils.isPhoneMatch(call.getDisplayNumber(), contactPhoneNumber)) {
								jid = contactJid;
								break;
							}
						}
						if (!TextUtils.isEmpty(jid)) {
							break;
						}
					}
				}

				// have the jid -> have the chat
				if (TextUtils.isEmpty(jid)) {
					// Caching null marks the lookup as done, so later calls for this id skip the
					// address book scan.
					chats.put(callId, null);
				} else {
					chat = MockMSRPChatManager.getInstance().findChatByXmppUri(jid);
					if (chat == null) {
						XMPPContact xmppContact = xmppContactManager.findContactByXmppUri(jid);
						if (xmppContact != null) {
							chat = MockMSRPChatManager.getInstance().retrieveContactChat(
									xmppContact, null);
						}
					}
					chats.put(callId, chat);
				}
			}
		}
		return chat;
	}

	/**
	 * The number must be non-null. It is compared unnormalized with the room number; a match
	 * returns null. Otherwise the first contact with a matching number decides: its first JID, or
	 * null if it has none, even when a later contact would match.
	 */
	public String getJidForNumber(final String number) {
		String jid = null;
		XMPPContactManager xmppContactManager = ClientCommonApplication.getInstance()
				.getXmppContactManager();
		// looking for the contact by phoneNumber
		RoomBridgeData myRoomInfoData = MockMSRPChatManager.getInstance().getMyRoomInfoData();
		String myRoomPhoneNumber = myRoomInfoData.getConferenceNumber();
		if (!number.equals(myRoomPhoneNumber)) {
			ArrayList<AbstractContact> arrayList = new ArrayList<AbstractContact>();
			arrayList.addAll(xmppContactManager.getAddressbook().getContactList());

			for (AbstractContact abstractContact : arrayList) {
				if (!(abstractContact instanceof ExtendedContact)) {
					continue;
				}

				ExtendedContact contact = (ExtendedContact) abstractContact;

				// look in all numbers of the contact
				for (Communication communication : contact.getAllNumbers()) {
					String contactPhoneNumber = communication.getNumber();
					if (StringUtils.isPhoneMatch(number, contactPhoneNumber)) {
						if (contact != null && contact instanceof ExtendedContact
								&& !contact.getJidList().isEmpty()) {
							jid = contact.getJidList().get(0);
						}
						return jid;
					}
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------
	// SipEventsListener
	// ------------------------------------------------------------------------

	private void sendCallIntent(int callId) {
		ClientCommonApplication.getInstance().getCallIntentHelper().sendCallIntent(callId);
	}

	@Override
	public void onNewIncomingCall(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onNewIncomingCall() " + call.getId());
		prepareAudioControllerForCall();
		this.incomingCall = call;
		switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);

		mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT, 120000L);
		if (callTonePlayer != null) {
			callTonePlayer.stopTone();
		}

		sendCallIntent(call.getId());
	}

	/**
	 * Holds ringtoneLock so stopping cannot interleave with a start on another thread. Stop errors
	 * are only logged, and any waiting, busy or ringback tone is stopped too.
	 */
	public void stopRingtone() {
		Log.d(TAG, "[videocall] stopRingtone");
		
		ringtoneLock.lock();
		if (isRingtonePlaying()) {
			try {
				ringtoneMediaPlayer.stop();
			} catch (Exception ex) {
				Log.e(TAG, "Exception in ringtone stop - should not cause harm", ex);
			}
		}
		if (callTonePlayer != null) {
			callTonePlayer.stopTone();
		}

		ringtoneLock.unlock();
	}

	/**
	 * MediaPlayer.isPlaying can throw in some player states; that case is logged and treated as
	 * not playing.
	 */
	private boolean isRingtonePlaying() {
		boolean isPlaying = false;
		try {
			if (ringtoneMediaPlayer != null && ringtoneMediaPlayer.isPlaying()) {
				isPlaying = true;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception when checking ringtone state isPlaying()", ex);
		}
		return isPlaying;
	}

	/**
	 * Nothing rings while a cellular call or an Xsi call is in progress. Otherwise, under
	 * ringtoneLock and after a 200 ms pause, a waiting call gets the waiting tone plus vibration,
	 * and a ringing call gets a new ringtone player plus vibration unless one is already playing.
	 */
	public void startRingtoneAndVibration() {
		if (ClientCommonApplication.getInstance().getPhoneCallStateHandler().isPhoneCallInProgress()
				|| ClientCommonApplication.getInstance().getXsiCallManager().hasCall()
				) {
			// this is GSM call-in-progress or running own Xsi-based call, we
			// should not ring!
		} else {
			// we are going to use media player as ringtone!
			ringtoneLock.lock();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			Log.d(TAG, "[bluetoothDevice] startRingtone");
			if (sipCallManager.hasWaitingCall()) {
				if (callTonePlayer == null) {
					callTonePlayer = new CallTonePlayer(mContext);
				}
				callTonePlayer.playWaitingTone();
				vibration.initVibration();
			} else if (sipCallManager.hasRingingCall()) {
				if (!isRingtonePlaying()) {
					// starting ringtone
					ringtoneMediaPlayer = CallTonePlayer.getRingToneTypePhone(mContext);

					int curRingerMode = audioManager.getRingerMode();
					boolean isPlayingOverBluetooth = isAudioThroughBluetooth()
							|| this.isWaitingForAudioRouteChange();
					boolean isRingerToneNormal = curRingerMode == AudioManager.RINGER_MODE_NORMAL;

					// Over Bluetooth, or while a route change to it is pending, the ringtone plays
					// on the voice call stream in communication mode regardless of ringer mode.
					if (isPlayingOverBluetooth) {
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						// play the ringtone on the voice call stream so it reaches the Bluetooth device
						try {
							ringtoneMediaPlayer
									.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

							ringtoneMediaPlayer.prepare();
							ringtoneMediaPlayer.start();
						} catch (Exception ex) {
							Log.e(TAG, "Cannot play ringtone", ex);
						}

					} else {

						// Off Bluetooth, the ringtone sounds only in normal ringer mode, on the
						// ring stream with speakerphone switched on; silent and vibrate modes play
						// nothing, but vibration below is still started.
						if (isRingerToneNormal) {
							Log.d(TAG, "[bluetoothDevice] startRingtone play STREAM_RING");

							try {
								// RING stream is connected to speaker
								ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
								ringtoneMediaPlayer.prepare();
								
								// enable speaker phone
								switchSpeakerphone(true);

								ringtoneMediaPlayer.start();
							} catch (Exception ex) {
								Log.e(TAG, "Cannot play ringtone", ex);
							}
						}
					}

					vibration.initVibration();
				}
			}
			ringtoneLock.unlock();
		}
	}

	/**
	 * Maps headset events onto calls. A short press answers the pending incoming call through the
	 * listeners, cancelling the timeout first, or ends the current call. A long press declines the
	 * pending call or toggles hold. Connection and audio state changes only refresh the audio
	 * source display.
	 */
	private class BluetoothUiListener implements BluetoothEventsListener {

		@Override
		public void onBluetoothCallButtonPressed() {
			try {
				if (incomingCall != null) {
					mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
					for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
						activeCallsUpdateListener.onAnswerCallViaBluetooth();
					}
				} else {
					endCall();
				}
			} catch (Exception e) {
				// Errors are logged so a failing action does not propagate out of the Bluetooth
				// callback.
				Log.e(TAG, "[call-business-logic] BT", e);
			}
		}

		@Override
		public void onBluetoothCallButtonLongPressed() {
			try {
				if (incomingCall != null) {
					for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
						activeCallsUpdateListener.onDeclineCallViaBluetooth();
					}
				} else {
					toggleHold();
				}
			} catch (Exception e) {
				Log.e(TAG, "[call-business-logic] BT", e);
			}
		}

		@Override
		public void onBluetoothHeadsetConnected() {
			if (callEventsListener != null) {
				callEventsListener.updateAudioSourceUI();
			}
		}

		@Override
		public void onBluetoothHeadsetDisconnected() {

			if (callEventsListener != null) {
				callEventsListener.updateAudioSourceUI();
			}
		}

		@Override
		public void onAudioStateChanged(int state) {

			if (callEventsListener != null) {
				callEventsListener.updateAudioSourceUI();
			}
		}
	};

	/**
	 * Plays the outgoing ringback tone, creating the tone player if handleLastCallTerminated or
	 * setup left it null.
	 */
	public void startRingBack() {
		if (callTonePlayer == null) {
			callTonePlayer = new CallTonePlayer(mContext);
		}
		callTonePlayer.playOutgoingTone();
	}

	@Override
	public void onNewOutgoingCall(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onNewOutgoingCall() " + call.getId());
		prepareAudioControllerForCall();
		if (callTonePlayer != null) {
			callTonePlayer.stopTone();
		}
		sendCallIntent(call.getId());
	}

	/**
	 * A new BluetoothUiListener is attached for each call, then audio focus is requested and the
	 * headset plug receiver registered.
	 */
	private void prepareAudioControllerForCall() {
		audioController.setBluetoothListener(new BluetoothUiListener());
		audioController.requestAudioFocus();
		audioController.registerHeadsetPlugReceiver();
	}

	@Override
	public void onOutgoingCallFailed(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onOutgoingCallFailed() " + call.getId());
		closeCalling(call.getId(), 0);
	}

	@Override
	public void onCallEstablished(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onCallEstablished() " + call.getId());
		switchCallState(CALLSTATUS_INCALL);

		if (callEventsListener != null) {
			callEventsListener.onCallStatusIncall();
		}

		refreshChatBeanForCall(call);
		updateCurrentCallInfo(call);

		if (call.isVideo()) {
			playVideo();
		} else if (!call.isOutgoing()) {
			// disable speaker phone
			switchSpeakerphone(false);
		}

		if (callEventsListener != null) {
			callEventsListener.callEstablished(call, hasBackgroundCalls());
		}

		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}
		ClientCommonApplication.getInstance().getAppNotificationManager()
				.showCallingNotification(call.getId(), call.getDisplayName());
		notifyUpdateCurrentCalls();
	}

	/**
	 * Deletes the cached entry first, because getChatBeanForCall would otherwise return the old
	 * value.
	 */
	private void refreshChatBeanForCall(Call call) {
		// update chats data
		chats.delete(call.getId());
		getChatBeanForCall(call);
	}

	@Override
	public void onVideoInviteAnswered(Call call, boolean isVideoAccepted) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onVideoInviteAnswered() " + call.getId() + " "
				+ isVideoAccepted);
		isAddingVideo = false;

		if (callEventsListener != null) {
			callEventsListener.updateVideoLayout(call);
		}

		if (isVideoAccepted) {
			if (ClientCommonApplication.getInstance().isTablet()) {
				CallFunctionManager.getInstance().updateTabletCallControlFunctions(call,
						hasBackgroundCalls());
			} else {
				CallFunctionManager.getInstance()
						.updateVideoFunctions(call, hasBackgroundCalls());
			}

			playVideo();
			if (callEventsListener != null) {
				callEventsListener.refreshCallFunctions();
				callEventsListener.updateAudioSourceUI();
			}

			if (communicationEventsListener != null) {
				communicationEventsListener.onCallsUpdated();
			}
		} else {
			videoSessions.remove(call.getId());
		}
		notifyUpdateCurrentCalls();

		// A refused answer during a merge finishes the merge with the call, now audio only, as
		// long as the conference is a different call from the current one.
		if (!isVideoAccepted && isWaitingForMerge) {
			isWaitingForMerge = false;
			Call current = sipCallManager.getCurrentCall();
			Call conference = sipCallManager.getConfCall();
			
			 if (conference != null && current != null 
					 && conference.getId() != current.getId()) {
			startAddParticipantWithCallsOnBackground(new int[] { current.getId() });
			 }
		}
	}

	@Override
	public void onCallTerminated(boolean isRejected, Call terminatedCall) {
		Log.d(TAG,
				SUB_TAG + "[SipEvent] onCallTerminated() " + terminatedCall.getId()
						+ " isRejected: " + isRejected);

		if (terminatedCall.getState() == 2) {
			// incoming call terminated by the caller
			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onIncomingCallTerminated();
			}
		} else if (terminatedCall.getState() == 4) {
			// waiting call terminated by the caller
			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onWaitingCallTerminated();
			}
			vibration.cancelVibrate();
		}

		dismissBlockingSpinner();
		boolean isCompletedElsewhere = terminatedCall.isCompletedElsewhere();
		boolean isMissedCall = !(terminatedCall.isOutgoing() || terminatedCall.isAccepted());

		// A call completed elsewhere clears both waiting and incoming screens. The missed-call
		// notification below still appears if the call was also never accepted.
		if (isCompletedElsewhere) {
			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onWaitingCallTerminated();
				activeCallsUpdateListener.onIncomingCallTerminated();
			}
			vibration.cancelVibrate();
		}

		if (!isCompletedElsewhere && !isMissedCall) {
			if (isRejected) {
				closeCalling(terminatedCall.getId(), 2);
			} else {
				BackgroundToast.show(mContext, mContext.getString(R.string.call_terminated));
				closeCalling(terminatedCall.getId(), 0);
			}
		} else {
			if (isMissedCall) {
				ClientCommonApplication
						.getInstance()
						.getAppNotificationManager()
						.showMissedCallsNotification(terminatedCall.getDisplayName());
			}
			mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
			closeCalling(terminatedCall.getId(), 3);
		}
		notifyUpdateCurrentCalls();

		// if there is some active call, the last must be not on hold
		Call currentCall = getCurrentCall();
		// After any termination, a remaining call held from this side is resumed, unless the far
		// end holds it or the ended call completed a transfer.
		if (currentCall != null && currentCall.isOnHold() && !currentCall.isRemoteHold() && !terminatedCall.isTransferCompleted()) {
			toggleHold();
		}
	}

	@Override
	public void onEarlyMediaReceived(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onEarlyMediaReceived() " + call.getId());
		if (getCurrentCall() == call) {
			if (callEventsListener != null) {
				callEventsListener.onCallStatusEarlyMedia();
			}
		}
	}

	@Override
	public void onCallUpdated(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onCallUpdated() " + call.getId());
		if (callEventsListener != null) {
			callEventsListener.updateCallHoldAndVideoButtons(call);
		}
	}

	@Override
	public void onExecuteCurrentCallHold() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallHold()");
		switchCallState(CALLSTATUS_ONHOLD);
		notifyHoldStatus(false);
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onExecuteCurrentCallResume() {
		// false tells the screen the resume was local, as opposed to onRemoteResume.
		Log.d(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallResume()");
		switchCallState(CALLSTATUS_INCALL);
		if (callEventsListener != null) {
			callEventsListener.onCallStatusResume(false);
		}
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onCallRinging() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onCallRinging()");
		switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
		Call ringingCall = getCurrentCall();
		if (callEventsListener != null && ringingCall != null) {
			callEventsListener.onCallStatusCallingOrRinging(false, ringingCall);
		}
	}

	@Override
	public void askForVideoUpgrade(Call videoCall, VideoUpgradeListener videoUpgradeListener) {
		Log.d(TAG, SUB_TAG + "[SipEvent] askForVideoUpgrade() " + videoCall.getId());
		if (callEventsListener != null) {
			callEventsListener.createVideoAcceptDialog(videoCall, videoUpgradeListener);
		}
	}

	@Override
	public void onDowngradedToAudio() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onDowngradedToAudio()");
		videoSessions.remove(getCurrentCall().getId());
		if (callEventsListener != null) {
			callEventsListener.downgradedToAudio();
		}
	}

	@Override
	public void onRemoteHold() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onRemoteHold()");
		switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
		notifyHoldStatus(true);
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onRemoteResume() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onRemoteResume()");
		switchCallState(CALLSTATUS_INCALL);
		if (callEventsListener != null) {
			callEventsListener.onCallStatusResume(true);
		}
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onCallInfoGathered(Call call) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onCallInfoGathered() " + call.getId());
		if (callEventsListener != null) {
			callEventsListener.updateCallsUI(call,
					sipCallManager.isBackgroundCall(call.getId()));
		}

		for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
			activeCallsUpdateListener.onCallInfoUpdated(call);
			activeCallsUpdateListener.updateCurrentCalls();
		}
	}

	@Override
	public void onAcceptWaitingCallSuccess(Call backgroundCall, Call foregroundCall) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallSuccess() backgroundCall: "
				+ backgroundCall.getId() + " foregroundCall: " + foregroundCall.getId());

		if (callEventsListener != null) {
			callEventsListener.updateBackgroundView(backgroundCall, foregroundCall);
		}

		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}
	}

	@Override
	public void onAcceptWaitingCallFailed() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallFailed()");
	}

	@Override
	public void onCallAdded(Call backgroundCall, Call foregroundCall) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onCallAdded() backgroundCall: " + backgroundCall.getId()
				+ " foregroundCall: " + foregroundCall.getId());

		// send intent
		sendCallIntent(foregroundCall.getId());

		if (callEventsListener != null) {
			callEventsListener.updateBackgroundView(backgroundCall, foregroundCall);
			callEventsListener.updateCallsUI(foregroundCall, false);
		}
		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}
	}

	@Override
	public void onSwapFailed() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onSwapFailed()");
	}

	@Override
	public void onSwapSuccess(Call backgroundCall, Call foregroundCall) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onSwapSuccess() backgroundCall: " + backgroundCall.getId()
				+ " foregroundCall: " + foregroundCall.getId());

		updateCurrentCallInfo(foregroundCall);
		ClientCommonApplication.getInstance().getAppNotificationManager()
				.showCallingNotification(foregroundCall.getId(), foregroundCall.getDisplayName());
		if (foregroundCall.isRemoteHold()) {
			switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
			notifyHoldStatus(true);
		} else {
			switchCallState(CALLSTATUS_INCALL);
			if (callEventsListener != null) {
				callEventsListener.onCallStatusResume(false);
			}
		}

		if (callEventsListener != null) {
			callEventsListener.rebuildBackgroundCalls(backgroundCall);
			callEventsListener.updateVideoLayout(foregroundCall);
		}
		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onTransferFailed() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onTransferFailed()");
		dismissBlockingSpinner();
		BackgroundToast.show(mContext, mContext.getString(R.string.operation_failed));
	}

	@Override
	public void onVideoCallChangeDebugText(String text) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onVideoCallChangeDebugText() " + text);
		if (isCallQualityInfoEnabled()) {
			if (callEventsListener != null) {
				callEventsListener.updateDebugText(text);
			}
		}
	}

	@Override
	public void onCreateConferenceSuccess() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onConferenceCreateSuccess()");
		final Call currentCall = getCurrentCall();

		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			refreshChatBeanForCall(currentCall);
			updateCurrentCallInfo(currentCall);
			if (currentCall.isRemoteHold()) {
				switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
				notifyHoldStatus(true);
			} else {
				switchCallState(CALLSTATUS_INCALL);
				if (callEventsListener != null) {
					callEventsListener.onCallStatusResume(false);
				}
			}
			dismissBlockingSpinner();
			if (communicationEventsListener != null) {
				communicationEventsListener.onCallsUpdated();
			}
			notifyUpdateCurrentCalls();
		}
	}

	@Override
	public void onCreateConferenceFailed() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onCreateConferenceFailed()");
		BackgroundToast.show(mContext, mContext.getString(R.string.cannot_connect_to_conference_bridge));
		dismissBlockingSpinner();
	}

	@Override
	public void onAddConferenceParticipantSuccess() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantSuccess()");
		dismissBlockingSpinner();
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onAddConferenceParticipantFailed() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantFailed()");
		BackgroundToast.show(mContext,
				mContext.getString(R.string.cannot_add_participant_to_the_conference));
		dismissBlockingSpinner();
	}

	// ------------------------------------------------------------------------
	// Other Listeners
	// ------------------------------------------------------------------------

	private void dismissBlockingSpinner() {
		if (communicationEventsListener != null) {
			communicationEventsListener.hideBlockingSpinner();
		}
	}

	@Override
	public void onCallQualityChanged(int qualityLevel) {
		Log.d(TAG, SUB_TAG + "[SipEvent] onCallQualityChanged() level:" + qualityLevel);
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			callQualityLevel = qualityLevel;
			if (callEventsListener != null) {
				callEventsListener.updateCallQuality(qualityLevel, currentCall.isVideo());
			}
		}
	}

	@Override
	public void onOfferCloseVideo() {
		Log.d(TAG, SUB_TAG + "[SipEvent] onOfferCloseVideo()");
		// offer closing the video only once per call
		if (videoSessions.indexOfValue(getCurrentCall()) < 0) {
			videoSessions.put(getCurrentCall().getId(), getCurrentCall());
			if (callEventsListener != null) {
				callEventsListener.offerCloseVideo();
			}
		}
	}

	// ------------------------------------------------------------------------
	// Utility classes
	// ------------------------------------------------------------------------

	/**
	 * Handler that declines an incoming call which was not answered in time.
	 */
	final class VideoActivityHandler extends Handler {

		/**
		 * The only message this handler acts on; any other what value falls to the default branch.
		 */
		public static final int MSG_INCOMINGCALL_TIMEOUT = 9;

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, SUB_TAG + "Message arrived: " + msg);
			switch (msg.what) {

			case MSG_INCOMINGCALL_TIMEOUT:
				declineIncomingCall();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Only with the UVS audio license. It requests an instant room, fetches the user's UVS data
	 * and, for the room whose id matches, initializes the SIP manager's UVS conference with that
	 * room's number. It is called from the conference and merge threads. With no match or an
	 * XsiException, which is logged, the conference goes on without UVS setup.
	 */
	private void handleUVSConference() {
		if (LicenseManager.getInstance().isUvsAudioLicensed()) {
			try {
				XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance()
						.getXsiRequestManager();
				String conferenceId = xsiRequestManager.postUVSInstantRoomRequest();
				UVSData uvsData = xsiRequestManager.getUVSDataRequest();
				for (UVSRoom uvsRoom : uvsData.getUserRooms()) {
					if (uvsRoom.getRoomId().equals(conferenceId)) {
						String uvsNumber = uvsRoom.getUvsConferenceNumber(uvsData);
						sipCallManager.initializeUVSConference(uvsNumber, conferenceId);
					}
				}
			} catch (XsiException e) {
				Log.e(TAG, SUB_TAG, e);
			}
		}
	}
}
