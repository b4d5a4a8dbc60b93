/*
 * Keeps the app's SIP calls in a CallInfoHolder and tracks one current call id that most user
 * actions target. UI actions are turned into TPJniManager requests, and native results come back
 * through the SipCallJniCallbacks methods, which update Call objects and are forwarded to a single
 * SipEventsListener. Starting, accepting or swapping to a second call first holds the current call
 * through explicitHoldCurrentCall. The rest of that flow runs in the OperationListener kept in
 * holdListener, usually on a fresh thread. Mobile telephony changes reach the manager through
 * SipPhoneStateListener, which rejects, hangs up or holds SIP calls. Call states are the integers
 * 1 for a new outgoing call, 2 for a ringing call and 4 for a waiting call.
 */
package com.belrito.android.common.sip;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.bluetooth.BluetoothHandler;
import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.bluetooth.BluetoothReceiver;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.configuration.TestNumber;
import com.belrito.android.common.contacts.CallInfoLoader;
import com.belrito.android.common.jni.SipCallJniCallbacks;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.CallInfoUpdateListener;
import com.belrito.android.common.listener.OperationListener;
import com.belrito.android.common.listener.TelephonyStateListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.belrito.android.common.push.CallStatusChangePushNotification;
import com.belrito.android.common.push.NewCallPushNotification;
import com.belrito.android.common.push.VMPushNotification;
import com.belrito.android.common.webrtc.WebRtcMediaListener;
import com.belrito.android.mtas.MTASDBAdapter;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class SipCallManager implements SipCallJniCallbacks {
	/**
	 * Milliseconds slept before each queued DTMF string in dialDTMFSequence, so three queued
	 * strings start about 3, 6 and 9 seconds after the answer.
	 */
	private static final int CONFERENCE_PIN_WAIT = 3000;
	/**
	 * hasReachedMaxNumberOfCalls compares the holder size with this, so a third incoming call is
	 * rejected while two calls are held.
	 */
	private static final int MAX_SUPPORTED_CALLS_COUNT = 2;
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String TAG = Log.getTagClient(SipCallManager.class);
	/**
	 * Sentinel for currentCallId. changeCurrentCallId sets it once the holder is empty, and
	 * isVideoCall and isCallAccepted then answer for the first listed call instead.
	 */
	public static final int NO_CURRENT_CALL_ID = -1;

	private ClientCommonApplication app = ClientCommonApplication.getInstance();
	/**
	 * Only one UI listener at a time: setUIListener replaces it, and removeUIListener clears it
	 * only for the same instance.
	 */
	private SipEventsListener sipEventsListener;
	/**
	 * Listener of the latest hold request. explicitHold, acceptWaitingCall, swapCall and
	 * onOutgoingCall each replace it before holding.
	 */
	private OperationListener holdListener;

	/**
	 * Every known call, ringing, waiting, current or background, keyed by its native call id.
	 */
	private CallInfoHolder callHolder = new CallInfoHolder();
	/**
	 * Foreground call id. It is set by the accept methods, startNewCall and swapCall, and moved by
	 * changeCurrentCallId when the current call ends.
	 */
	private int currentCallId = NO_CURRENT_CALL_ID;
	private TPJniManager jniManager;
	private WebRtcMediaListener mediaListener;

	/**
	 * Created together by initBluetooth on the first call and dropped by resetBluetooth, which
	 * nulls bluetoothManager so the next call builds them again.
	 */
	private BluetoothManager bluetoothManager;
	private BluetoothHandler bluetoothHandler;
	private BluetoothReceiver bluetoothReceiver;
	private ComponentName remoteControlResponder;

	private AudioManager audioManager;
	/**
	 * Registered with the phone call state handler in the constructor so mobile ringing, off-hook
	 * and idle events reach this manager.
	 */
	private SipPhoneStateListener phoneStateListener;

	public SipCallManager() {
		jniManager = app.getTPJniManager();
		audioManager = (AudioManager) app
				.getSystemService(Context.AUDIO_SERVICE);
		phoneStateListener = new SipPhoneStateListener();
		app.getPhoneCallStateHandler().addListener(phoneStateListener);
	}

	/**
	 * True while any call is in the holder, including a ringing call that has not been accepted.
	 */
	public synchronized boolean isCurrentlyCalling() {
		return !callHolder.getCallsList().isEmpty();
	}

	public void setUIListener(SipEventsListener sipEventsListener) {
		this.sipEventsListener = sipEventsListener;
	}

	/**
	 * The equals check keeps a screen that is going away from clearing a listener that a newer
	 * screen has already set.
	 */
	public void removeUIListener(final SipEventsListener sipEventsListener) {
		if (this.sipEventsListener == null) {
			return;
		}
		if (!this.sipEventsListener.equals(sipEventsListener)) {
			return;
		}
		Log.d(TAG, "[videocall] removeUIListener hash: "
				+ sipEventsListener.hashCode());
		this.sipEventsListener = null;
	}

	/**
	 * Only an accepted call is terminated here, but the call is always removed from the holder. No
	 * native request is sent; rejectCall and the hangup paths send their own. If the ended call
	 * was current, the first remaining call becomes current, or NO_CURRENT_CALL_ID when none
	 * remains.
	 */
	public synchronized void endCall(int callId) {
		final Call endedCall = getCall(callId);
		if (endedCall != null) {
			if (endedCall.isAccepted()) {
				endedCall.terminateCall();
			}			
		}
		callHolder.removeCall(callId);
		if (currentCallId == callId) {
			changeCurrentCallId();
		}
	}

	/**
	 * Passes -1 as the second call id, where finalizeTransferTalkFirst and
	 * transferToBackgroundCall pass the id of a destination call.
	 */
	public void transferCurrentCall(String sipUri) {
		jniManager.transferCall(currentCallId, -1,
				sipUri);
	}

	/**
	 * Asks the native layer to hold callId and forwards the result to operationListener. For the
	 * current call, success first marks the Call held through onExplicitHoldSuccess, so callers
	 * see consistent local state.
	 */
	private void explicitHold(final int callId,
			final OperationListener operationListener,
			final boolean isCurrentCall) {
		Log.d(TAG, "[videocall] explicitHold");
		holdListener = new OperationListener() {

			@Override
			public void operationSuccessed() {
				// Each outcome runs on a new thread rather than on the thread that delivered the
				// native result.
				new Thread("ExplicitHoldOperationSuccessThread") {
					public void run() {
						Log.d(TAG,
								"[videocall] operationSuccessed is called holdListener");
						if (isCurrentCall) {
							onExplicitHoldSuccess(operationListener);
						} else {
							operationListener.operationSuccessed();
						}
					}
				}.start();

			}

			@Override
			public void operationFailed() {
				new Thread("ExplicitHoldOperationFailedThread") {
					public void run() {
						Log.d(TAG, "[videocall] onExplicitHoldFail is called");
						operationListener.operationFailed();
					}
				}.start();
			}

		};
		jniManager.holdCallWithListener(callId, holdListener);
	}

	/**
	 * Reads the current call when the thread runs, so it marks whichever call is current at that
	 * moment.
	 */
	private void onExplicitHoldSuccess(
			final OperationListener operationListener) {
		Log.d(TAG, "[videocall] onExplicitHoldSuccess is called");
		final Call call = getCurrentCall();
		if (call != null) {
			call.holdCall();
		}
		operationListener.operationSuccessed();

	}

	/**
	 * The native reject is sent first. terminateCall is called explicitly because endCall skips
	 * termination for a call that was never accepted, such as a ringing one.
	 */
	public void rejectCall(int callId) {
		Log.d(TAG, "2call rejectCall");
		jniManager.rejectCall(callId);
		final Call rejectedCall = getCall(callId);
		if (rejectedCall != null) {
			rejectedCall.terminateCall();
		}
		endCall(callId);
	}

	/**
	 * addVideo passes false and removeVideo passes true to ToggleVideoThread. Both act only when
	 * there is a current call.
	 */
	public void addVideo() {
		final Call call = getCurrentCall();
		if (call != null) {
			new ToggleVideoThread(false, call.getId()).start();
		}
	}

	public void removeVideo() {
		final Call call = getCurrentCall();
		if (call != null) {
			// The Call is flagged as audio locally before the native toggle starts, so readers of
			// isVideo see audio right away.
			videoToAudio(currentCallId);
			new ToggleVideoThread(true, call.getId()).start();
		}
	}

	/**
	 * An already terminated call returns early, so a repeated hangup does not start a second
	 * HangupThread. The Call is marked terminated before the thread sends the request.
	 */
	public void hangupCall() {
		final Call call = getCurrentCall();
		if (call == null || call.isTerminated()) {
			return;
		}
		call.terminateCall();
		new HangupThread(call.getId(), call.isConference()).start();
	}

	/**
	 * Same as hangupCall() but for a given id, which may be a background call.
	 */
	public void hangupCall(int callId) {
		final Call call = getCall(callId);
		if (call == null || call.isTerminated()) {

			return;
		}
		call.terminateCall();
		new HangupThread(call.getId(), call.isConference()).start();
	}

	/**
	 * Chooses between hold and resume from the Call's local hold flag, not from native state.
	 */
	public void toggleHold() {
		final Call call = getCurrentCall();
		if (call == null) {
			return;
		}
		if (call.isOnHold()) {
			resumeCurrentCall();
		} else {
			holdCurrentCall();
		}
	}

	/**
	 * ToggleHoldThread gets false to hold, where resumeCurrentCall passes true. The local Call
	 * state and the UI are updated without waiting for the native result.
	 */
	private void holdCurrentCall() {
		final Call call = getCurrentCall();
		if (call == null) {
			return;
		}
		new ToggleHoldThread(false, currentCallId).start();
		call.holdCall();
		if (sipEventsListener != null) {
			sipEventsListener.onExecuteCurrentCallHold();
		}
	}

	/**
	 * Resuming is refused with a toast while a mobile call is active. Otherwise the audio mode is
	 * set to MODE_IN_COMMUNICATION before the native resume, which undoes the MODE_NORMAL set by
	 * onMobileCallAnswered.
	 */
	private void resumeCurrentCall() {
		if (app.getPhoneCallStateHandler().isPhoneCallInProgress()) {
			BackgroundToast.show(app,
					app.getString(R.string.autohold_by_mobile_call_in_progress));
			return;
		}
		final Call call = getCurrentCall();
		if (call == null) {
			return;
		}
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		new ToggleHoldThread(true, currentCallId).start();
		call.resumeCall();
		if (sipEventsListener != null) {
			sipEventsListener.onExecuteCurrentCallResume();
		}
	}

	/**
	 * Mute and unmute change the local flag and the native state of the current call and do
	 * nothing without a current call.
	 */
	public void muteCall() {
		final Call call = getCurrentCall();
		if (call == null) {
			return;
		}
		call.muteCall();
		jniManager.muteCall(currentCallId, true);
	}

	public void unmuteCall() {
		final Call call = getCurrentCall();
		if (call == null) {
			return;
		}
		call.unmuteCall();
		jniManager.muteCall(currentCallId, false);
	}

	/**
	 * Callers null-check the result, which is absent when currentCallId is NO_CURRENT_CALL_ID or
	 * that call has already been removed.
	 */
	public synchronized Call getCurrentCall() {
		return callHolder.getCall(currentCallId);
	}

	/**
	 * Counts every call, so a ringing or waiting call next to the current one also counts as
	 * background.
	 */
	public synchronized boolean hasBackgroundCalls() {
		return callHolder.getCallsList().size() > 1;
	}

	/**
	 * Compares ids only. With no current call, every id, known or not, counts as background.
	 */
	public synchronized boolean isBackgroundCall(int id) {
		return currentCallId != id;
	}

	public synchronized ArrayList<Call> getAllCalls() {
		return callHolder.getCallsList();
	}

	/**
	 * Every call whose id differs from the current one, in holder order. With calls 3 and 5 and
	 * current 5 it returns [3]; with no current call it returns every call.
	 */
	public synchronized ArrayList<Call> getBackgroundCalls() {
		ArrayList<Call> backgroundCalls = new ArrayList<Call>();
		ArrayList<Call> allCalls = callHolder.getCallsList();
		Call currentCall = getCurrentCall();
		for (Call call : allCalls) {
			if (currentCall == null || currentCall.getId() != call.getId()) {
				backgroundCalls.add(call);
			}
		}
		return backgroundCalls;
	}

	/**
	 * Looks only at non-current calls. hasBackgroundVideoCall below follows the same scan for the
	 * video flag.
	 */
	public synchronized boolean hasBackgroundConference() {
		ArrayList<Call> callList = callHolder.getCallsList();
		final int arraySize = callList.size();
		for (int i = 0; i < arraySize; ++i) {
			final Call call = callList.get(i);
			if (call != null && call.getId() != currentCallId
					&& call.isConference()) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean hasBackgroundVideoCall() {
		ArrayList<Call> callList = callHolder.getCallsList();
		final int arraySize = callList.size();
		for (int i = 0; i < arraySize; ++i) {
			final Call call = callList.get(i);
			if (call != null && call.getId() != currentCallId
					&& call.isVideo()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The current call is checked first. The hasBackgroundCalls guard skips the scan when there is
	 * at most one call.
	 */
	public synchronized boolean hasTransferTalkFirstCalls() {
		if (getCurrentCall() != null && getCurrentCall().isTransferTalkFirst()) {
			return true;
		}
		if (hasBackgroundCalls()) {
			ArrayList<Call> callList = callHolder.getCallsList();
			final int arraySize = callList.size();
			for (int i = 0; i < arraySize; ++i) {
				final Call call = callList.get(i);
				if (call != null && call.getId() != currentCallId
						&& call.isTransferTalkFirst()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * First conference in holder order, whether current or background. addConfParticipant and the
	 * participant-failure callback both rely on it.
	 */
	public synchronized Call getConfCall() {
		ArrayList<Call> callList = callHolder.getCallsList();
		final int arraySize = callList.size();
		for (int i = 0; i < arraySize; ++i) {
			final Call call = callList.get(i);
			if (call != null && call.isConference()) {
				return call;
			}
		}
		return null;
	}

	/**
	 * The call becomes current before the native accept, so getCurrentCall below returns it. The
	 * local log uses type code 64, as acceptIncomingVideoCall does, and reads the first remote
	 * contact. A call offered as video is flagged audio locally.
	 */
	public void acceptIncomingAudioCall(int callId) {
		Log.e(TAG, "[videocall] 2call acceptIncoming " + callId);
		currentCallId = callId;
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		Call call = getCurrentCall();
		if (call != null) {
			addLocalCallLogIfNeeded(call.getRemoteContactInfosList().get(0)
					.getDefaultNumber(), 64);
			if (call.isVideo()) {
				videoToAudio(callId);
			}
		}

		jniManager.acceptIncomingAudioCall(callId);
		Log.e(TAG, "[videocall] 2call after acceptIncoming ");
	}

	/**
	 * Same as the audio variant but keeps the video flag and asks the native layer for a video
	 * answer.
	 */
	public void acceptIncomingVideoCall(int callId) {
		Log.d(TAG, "[videocall] acceptIncomingVideoCall");
		this.currentCallId = callId;
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		Call call = getCurrentCall();
		if (call != null) {
			addLocalCallLogIfNeeded(call.getRemoteContactInfosList().get(0)
					.getDefaultNumber(), 64);
		}
		jniManager.acceptIncomingVideoCall(callId);
	}

	/**
	 * Native confirmation of either accept. startCall marks the Call established before the UI is
	 * told.
	 */
	@Override
	public void onIncomingCallAcceptedSuccess(int callId) {
		Call call = getCall(callId);
		if (call != null) {
			call.startCall();
			if (sipEventsListener != null) {
				sipEventsListener.onCallEstablished(call);
			}
		}
	}

	/**
	 * Tones always go to the current call. dialDTMFSequence relies on this and checks first that
	 * its call is still current.
	 */
	public synchronized void sendDTMF(char c) {
		final Call call = getCurrentCall();
		if (call == null) {
			return;
		}
		jniManager.sendDTMF(call.getId(), c, false);
	}

	/**
	 * Returns false without a current call and otherwise reports the native result.
	 */
	public boolean rotateCamera(int orientation) {
		return hasCurrentCall() ? jniManager.rotateCamera(getCurrentCall()
				.getId(), orientation) : false;
	}

	/**
	 * Holds the current call, then accepts the waiting call in the success callback, which makes
	 * it current. If there is no current call, explicitHoldCurrentCall never invokes the listener
	 * and nothing happens.
	 */
	public void acceptWaitingCall(final boolean isVideo, final int callId) {
		Log.d(TAG, "[videocall] acceptWaitingCall");

		holdListener = new OperationListener() {
			@Override
			public void operationSuccessed() {
				// Captured before the accept call moves currentCallId, so the UI receives the
				// previous and the new current call.
				final Call oldCall = getCurrentCall();
				Log.d(TAG, "[videocall] operationSuccessed");

				if (isVideo) {
					acceptIncomingVideoCall(callId);
				} else {
					acceptIncomingAudioCall(callId);
				}

				final Call newCurrentCall = getCurrentCall();
				if (newCurrentCall != null) {
					sipEventsListener.onAcceptWaitingCallSuccess(oldCall,
							newCurrentCall);
				}
			}

			@Override
			public void operationFailed() {
				sipEventsListener.onAcceptWaitingCallFailed();
			}
		};

		explicitHoldCurrentCall(holdListener);
	}

	/**
	 * With no current call the listener is never called. A call already on hold reports success at
	 * once on the caller's thread, with no native request.
	 */
	private void explicitHoldCurrentCall(final OperationListener operationListener) {
		final Call call = getCurrentCall();
		if (call == null) {
			return;
		}
		if (!call.isOnHold()) {
			explicitHold(currentCallId, operationListener, true);			
		} else {
			operationListener.operationSuccessed();
		}
	}

	/**
	 * After the current call is held, newCall becomes current and is resumed unless the remote
	 * side holds it. The UI gets both calls, and the security classification follows newCall when
	 * that feature is enabled. A null newCall ends as onCallTerminated(false, null).
	 */
	public void swapCall(final Call newCall) {
		holdListener = new OperationListener() {
			@Override
			public void operationSuccessed() {
				new Thread("swapCallHoldOperationSuccessThread") {
					public void run() {
						final Call oldCall;
						if (newCall == null) {
							sipEventsListener.onCallTerminated(false, newCall);
						} else {
							oldCall = getCurrentCall();
							// oldCall must be read before currentCallId changes, because
							// resumeCurrentCall and getCurrentCall then refer to newCall.
							currentCallId = newCall.getId();
							if (!getCurrentCall().isRemoteHold()) {
								resumeCurrentCall();
							}
							sipEventsListener.onSwapSuccess(oldCall, newCall);
							final SecurityClassificationManager secManager = app
									.getSecurityClassificationManager();
							if (secManager.isSecurityClassificationEnabled()) {
								secManager
										.inCallSecurityClassificationLevelModified(newCall
												.getSecurityLevel());
							}
						}
					}
				}.start();
			}

			@Override
			public void operationFailed() {
				new Thread("swapCallHoldOperationFailedThread") {
					public void run() {
						sipEventsListener.onSwapFailed();
					}
				}.start();
			}
		};

		explicitHoldCurrentCall(holdListener);
	}

	/**
	 * When SIP is inactive, only a missed-call notification is shown; the call is neither added
	 * nor rejected. A busy state or missing VoIP permissions reject the call and show a
	 * missed-call notification. Otherwise a Call is created, Bluetooth is prepared and the UI is
	 * told.
	 */
	@Override
	public void onIncomingCall(final int callId, final String prefix,
			final String displayName, final String username,
			final String domain, final boolean isVideo) {
		Log.d(TAG, "[videocall] onIncomingCall " + callId);
		if (!app.isSipActive()) {
			ClientCommonApplication.getInstance().getAppNotificationManager()
			.showMissedCallsNotification(displayName);
		} else if (hasRingingCall() || hasWaitingCall()
				|| app.getPhoneCallStateHandler().isPhoneCallInProgress()
				|| app.getXsiCallManager().hasCall()
				|| hasReachedMaxNumberOfCalls()
				|| !app.getPermissionManager().hasVoipCallPermissions()
				) {
			// The toast appears only for the permissions case; the other busy reasons reject
			// silently.
			if( !app.getPermissionManager().hasVoipCallPermissions() ){
				final String message = app.getString( R.string.permission_error );
				final String permissionGroupAudio = app.getString( R.string.permission_group_audio );
				final String errorMessage = String.format( message, permissionGroupAudio );
				BackgroundToast.show( app, errorMessage );
			}
			
			rejectCall(callId);
			
			ClientCommonApplication.getInstance().getAppNotificationManager()
			.showMissedCallsNotification(displayName);

			return;
		}

		if (app.shouldShowVoipCallWarning()) {
			BackgroundToast.show(app,
					app.getString(R.string.voip_over_celluar_warn));
		}

		// Starts empty and is filled asynchronously by startContactInfoLookup below.
		final ContactInfo contact = new ContactInfo();

		final Call call;
		// State 4 is what hasWaitingCall looks for and state 2 what hasRingingCall looks for. A
		// second invite during an active call becomes state 4, so a third one is rejected. Call
		// recording is initialised only for a first call.
		if (hasCurrentCall()) {
			call = new Call(callId, contact, 4,
					isVideo, app.getSecurityClassificationManager()
							.getLowestSecurityLevel());
		} else {
			call = new Call(callId, contact, 2,
					isVideo, app.getSecurityClassificationManager()
							.getLowestSecurityLevel());
			CallRecordingManager.getInstance().init();
		}
		// The call is in the holder before Bluetooth setup and the UI callback, so getCall and
		// hasRingingCall see it from then on.
		callHolder.addCall(call);
		
		initBluetooth();

		call.setPaiName(displayName);
		call.setPaiNumber(username);
		call.updateDisplayInformation();

		startContactInfoLookup(username, contact, call);

		if (sipEventsListener != null) {
			sipEventsListener.onNewIncomingCall(call);
		}

		Log.finished(TAG, "incomeCallReceived()#finished");
	}

	/**
	 * A non-empty new URI replaces both name and number. It also clears the first contact's
	 * display name, notifies onCallUpdated and onCallEstablished, and starts a lookup for the new
	 * URI. With only a new name, the number is kept and onCallInfoGathered is sent. With neither,
	 * nothing changes.
	 */
	public void onReplaceCallInfo(final int callId, final String newSipUri,
			final String newName) {
		final Call call = callHolder.getCall(callId);
		if (call == null) {
			return;
		}

		final boolean hasNewUri = !TextUtils.isEmpty(newSipUri);
		final boolean hasNewName = !TextUtils.isEmpty(newName);

		if (hasNewUri) {
			call.setPaiName(newName);
			call.setPaiNumber(newSipUri);

			final ContactInfo contact = call.getRemoteContactInfosList().get(0);
			// Drops the name resolved for the previous party before the lookup for the new URI
			// fills it again.
			contact.setDisplayName("");
			call.updateDisplayInformation();
			if (sipEventsListener != null) {
				sipEventsListener.onCallUpdated(call);
				sipEventsListener.onCallEstablished(call);
			}
			startContactInfoLookup(newSipUri, contact, call);
		} else if (hasNewName) {
			call.setPaiName(newName);
			call.updateDisplayInformation();
			if (sipEventsListener != null) {
				sipEventsListener.onCallInfoGathered(call);
			}
		}
	}

	/**
	 * The lookup is asynchronous. Its callback recomputes the display data of call, which need not
	 * own contact (the conference paths pass the conference call), and reads sipEventsListener at
	 * callback time.
	 */
	private void startContactInfoLookup(final String remoteParty,
			final ContactInfo contact, final Call call) {
		CallInfoLoader callInfoLoader = ClientCommonApplication.getInstance()
				.getCallInfoLoader();
		callInfoLoader.extractInfoForUri(contact, remoteParty,
				new CallInfoUpdateListener() {
					public void onCallInfoUpdated() {
						call.updateDisplayInformation();
						if (sipEventsListener != null) {
							sipEventsListener.onCallInfoGathered(call);
						}
					}
				});
	}

	public synchronized HashMap<Integer, Call> getCalls() {
		return callHolder.getCallsMap();
	}

	public synchronized Call getCall(int id) {
		return callHolder.getCall(id);
	}

	/**
	 * State 2 is the ringing state set in onIncomingCall and state 4 the waiting state; both use
	 * hasCallFromType.
	 */
	public synchronized boolean hasRingingCall() {
		return hasCallFromType(2);
	}

	public synchronized boolean hasWaitingCall() {
		return hasCallFromType(4);
	}

	private boolean hasCallFromType(final int type) {
		ArrayList<Call> callList = callHolder.getCallsList();
		final int arraySize = callList.size();
		for (int i = 0; i < arraySize; ++i) {
			final Call call = callList.get(i);
			if (call != null && call.getState() == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Despite the helper's name, these return the first Call in the given state, or null.
	 */
	private Call getRingingCall() {
		return getCallIdByType(2);
	}

	private Call getWaitingCall() {
		return getCallIdByType(4);
	}

	private Call getCallIdByType(final int type) {
		ArrayList<Call> callList = callHolder.getCallsList();
		final int arraySize = callList.size();
		for (int i = 0; i < arraySize; ++i) {
			final Call call = callList.get(i);
			if (call != null && call.getState() == type) {
				return call;
			}
		}
		return null;
	}

	/**
	 * With MAX_SUPPORTED_CALLS_COUNT at 2, true once two calls of any state are held.
	 */
	public synchronized boolean hasReachedMaxNumberOfCalls() {
		return callHolder.getCallsList().size() >= MAX_SUPPORTED_CALLS_COUNT;
	}

	private boolean hasCurrentCall() {
		return getCurrentCall() != null;
	}

	/**
	 * Passes -1 as transferTalkFirstCallId, the value finalizeTransferTalkFirst treats as having
	 * no linked call.
	 */
	public void onOutgoingCall(final boolean isVideo,
			final String remoteContactUri,
			final boolean isFAC, ArrayList<String> waitingDTMF,
			boolean isTestCall, String originalNumber) {
		onOutgoingCall(isVideo, remoteContactUri, -1, isFAC, waitingDTMF, isTestCall, originalNumber);
	}

	/**
	 * Writes a local log with type code 128, asks the native layer for a call id, and builds a
	 * state-1 Call for it. When a call is current, it is held first and the new call starts on a
	 * thread from the success callback. On failure the UI and a toast report it, and the new Call
	 * is never added to the holder.
	 */
	public void onOutgoingCall(final boolean isVideo,
			final String remoteContactUri,
			final int transferTalkFirstCallId, final boolean isFAC, ArrayList<String> waitingDTMF, boolean isTestCall, String originalNumber) {

		addLocalCallLogIfNeeded(remoteContactUri, 128);
		
		app.getPaniHeaderInfoProvider().updatePaniHeaderInfo();

		if (app.shouldShowVoipCallWarning()) {
			BackgroundToast.show(app,
					app.getString(R.string.voip_over_celluar_warn));
		}

		final ContactInfo contact = new ContactInfo();

		// The native id exists before the Call, so the lookup below already targets the final Call
		// object.
		final int callId = jniManager.createOutgoingCall();
		final Call call = new Call(callId, contact,
				1, isVideo,
				transferTalkFirstCallId, isFAC, app
						.getSecurityClassificationManager()
						.getLowestSecurityLevel(), waitingDTMF, isTestCall, originalNumber);

		startContactInfoLookup(remoteContactUri, contact, call);

		final Call currentCall = getCurrentCall();

		if (currentCall != null) {

			holdListener = new OperationListener() {
				@Override
				public void operationSuccessed() {
					new Thread("outgoingCallHoldOperationSuccessThread") {
						public void run() {
							startNewCall(isVideo, remoteContactUri,
									currentCall, call);
						}
					}.start();
				}

				@Override
				public void operationFailed() {
					new Thread("outgoingCallHoldOperationFailedThread") {
						public void run() {
							if (sipEventsListener != null) {
								sipEventsListener.onOutgoingCallFailed(call);
							}
							BackgroundToast.show(
									app,
									app.getString(R.string.call_establish_failure));
						}
					}.start();
				}
			};
			// If the current call is already on hold, startNewCall runs at once on this thread.
			explicitHoldCurrentCall(holdListener);
		} else {
			startNewCall(isVideo, remoteContactUri, null, call);
		}
	}

	/**
	 * Writes only when the configuration selects local call logs. The codes used here are 64 on
	 * accept, 128 on dial, and 32 for an incoming call ended unanswered.
	 */
	private void addLocalCallLogIfNeeded(String remoteContactUri, int callType) {
		if (ClientCommonApplication.getInstance().getUCConfiguration()
				.isLocalCallLogsType()) {
			MTASDBAdapter mtasAdapter = new MTASDBAdapter();
			mtasAdapter.open();
			long time = System.currentTimeMillis();
			mtasAdapter.createCallLog(remoteContactUri, time, callType);
			mtasAdapter.close();
		}
	}

	/**
	 * The new call becomes current and enters the holder before startInviteThread, which reads
	 * currentCallId. With an old call, only the invite and onCallAdded, skipped for FAC calls,
	 * follow. A first call also gets Bluetooth, audio mode, recording init and onNewOutgoingCall
	 * before the invite.
	 */
	private synchronized void startNewCall(final boolean isVideo,
			final String remoteContactUri, Call oldCall, Call newCall) {
		currentCallId = newCall.getId();
		callHolder.addCall(newCall);
		if (oldCall != null) {
			startInviteThread(isVideo, remoteContactUri);
			if (!newCall.isFAC()) {
				sipEventsListener.onCallAdded(oldCall, newCall);
			}
		} else {
			initBluetooth();
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			CallRecordingManager.getInstance().init();
			if (sipEventsListener != null) {
				sipEventsListener.onNewOutgoingCall(newCall);
			}
			startInviteThread(isVideo, remoteContactUri);
		}
	}

	/**
	 * Uses currentCallId, so it must run after startNewCall has made the new call current. The
	 * number is turned into a SIP URI with the default domain.
	 */
	private void startInviteThread(final boolean isVideo,
			final String remoteContactUri) {
		if (sipEventsListener != null) {
			sipEventsListener.onCallRinging();
		}
		// On failure the listener removes the call, notifies onOutgoingCallFailed and shows a
		// toast.
		final InviteListener inviteListener = new InviteListener();
		final String s = ContactUtils.createSipUriWithDefaultDomain(
				app, remoteContactUri);
		new InviteThread(currentCallId, s,isVideo, inviteListener)
				.start();
	}

	/**
	 * The current call is the destination. If it records no linked id (-1), a background call
	 * linked to it is searched. For example, call 7 with id -1 and call 3 marked
	 * transfer-talk-first with link 7 yields transferCall(3, 7, uri of 7's number).
	 */
	public void finalizeTransferTalkFirst() {
		Call destinationCall = getCurrentCall();
		if (destinationCall != null) {
			int transferredCallId = destinationCall.getTransferTalkFirstId();
			final int destinationCallId = currentCallId;
			if (transferredCallId == -1) {
				ArrayList<Call> callList = callHolder.getCallsList();
				final int arraySize = callList.size();
				for (int i = 0; i < arraySize; ++i) {
					final Call call = callList.get(i);
					if (call != null && call.getId() != currentCallId
							&& call.isTransferTalkFirst()
							&& call.getTransferTalkFirstId() == currentCallId) {
						transferredCallId = call.getId();
						break;
					}
				}

			}
			final String number = destinationCall
					.getRemoteContactInfosList().get(0).getDefaultNumber();
			// The destination is marked completed before the native transfer request is sent.
			destinationCall.transferCompleted();
			final String s = ContactUtils.createSipUriWithDefaultDomain(
					app, number);
			jniManager.transferCall(transferredCallId, destinationCallId, s);
		}

	}

	/**
	 * Transfers the first non-current call in holder order to the current call's party. If no
	 * other call exists, nothing is sent.
	 */
	public void transferToBackgroundCall() {
		Call destinationCall = getCurrentCall();
		if (destinationCall != null) {
			int transferredCallId = -1;
			final int destinationCallId = destinationCall.getId();
			ArrayList<Call> callList = callHolder.getCallsList();
			final int arraySize = callList.size();
			for (int i = 0; i < arraySize; ++i) {
				final Call call = callList.get(i);
				if (call != null && call.getId() != currentCallId) {
					transferredCallId = call.getId();
					break;
				}
			}
			if (transferredCallId != -1) {
				final String number = destinationCall
						.getRemoteContactInfosList().get(0).getDefaultNumber();
				final String s = ContactUtils.createSipUriWithDefaultDomain(
						app, number);
				jniManager.transferCall(transferredCallId, destinationCallId, s);
			}
		}

	}

	/**
	 * Both helpers change only the local video flag and ignore unknown ids; native media is
	 * changed elsewhere.
	 */
	private synchronized void videoToAudio(final int callId) {
		final Call call = callHolder.getCall(callId);
		if (call != null) {
			call.setVideo(false);
		}
	}

	private synchronized void audioToVideo(final int callId) {
		final Call call = callHolder.getCall(callId);
		if (call != null) {
			call.setVideo(true);
		}
	}

	/**
	 * False for an unknown id, so isVideoOutgoingCall is false for a removed call.
	 */
	private synchronized boolean isOutgoingCall(final int callId) {
		final Call call = callHolder.getCall(callId);
		return call != null ? call.isOutgoing() : false;
	}

	/**
	 * Without a current call, for example while only an unanswered incoming call exists, it
	 * answers for the first listed call.
	 */
	public synchronized boolean isVideoCall() {
		if (currentCallId == NO_CURRENT_CALL_ID) {
			final ArrayList<Call> callsList = callHolder.getCallsList();
			if (!callsList.isEmpty()) {
				final Call incomingCall = callsList.get(0);
				return incomingCall.isVideo();
			}
			return false;
		}
		return isVideoCall(currentCallId);
	}

	/**
	 * Sends one participant URI to build a conference on the current call. The participant is
	 * appended to the call's contacts before the result, and onConferenceCreateFailed removes it
	 * again via removeLastConferenceContact.
	 */
	public void createConference(final ContactInfo newParticipant) {
		Log.d(TAG, "conf: addConfParticipant");
		Call call = getCurrentCall();
		if (call != null) {
			String participantNumber = newParticipant.getDefaultNumber();
			String sipUri = ContactUtils.createSipUriWithDefaultDomain(
					app, participantNumber);
			Log.d(TAG, "Trying to conference: " + sipUri);
			jniManager.createConferenceWithURI(currentCallId,
					new String[] { sipUri });
			call.addRemoteContactInfo(newParticipant);
		}
	}

	/**
	 * Merges every background call into a conference on the current call. Each merged call's first
	 * contact is added to the current call, and its lookup refreshes the current call's display.
	 * The ids come from the holder just before, so getCall finds each one.
	 */
	public void createConferenceWithBackgroundCalls() {
		Log.d(TAG, "conf: addConfParticipant");
		final Call currentCall = getCurrentCall();
		if (hasBackgroundCalls() && currentCall != null) {
			final ArrayList<Call> backgroundCalls = getBackgroundCalls();

			final int[] callIds = new int[backgroundCalls.size()];
			for (int i = 0; i < callIds.length; ++i) {
				callIds[i] = backgroundCalls.get(i).getId();
			}

			jniManager.createConferenceWithID(currentCallId, callIds);
			for (int i : callIds) {
				ContactInfo participant;
				Call call = getCall(i);
				participant = call.getRemoteContactInfosList().get(0);
				String participantNumber = participant.getDefaultNumber();
				startContactInfoLookup(participantNumber, participant,
						currentCall);
				currentCall.addRemoteContactInfo(participant);
			}

		}
	}

	/**
	 * Targets the first conference from getConfCall. Unlike createConference, the participant is
	 * not added to the call's contacts here; the failure callback removes it by number.
	 */
	public void addConfParticipant(final ContactInfo newParticipant) {
		Log.d(TAG, "conf: addConfParticipant");
		Call call = getConfCall();
		if (call != null) {
			String participantNumber = newParticipant.getDefaultNumber();
			startContactInfoLookup(participantNumber, newParticipant, call);
			String sipUri = ContactUtils.createSipUriWithDefaultDomain(
					app, participantNumber);
			Log.d(TAG, "Trying to conference: " + sipUri);
			jniManager.addParticipantToConferenceWithURI(call.getId(),
					new String[] { sipUri });
		}
	}

	/**
	 * Starts a lookup for each listed call's first contact against the conference call, then sends
	 * all ids in one native request.
	 */
	public void addConfParticipantWithCalls(final int[] callIds) {
		Log.d(TAG, "conf: addConfParticipantWithID");
		Call confCall = getConfCall();
		if (confCall != null) {
			for (int i : callIds) {
				ContactInfo participant;
				Call call = getCall(i);
				participant = call.getRemoteContactInfosList().get(0);

				String participantNumber = participant.getDefaultNumber();
				startContactInfoLookup(participantNumber, participant, confCall);
			}
			jniManager.addParticipantToConferenceWithID(confCall.getId(),
					callIds);
		}
	}

	private synchronized boolean isVideoCall(final int callId) {
		final Call call = callHolder.getCall(callId);
		return call != null ? call.isVideo() : false;
	}

	private boolean isVideoOutgoingCall(int callId) {
		return isOutgoingCall(callId) && isVideoCall(callId);
	}

	/**
	 * Uses the same fallback as isVideoCall: with no current call, it answers for the first listed
	 * call.
	 */
	public synchronized boolean isCallAccepted() {
		if (currentCallId == NO_CURRENT_CALL_ID) {
			final ArrayList<Call> callsList = callHolder.getCallsList();
			if (!callsList.isEmpty()) {
				final Call incomingCall = callsList.get(0);
				return isCallAccepted(incomingCall.getId());
			}
			return false;
		}
		return isCallAccepted(currentCallId);
	}

	public synchronized boolean isCallAccepted(int callId) {
		final Call call = callHolder.getCall(callId);
		return call != null ? call.isAccepted() : false;
	}

	/**
	 * With calls [3, 7] and call 3 ended, the list is [7] after removal and 7 becomes current.
	 */
	private synchronized void changeCurrentCallId() {
		final ArrayList<Call> callsList = callHolder.getCallsList();
		if (callsList.isEmpty()) {
			currentCallId = NO_CURRENT_CALL_ID;
		} else {
			currentCallId = callsList.get(0).getId();
		}
	}

	/**
	 * Early media is shown only for an outgoing call that has not been answered yet.
	 */
	@Override
	public void onEarlyMediaReceived(int callId) {
		final Call call = callHolder.getCall(callId);
		if (call != null && call.isOutgoing()) {
			if (!call.isAccepted()) {
				call.startEarlyMedia();
				if (sipEventsListener != null) {
					sipEventsListener.onEarlyMediaReceived(call);
				}
			}
		}
	}

	/**
	 * When newSipUri is non-empty, onReplaceCallInfo already sends onCallEstablished, so the
	 * listener receives it twice. For a video dial answered without video, the Call is switched to
	 * audio before onVideoInviteAnswered.
	 */
	@Override
	public synchronized void onOutgoingCallAnswered(final int callId,
			final boolean hasVideo, final String newSipUri,
			final String newName) {
		Log.v(TAG,"CallEventDispatcher#onOutgoingCallAnswered#");
		final Call call = callHolder.getCall(callId);
		if (call != null) {
			call.startCall();
			onReplaceCallInfo(callId, newSipUri, newName);
			if (sipEventsListener != null) {
				sipEventsListener.onCallEstablished(call);
			}
			if (isVideoOutgoingCall(callId)) {
				if (!hasVideo) {
					videoToAudio(callId);
				}
				if (sipEventsListener != null) {
					sipEventsListener.onVideoInviteAnswered(call, hasVideo);
				}
			}

			// Dialing runs on its own thread because dialDTMFSequence sleeps, and this
			// synchronized method would otherwise hold the lock for seconds.
			if (call.hasWaitingDTMFs()) {
				final ArrayList<String> waitingDTMFs = call.getWaitingDTMFs();
				
				new Thread("DialPinsThread") {					
					public void run() {
						dialDTMFSequence(call, waitingDTMFs);
					}
				}.start();
			}
		}
	}

	/**
	 * For each queued string, waits CONFERENCE_PIN_WAIT and stops if the call is gone or no longer
	 * current. It then sends the string's characters one by one through sendDTMF. For example,
	 * ["1234#", "99#"] sends five tones after 3 s and two more after 6 s.
	 */
	private void dialDTMFSequence(final Call call,
			final ArrayList<String> waitingDTMFs) {
		for (String s : waitingDTMFs) {
			try {
				Thread.sleep(CONFERENCE_PIN_WAIT);
			} catch (InterruptedException e) {
			}
			final Call currentCall = getCurrentCall();
			// Checked before every string, so a hangup or swap stops the remaining digits.
			if( currentCall == null || call.getId() != currentCallId){
				break;
			}
			final int length = s.length();
			for (int i = 0; i < length; ++i) {
				char dtmf = s.charAt(i);
				sendDTMF(dtmf);
			}
		}
	}

	/**
	 * The Call is removed before the UI hears of it, with true as the first argument to
	 * onCallTerminated.
	 */
	@Override
	public void onOutgoingCallRejected(final int callId) {
		Log.v(TAG,"onOutgoingCallRejected#");
		final Call call = getCall(callId);
		if (call != null) {
			endCall(callId);
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, call);
			}
		}
	}

	/**
	 * Like a remote reject but the Call is also marked completed elsewhere and a toast is shown.
	 * onCallRingSplash below does the same without the toast.
	 */
	@Override
	public void onCallCompletedElsewhere(final int callId) {
		Log.v(TAG,"onCallCompletedElsewhere#");
		final Call call = getCall(callId);
		if (call != null) {
			endCall(callId);
			call.completeElsewhere();
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, call);
			}
			BackgroundToast.show(app,
					app.getString(R.string.call_completed_elsewhere));
		}
	}

	@Override
	public void onCallRingSplash(final int callId) {		
		Log.v(TAG,"onCallRingSplash#");
		final Call call = getCall(callId);
		if (call != null) {
			endCall(callId);
			call.completeElsewhere();
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, call);
			}
		}
	}

	/**
	 * An incoming call that was never accepted is logged with type code 32 before removal. Its
	 * first contact is read while the Call still exists.
	 */
	@Override
	public synchronized void onCallTerminated(final int callId) {
		Log.v(TAG,"[videocall] onCallTerminated " + callId);
		final Call call = callHolder.getCall(callId);
		if (call != null) {
			if (!call.isAccepted() && !call.isOutgoing()) {
				String remoteContactUri = call.getRemoteContactInfosList()
						.get(0).getDefaultNumber();
				addLocalCallLogIfNeeded(remoteContactUri,
						32);
			}
			endCall(callId);
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(false, call);
			}
		}
	}

	/**
	 * Runs after remote hold or resume. A call not locally on hold is held again when it is a
	 * background call or a mobile call is active. A background call is held only by its local
	 * flag, the current one through holdCurrentCall and its native request. Only the current call
	 * triggers onCallUpdated.
	 */
	public void onCallHoldUpdated(final int callId) {
		Log.d(TAG, "onCallHoldUpdated#" + callId);
		Call call = getCall(callId);
		if (call != null) {
			final boolean isGsmCallInProgress = app
					.getPhoneCallStateHandler().isPhoneCallInProgress();
			if (!call.isOnHold() && (isGsmCallInProgress || callId != currentCallId)) {
				Log.d(TAG,
						"onCallHoldUpdated# puts background call on hold if remote resumed or puts current call on hold if gsm call is active");
				Log.d(TAG, "onCallHoldUpdated# currentCall " + currentCallId + " bgCall " + callId);
				if (callId != currentCallId) {
					call.holdCall();
				} else {
					holdCurrentCall();
				}
				
				// The toast explains only the mobile-call case, not the background-call re-hold.
				if(isGsmCallInProgress) {
				BackgroundToast.show(app,
						app.getString(R.string.autohold_by_mobile_call_in_progress));
				}
			}

			if (sipEventsListener != null && callId == currentCallId ) {
				sipEventsListener.onCallUpdated(call);
			}
		}

	}

	/**
	 * On a ringing mobile call, waiting and ringing SIP calls are rejected, and an unanswered
	 * current call is hung up. An accepted current call is kept until the mobile call is answered.
	 */
	public void onMobileCallRinging() {
		if (hasCurrentCall()) {
			if (hasWaitingCall()) {
				rejectCallWhileOnMobile(getWaitingCall());
			}
			if (!getCurrentCall().isAccepted()) {
				hangupCall();
			}
		}
		if (hasRingingCall()) {
			rejectCallWhileOnMobile(getRingingCall());
		}
	}

	/**
	 * On answering the mobile call, an accepted current call is held and an unanswered one hung
	 * up. Waiting and ringing SIP calls are rejected as on ringing.
	 */
	public void onMobileCallAnswered() {
		if (hasCurrentCall()) {
			if (hasWaitingCall()) {
				rejectCallWhileOnMobile(getWaitingCall());
			}

			if (getCurrentCall().isAccepted()) {
				// Gives up MODE_IN_COMMUNICATION for the mobile call; resumeCurrentCall sets it
				// again once resuming is allowed.
				audioManager.setMode(AudioManager.MODE_NORMAL);
				if (!getCurrentCall().isOnHold()) {
					holdCurrentCall();
				}				
			} else {
				hangupCall();
			}

		}
		if (hasRingingCall()) {
			rejectCallWhileOnMobile(getRingingCall());
		}
	}

	/**
	 * Unlike rejectCall, the Call object is not terminated here; it is only rejected natively,
	 * removed and reported with true.
	 */
	private void rejectCallWhileOnMobile(final Call rejectedCall) {
		final int callId = rejectedCall.getId();
		jniManager.rejectCall(callId);
		endCall(callId);
		if (sipEventsListener != null) {
			sipEventsListener.onCallTerminated(true, rejectedCall);
		}
	}

	/**
	 * Flags the call as video, reports the invite answered with video, and refreshes the UI only
	 * for the current call.
	 */
	@Override
	public void onUpgradeToVideoAccepted(int callId) {
		final Call call = getCall(callId);
		if (call != null) {
			audioToVideo(callId);
			if (sipEventsListener != null) {
				sipEventsListener.onVideoInviteAnswered(call, true);
			}
			if (sipEventsListener != null && callId == currentCallId ) {
				sipEventsListener.onCallUpdated(call);
			}
		}
	}

	/**
	 * A video call is switched to audio and reported as downgraded. A call already marked audio is
	 * reported as a video invite answered without video.
	 */
	@Override
	public void onDowngradeToAudio(int callId) {
		final Call call = getCall(callId);
		if (call != null) {
			if (call.isVideo()) {
				videoToAudio(callId);
				if (sipEventsListener != null) {
					sipEventsListener.onDowngradedToAudio();
				}
			} else {
				if (sipEventsListener != null) {
					sipEventsListener.onVideoInviteAnswered(call, false);
				}
			}
			if (sipEventsListener != null && callId == currentCallId ) {
				sipEventsListener.onCallUpdated(call);
			}
		}
	}

	/**
	 * Without a video licence the invite is rejected at once. Otherwise the UI decides through
	 * VideoUpgradeListener, whose choice sets the local flag and answers natively. With no UI
	 * listener the invite gets no answer here.
	 */
	@Override
	public void onVideoInvite(final int callId) {
		final Call call = getCall(callId);
		if (call != null) {
			if (!LicenseManager.getInstance().isVideoLicensed()) {
				Log.v(TAG,"reject upgrade to video");
				jniManager.rejectVideoInvite(callId);
				return;
			}
			if (sipEventsListener != null) {
				sipEventsListener.askForVideoUpgrade(call,
						new VideoUpgradeListener() {

							@Override
							public void rejectVideoUpgrade() {
								videoToAudio(callId);
								jniManager.rejectVideoInvite(callId);
							}

							@Override
							public void acceptVideoUpgrade() {
								audioToVideo(callId);
								jniManager.acceptVideoInvite(callId);
							}
						});

			}
		}
	}

	/**
	 * Marks the remote hold, notifies the UI, then lets onCallHoldUpdated apply the local hold
	 * rules.
	 */
	@Override
	public synchronized void onRemoteHold(final int callId) {
		final Call call = callHolder.getCall(callId);
		if (call != null) {
			call.remoteHoldCall();
			if (sipEventsListener != null) {
				sipEventsListener.onRemoteHold();
			}
			onCallHoldUpdated(callId);
		}
	}

	/**
	 * The UI hears of the resume only for the current call and only with no mobile call active.
	 * onCallHoldUpdated then holds the call again if it is a background call or a mobile call is
	 * active.
	 */
	@Override
	public synchronized void onRemoteResume(final int callId) {
		final Call call = callHolder.getCall(callId);
		if (call != null) {
			call.resumeCall();
			if (sipEventsListener != null && callId == currentCallId && !app.getPhoneCallStateHandler().isPhoneCallInProgress()) {
				sipEventsListener.onRemoteResume();
			}
			onCallHoldUpdated(callId);
		}
	}

	/**
	 * Applies to whichever call is current, which createConference used. The last added contact
	 * gets a lookup so its name appears.
	 */
	@Override
	public void onConferenceCreateSuccess() {
		Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
		final Call call = getCurrentCall();
		if (call != null) {
			call.startConference();
			call.unmuteCall();
			final String participantNumber = call.getLastConferenceContact()
					.getDefaultNumber();
			ContactInfo ci = call.getLastConferenceContact();
			startContactInfoLookup(participantNumber, ci, call);
			if (sipEventsListener != null) {
				sipEventsListener.onCreateConferenceSuccess();
			}
		}
	}

	/**
	 * Undoes the participant added by createConference and resumes the current call, which
	 * resumeCurrentCall refuses while a mobile call is active.
	 */
	@Override
	public void onConferenceCreateFailed() {
		Call call = getCurrentCall();
		if (call != null) {
			call.removeLastConferenceContact();
			resumeCurrentCall();
			if (sipEventsListener != null) {
				sipEventsListener.onCreateConferenceFailed();
			}
		}
	}

	@Override
	public void onConferenceParticipantAddSuccess() {
		if (sipEventsListener != null) {
			sipEventsListener.onAddConferenceParticipantSuccess();
		}
	}

	/**
	 * Invoked when adding a participant to the conference fails.
	 */
	@Override
	public void onConferenceParticipantAddFailed(String participnatNumber) {
		// Removes the failed participant from the first conference call by number and refreshes
		// its display before notifying the UI.
		final Call confCall = getConfCall();
		if (confCall != null) {
			confCall.removeRemoteContactInfo(participnatNumber);
			confCall.updateDisplayInformation();
			if (sipEventsListener != null) {
				sipEventsListener.onAddConferenceParticipantFailed();
				sipEventsListener.onCallInfoGathered(confCall);
			}
		}
	}

	/**
	 * Reported only while a current call exists.
	 */
	@Override
	public void onTransferFailed() {
		if (hasCurrentCall() && sipEventsListener != null) {
			sipEventsListener.onTransferFailed();
		}
	}

	/**
	 * Iterates over a copy because onCallTerminated removes each call from the holder through
	 * endCall. Every call ends as a normal termination, including the unanswered-incoming log
	 * entry.
	 */
	public synchronized void onSipConnectionLost() {
		ArrayList<Call> clonnedList = new ArrayList<Call>(callHolder
				.getCallsList());
		final int arraySize = clonnedList.size();
		for (int i = 0; i < arraySize; ++i) {
			final Call call = clonnedList.get(i);
			if (call != null) {
				onCallTerminated(call.getId());
			}
		}
	}

	public void onVideoCallChangeDebugText(String txt) {
		if (sipEventsListener != null) {
			sipEventsListener.onVideoCallChangeDebugText(txt);
		}
	}

	/**
	 * The level is stored on the call. The app-wide classification follows only when the call is
	 * current, as swapCall also does when a call becomes current.
	 */
	public void securityClassificationLevelModified(final int callId,
			final String level) {
		final Call call = getCall(callId);
		if (call != null) {
			call.setSecurityLevel(level);
		}
		if (currentCallId == callId) {
			app.getSecurityClassificationManager()
					.inCallSecurityClassificationLevelModified(level);
		}
	}

	public void onCallQualityChanged(int level) {
		if (sipEventsListener != null) {
			sipEventsListener.onCallQualityChanged(level);
		}
	}

	public void onOfferCloseVideo() {
		if (sipEventsListener != null) {
			sipEventsListener.onOfferCloseVideo();
		}
	}

	public BluetoothManager getBluetoothManager() {
		return bluetoothManager;
	}

	public BluetoothHandler getBluetoothHandler() {
		return bluetoothHandler;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initBluetooth() {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return;
		}

		if (bluetoothManager == null && app.hasBluetoothHardware()) {
			bluetoothManager = new BluetoothManager(app, audioManager);
			bluetoothHandler = new BluetoothHandler(bluetoothManager);

			bluetoothReceiver = new BluetoothReceiver(bluetoothHandler);
			IntentFilter btIntentFilter = BluetoothReceiver
					.createIntentFilter();
			app.registerReceiver(bluetoothReceiver, btIntentFilter);

			remoteControlResponder = new ComponentName(
					app.getPackageName(),
					BluetoothReceiver.class.getName());
			audioManager
					.registerMediaButtonEventReceiver(remoteControlResponder);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void resetBluetooth() {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return;
		}

		if (bluetoothManager != null) {
			bluetoothManager.releaseManager();
			bluetoothManager = null;
			try {
				Log.d(TAG,
						"[bluetoothDevice] resetBluetooth audio manager mode: "
								+ audioManager.getMode());
				audioManager.setMode(AudioManager.MODE_NORMAL);
				Log.d(TAG,
						"[bluetoothDevice] resetBluetooth audio changed manager mode: "
								+ audioManager.getMode());
				audioManager
						.unregisterMediaButtonEventReceiver(remoteControlResponder);
			} catch (Exception e) {
				Log.e(TAG, "BT", e);
			}
			try {
				app.unregisterReceiver(bluetoothReceiver);
			} catch (Exception e) {
				Log.e(TAG, "BT", e);
			}
		}
	}

	/**
	 * Tells the Bluetooth manager 500 ms after the mobile call goes idle. The field is checked
	 * again after the sleep because resetBluetooth may have cleared it meanwhile.
	 */
	public void onMobileCallEnded() {
		if (bluetoothManager != null) {
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(500);
					} catch (InterruptedException e) {

					}

					if (bluetoothManager != null) {
						bluetoothManager.mobileCallEnded();
					}
				};
			}.start();
		}
	}

	/**
	 * True when any configured test number matches by StringUtils.isPhoneMatch, and false for an
	 * empty list.
	 */
	public boolean isTestCall(final String number) {
		ArrayList<TestNumber> testNumberList = ClientCommonApplication
				.getInstance().getUCConfiguration().getTestNumberList();
		for (TestNumber testNumber : testNumberList) {
			if (StringUtils.isPhoneMatch(testNumber.getNumber(), number)) {
				return true;
			}
		}
		return false;
	}

	private class InviteListener implements OnCallInviteFinishedListener {
		@Override
		public void onInviteFail(int callId) {
			final Call callToBeClosed = getCall(callId);
			endCall(callId);
			if (callToBeClosed != null && sipEventsListener != null) {
				sipEventsListener.onOutgoingCallFailed(callToBeClosed);
			}
			BackgroundToast.show(app,
					app.getString(R.string.call_establish_failure));
		}

		@Override
		public void onInviteSuccessful(int callId) {
			Log.d(TAG, "[bluetoothDevice] onInviteSuccessful");
		}
	};

	private class SipPhoneStateListener implements TelephonyStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				onMobileCallRinging();
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				onMobileCallAnswered();
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				onMobileCallEnded();
			}
		}
	}

	public void removeWebRtcMediaListener() {
		this.mediaListener = null;
	}

	public void setWebRtcMediaListener(WebRtcMediaListener videoListener) {
		this.mediaListener = videoListener;
	}

	/**
	 * Both surface getters return null while no WebRtcMediaListener is set; the aspect-ratio
	 * setters are then no-ops.
	 */
	public Object getLocalSurface() {
		Log.d(TAG, "[surfaces] getLocalSurface");
		return mediaListener != null ? mediaListener.getLocalVideoSurface()
				: null;
	}

	public Object getRemoteSurface() {
		Log.d(TAG, "[surfaces] getRemoteSurface");
		return mediaListener != null ? mediaListener.getRemoteVideoSurface()
				: null;
	}

	public void setLocalSurfaceAspectRatio(float ratio) {
		if (mediaListener != null) {
			mediaListener.setLocalSurfaceAspectRatio(ratio);
		}
	}

	public void setRemoteSurfaceAspectRatio(float ratio) {
		if (mediaListener != null) {
			mediaListener.setRemoteSurfaceAspectRatio(ratio);
		}
	}

	// UVS conference methods

	public void initializeUVSConference(String number, String roomId) {
		// Passed straight to the native layer; no local Call is created here.
		jniManager.initializeUVSConference(number, roomId);
	}

	/**
	 * Push notifications are forwarded unchanged to the native layer. Any resulting call arrives
	 * later through the native callbacks, such as onIncomingCall.
	 */
	public void onIncomingPushCall(final NewCallPushNotification notification) {
		jniManager.pushNotification_NewCall(notification);
	}

	public void onPNCallStatusChange(final CallStatusChangePushNotification notification) {
		jniManager.pushNotification_CallStatusChange(notification);
	}

	public void onMWI(final VMPushNotification notification) {
		jniManager.pushNotification_MWI(notification);
	}
}
