// Stand-in, on the Robolectric host, for the maker's SIP and media engine (the native libraries
// tp2, uc-common-core and tp2_integration behind TPJniManager's native methods). There is no SIP
// server here: the engine keeps its registration and each call's state itself, the far end of a
// call answers at once, and the engine reports every change back through TPJniManager's own
// callbacks (onConnected, onOutgoingCallAnswered, onCallUpdated, ...), as the native engine does over JNI.
// The SIP server's side is kept here too: incomingCall() announces a call to the registered engine,
// farEndHangsUp() ends a call from the other side (in progress, or still ringing: the caller gives up),
// messagesWaiting() sets a user's voicemail count (reported after registration and on each change),
// and each call that ends is logged in the user's XSI call logs (XsiStandInServer.recordCall).
package org.belrito.stubs.host;

import android.content.Context;
import android.os.PowerManager;

import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.OperationListener;

import org.belrito.stubs.xsi.XsiStandInServer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(TPJniManager.class)
public class ShadowTPJniManager {

    /** One call of the engine. */
    public static class EngineCall {
        public final int id;
        public String remoteUri;
        public String name;
        public boolean outgoing;
        public boolean video;
        public boolean answered;
        public boolean held;
        public boolean muted;
        public boolean recording;
        public String transferredTo;
        public final StringBuilder dtmf = new StringBuilder();

        EngineCall(int id) {
            this.id = id;
        }
    }

    // the SIP server: the engine registered to it and each user's message-waiting count; a new engine starts afresh
    private static volatile ShadowTPJniManager registeredEngine;
    private static final Map<String, Integer> MESSAGES_WAITING = new ConcurrentHashMap<String, Integer>();

    @RealObject
    private TPJniManager engine;

    private final Map<Integer, EngineCall> calls = new LinkedHashMap<Integer, EngineCall>();
    private final Map<String, Object> settings = new HashMap<String, Object>();
    private final List<byte[]> certificates = new ArrayList<byte[]>();
    private int nextCallId = 1;
    private String configuration;
    private boolean started;
    private boolean registered;
    private boolean networkAvailable = true;
    private boolean webRtcEnabled;
    private boolean nextCallIsEcho;
    private String[] facNumbers = new String[0];

    public ShadowTPJniManager() {
        registeredEngine = null;
        MESSAGES_WAITING.clear();
    }

    /**
     * A call arrives from a number (and name), audio or video, as the SIP server announces it to the
     * engine registered last; returns its call id, or -1 when it is not registered.
     */
    public static int incomingCall(String number, String name, boolean video) {
        ShadowTPJniManager registered = registeredEngine;
        return registered == null ? -1 : registered.ring(number, name, video);
    }

    /**
     * The far end hangs up a call of the engine registered last, in progress or still ringing; the engine
     * forgets it and reports it ended (onCallTerminated), as it does a BYE or CANCEL from the SIP server.
     */
    public static void farEndHangsUp(int callId) {
        ShadowTPJniManager registered = registeredEngine;
        if (registered != null && registered.getCall(callId) != null) {
            registered.end(callId);
            registered.engine.onCallTerminated(callId);
        }
    }

    /** The user's (SIP user name) voicemail count changes on the server; a registered engine of the user is told. */
    public static void messagesWaiting(String user, int count) {
        MESSAGES_WAITING.put(user, count);
        ShadowTPJniManager registered = registeredEngine;
        if (registered != null && registered.isSipConnected()
                && user.equals(registered.sipSetting("credentials", "username"))) {
            registered.notifyMessagesWaiting();
        }
    }

    private void notifyMessagesWaiting() {
        Integer count = MESSAGES_WAITING.get(sipSetting("credentials", "username"));
        engine.onMwiNotify(count != null ? count : 0);
    }

    /** An attribute of an element in the configuration's sip section, "" when not there. */
    private synchronized String sipSetting(String element, String attribute) {
        Matcher setting = Pattern.compile("<sip>.*?<" + element + "\\b[^>]*\\b" + attribute + "=\"([^\"]*)\"",
                Pattern.DOTALL).matcher(configuration != null ? configuration : "");
        return setting.find() ? setting.group(1) : "";
    }

    /** The engine's calls, in the order they were made. */
    public synchronized List<EngineCall> getCalls() {
        return new ArrayList<EngineCall>(calls.values());
    }

    public synchronized EngineCall getCall(int callId) {
        return calls.get(callId);
    }

    @Implementation
    protected synchronized boolean addCertificate(byte[] encodedCertificate) {
        return encodedCertificate != null && certificates.add(encodedCertificate);
    }

    // set-up

    @Implementation
    protected synchronized void init(String configuration, String userAgent, String filesPath, boolean pushEnabled) {
        this.configuration = configuration;
        settings.put("userAgent", userAgent);
        settings.put("pushEnabled", pushEnabled);
    }

    @Implementation
    protected synchronized void updateConfig(String configuration) {
        this.configuration = configuration;
    }

    @Implementation
    protected synchronized void startTP(PowerManager.WakeLock cpuWakeLock) {
        started = true;
    }

    @Implementation
    protected void runJNITPThread() {
        // the engine's events are reported from the calls that cause them; its thread has nothing to wait for
    }

    @Implementation
    protected synchronized void unload() {
        // the SIP stack is released; the engine's thread (startTP) keeps running
        calls.clear();
        registered = false;
        configuration = null;
    }

    @Implementation
    protected synchronized void setLoggingInfo(boolean enabled, boolean fileEnabled, String path, String logLevel) {
        settings.put("logging", enabled);
        settings.put("logFile", fileEnabled ? path : null);
    }

    @Implementation
    protected synchronized void setFACNumbers(String[] faclist) {
        facNumbers = faclist != null ? faclist.clone() : new String[0];
    }

    @Implementation
    protected synchronized void setPaniHeaderInfo(int cellId, double lat, double lon) {
        settings.put("pani", cellId + ";" + lat + ";" + lon);
    }

    @Implementation
    protected synchronized void clearPaniHeaderInfo() {
        settings.remove("pani");
    }

    @Implementation
    protected synchronized void sendSecurityClassificationLevel(String level) {
        settings.put("securityClassification", level);
    }

    // registration

    @Implementation
    protected boolean connectSip() {
        synchronized (this) {
            registered = started && configuration != null && configuration.length() > 0 && networkAvailable;
        }
        if (isSipConnected()) {
            registeredEngine = this;
            engine.onConnected();
            notifyMessagesWaiting();
            return true;
        }
        engine.onConnectionFailed(TPJniManager.SIP_ERR_NO_HOST);
        return false;
    }

    @Implementation
    protected void disconnectSip() {
        synchronized (this) {
            registered = false;
            calls.clear();
        }
        engine.onDisconnected();
    }

    @Implementation
    protected synchronized boolean isSipConnected() {
        return registered;
    }

    @Implementation
    protected void sendRefreshRegister() {
        if (isSipConnected()) {
            engine.onRefreshRegisterFinished();
        }
    }

    @Implementation
    protected void doFailback() {
        engine.onFailbackFinished();
    }

    @Implementation
    protected synchronized void internetAvailable(int networkType, String info) {
        networkAvailable = true;
    }

    @Implementation
    protected void internetUnavailable() {
        boolean lost;
        synchronized (this) {
            networkAvailable = false;
            lost = registered;
            registered = false;
        }
        if (lost) {
            engine.onConnectionLost();
        }
    }

    // calls

    @Implementation
    protected synchronized int createOutgoingCall() {
        EngineCall call = new EngineCall(nextCallId++);
        call.outgoing = true;
        calls.put(call.id, call);
        return call.id;
    }

    @Implementation
    protected boolean startOutgoingAudioCall(int callId, String number) {
        return invite(callId, number, false);
    }

    @Implementation
    protected boolean startOutgoingVideoCall(int callId, String number) {
        return invite(callId, number, true);
    }

    private boolean invite(int callId, String number, boolean video) {
        synchronized (this) {
            EngineCall call = calls.get(callId);
            if (call == null || !registered || number == null || number.length() == 0) {
                calls.remove(callId);
                return false;
            }
            call.remoteUri = number;
            call.video = video;
            call.answered = true;
            nextCallIsEcho = false;
        }
        // the far end answers; it offers video back only when video was offered
        engine.onOutgoingCallAnswered(callId, video, "", "");
        return true;
    }

    @Implementation
    protected synchronized void nextCallIsEcho() {
        nextCallIsEcho = true;
    }

    @Implementation
    protected boolean acceptIncomingAudioCall(int callId) {
        return accept(callId, false);
    }

    @Implementation
    protected boolean acceptIncomingVideoCall(int callId) {
        return accept(callId, true);
    }

    private boolean accept(int callId, boolean video) {
        boolean known = changeCall(callId, call -> {
            call.answered = true;
            call.video = video;
        });
        if (known) {
            engine.onIncomingCallAcceptedSuccess(callId);
        }
        return known;
    }

    /** A call from the SIP server rings: it is announced through onIncomingCall. */
    private int ring(String number, String name, boolean video) {
        EngineCall call;
        String domain;
        synchronized (this) {
            if (!registered) {
                return -1;
            }
            call = new EngineCall(nextCallId++);
            call.remoteUri = number;
            call.name = name;
            call.video = video;
            calls.put(call.id, call);
            domain = sipSetting("server", "domain");
        }
        engine.onIncomingCall(call.id, "sip:", name, number, domain, video);
        return call.id;
    }

    /** The call ends: the server logs it in the user's placed, received or missed calls. */
    private void end(int callId) {
        EngineCall call;
        synchronized (this) {
            call = calls.remove(callId);
        }
        if (call != null && call.remoteUri != null) {
            XsiStandInServer.recordCall(sipSetting("credentials", "username"),
                    call.outgoing ? "placed" : call.answered ? "received" : "missed",
                    call.remoteUri.replaceFirst("^sips?:", "").replaceFirst("@.*", ""), call.name);
        }
    }

    @Implementation
    protected void rejectCall(int callId) {
        end(callId);
    }

    @Implementation
    protected void hangupCall(int callId) {
        end(callId);
    }

    @Implementation
    protected void stopCall(int callId) {
        end(callId);
    }

    @Implementation
    protected boolean holdCall(int callId) {
        return setHeld(callId, true);
    }

    @Implementation
    protected boolean resumeCall(int callId) {
        return setHeld(callId, false);
    }

    @Implementation
    protected void holdCallWithListener(int callId, OperationListener listener) {
        if (setHeld(callId, true)) {
            listener.operationSuccessed();
        } else {
            listener.operationFailed();
        }
    }

    private boolean setHeld(int callId, boolean held) {
        synchronized (this) {
            EngineCall call = calls.get(callId);
            if (call == null || !call.answered) {
                return false;
            }
            call.held = held;
        }
        engine.onCallUpdated(callId);
        return true;
    }

    @Implementation
    protected void muteCall(int callId, boolean muted) {
        changeCall(callId, call -> call.muted = muted);
    }

    @Implementation
    protected void sendDTMF(int callId, int digit, boolean inBandAlso) {
        changeCall(callId, call -> call.dtmf.append((char) digit));
    }

    @Implementation
    protected void transferCall(int callId, int transferId, String targetDN) {
        boolean known;
        synchronized (this) {
            known = calls.containsKey(callId);
            if (known) {
                calls.get(callId).transferredTo = targetDN;
            }
        }
        end(callId);
        if (known && transferId != -1) {
            end(transferId);
        }
        if (!known) {
            engine.onTransferFailed();
            return;
        }
        engine.onCallTerminated(callId);
        if (transferId != -1) {
            engine.onCallTerminated(transferId);
        }
    }

    // video

    @Implementation
    protected void addVideo(int callId) {
        if (setVideo(callId, true)) {
            engine.onUpgradeToVideoAccepted(callId);
        }
    }

    @Implementation
    protected void removeVideo(int callId) {
        setVideo(callId, false);
    }

    @Implementation
    protected void acceptVideoInvite(int callId) {
        setVideo(callId, true);
    }

    @Implementation
    protected void rejectVideoInvite(int callId) {
        setVideo(callId, false);
    }

    private boolean setVideo(int callId, boolean video) {
        return changeCall(callId, call -> call.video = video);
    }

    /** Changes the call, if the engine has it; returns whether it has. */
    private synchronized boolean changeCall(int callId, Consumer<EngineCall> change) {
        EngineCall call = calls.get(callId);
        if (call == null) {
            return false;
        }
        change.accept(call);
        return true;
    }

    @Implementation
    protected synchronized boolean swapCamera(int callId) {
        return calls.containsKey(callId);
    }

    @Implementation
    protected synchronized boolean rotateCamera(int callId, int rotationVal) {
        return calls.containsKey(callId);
    }

    // conferences

    @Implementation
    protected void createConferenceWithURI(int newConferenceID, String[] participants) {
        conference(newConferenceID, true);
    }

    @Implementation
    protected void createConferenceWithID(int newConferenceID, int[] participants) {
        conference(newConferenceID, true);
        merged(participants);
    }

    /** The calls joined to a conference end as calls of their own. */
    private void merged(int[] participants) {
        for (int participant : participants) {
            end(participant);
            engine.onCallTerminated(participant);
        }
    }

    @Implementation
    protected void addParticipantToConferenceWithURI(int currentConferenceID, String[] newParticipantsUris) {
        conference(currentConferenceID, false);
    }

    @Implementation
    protected void addParticipantToConferenceWithID(int currentConferenceID, int[] newParticipantsID) {
        conference(currentConferenceID, false);
        merged(newParticipantsID);
    }

    private void conference(int conferenceId, boolean create) {
        boolean known;
        synchronized (this) {
            known = calls.containsKey(conferenceId);
        }
        if (create) {
            if (known) {
                engine.onConferenceCreateSuccess();
            } else {
                engine.onConferenceCreateFailed();
            }
        } else if (known) {
            engine.onConferenceParticipantAddSuccess();
        }
    }

    @Implementation
    protected synchronized void initializeUVSConference(String confURI, String confName) {
        settings.put("uvsConference", confURI + ";" + confName);
    }

    // call recording

    @Implementation
    protected void StartCallRecording(int callId) {
        if (setRecording(callId, true)) {
            engine.onRecordingStarted();
        }
    }

    @Implementation
    protected void ResumeCallRecording(int callId) {
        StartCallRecording(callId);
    }

    @Implementation
    protected void PauseCallRecording(int callId) {
        if (setRecording(callId, false)) {
            engine.onRecordingPaused();
        }
    }

    @Implementation
    protected void StopCallRecording(int callId) {
        if (setRecording(callId, false)) {
            engine.onRecordingStopped();
        }
    }

    private boolean setRecording(int callId, boolean recording) {
        return changeCall(callId, call -> call.recording = recording);
    }

    // push notifications: the engine takes a call announced by push when it is registered

    @Implementation
    protected boolean handlePushNotification(String type, String[] params) {
        if (!isSipConnected()) {
            return false;
        }
        if ("NewCall".equals(type)) {
            // sender, P-Asserted-Identity, privacy, calling number, appearance, call to, redirecting number,
            // service indicator, SDP, call id, silent alert, calling URI: the call rings from its caller
            ring(params[3] != null && !params[3].isEmpty() ? params[3] : params[0], params[1],
                    params[8] != null && params[8].contains("m=video"));
        }
        return true;
    }

    // WebRTC audio settings: read back as set, WebRTC's defaults before that

    @Implementation
    protected synchronized void initWebRTC(Context context) {
        webRtcEnabled = true;
    }

    @Implementation
    protected synchronized boolean WebRTCisEnabled() {
        return webRtcEnabled;
    }

    @Implementation
    protected synchronized boolean WebRTCsurfacesRecreated(int callId) {
        return calls.containsKey(callId);
    }

    @SuppressWarnings("unchecked")
    private <T> T setting(String name, T defaultValue) {
        Object value = settings.get(name);
        return value != null ? (T) value : defaultValue;
    }

    @Implementation
    protected synchronized void WebRTCsetAutomaticGainControlMode(int mode) {
        settings.put("agcMode", mode);
    }

    @Implementation
    protected synchronized int WebRTCgetAutomaticGainControlMode() {
        return setting("agcMode", 0);
    }

    @Implementation
    protected synchronized void WebRTCsetAutomaticGainControlConfig(int targetLevel, int compressionGain, boolean limiterEnable) {
        settings.put("agcTargetLevel", targetLevel);
        settings.put("agcCompressionGain", compressionGain);
        settings.put("agcLimiter", limiterEnable);
    }

    @Implementation
    protected synchronized int WebRTCgetAutomaticGainControlConfigTargetLevel() {
        return setting("agcTargetLevel", 3);
    }

    @Implementation
    protected synchronized int WebRTCgetAutomaticGainControlConfigDigitalCompressionGain() {
        return setting("agcCompressionGain", 9);
    }

    @Implementation
    protected synchronized boolean WebRTCgetAutomaticGainControlConfigLimiterEnable() {
        return setting("agcLimiter", true);
    }

    @Implementation
    protected synchronized void WebRTCsetNoiseSuppression(int mode) {
        settings.put("ns", mode);
    }

    @Implementation
    protected synchronized int WebRTCgetNoiseSuppression() {
        return setting("ns", 0);
    }

    @Implementation
    protected synchronized void WebRTCsetEchoControl(int mode) {
        settings.put("ec", mode);
    }

    @Implementation
    protected synchronized int WebRTCgetEchoControl() {
        return setting("ec", 0);
    }

    @Implementation
    protected synchronized void WebRTCsetAcousticEchoControlforMobiles(int mode, boolean comfortNoise) {
        settings.put("aecmMode", mode);
        settings.put("aecmComfortNoise", comfortNoise);
    }

    @Implementation
    protected synchronized int WebRTCgetAcousticEchoControlforMobilesMode() {
        return setting("aecmMode", 0);
    }

    @Implementation
    protected synchronized boolean WebRTCgetAcousticEchoControlforMobilesComfortNoise() {
        return setting("aecmComfortNoise", true);
    }

    @Implementation
    protected synchronized void WebRTCsetAutomaticGainControlModeRX(int channel, int mode) {
        settings.put("agcModeRX" + channel, mode);
    }

    @Implementation
    protected synchronized int WebRTCgetAutomaticGainControlModeRX(int channel) {
        return setting("agcModeRX" + channel, 0);
    }

    @Implementation
    protected synchronized void WebRTCsetAutomaticGainControlConfigRX(int channel, int targetLevel, int compressionGain, boolean limiterEnable) {
        settings.put("agcTargetLevelRX" + channel, targetLevel);
        settings.put("agcCompressionGainRX" + channel, compressionGain);
        settings.put("agcLimiterRX" + channel, limiterEnable);
    }

    @Implementation
    protected synchronized int WebRTCgetAutomaticGainControlConfigTargetLevelRX(int channel) {
        return setting("agcTargetLevelRX" + channel, 3);
    }

    @Implementation
    protected synchronized int WebRTCgetAutomaticGainControlConfigDigitalCompressionGainRX(int channel) {
        return setting("agcCompressionGainRX" + channel, 9);
    }

    @Implementation
    protected synchronized boolean WebRTCgetAutomaticGainControlConfigLimiterEnableRX(int channel) {
        return setting("agcLimiterRX" + channel, true);
    }

    @Implementation
    protected synchronized void WebRTCsetNoiseSuppressionRX(int channel, int mode) {
        settings.put("nsRX" + channel, mode);
    }

    @Implementation
    protected synchronized int WebRTCgetNoiseSuppressionRX(int channel) {
        return setting("nsRX" + channel, 0);
    }
}
