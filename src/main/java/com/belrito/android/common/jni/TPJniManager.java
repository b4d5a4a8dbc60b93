/*
 * Bridges the Java app and a native SIP and media library through JNI: the native methods let Java
 * drive registration, calls, conferences, video, WebRTC audio processing and call recording, and
 * the public Java methods serve as callbacks into the app's managers. Most callbacks log on the
 * calling thread and then queue the real work on one single-thread executor, so events reach the
 * call, connection and security managers one at a time and in the order they were raised. A few
 * callbacks run inline on the calling thread instead, so their effects can overtake work still
 * queued. loadCertificates copies the device's CA certificates into native code, and push
 * notification objects are flattened into positional string arrays for one native handler.
 */
package com.belrito.android.common.jni;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.belrito.android.common.connection.PaniHeaderInfo;
import com.belrito.android.common.listener.OperationListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.push.CallStatusChangePushNotification;
import com.belrito.android.common.push.NewCallPushNotification;
import com.belrito.android.common.push.VMPushNotification;
import com.belrito.android.service.FailbackTimerService;
import com.belrito.android.service.WiFiWakeService;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.xsicore.XsiManager;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class TPJniManager implements SipConnectionJniCallbacks {

	private static final String TAG = Log.getTagClient(TPJniManager.class);

	/**
	 * Integer error codes as plain constants; 0 means no error and 1 to 4 name specific failures.
	 */
	public static final int SIP_ERR_NO_ERROR = 0;
	public static final int SIP_ERR_OUT_OF_MEMORY = 1;
	public static final int SIP_ERR_NO_HOST = 2;
	public static final int SIP_ERR_NULL_CREDENTIALS = 3;
	public static final int SIP_ERR_USER_NOT_FOUND = 4;

	/**
	 * One core thread and one maximum thread over an unbounded queue: execute never rejects a
	 * task, tasks run strictly in submission order, and one slow handler delays every event queued
	 * after it. The 1 second keep-alive does not retire the single core thread, because core
	 * threads do not time out unless allowCoreThreadTimeOut is set. If a task throws, the pool
	 * replaces the dead worker and later tasks still run.
	 */
	private ThreadPoolExecutor callBacksPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Synchronized on this instance, so concurrent loads hand certificates over one at a time. A
	 * false return means native code did not take the certificate, and loadCertificates only logs
	 * that case.
	 */
	private native synchronized boolean addCertificate(byte[] encodedCertificate);
	
	public TPJniManager() {
		Log.d("JniManager", "Constructor");
	}

	/**
	 * Reads every alias in the Android CA key store and passes each certificate's encoded bytes to
	 * native code. A failure on one certificate is logged and the loop goes on, but an exception
	 * anywhere ends the loop for all remaining aliases.
	 */
	public void loadCertificates() {
		Log.d("JniManager", "Start certificate loading");
		try {
			KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
			if (trustStore != null) {
				// A KeyStore must be loaded before aliases() can be read; with a null parameter
				// the store loads from its own source.
				trustStore.load(null);
				Enumeration<String> aliases = trustStore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = (String) aliases.nextElement();
					Certificate cert = trustStore.getCertificate(alias);
					// getEncoded gives the standard encoded form of the certificate, which is the
					// byte form addCertificate receives.
					if(!addCertificate(cert.getEncoded())) {
						Log.d("JniManager", "Failed to add certificate:" + cert);
					}
				}
			}
		} catch (Exception e) {
			// Certificates already handed to native code before the exception are not taken back
			// here; loading just stops part way.
			Log.e("JniManager", "Loading certificates exception", e);
		}
		Log.d("JniManager", "Finished certificate loading");
	}

	//Java's interface native init
	public native void init(String proxyAddress, String stunServer, String protocols, boolean usePrack);
	/**
	 * Passes the CPU WakeLock object itself to native code, so native code works with the same
	 * lock instance the caller created.
	 */
	public native void startTP(PowerManager.WakeLock cpuWakeLock);
	public native void internetAvailable(int networkType, String info);
	public native void internetUnavailable();
	public native boolean connectSip();
	public native void disconnectSip();
	public native boolean isSipConnected();
	public native void sendRefreshRegister();
	public native void stopCall(int call_id);
	public native void unload();
	/**
	 * Returns an int from native code; the call operations below all identify a call by an int
	 * call_id.
	 */
	public native int createOutgoingCall();
	public native void acceptVideoInvite(int call_id);
	public native void addParticipantToConferenceWithID(int currentConferenceID, int[] newParticipantsID);
	public native void addVideo(int call_id);
	public native void removeVideo(int call_id);
	public native boolean startOutgoingAudioCall(int call_id, String number);
	public native boolean startOutgoingVideoCall(int call_id, String number);
	public native void nextCallIsEcho();
	public native boolean acceptIncomingAudioCall(int call_id);
	public native boolean acceptIncomingVideoCall(int call_id);
	public native void rejectVideoInvite(int call_id);
	public native void rejectCall(int call_id);
	public native void hangupCall(int call_id);
	public native boolean holdCall(int call_id);
	public native void holdCallWithListener(int call_id, OperationListener listener);
	public native boolean resumeCall(int call_id);
	public native void transferCall(int call_id , int transfer_id , String targetDN);
	public native void sendDTMF(int call_id, int digit, boolean in_band_also);
	public native void addParticipantToConferenceWithURI(int currentConferenceID, String[] newParticipantsUris);
	public native void createConferenceWithID(int newConferenceID, int [] participants);
	public native void createConferenceWithURI(int newConferenceID, String [] participants);
	public native void muteCall(int call_id, boolean muted);
	public native void doFailback();
	public native void sendSecurityClassificationLevel( String level);
	public native void setFACNumbers(String[] faclist);
	/**
	 * Private; callers go through the public setPaniHeaderInfo(PaniHeaderInfo) overload, which
	 * unpacks cell id, latitude and longitude.
	 */
	private native void setPaniHeaderInfo(int cellId, double lat, double lon);
	public native void clearPaniHeaderInfo();
	public native void setLoggingInfo(boolean enabled, boolean fileEnabled, String path, String logLevel);
	public native void updateConfig(String config);
	public native boolean swapCamera(int call_id);
	public native boolean rotateCamera(int call_id, int rotationVal);
	public native void initializeUVSConference(String confURI, String confName);
	/**
	 * Takes an Android Context; the WebRTC getters and setters below read and change audio
	 * processing settings, and the RX variants take a channel index for per-channel settings.
	 */
	public native void initWebRTC(Context context);
	public native int WebRTCgetAutomaticGainControlConfigTargetLevel();
	public native int WebRTCgetAutomaticGainControlMode();
	public native int WebRTCgetAutomaticGainControlConfigDigitalCompressionGain();
	public native boolean WebRTCgetAutomaticGainControlConfigLimiterEnable();
	public native int WebRTCgetEchoControl();
	public native int WebRTCgetNoiseSuppression();
	public native int WebRTCgetAutomaticGainControlModeRX(int channel);
	public native int WebRTCgetAutomaticGainControlConfigTargetLevelRX(int channel);
	public native boolean WebRTCgetAutomaticGainControlConfigLimiterEnableRX(int channel);
	public native int WebRTCgetAutomaticGainControlConfigDigitalCompressionGainRX(int channel);
	public native int WebRTCgetNoiseSuppressionRX(int channel);
	
    public native void WebRTCsetAutomaticGainControlMode(int mode);
    public native void WebRTCsetAutomaticGainControlConfig(int targetLevel, int compressionGain, boolean limiterEnable);
    public native void WebRTCsetNoiseSuppression(int mode);
    public native void WebRTCsetEchoControl(int mode);
    public native void WebRTCsetAutomaticGainControlModeRX(int channel, int mode);
    public native void WebRTCsetAutomaticGainControlConfigRX(int channel, int targetLevel, int compressionGain, boolean limiterEnable);
    public native void WebRTCsetNoiseSuppressionRX(int channel, int mode);
	public native boolean WebRTCisEnabled();
	public native boolean WebRTCsurfacesRecreated(int call_id);
    public native void WebRTCsetAcousticEchoControlforMobiles(int mode, boolean comfortNoise);
    public native int WebRTCgetAcousticEchoControlforMobilesMode();
    public native boolean WebRTCgetAcousticEchoControlforMobilesComfortNoise();
    public native void StopCallRecording(int call_id);
    public native void StartCallRecording(int call_id);
    public native void PauseCallRecording(int call_id);
    public native void ResumeCallRecording(int call_id);
    /**
     * Runs on its own thread started by runJavaTPThread and does not return to Java until native
     * code ends it.
     */
    public native void runJNITPThread();
    
    // Java's callbacks

	public void onEarlyMediaReceived(final int callId) {
		Log.d(TAG, "onEarlyMediaReceived call id:" + callId);
		// Queued rather than run inline, so the calling thread returns at once; with one worker
		// the order holds, so onIncomingCall for a call id is handled before a later
		// onCallTerminated for the same id.
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onEarlyMediaReceived(callId);
			}
		});
	}

	/**
	 * Runs inline on the calling thread, not through callBacksPool, so it can reach
	 * CallRecordingManager before an onCallRecordingModeChanged that was queued earlier.
	 */
	public void onRecordingStarted() {
		Log.d(TAG, "[callRecording] onRecordingStarted");
		CallRecordingManager.getInstance().onRecordingStarted();
	}

	public void onRecordingStopped() {
		Log.d(TAG, "[callRecording] onRecordingStopped");
		CallRecordingManager.getInstance().onRecordingStopped();
	}


	public void onRecordingPaused() {
		Log.d(TAG, "[callRecording] onRecordingPaused");
		CallRecordingManager.getInstance().onRecordingPaused();
	}

	/**
	 * Synchronous: the caller waits for the connection manager's network type id and gets it as
	 * the return value.
	 */
	public int getNetworkType() {
		Log.d(TAG, "getNetworkType");
		return ClientCommonApplication.getInstance().getConnectionManager().getNetworkTypeId();
	}

	public void onInCallSecurityClassificationChanged(final String level, final int callId){
		Log.d(TAG, "onInCallSecurityClassificationChanged "+ level + " callId " + callId);
		callBacksPool.execute(new Runnable() {
			@Override
			public void run() {
				// Removes every double quote before the level is passed on; a level of
				// "\"LEVEL2\"" arrives as LEVEL2. The log line above shows the raw value, quotes
				// included, and a null level throws inside the worker, not in the caller.
				String realLevel = level.replace("\"","");
				ClientCommonApplication.getInstance().getSipCallManager().securityClassificationLevelModified(callId, realLevel);
			}
		});
	}



	/**
	 * The XML string goes on unparsed; parsing is left to the security classification manager.
	 */
	public void onSecurityClassificationChanged(final String xmlString) {
		Log.d(TAG, "setSecurityClassificationLevel " + xmlString);
		callBacksPool.execute(new Runnable() {
			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSecurityClassificationManager().setSecurityClassificationData(xmlString);			
			}
		});
	}

	public void onSecurityClassificationLevelModifyFailed() {
		Log.d(TAG, "onSecurityClassificationLevelModifyFailed " );
		callBacksPool.execute(new Runnable() {
			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSecurityClassificationManager().onSecurityClassificationLevelModifyFailed();
			}
		});		
	}

	public void onCallRecordingModeChanged(final String xmlString){
		Log.d(TAG, "[callRecording] onCallRecordingModeChanged " + xmlString);
		callBacksPool.execute(new Runnable() {
			@Override
			public void run() {
				CallRecordingManager.getInstance().onCallRecordingModeChanged(xmlString);
			}
		});
	}


	public void onIncomingCall(final int call_id, final String prefix, final String displayName,final String username, final String domain, final boolean isVideo) {
		// Only the call id and username are logged; prefix, display name, domain and the video
		// flag go on to the call manager unlogged.
		Log.d(TAG, String.format("onIncomingCall %d %s", call_id, username));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onIncomingCall(call_id, prefix, displayName, username, domain, isVideo);
			}
		});
	}

	public void onIncomingCallAcceptedSuccess(final int callId) {
		Log.d(TAG, "onIncomingCallAnsweredSuccess " + callId);
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onIncomingCallAcceptedSuccess(callId);
			}
		});
	}

	/**
	 * Queued behind any earlier events for the same call, so the call manager sees the termination
	 * only after those have been handled.
	 */
	public void onCallTerminated(final int call_id) {
		Log.d(TAG, String.format("onCallTerminated %d", call_id));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onCallTerminated(call_id);
			}
		});
	}

	public void onOutgoingCallAnswered(final int call_id, final boolean hasVideo, final String newSipUri, final String newName) {
		Log.d(TAG, String.format("onOutgoingCallAnswered %d", call_id));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onOutgoingCallAnswered(call_id, hasVideo, newSipUri, newName);
			}
		});
	}

	public void onOutgoingCallRejected(final int call_id) {
		Log.d(TAG, String.format("onOutgoingCallRejected %d", call_id));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onOutgoingCallRejected(call_id);
			}
		});
	}

	public void onCallCompletedElsewhere(final int call_id) {
		Log.d(TAG, String.format("onCallCompletedElsewhere %d", call_id));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onCallCompletedElsewhere(call_id);
			}
		});		
	}

	public void onCallRingSplash(final int call_id) {
		Log.d(TAG, String.format("onCallRingSplash %d", call_id));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onCallRingSplash(call_id);
			}
		});
	}


	public void onRemoteHold(final int call_id) {
		Log.d(TAG, String.format("onRemoteHold %d", call_id));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onRemoteHold(call_id);
			}
		});
	}

	public void onRemoteResume(final int call_id) {
		Log.d(TAG, String.format("onRemoteResume %d", call_id));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onRemoteResume(call_id);
			}
		});
	}


	/**
	 * Forwarded to onCallHoldUpdated, so any update reported here is handled as a hold state
	 * change.
	 */
	public void onCallUpdated(final int call_id) {
		Log.d(TAG, String.format("onCallUpdated %d", call_id));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onCallHoldUpdated(call_id);
			}
		});
	}

	public void onVideoInvite(final int call_id) {
		Log.d(TAG, String.format("onVideoInvite %d", call_id));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onVideoInvite(call_id);
			}
		});
	}

	public void onDowngradeToAudio(final int call_id) {
		Log.d(TAG, String.format("onDowngradeToAudio %d", call_id));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onDowngradeToAudio(call_id);
			}
		});
	}
	public void onUpgradeToVideoAccepted(final int call_id) {
		Log.d(TAG, String.format("onUpgradeToVideoAccepted %d", call_id));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onUpgradeToVideoAccepted(call_id);
			}
		});
	}

	/**
	 * Unlike most callbacks, nothing is logged on the calling thread before the task is queued.
	 */
	public void onConferenceParticipantAddSuccess() {
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onConferenceParticipantAddSuccess();
			}
		});
	}

	public void onConferenceParticipantAddFailed(final String address) {
		Log.i(TAG, "onConferenceParticipantAddFailed username: " + address);
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onConferenceParticipantAddFailed(address);
			}
		});
	}

	public void onConferenceCreateSuccess() {
		Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onConferenceCreateSuccess();
			}
		});		
	}

	public void onConferenceCreateFailed() {
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onConferenceCreateFailed();
			}
		});		

	}

	/**
	 * The waiting message count is passed unchanged to the application's subscriptionNotify.
	 */
	public void onMwiNotify(final int count) {
		Log.d(TAG, "[trace] onMwiNotify(): "+count);
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().subscriptionNotify(count);
			}
		});	

	}

	/**
	 * Releases the call through the XSI manager rather than through native code. The decline
	 * setting is passed twice, as a boolean and as an int: with decline enabled the call is
	 * releaseCall(caller, true, 1, null), otherwise releaseCall(caller, false, 0, null).
	 */
	public void onPushCallRejected(final String caller) {
		Log.i(TAG, "onPushCallRejected username: " + caller);
		callBacksPool.execute(new Runnable() {
			@Override
			public void run() {
				// The catch sits inside the task, so a failure here is only logged and the worker
				// thread is not lost.
				try {
					XsiManager manager = ClientCommonApplication.getInstance().getPushNotificationsManager().getXsiManager();
					boolean declineEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isPNDeclineEnabled();
					manager.releaseCall(caller, declineEnabled, declineEnabled ? 1 : 0, null);
				} catch (Exception e) {
					Log.e(TAG, "Failed to reject push call", e);
				}
			}
		});	
	}

	/**
	 * The four connection events below implement SipConnectionJniCallbacks and go to the
	 * connection manager through the same queue, so a connect followed by a loss reaches it in
	 * that order.
	 */
	@Override
	public void onConnectionFailed(final int error) {
		Log.d(TAG, "onConnectionFailed");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getConnectionManager().onConnectionFailed(error);

			}
		});		
	}

	@Override
	public void onConnected() {
		Log.d(TAG, "onConnected");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getConnectionManager().onConnected();
			}
		});
	}

	@Override
	public void onConnectionLost() {
		Log.d(TAG, "onConnectionLost");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getConnectionManager().onConnectionLost();

			}
		});		

	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "onDisconnected");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getConnectionManager().onDisconnected();
			}
		});		

	}

	/**
	 * Logs the location values and then passes them to the private native overload; a null
	 * argument throws at the log line, before native code is reached.
	 */
	public void setPaniHeaderInfo(PaniHeaderInfo paniHeaderInfo) {
		Log.d(TAG, "[pani] lat: " + paniHeaderInfo.getLatitude() + " long: " + paniHeaderInfo.getLongitude() + " cid: " + paniHeaderInfo.getCellId());

		setPaniHeaderInfo(paniHeaderInfo.getCellId(), paniHeaderInfo.getLatitude(), paniHeaderInfo.getLongitude());
	}

	/**
	 * Shows the busy toast inline on the calling thread with the localized user_busy string;
	 * nothing is queued.
	 */
	public void onUserBusy() {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		BackgroundToast.show(app, app.getString(R.string.user_busy));
	}

	public void startRing() {
		Log.d(TAG, "startRing was called.");
		// Ringing control goes through the same queue as the call events, so a stopRing raised
		// after startRing is always handled after it.
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getCallControllerBusinessLogic().startRingtoneAndVibration();
			}
		});	

	}

	public void stopRing() {
		Log.d(TAG, "stopRing was called");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getCallControllerBusinessLogic().stopRingtone();
			}
		});	
	}

	public void startRingBack() {
		Log.d(TAG, "startRingBack was called");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getCallControllerBusinessLogic().startRingBack();
			}
		});		
	}

	public void onTransferFailed() {
		Log.d(TAG, "onTransferFailed was called");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onTransferFailed();
			}
		});
	}

	public void onReplaceCallInfo(final int call_id, final String address, final String nickname) {
		Log.d(TAG, "onReplaceCallInfo was called");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onReplaceCallInfo(call_id, address, nickname);
			}
		});
		
	}

	public void onForceLogout() {
		Log.d(TAG, "onForceLogout was called");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().onForceLogout();
			}
		});
	}

	/**
	 * The expiry value is handed unchanged to WiFiWakeService's static setter.
	 */
	public void onRegisterExpiresUpdated(final int expire) {
		Log.d(TAG, "onRegisterExpiresUpdated was called expire:" + expire);
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				WiFiWakeService.setRegisterExpire(expire);
			}
		});
	}

	public void onRefreshRegisterFinished() {
		Log.d(TAG, "onRefreshRegisterFinished()");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				WiFiWakeService.refreshRegisterFinished();
			}
		});
	}

	/**
	 * Tells FailbackTimerService on the worker thread that failback has finished.
	 */
	public void onFailbackFinished() {
		Log.d(TAG, "onFailbackFinished()");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				FailbackTimerService.failbackFinished();
			}
		});
	}

	/**
	 * Maps a one-letter level to the app's logger: "w" is written at info level, "e" at error
	 * level, "i" at info and "v" at verbose, and any other value, null included, falls to debug.
	 * Runs inline, so messages keep the order native code sent them.
	 */
	public void onLog(String message, String type) {
		try {
			if ("w".equals(type)) {
				Log.i("native", message);
			} else if ("e".equals(type)) {
				// An error message is also recorded as a native crash and the log buffer is
				// flushed at once, so the lines before the error are written out too.
				Log.e("native", message);
				ClientCommonApplication.getInstance().logNativeCrash(message);
				onFlushBuffer();
			} else if ("i".equals(type)) {
				Log.i("native", message);
			} else if ("v".equals(type)) {
				Log.v("native", message);
			} else {//default 'd'
				Log.d("native", message);
			}
		} catch (Exception e) {
			// If the app logger or crash reporting throws, the message still reaches the platform
			// log directly, together with the exception.
			android.util.Log.e("native", message, e);
		}

	}

	/**
	 * Writes a marker line before flushing, so the flush itself shows up in the flushed output.
	 */
	public void onFlushBuffer() {
		Log.d("native", "Flush buffer");
		Log.flushBuffer();
	}

	/**
	 * The time value is passed unchanged to FailbackTimerService, with no log line first.
	 */
	public void onCreateFailbackTimer(final int time) {
		callBacksPool.execute(new Runnable() {
			@Override
			public void run() {
				FailbackTimerService.onCreateFailbackTimer(time);
			}
		});	
	}

	public void onVideoCallChangeDebugText(final String txt) {
		Log.d(TAG, String.format("onVideoCallChangeDebugText %s", txt));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onVideoCallChangeDebugText(txt);
			}
		});
	}

	public void onSetSignalLevel(final int level) {
		Log.d(TAG, String.format("onSetSignalLevel %d", level));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				// The signal level goes to the call manager as a call quality change.
				ClientCommonApplication.getInstance().getSipCallManager().onCallQualityChanged(level);
			}
		});
	}


	/**
	 * Starts a new unnamed thread on every call; calling this twice starts runJNITPThread twice,
	 * on two threads.
	 */
	public void runJavaTPThread() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					runJNITPThread();
				} catch (Exception e) {
					// Only Exception is caught; an Error thrown on this thread is not handled
					// here.
					Log.e("runJavaTPThread", e.getMessage());
				}
			}
		};

		thread.start();
	}

	public void setLocalRatio(final float ratio) { 
		// Aspect ratio updates use the same queue, so a later ratio always replaces an earlier one
		// in order.
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().setLocalSurfaceAspectRatio(ratio);
			}
		});	
	}


	public void setRemoteRatio(final float ratio) { 
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().setRemoteSurfaceAspectRatio(ratio);
			}
		});
	}

	/**
	 * Synchronous and typed Object, so the caller gets whatever surface object the call manager
	 * holds at that moment, possibly null.
	 */
	public Object getLocalSurface() {
		return ClientCommonApplication.getInstance().getSipCallManager().getLocalSurface();
	}

	public Object getRemoteSurface() {
		return ClientCommonApplication.getInstance().getSipCallManager().getRemoteSurface();
	}	

	public boolean isVP9Supported() {
		// True only when Build.MODEL exactly matches one of two hard-coded model strings; every
		// other device, including near variants, gets false.
		return "SM-G920F".equals(Build.MODEL) || "SM-G925F".equals(Build.MODEL);
	}


	/**
	 * Synchronous: reports the phone call state handler's view of whether a phone call outside
	 * this app is in progress.
	 */
	public boolean isNativeCallInProgress() {
		return ClientCommonApplication.getInstance().getPhoneCallStateHandler().isPhoneCallInProgress();
	}

	/**
	 * Method is called from native code to add missed call notification
	 * 
	 * @param caller
	 */
	public void addMissedCall(String caller)
	{
		// Runs inline on the calling thread; the caller string goes as it is to the missed call
		// notification.
		ClientCommonApplication.getInstance().getAppNotificationManager().showMissedCallsNotification(caller);
	}

	/**
	 * The notification type and a positional String array; the position of each value in the array
	 * is what identifies it.
	 */
	private native boolean handlePushNotification(String type,String[] params);

	public boolean pushNotification_NewCall(NewCallPushNotification notification)
	{
		// Twelve values in fixed order; booleans become "true" or "false", so a privacy flag of
		// false is passed as "false", and a getter that returns null leaves a null element.
		String[] params = { notification.getSender(), notification.getPassertedIdentity(), String.valueOf(notification.isPrivacy()),
				notification.getCallingNumber(), notification.getAppearance(), notification.getCallTo(), notification.getRedirectingNumber(), 
				notification.getServiceIndicator(), notification.getSdp(), notification.getCallId(), 
				String.valueOf(notification.isSilentAlert()), notification.getCallingURI() };
		
		return handlePushNotification(notification.getType(), params);
	}

	public boolean pushNotification_CallStatusChange(CallStatusChangePushNotification notification)
	{
		// Three values: user, call id and reason.
		String[] params = { notification.getUser(), notification.getCallId(), notification.getReason() };
		
		return handlePushNotification(notification.getType(), params);
	}

	public boolean pushNotification_MWI(VMPushNotification notification)
	{
		// Voicemail counts become decimal strings, so 3 new messages are passed as "3", in the
		// order new, old, new urgent, old urgent.
		String[] params = { notification.getUser(), String.valueOf(notification.getNewVM()), String.valueOf(notification.getOldVM()),
				String.valueOf(notification.getNewUrgentVM()), String.valueOf(notification.getOldUrgentVM()) };

		return handlePushNotification(notification.getType(), params);
	}

	/**
	 * Both wake lock methods delegate inline to WiFiWakeService's static methods, so the lock
	 * changes before the call returns.
	 */
	public void acquireWakeLock()
	{
		WiFiWakeService.acquireWakeLock();
	}

	public void releaseWakeLock()
	{
		WiFiWakeService.releaseWakeLock();
	}

}
