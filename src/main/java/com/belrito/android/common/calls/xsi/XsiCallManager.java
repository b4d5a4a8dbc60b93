/*
 * Tracks the calls an XSI server reports while a phone call is in progress, and drives
 * call-control actions such as hold, swap, merge, transfer and end through XsiManager. Server
 * events and most request callbacks are queued onto a single-thread executor, so those handlers
 * run one after another while they change the shared call map and the currentCall and
 * backgroundCall slots. A telephony listener starts the logic when the phone goes off-hook or
 * rings: it queries the server for calls, and a non-empty answer opens the event channel.
 * Subscription events then fill the map and choose the current and background calls. Paths that
 * find no call, or see the phone call gone, end in releaseXsiCallLogic, which clears state, stops
 * the clock and closes the channel.
 */
package com.belrito.android.common.calls.xsi;

import android.telephony.TelephonyManager;

import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.TelephonyStateListener;
import com.belrito.android.common.listener.TriggerXsiCallControlUiListener;
import com.belrito.android.common.task.CallTimerListener;
import com.belrito.android.common.task.CallTimerTask;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.rest.Variant.TypeException;
import com.belrito.xsicore.IXsiEventCallback;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Registered in the constructor as the event channel callback of its own XsiManager, and it adds a
 * phone state listener to the application's handler. clearXsiCallLogic is the teardown that
 * removes that listener again.
 */
public class XsiCallManager implements IXsiEventCallback {

    /**
     * Application singleton that supplies configuration, phone call state, resources and the call
     * intent helper.
     */
    private ClientCommonApplication app;

    private static final String ENDPOINT_MOBILITY = "xsi:BroadWorksMobilityEndpoint";

    private static final String ENDPOINT_ANYWHERE = "xsi:BroadWorksAnywhereEndpoint";

    /**
     * Event names are compared case-insensitively in onEventReceived, and any event name not
     * listed here is ignored.
     */
    private static final String XSI_CALL_ANSWERED_EVENT = "xsi:CallAnsweredEvent";

    private static final String XSI_CALL_ORIGINATED_EVENT = "xsi:CallOriginatedEvent";

    private static final String XSI_CALL_HELD_EVENT = "xsi:CallHeldEvent";

    private static final String XSI_CALL_RETRIEVED_EVENT = "xsi:CallRetrievedEvent";

    private static final String XSI_CALL_TRANSFERRED_EVENT = "xsi:CallTransferredEvent";

    private static final String XSI_CALL_RELEASED_EVENT = "xsi:CallReleasedEvent";

    private static final String XSI_CALL_REDIRECTED_EVENT = "xsi:CallRedirectedEvent";

    private static final String XSI_CONFERENCE_STARTED_EVENT = "xsi:ConferenceStartedEvent";

    private static final String XSI_CONFERENCE_HELD_EVENT = "xsi:ConferenceHeldEvent";

    private static final String XSI_CONFERENCE_RETRIEVED_EVENT = "xsi:ConferenceRetrievedEvent";

    private static final String XSI_CONFERENCE_RELEASED_EVENT = "xsi:ConferenceReleasedEvent";

    private static final String XSI_CONFERENCE_UPDATED_EVENT = "xsi:ConferenceUpdatedEvent";

    private static final String XSI_CALL_RECEIVED_EVENT = "xsi:CallReceivedEvent";

    /**
     * The subscription event and its resync variant are handled alike, by handleSubscriptionEvent.
     */
    private static final String XSI_CALL_SUBSCRIPTION_EVENT = "xsi:CallSubscriptionEvent";

    private static final String XSI_CALL_SUBSCRIPTION_RESYNC_EVENT = "xsi:CallSubscriptionResyncEvent";

    /**
     * Known calls keyed by server call id, with the single conference stored under the fixed key
     * XSI_CONFERENCE. An empty map after an ending or a snapshot leads to releaseXsiCallLogic.
     */
    private ConcurrentHashMap<String, XsiCall> xsiCallsMap = new ConcurrentHashMap<String, XsiCall>();

    /**
     * One core thread, one maximum thread and an unbounded queue, so queued runnables run one at a
     * time in submission order. This ordering is what keeps event handlers and callbacks from
     * changing the map and slots at the same time. The one-second keep-alive does not stop the
     * core thread unless core timeout is enabled.
     */
    private ThreadPoolExecutor eventsPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Left null when building the settings or the manager throws in the constructor.
     */
    private XsiManager xsiManager;

    /**
     * Receives call lists, hold state, clock ticks and waiting-call endings. Each use checks it
     * for null, because removeUIListener can clear it at any time.
     */
    private XsiCallEventsListener uiListener;

    /**
     * One-shot listener: onActiveXsiCall notifies it and then clears it, while initXsiCallLogic
     * notifies it without clearing it.
     */
    private TriggerXsiCallControlUiListener triggerUiListener;

    /**
     * Shows and hides the blocking spinner and is told when all XSI calls have ended.
     */
    private CommunicationEventsListener communicationEventsListener;

    /**
     * Kept as a field so clearXsiCallLogic can remove the same instance it added.
     */
    private XsiPhoneStateListener xsiPhoneStateListener;

    /**
     * Server error codes read from ErrorInfo/errorCode in failed responses. onEndCallFinished
     * treats this code and NO_CONFERENCE_PRESENT as meaning the call is already gone.
     */
    private static final int NO_CALL_PRESENT = 101002;

    private static final int NO_CONFERENCE_PRESENT = 110640;

    /**
     * This code and the ones below are mapped to their own toast messages in handleErrorCode. Any
     * other code shows the generic failure message.
     */
    private static final int ALREADY_AT_MAX_PARTICIPANTS = 110649;

    private static final int BLOCKED_BY_SESION_ADMIN = 100026;

    private static final int BLOCKED_BY_ZONE_CALLING_RESTRICTIONS = 100022;

    private static final int EMERGENCY_CALL_PRESENT = 110581;

    /**
     * Holds the same value as NO_CALL_PRESENT. handleErrorCode compares against this name.
     */
    private static final int CALL_NOT_FOUND = 101002;

    private static final int CALL_ALREADY_IN_CONFERENCE = 110648;

    public static final String CALL_INFO_EXTRA = "call_info_extra";

    /**
     * Held across the whole body of onCallEnded, so map removals and slot changes for one ending
     * finish before another ending starts.
     */
    private ReentrantLock endCallLock = new ReentrantLock();

    /**
     * Call shown as active, possibly an XsiConference. While it is null, the public actions below
     * release all XSI state instead of sending a request.
     */
    private XsiCall currentCall;

    /**
     * Second call, normally held. Only two slots exist, so a third call can sit in the map without
     * being in either slot.
     */
    private XsiCall backgroundCall;

    /**
     * Prefix put in front of every debug message from this class.
     */
    private static final String SUB_TAG = "[xsi-call-manager] ";

    private static final String TAG = Log.getTagClient(XsiCallManager.class);

    /**
     * Maps phone call states onto the XSI logic: idle releases everything, while off-hook and
     * ringing start it. These calls are made directly, not through eventsPool.
     */
    private class XsiPhoneStateListener implements TelephonyStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                releaseXsiCallLogic();
                break;
            // Both states take the same start path. Any other state value changes nothing.
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                initXsiCallLogic();
                break;
            }
        }
    }

    /**
     * Set to null by cancelCallTimer and rebuilt in initCallTimer, because a cancelled
     * java.util.Timer refuses new tasks.
     */
    private Timer callTimer = new Timer();

    /**
     * Non-null while the clock is running. Its presence stops initCallTimer from scheduling a
     * second task.
     */
    private CallTimerTask callTimerTask;

    /**
     * Starts the one-second clock if it is not already running, then resyncs its count to the
     * whole seconds elapsed since the answer time. For example, an answer time 90,500 ms before
     * now gives 90500 / 1000 = 90, so the clock shows ninety seconds. An answer time of 0 or
     * Long.MAX_VALUE skips the resync.
     */
    private void initCallTimer(long answerTime) {
        if (callTimer == null) {
            callTimer = new Timer();
        }
        if (callTimerTask == null) {
            callTimerTask = new CallTimerTask(callClockListener);
            // Delay 0 and period 1000 make the first tick immediate and each later tick one second
            // apart.
            callTimer.schedule(callTimerTask, 0, 1000);
        }
        Date now = new Date();
        if (answerTime > 0 && answerTime < Long.MAX_VALUE) {
            // The millisecond difference is cast to int and then divided by 1000 with integer
            // division, so fractions of a second are dropped.
            int newCount = (int) (now.getTime() - answerTime) / 1000;
            callTimerTask.resetCurrentCount(newCount);
        }
    }

    /**
     * Cancels and nulls both the timer and the task so the next initCallTimer builds fresh ones.
     * Exceptions from cancel are swallowed, so releasing state carries on past this step.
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
     * Forwards each clock string from the timer task to the UI listener when one is set, and drops
     * it otherwise.
     */
    private CallTimerListener callClockListener = new CallTimerListener() {

        @Override
        public void onTimeChanged(String clockTime) {
            if (uiListener != null) {
                uiListener.onTimeChanged(clockTime);
            }
        }

    };

    /**
     * Builds XsiSettings from the stored user, password and configuration, creates the manager and
     * registers this object for channel callbacks. Under the old login procedure the domain is the
     * configuration's XSI root; otherwise it is the stored server URL. An exception anywhere in
     * this setup leaves xsiManager null.
     */
    public XsiCallManager() {
        app = ClientCommonApplication.getInstance();
        try {
            XsiSettings settings = new XsiSettings();
            if (app.isOldLoginProcedure()) {
                UCConfiguration ucConfig = app.getUCConfiguration();
                // A missing configuration leaves the domain unset here rather than throwing at
                // this step.
                if (ucConfig != null) {
                    settings.setXsiDomain(ucConfig.getXsiRoot());
                }
            } else {
                settings.setXsiDomain(UCSharedPreference.getServerUrl());
            }
            settings.setUserName(UCSharedPreference.getLastLoggedInUser());
            settings.setPassword(app.getLastLoggedInPassword());
            settings.setUserAgent(app.getUCConfiguration().getSipUserAgent());
            settings.setHeartbeatTimeout(app.getUCConfiguration().getXsiChannelHeartbeat());
            settings.setIgnoreSslErrors(UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
            settings.setRequestTimeout(30000);
            xsiManager = new XsiManager(settings);
            // After this, channel status callbacks and onEventReceived arrive on this instance.
            xsiManager.registerEventChannelCallback(this);
        } catch (Exception e) {
            // xsi manager is left unset
        }
        // Added outside the try block, so the phone listener is attached even when XSI setup
        // failed.
        xsiPhoneStateListener = new XsiPhoneStateListener();
        app.getPhoneCallStateHandler().addListener(xsiPhoneStateListener);
    }

    public void setUIListener(XsiCallEventsListener uiListener) {
        this.uiListener = uiListener;
    }

    public void removeUIListener() {
        this.uiListener = null;
    }

    public void setTriggerUIListener(TriggerXsiCallControlUiListener triggerUiListener) {
        this.triggerUiListener = triggerUiListener;
    }

    public void removeTriggerUIListener() {
        this.triggerUiListener = null;
    }

    public void setCommunicationEventsListener(
            CommunicationEventsListener communicationEventsListener) {
        this.communicationEventsListener = communicationEventsListener;
    }

    /**
     * Clears the listener only when the caller passes the instance that is currently set, so an
     * older owner cannot remove a newer one.
     */
    public void removeCommunicationEventsListener(
            CommunicationEventsListener communicationEventsListener) {
        if (this.communicationEventsListener == communicationEventsListener) {
            this.communicationEventsListener = null;
        }
    }

    /**
     * The channel callbacks only log. Opening the channel is requested in handleCalls and closing
     * it in releaseXsiCallLogic.
     */
    @Override
    public void onEventChannelOpened() {
        Log.d(TAG, SUB_TAG + "onEventChannelOpened class:" + toString() + " hash: " + hashCode());
    }

    @Override
    public void onEventChannelClosed() {
        Log.d(TAG, SUB_TAG + "onEventChannelClosed");
    }

    @Override
    public void onEventChannelOpenFailed() {
        Log.d(TAG, SUB_TAG + "onEventChannelOpenFailed");
    }

    public XsiCall getCurrentCall() {
        return currentCall;
    }

    public XsiCall getBackgroundCall() {
        return backgroundCall;
    }

    /**
     * Queues every event on eventsPool, so events are handled one at a time in arrival order. With
     * no phone call in progress, any event just releases all XSI state; otherwise the event name
     * selects the handler. A TypeException while reading event fields ends that event's handling
     * and is logged, and changes made before it stay in place.
     */
    @Override
    public void onEventReceived(final String eventName, final Variant eventData) {
        eventsPool.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, SUB_TAG + "onEventReceived " + eventName + " " + eventData);
                // XSI call state is only kept alongside a phone call, so here the map and slots
                // are cleared and the communication listener is told the calls ended.
                if (!app.getPhoneCallStateHandler().isPhoneCallInProgress()) {
                    Log.d(TAG, SUB_TAG + "close CCView - no CS calls ");
                    releaseXsiCallLogic();
                } else {
                    try {
                        // Hold and retrieve events carry the call's new state string. Only calls
                        // already in the map are updated, and unknown ids are ignored.
                        if (XSI_CALL_HELD_EVENT.equalsIgnoreCase(eventName)
                                || XSI_CALL_RETRIEVED_EVENT.equalsIgnoreCase(eventName)) {
                            String callId = eventData.getSubValue("call/callId").getString();
                            String state = eventData.getSubValue("call/state").getString();
                            Log.d(TAG, SUB_TAG + "state " + state);
                            XsiCall xsiCall = xsiCallsMap.get(callId);
                            if (xsiCall != null) {
                                xsiCall.setState(state);
                                if (uiListener != null) {
                                    uiListener.onHoldStateChanged(xsiCall);
                                }
                            }
                        } else if (XSI_CALL_RELEASED_EVENT.equalsIgnoreCase(eventName)) {
                            // onCallEnded does the rest: conference participants, slot promotion
                            // and release when the map empties.
                            String callId = eventData.getSubValue("call/callId").getString();
                            onCallEnded(callId);
                        } else if (XSI_CALL_REDIRECTED_EVENT.equalsIgnoreCase(eventName)) {
                            // A redirect treats every call listed under calls/call as ended, one
                            // onCallEnded per id.
                            Variant calls = eventData.getSubValue("calls/call*", 3);
                            if (calls != null) {
                                List<Variant> xsiCalls = calls.getList();
                                for (Variant call : xsiCalls) {
                                    String callId = call.getSubValue("callId").getString();
                                    onCallEnded(callId);
                                }

                            }
                        } else if (XSI_CALL_ORIGINATED_EVENT.equalsIgnoreCase(eventName)) {
                            // The originated call becomes current, and the former current call
                            // moves to the background.
                            Variant eventCall = eventData.getSubValue("call");
                            handleOriginatedCall(eventCall);
                        } else if (XSI_CALL_ANSWERED_EVENT.equalsIgnoreCase(eventName)) {
                            Variant eventCall = eventData.getSubValue("call");
                            // updateCall returns null when the call belongs to another endpoint,
                            // and then the answer is ignored.
                            XsiCall xsiCall = updateCall(eventCall);
                            if (xsiCall != null) {
                                // With no answerTime in the event, the local time is stored, so
                                // the clock restarts at about zero seconds.
                                Variant answerTimeVariant = eventData.getSubValue("call/answerTime");
                                if (answerTimeVariant == null) {
                                    xsiCall.setAnswerTime(System.currentTimeMillis());
                                } else {
                                    xsiCall.setAnswerTime(answerTimeVariant.getInt());
                                }
                                // An answered call that is not already current becomes current,
                                // the previous current call becomes background, and any earlier
                                // background call loses its slot. Answering the call that is
                                // already current leaves the slots unchanged.
                                if (currentCall == null) {
                                    currentCall = xsiCall;
                                } else if (!currentCall.equals(xsiCall)) {
                                    backgroundCall = currentCall;
                                    currentCall = xsiCall;
                                }
                                updateCallsOnUi();
                            }
                        } else if (XSI_CALL_TRANSFERRED_EVENT.equalsIgnoreCase(eventName)) {
                            // Refreshes the call's fields and answer time as an answer does, but
                            // leaves both slots as they are.
                            Variant eventCall = eventData.getSubValue("call");
                            XsiCall xsiCall = updateCall(eventCall);
                            if (xsiCall != null) {
                                Variant answerTimeVariant = eventData.getSubValue("call/answerTime");
                                if (answerTimeVariant == null) {
                                    xsiCall.setAnswerTime(System.currentTimeMillis());
                                } else {
                                    xsiCall.setAnswerTime(answerTimeVariant.getInt());
                                }
                                updateCallsOnUi();
                            }
                        } else if (XSI_CALL_RECEIVED_EVENT.equalsIgnoreCase(eventName)) {
                            // Incoming calls are handled only while a current call exists and has
                            // call control. If a background call is already present, the new call
                            // is declined at once instead of being tracked.
                            if (isCallControlEnabled()) {
                                Variant eventCall = eventData.getSubValue("call");
                                if (backgroundCall == null) {
                                    handleReceivedCall(eventCall);
                                } else {
                                    String callId = eventCall.getSubValue("callId").getString();
                                    declineIncomingCall(callId);
                                }
                            }
                        } else if (XSI_CALL_SUBSCRIPTION_EVENT.equalsIgnoreCase(eventName)
                                || XSI_CALL_SUBSCRIPTION_RESYNC_EVENT.equalsIgnoreCase(eventName)) {
                            // Subscription snapshots rebuild the map and choose the slots afresh.
                            handleSubscriptionEvent(eventData);
                        } else if (XSI_CONFERENCE_STARTED_EVENT.equalsIgnoreCase(eventName)) {
                            onConferneceStarted(eventData);
                        } else if (XSI_CONFERENCE_HELD_EVENT.equalsIgnoreCase(eventName)) {
                            // Held and retrieved events pass 0, the success code, so the
                            // conference flag changes exactly as after a successful request.
                            onConferenceHeld(0);
                        } else if (XSI_CONFERENCE_RETRIEVED_EVENT.equalsIgnoreCase(eventName)) {
                            onConferenceResumed(0);
                        } else if (XSI_CONFERENCE_UPDATED_EVENT.equalsIgnoreCase(eventName)) {
                            onConferenceUpdated(eventData);
                        } else if (XSI_CONFERENCE_RELEASED_EVENT.equalsIgnoreCase(eventName)) {
                            onConferneceReleased();
                        }
                    } catch (TypeException e) {
                        Log.e(TAG, "onEventReceived exception", e);
                    }
                }
            }
        });
    }

    /**
     * Resyncs the clock to the current call's answer time before sending both slots to the UI.
     * onCallsUpdated is the variant that leaves the clock alone.
     */
    private void updateCallsOnUi() {
        if (currentCall != null) {
            initCallTimer(currentCall.getAnswerTime());
        }
        onCallsUpdated();
    }

    /**
     * Hides the blocking spinner first, so every action that ends here, on success or failure,
     * clears the spinner it showed.
     */
    private void onCallsUpdated() {
        hideBlockingSpinner();
        if (uiListener != null) {
            uiListener.onCallsUpdated(currentCall, backgroundCall);
        }
    }

    /**
     * When no call in the map has call control, the event is kept only if its endpoint address
     * matches this device's own number. When a controlled call exists, the check is skipped and
     * endPointNumber stays null, which makes extractCallDetails grant control. A call id already
     * in the map is ignored, so a repeated event does not shift the slots.
     */
    private void handleOriginatedCall(Variant eventCall) throws TypeException {
        // without a call-controlled call, only calls on this device's number are taken
        String endPointNumber = null;
        if (!isEndpointOnMobile()) {
            Variant endpoint = eventCall.getSubValue("endpoint/address");
            if (endpoint == null) {
                return;
            }
            endPointNumber = endpoint.getString();
            final String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(app);
            final MatchType result = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber,
                    endPointNumber);
            // isNumberMatch gives NO_MATCH or NOT_A_NUMBER when the numbers differ or cannot be
            // parsed. The short, national and exact match results all count as the device's own
            // line.
            boolean isMylineCall = !(MatchType.NO_MATCH.equals(result)
                    || (MatchType.NOT_A_NUMBER.equals(result)));
            if (!isMylineCall) {
                return;
            }
        }
        String callId = eventCall.getSubValue("callId").getString();
        XsiCall xsiCall = xsiCallsMap.get(callId);
        if (xsiCall == null) {
            XsiCall call = extractCallDetails(eventCall, endPointNumber, callId);
            // The previous current call, possibly null, becomes background, and any older
            // background call loses its slot.
            backgroundCall = currentCall;
            currentCall = call;
            updateCallsOnUi();
        }
    }

    /**
     * Applies the same own-number filter as handleOriginatedCall and returns null when the filter
     * rejects the event. Otherwise it rebuilds the XsiCall from the event, replaces the map entry
     * with that id, and refreshes a slot whose call equals it.
     */
    private XsiCall updateCall(Variant eventCall) throws TypeException {
        XsiCall call = null;
        String endPointNumber = null;
        if (!isEndpointOnMobile()) {
            Variant endpoint = eventCall.getSubValue("endpoint/address");
            if (endpoint == null) {
                return call;
            }
            endPointNumber = endpoint.getString();
            final String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(app);
            final MatchType result = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber,
                    endPointNumber);
            boolean isMylineCall = !(MatchType.NO_MATCH.equals(result)
                    || (MatchType.NOT_A_NUMBER.equals(result)));
            if (!isMylineCall) {
                return call;
            }
        }
        String callId = eventCall.getSubValue("callId").getString();
        call = extractCallDetails(eventCall, endPointNumber, callId);
        return call;
    }

    /**
     * Returns true as soon as any entry in the map, the conference included, reports call control.
     * An empty map gives false, so the first call seen must pass the own-number check.
     */
    private boolean isEndpointOnMobile() {
        boolean hasCallOnMobile = false;
        Collection<XsiCall> confCalls = xsiCallsMap.values();
        for (XsiCall call : confCalls) {
            if (call.hasCallControl()) {
                hasCallOnMobile = true;
                break;
            }
        }
        return hasCallOnMobile;
    }

    /**
     * Applies the same own-number filter as handleOriginatedCall. For an id not yet in the map, it
     * stores the call and asks the intent helper to send an XSI call intent with its id, name and
     * address. A repeated event for a known id sends nothing, and this method moves no call
     * between slots.
     */
    private void handleReceivedCall(Variant eventCall) throws TypeException {
        // without a call-controlled call, only calls on this device's number are taken
        String endPointNumber = null;
        if (!isEndpointOnMobile()) {
            Variant endpoint = eventCall.getSubValue("endpoint/address");
            if (endpoint == null) {
                return;
            }
            endPointNumber = endpoint.getString();
            final String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(app);
            final MatchType result = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber,
                    endPointNumber);
            boolean isMylineCall = !(MatchType.NO_MATCH.equals(result)
                    || (MatchType.NOT_A_NUMBER.equals(result)));
            if (!isMylineCall) {
                return;
            }
        }
        String callId = eventCall.getSubValue("callId").getString();
        XsiCall xsiCall = xsiCallsMap.get(callId);
        if (xsiCall == null) {
            XsiCall call = extractCallDetails(eventCall, endPointNumber, callId);
            app.getCallIntentHelper().sendXsiCallIntent(call.getCallId(), call.getName(),
                    call.getAddress());
        }
    }

    /**
     * Rebuilds state from a subscription snapshot. First, a conference on the own number is stored
     * under XSI_CONFERENCE with bare participant entries, and its endpoint type sets call control.
     * Each listed call is then sorted: a call without an endpoint is taken as a conference
     * participant or set aside, and a call with an endpoint is kept only if that endpoint is the
     * own number. Set-aside calls join the map only when some kept call or the conference has
     * control. Finally the slots are chosen, or everything is released if nothing was kept.
     */
    private void handleSubscriptionEvent(Variant eventData) throws TypeException {
        // Fixed map key for the single conference. Every conference lookup in this class uses this
        // same literal.
        String conferenceCallId = "XSI_CONFERENCE";
        final String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(app);
        Variant conference = eventData.getSubValue("conference");
        XsiConference xsiConference = null;
        // Starts false, is set from the conference endpoint type, and is raised to true by any
        // own-number call that has call control.
        boolean hasCallControlEndpoint = false;
        if (conference != null) {
            Variant conferenceAddressVariant = conference.getSubValue("endpoint/address");
            if (conferenceAddressVariant != null) {
                Variant conferneceEndpointVariant = conference.getSubValue("endpoint");
                String conferenceNumber = conferenceAddressVariant.getString();
                final MatchType result = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber,
                        conferenceNumber);
                boolean isMylineConference = !(MatchType.NO_MATCH.equals(result)
                        || (MatchType.NOT_A_NUMBER.equals(result)));
                if (isMylineConference) {
                    // Only the mobility and anywhere endpoint types can grant control. Any other
                    // type leaves the flag false.
                    Variant typeVariant = conferneceEndpointVariant.getSubValue("@args/type");
                    String type = typeVariant.getString();
                    if (ENDPOINT_MOBILITY.equals(type)) {
                        hasCallControlEndpoint = CallSettings.getInstance().hasMobilityCallControl();
                    } else if (ENDPOINT_ANYWHERE.equals(type)) {
                        hasCallControlEndpoint = CallSettings.getInstance()
                                .hasAnywhereCallControl(conferenceNumber);
                    }
                    // The conference entry is created only when a participant list exists. Each
                    // participant starts as a bare XsiCall holding just its id until the call list
                    // below supplies details.
                    Variant participants = conference.getSubValue(
                            "conferenceParticipantList/conferenceParticipant*", 3);
                    if (participants != null) {
                        xsiConference = new XsiConference();
                        xsiCallsMap.put(conferenceCallId, xsiConference);
                        List<Variant> conferenceParticipants = participants.getList();
                        for (Variant participant : conferenceParticipants) {
                            String callId = participant.getSubValue("callId").getString();
                            XsiCall conferenceParticipant = new XsiCall(callId);
                            conferenceParticipant.setCallControl(hasCallControlEndpoint);
                            xsiConference.addParticipant(conferenceParticipant);
                        }

                    }
                }
            }
        }

        // A snapshot without a call list releases all XSI state, even if a conference was just
        // stored.
        Variant calls = eventData.getSubValue("calls/call*", 3);
        if (calls == null) {
            releaseXsiCallLogic();
        } else {
            List<Variant> subscribedCalls = calls.getList();
            ArrayList<XsiCall> notMylineCalls = new ArrayList<XsiCall>();
            for (Variant call : subscribedCalls) {
                String callId = call.getSubValue("callId").getString();
                Variant endpoint = call.getSubValue("endpoint");
                // A call without its own endpoint counts only if it is a known conference
                // participant. Otherwise it waits in notMylineCalls until call control is known.
                if (endpoint == null) {
                    XsiCall xsiCall = extractCallDetails(call, callId);
                    // Matches the bare participant added above. updateParticipant then hands the
                    // conference the call with its full details.
                    if (xsiConference != null && xsiConference.hasParticipant(xsiCall)) {
                        xsiCall.setCallControl(hasCallControlEndpoint);
                        xsiConference.updateParticipant(xsiCall);
                        // The conference keeps the earliest participant answer time seen so far.
                        // For example, a conference value of 5,000 and a participant at 3,000 give
                        // 3,000, and a later participant at 4,000 leaves it at 3,000.
                        long conferenceAnswerTime = xsiConference.getAnswerTime();
                        long participantAnswerTime = xsiCall.getAnswerTime();
                        if (conferenceAnswerTime > participantAnswerTime) {
                            conferenceAnswerTime = participantAnswerTime;
                        }
                        xsiConference.setAnswerTime(conferenceAnswerTime);
                        xsiCallsMap.put(callId, xsiCall);
                    } else {
                        notMylineCalls.add(xsiCall);
                    }
                } else {
                    // A call with an endpoint is kept only when the address matches the own
                    // number. extractCallDetails then stores it and sets control from the endpoint
                    // type.
                    Variant callEndPoint = endpoint.getSubValue("address");
                    if (callEndPoint != null) {
                        String callEndPointNumber = callEndPoint.getString();
                        final MatchType result = PhoneNumberUtil.getInstance()
                                .isNumberMatch(ownNumber, callEndPointNumber);
                        boolean isMylineCall = !(MatchType.NO_MATCH.equals(result)
                                || (MatchType.NOT_A_NUMBER.equals(result)));
                        if (isMylineCall) {
                            XsiCall xsiCall = extractCallDetails(call, callEndPointNumber, callId);
                            if (xsiCall.hasCallControl()) {
                                hasCallControlEndpoint = true;
                            }
                        }
                    }
                }
            }
            // Set-aside calls enter the map, marked controlled, only when this device controls the
            // conference or some own-number call. Otherwise they are dropped.
            if (hasCallControlEndpoint) {
                for (XsiCall xsiCall : notMylineCalls) {
                    xsiCall.setCallControl(true);
                    xsiCallsMap.put(xsiCall.getCallId(), xsiCall);
                }
            }
            // Kept entries lead to slot selection. An empty map means nothing on this device and
            // leads to a full release.
            if (xsiCallsMap.isEmpty()) {
                releaseXsiCallLogic();
            } else {
                // Chooses the slots from the map, then tells the one-shot trigger listener that
                // XSI calls exist.
                setInitialCurrentAndBackgroundCall(xsiConference);
                onActiveXsiCall();
            }
        }
    }

    /**
     * With a conference, the conference becomes current; any call that is neither a participant
     * nor a conference then becomes current and moves the conference to background, and a later
     * such call replaces an earlier one. Without a conference, the first free call fills current
     * and the second fills background; a held current call, or else the earlier-answered one, goes
     * to background, and equal times favour the newer call. Further calls are logged and kept out
     * of the slots. Example: current answered at 2,000 and a new call at 1,000 put the new call in
     * background.
     */
    private void setInitialCurrentAndBackgroundCall(XsiConference conference) {
        boolean hasConference = conference != null;
        if (hasConference) {
            currentCall = conference;
        }
        Collection<XsiCall> confCalls = xsiCallsMap.values();
        for (XsiCall call : confCalls) {
            if (!call.equals(currentCall) && !call.equals(backgroundCall)) {
                if (hasConference) {
                    if (!conference.hasParticipant(call) && !call.isConference()) {
                        currentCall = call;
                        backgroundCall = conference;
                    }
                } else {
                    if (currentCall == null) {
                        currentCall = call;
                    } else if (backgroundCall == null) {
                        if (currentCall.isHeld()) {
                            backgroundCall = currentCall;
                            currentCall = call;
                        } else if (currentCall.getAnswerTime() > call.getAnswerTime()) {
                            backgroundCall = call;
                        } else {
                            backgroundCall = currentCall;
                            currentCall = call;
                        }
                    } else {
                        Log.d(TAG, SUB_TAG + "already have two calls - call is lost ");
                    }
                }
            }
        }
        initCallTimer(currentCall.getAnswerTime());
    }

    /**
     * Builds the call from the event, sets call control, stores it under its id in place of any
     * older entry, and points current or background at the new object when that slot's call equals
     * it. A null endpoint number means the own-number check was skipped because a controlled call
     * already exists, so control is granted. Otherwise the endpoint type decides, and an unknown
     * type leaves the call's control flag as constructed.
     */
    private XsiCall extractCallDetails(Variant call, String callEndPointNumber, String callId)
            throws TypeException {
        XsiCall xsiCall = extractCallDetails(call, callId);
        if (callEndPointNumber == null) {
            // endpoint check was skipped, the call is controlled from here
            xsiCall.setCallControl(true);
        } else {
            Variant typeVariant = call.getSubValue("endpoint").getSubValue("@args/type");
            String type = typeVariant.getString();
            if (ENDPOINT_MOBILITY.equals(type)) {
                xsiCall.setCallControl(CallSettings.getInstance().hasMobilityCallControl());
            } else if (ENDPOINT_ANYWHERE.equals(type)) {
                xsiCall.setCallControl(
                        CallSettings.getInstance().hasAnywhereCallControl(callEndPointNumber));
            }
        }
        xsiCallsMap.put(callId, xsiCall);
        if (currentCall != null && currentCall.equals(xsiCall)) {
            currentCall = xsiCall;
        } else if (backgroundCall != null && backgroundCall.equals(xsiCall)) {
            backgroundCall = xsiCall;
        }
        return xsiCall;
    }

    /**
     * Reads the remote party name and address, using empty strings when absent, plus the state and
     * optional answer time into a new XsiCall. It touches neither the map nor the slots.
     */
    private XsiCall extractCallDetails(Variant eventCall, String callId) throws TypeException {
        XsiCall xsiCall = new XsiCall(callId);
        // name
        Variant callerName = eventCall.getSubValue("remoteParty/name");
        if (callerName == null) {
            xsiCall.setName("");
        } else {
            xsiCall.setName(callerName.getString());
        }
        // address
        Variant callerAdress = eventCall.getSubValue("remoteParty/address");
        if (callerAdress == null) {
            xsiCall.setAddress("");
        } else {
            xsiCall.setAddress(callerAdress.getString());
        }
        // state

        String state = eventCall.getSubValue("state").getString();
        xsiCall.setState(state);
        Variant answerTime = eventCall.getSubValue("answerTime");
        if (answerTime != null) {
            xsiCall.setAnswerTime(answerTime.getInt());
        }
        return xsiCall;
    }

    /**
     * Toggles hold on the current call, using the conference requests when the current call is a
     * conference. With no current call, it releases everything.
     */
    public void toggleHold() {
        Log.d(TAG, SUB_TAG + "toggleHold");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else {
            if (currentCall.isConference()) {
                toggleConferenceHold();
            } else {
                toggleCallHold();
            }
        }
    }

    /**
     * Each callback moves to eventsPool before changing the conference's held flag. The UI is
     * notified of hold state whatever the result code.
     */
    private void toggleConferenceHold() {
        if (currentCall.isHeld()) {
            xsiManager.unholdConference(new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, Variant body) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            onConferenceResumed(code);
                        }
                    });
                }
            });
        } else {
            xsiManager.holdConference(new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, Variant body) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            onConferenceHeld(code);
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends talk to resume a held call and hold to hold an active one, keyed by the current call's
     * id. The local flag changes only on code 0, and a failure produces no UI update. The callback
     * acts on whichever call is current when it runs on eventsPool.
     */
    private void toggleCallHold() {
        if (currentCall.isHeld()) {
            xsiManager.talk(currentCall.getCallId(), new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant body) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, SUB_TAG + "resume onRequestFinished " + code + " " + body);
                            if (code == 0) {
                                currentCall.resume();
                                if (uiListener != null) {
                                    uiListener.onHoldStateChanged(currentCall);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant body) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, SUB_TAG + "hold onRequestFinished " + code + " " + body);
                            if (code == 0) {
                                currentCall.hold();
                                if (uiListener != null) {
                                    uiListener.onHoldStateChanged(currentCall);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Dials a number alongside the current call. A current conference goes through the
     * add-participant path. An active current call with call control is held first and dialing
     * continues in startNewCallHoldFinished; a held call, or one without control, dials at once.
     * On success the spinner stays up until a later call update, such as the originated event,
     * hides it.
     */
    public void startNewCall(final String number) {
        Log.d(TAG, SUB_TAG + "startNewCall");
        showBlockingSpinner(R.string.dialing);
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else {
            if (currentCall.isConference()) {
                startAddParticipantCall(number);
            } else {
                if (!currentCall.isHeld() && isCallControlEnabled()) {
                    xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
                        @Override
                        public void onRequestFinished(final int code, final Variant body) {
                            eventsPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    startNewCallHoldFinished(number, code, body);
                                }
                            });
                        }
                    });
                } else {
                    startNewCallAfterHold(number);
                }
            }
        }
    }

    /**
     * Both spinner helpers do nothing while no communication listener is set.
     */
    private void showBlockingSpinner(int messageId) {
        if (communicationEventsListener != null) {
            communicationEventsListener.showBlockingSpinner(messageId);
        }
    }

    private void hideBlockingSpinner() {
        if (communicationEventsListener != null) {
            communicationEventsListener.hideBlockingSpinner();
        }
    }

    /**
     * Holds the conference before dialing a new party, unless it is already held. The hold
     * callback calls startNewCallHoldFinished directly instead of through eventsPool, so that step
     * runs on the request's callback thread.
     */
    public void startAddParticipantCall(final String number) {
        showBlockingSpinner(R.string.conferencing);
        Log.d(TAG, SUB_TAG + "startAddParticipantCall");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else {
            if (currentCall.isHeld()) {
                startNewCallAfterHold(number);
            } else {
                xsiManager.holdConference(new IResultCallback() {
                    @Override
                    public void onRequestFinished(int code, Variant body) {
                        startNewCallHoldFinished(number, code, body);
                    }
                });
            }
        }
    }

    /**
     * Passes only the number to newCall, with every other argument null. Success adds nothing
     * here, because the dialed call enters the map only through later events. Failure shows a
     * toast and refreshes the UI, which clears the spinner.
     */
    private void startNewCallAfterHold(final String number) {
        Log.d(TAG, SUB_TAG + "startNewCallAfterHold");
        xsiManager.newCall(number, null, null, null, null, null, null, new IResultCallback() {
            @Override
            public void onRequestFinished(final int code, final Variant body) {
                eventsPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, SUB_TAG + "startNewCall onRequestFinished " + code + " " + body);
                        if (code != 0) {
                            BackgroundToast.show(app, app.getResources()
                                    .getString(R.string.operation_failed));
                            updateCallsOnUi();
                        }
                    }
                });
            }
        });
    }

    /**
     * Exchanges current and background. An active current call is held first, then the background
     * call is resumed, and the slots are swapped only after both requests succeed. A held current
     * call skips the hold step. With no background call, it only refreshes the UI to clear the
     * spinner.
     */
    public void swap() {
        showBlockingSpinner(R.string.swapping);
        Log.d(TAG, SUB_TAG + "swap");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else {
            if (backgroundCall == null) {
                onCallsUpdated();
            } else if (currentCall.isHeld()) {
                swapResumeBackgroundCall();
            } else {
                xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant body) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, SUB_TAG + "swap hold currentCall onRequestFinished "
                                        + code + " " + body);
                                if (code == 0) {
                                    currentCall.hold();
                                    if (uiListener != null) {
                                        uiListener.onHoldStateChanged(currentCall);
                                    }
                                    swapResumeBackgroundCall();
                                } else {
                                    BackgroundToast.show(app,
                                            app.getString(R.string.operation_failed));
                                    onCallsUpdated();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Joins the current call with the background call. If the background is a conference,
     * addParticipant adds the current call to it; otherwise consultTransfer connects the two
     * calls, and success releases all XSI state. backgroundCall must be set before this is called.
     */
    public void startTransferToBackgroundCall() {
        showBlockingSpinner(R.string.transferring);
        Log.d(TAG, SUB_TAG + "startTransferToBackgroundCall");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else {
            if (backgroundCall.isConference()) {
                addParticipant();
            } else {
                xsiManager.consultTransfer(currentCall.getCallId(), backgroundCall.getCallId(),
                        new IResultCallback() {
                            @Override
                            public void onRequestFinished(final int code, final Variant body) {
                                eventsPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, SUB_TAG + "attendedTransfer onRequestFinished "
                                                + code + " " + body);
                                        onTransferToBackgroundCallCompleted(code);
                                    }
                                });
                            }
                        });
            }
        }
    }

    /**
     * Blind-transfers the current call to a number. The id is captured before the request, so
     * completion ends that exact call even if the slots change meanwhile.
     */
    public void startDirectTransfer(final String number) {
        Log.d(TAG, SUB_TAG + "startDirectTransfer");
        showBlockingSpinner(R.string.transferring);
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else {
            final String transferedCallId = currentCall.getCallId();
            xsiManager.blindTransfer(transferedCallId, number, false, new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant body) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, SUB_TAG + "blindTransfer onRequestFinished " + code + " "
                                    + body);
                            onTransferCompleted(transferedCallId, code);
                        }
                    });
                }
            });
        }
    }

    /**
     * Asks the server to conference the current and background calls. On success it builds a local
     * XsiConference holding both, with the earlier answer time, stores it under XSI_CONFERENCE and
     * makes it the only occupied slot. Example: answer times 8,000 and 6,000 give 6,000, so the
     * clock counts from the older call. On failure the server error is shown as a toast and the
     * spinner is cleared.
     */
    public void merge() {
        showBlockingSpinner(R.string.merging);
        Log.d(TAG, SUB_TAG + "merge");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else {
            if (backgroundCall == null) {
                onCallsUpdated();
            } else {
                String[] calls = new String[2];
                calls[0] = currentCall.getCallId();
                calls[1] = backgroundCall.getCallId();
                xsiManager.startConference(calls, new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant body) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, SUB_TAG + "startConference onRequestFinished " + code
                                        + " " + body);
                                if (code == 0) {
                                    XsiConference conference = new XsiConference();
                                    conference.addParticipant(currentCall);
                                    conference.addParticipant(backgroundCall);
                                    long conferenceAnswerTime = currentCall.getAnswerTime();
                                    long participantAnswerTime = backgroundCall.getAnswerTime();
                                    if (conferenceAnswerTime > participantAnswerTime) {
                                        conferenceAnswerTime = participantAnswerTime;
                                    }
                                    conference.setAnswerTime(conferenceAnswerTime);
                                    xsiCallsMap.put("XSI_CONFERENCE", conference);
                                    backgroundCall = null;
                                    currentCall = conference;
                                    updateCallsOnUi();
                                } else {
                                    handleErrorCode(body);
                                    onCallsUpdated();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Adds the current call to the conference stored under XSI_CONFERENCE. On success the
     * background call moves to current and the background slot is cleared. A conference must
     * already be in the map when the request succeeds.
     */
    public void addParticipant() {
        showBlockingSpinner(R.string.conferencing);
        Log.d(TAG, SUB_TAG + "addParticipant");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else {
            xsiManager.addParticipantToConference(currentCall.getCallId(), new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant body) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, SUB_TAG + "addParticipant onRequestFinished " + code + " "
                                    + body);
                            if (code == 0) {
                                XsiConference conference = (XsiConference) xsiCallsMap
                                        .get("XSI_CONFERENCE");
                                conference.addParticipant(currentCall);
                                currentCall = backgroundCall;
                                backgroundCall = null;
                                updateCallsOnUi();

                            } else {
                                handleErrorCode(body);
                                onCallsUpdated();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Ends the whole conference when it is current, and otherwise releases the current call by id.
     * Completion goes through onEndCallFinished with the key to remove, which is the conference
     * key for a conference.
     */
    public void endCall() {
        showBlockingSpinner(R.string.ending);
        Log.d(TAG, SUB_TAG + "endCall");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else {
            if (currentCall.isConference()) {
                xsiManager.endConference(new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant body) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                onEndCallFinished("XSI_CONFERENCE", code, body);
                            }
                        });
                    }
                });
            } else {
                final String endedCallId = currentCall.getCallId();
                xsiManager.releaseCall(endedCallId, false, 0, new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant body) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                onEndCallFinished(endedCallId, code, body);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * False while no call is current. For a conference, it reports the conference object's own
     * flag.
     */
    public boolean isCallControlEnabled() {
        return currentCall != null ? currentCall.hasCallControl() : false;
    }

    public boolean hasCall() {
        return currentCall != null;
    }

    public boolean hasBackgroundCall() {
        return backgroundCall != null;
    }

    /**
     * Looks in the map rather than the slots, so a conference in the background counts too.
     */
    public boolean hasConference() {
        return xsiCallsMap.get("XSI_CONFERENCE") != null;
    }

    /**
     * Queries the server only while a phone call is in progress and no XSI call is current. A
     * successful answer may open the event channel through handleCalls; a non-zero code is dropped
     * without any UI change.
     */
    private void getCalls() {
        if (app.getPhoneCallStateHandler().isPhoneCallInProgress() && !hasCall()) {
            Log.d(TAG, SUB_TAG + "getCalls " + " class:" + toString() + " hash: " + hashCode());
            xsiManager.getCalls(new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant body) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, SUB_TAG + "getCalls onRequestFinished " + body);
                            if (code == 0) {
                                handleCalls(body);
                            }
                        }
                    });
                }
            });
        } else {
            Log.d(TAG, SUB_TAG + "getCalls return - no CS calls or already in xsi call" + " class:"
                    + toString() + " hash: " + hashCode());
        }
    }
    /**
     * Notifies the trigger listener once and then clears it, so later snapshots do not notify
     * again until a new listener is set.
     */
    private void onActiveXsiCall() {
        Log.d(TAG, SUB_TAG + "onActiveXsiCall");
        if (triggerUiListener != null) {
            Log.d(TAG, SUB_TAG + "notifyUI");
            triggerUiListener.onExistingXsiCalls();
            triggerUiListener = null;
        }
    }

    /**
     * When a call already exists and a trigger listener is set, the listener is told at once and
     * kept. Otherwise the server is queried, but only if the extended call control window is
     * enabled in configuration.
     */
    public void initXsiCallLogic() {
        Log.d(TAG, SUB_TAG + "initXsiCallLogic");
        if (hasCall() && triggerUiListener != null) {
            triggerUiListener.onExistingXsiCalls();
        } else {
            if (app.getUCConfiguration().isExtendedCallControlWindowEnabled()) {
                getCalls();
            }
        }
    }

    /**
     * Both network methods pass availability straight on to the manager.
     */
    public void internetAvailable() {
        xsiManager.networkAvailable();
    }

    public void internetUnavailable() {
        xsiManager.networkUnavailable();
    }

    /**
     * Resumes the background call. On success it marks that call active and swaps the slots, so
     * the call held before becomes background. On failure a toast is shown and the slots stay as
     * they were.
     */
    private void swapResumeBackgroundCall() {
        xsiManager.talk(backgroundCall.getCallId(), new IResultCallback() {
            @Override
            public void onRequestFinished(final int code, final Variant body) {
                eventsPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, SUB_TAG + "swap resume backgroundCall onRequestFinished " + code
                                + " " + body);
                        if (code == 0) {
                            backgroundCall.resume();
                            XsiCall tempCall = currentCall;
                            currentCall = backgroundCall;
                            backgroundCall = tempCall;
                            updateCallsOnUi();
                        } else {
                            BackgroundToast.show(app, app.getString(R.string.operation_failed));
                            onCallsUpdated();
                        }
                    }
                });
            }
        });
    }

    /**
     * Removes an ended id from the map and repairs the slots under endCallLock. Then one case
     * applies: a conference participant is dropped from the conference; an ended current call is
     * replaced by the background call, which is resumed if it is held and controlled; an ended
     * background call clears that slot; or, for any other id, the UI is told a waiting call ended.
     * An empty map then releases everything; otherwise the UI is refreshed.
     */
    private void onCallEnded(final String endedCallId) {
        Log.d(TAG, SUB_TAG + "callEnded " + endedCallId);
        endCallLock.lock();
        XsiConference xsiConference = (XsiConference) xsiCallsMap
                .get("XSI_CONFERENCE");
        // endedCall is null when the id was not in the map.
        XsiCall endedCall = xsiCallsMap.remove(endedCallId);
        // Ending the conference key also removes each participant's own entry, so no participant
        // outlives the conference in the map.
        if (xsiConference != null && endedCallId.equals("XSI_CONFERENCE")) {
            List<XsiCall> participants = xsiConference.getParticipants();
            for (XsiCall participant : participants) {
                xsiCallsMap.remove(participant.getCallId());
            }

        }
        // A participant ending leaves both slots alone, since the conference keeps its slot.
        if (xsiConference != null && xsiConference.hasParticipant(endedCall)) {
            Log.d(TAG, SUB_TAG + "callEnded confernece participant removed");
            xsiConference.removeParticipant(endedCall);
        } else if (currentCall != null && endedCallId.equals(currentCall.getCallId())) {
            // The background call moves up. With no background call, current becomes null.
            currentCall = backgroundCall;
            backgroundCall = null;
            if (currentCall != null) {
                Log.d(TAG, SUB_TAG + "callEnded currentCall ended, backgroundCall set to current");
                unholdBackgroundCallOnCallEnd();
            }
        } else if (backgroundCall != null && endedCallId.equals(backgroundCall.getCallId())) {
            Log.d(TAG, SUB_TAG + "callEnded backgroundCall ended");
            backgroundCall = null;
        } else {
            if (uiListener != null) {
                uiListener.onWaitingCallTerminated();
            }
        }
        // Any remaining entry keeps the UI open, even an entry that is in neither slot.
        if (xsiCallsMap.isEmpty()) {
            releaseXsiCallLogic();
        } else {
            updateCallsOnUi();
        }
        endCallLock.unlock();
    }

    /**
     * Resets to no XSI calls: clears the map and both slots, stops the clock, unsubscribes from
     * the event package when the channel status is non-zero, and, after hiding the spinner, tells
     * the communication listener that all calls ended. Calling it again with nothing tracked
     * repeats that notification.
     */
    public void releaseXsiCallLogic() {
        Log.d(TAG, SUB_TAG + "releaseXsiCallLogic");
        xsiCallsMap.clear();
        currentCall = null;
        backgroundCall = null;
        cancelCallTimer();
        // Status 0 counts as closed. handleCalls subscribes to the same package 2 only at status
        // 0, and this unsubscribes only when the status is non-zero.
        if (xsiManager.getEventChannelStatus() != 0) {
            Log.d(TAG, SUB_TAG + "close event channel");
            xsiManager.unregisterForEventPackage(2);
        }

        if (communicationEventsListener != null) {
            Log.d(TAG, SUB_TAG + "onAllCallsEnded close UI ");
            hideBlockingSpinner();
            communicationEventsListener.onCallEnded();
        }
    }

    /**
     * Final teardown: it removes the phone state listener first, so no later state change restarts
     * the logic, then releases all call state and finally the manager.
     */
    public void clearXsiCallLogic() {
        app.getPhoneCallStateHandler().removeListener(xsiPhoneStateListener);
        releaseXsiCallLogic();
        xsiManager.release();
    }

    /**
     * On success the transferred call is ended locally, which promotes the background call if the
     * transferred call was current.
     */
    private void onTransferCompleted(String transferedCallId, int code) {
        if (code == 0) {
            onCallEnded(transferedCallId);
        } else {
            BackgroundToast.show(app, app.getString(R.string.operation_failed));
            onCallsUpdated();
        }
    }

    /**
     * After the background call is promoted, it is resumed if it is held and this device has call
     * control; toggleCallHold sends talk for a held call.
     */
    private void unholdBackgroundCallOnCallEnd() {
        if (isCallControlEnabled() && currentCall.isHeld()) {
            toggleCallHold();
        }
    }

    /**
     * A completed consult transfer leaves no call on this device to track, so all state is
     * released.
     */
    private void onTransferToBackgroundCallCompleted(int code) {
        if (code == 0) {
            releaseXsiCallLogic();
        } else {
            BackgroundToast.show(app, app.getString(R.string.operation_failed));
            onCallsUpdated();
        }
    }

    /**
     * On failure it reads ErrorInfo/errorCode; the codes for no call or no conference present
     * count as success, and the call is removed locally. Any other code, including -1 when the
     * body cannot be read, shows the ending-failed toast and hides the spinner without changing
     * state.
     */
    private void onEndCallFinished(final String callId, int code, Variant body) {
        Log.d(TAG, SUB_TAG + "onEndCallFinished onRequestFinished " + code + " " + body);
        if (code == 0) {
            onCallEnded(callId);
        } else {
            long error = -1;
            try {
                error = body.getSubValue("ErrorInfo/errorCode", 1).getInt();
            } catch (Exception e) {
                Log.e(TAG, "onEndCallFinished exception", e);
            }
            if (error != NO_CALL_PRESENT && error != NO_CONFERENCE_PRESENT) {
                BackgroundToast.show(app, app.getString(R.string.ending_failed));
                hideBlockingSpinner();
            } else {
                // call already finished
                onCallEnded(callId);
            }
        }
    }

    /**
     * Marks the current call held and notifies the UI before dialing. On failure it shows a toast
     * and refreshes the UI, leaving the slots as they were.
     */
    private void startNewCallHoldFinished(final String number, int code, Variant body) {
        Log.d(TAG, SUB_TAG + "startNewCall hold currentCall onRequestFinished " + code + " "
                + body);
        if (code == 0) {
            currentCall.hold();
            if (uiListener != null) {
                uiListener.onHoldStateChanged(currentCall);
            }
            startNewCallAfterHold(number);
        } else {
            BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
            updateCallsOnUi();
        }
    }

    /**
     * Opens the event channel only when the response lists at least one call under Calls/call and
     * the channel status is 0. The path here starts with a capital C, unlike the call lists in
     * events.
     */
    private void handleCalls(Variant body) {
        Variant calls = body.getSubValue("Calls/call*", 3);
        if (calls != null) {
            // open event channel when there are calls
            if (xsiManager.getEventChannelStatus() == 0) {
                Log.d(TAG, SUB_TAG + "open event channel ");
                xsiManager.registerForEventPackage(2);
            }
        }
    }

    /**
     * Answers a call already in the map with talk. On success the answered call becomes current
     * and the previous current call moves to background, displacing any earlier background call.
     * An unknown id only refreshes the UI. The UI refresh runs on both success and failure, so the
     * spinner is cleared either way.
     */
    public void acceptWaitingCall(final String callId) {
        final XsiCall callToAnswer = xsiCallsMap.get(callId);
        if (callToAnswer == null) {
            updateCallsOnUi();
        } else {
            showBlockingSpinner(R.string.answering);
            xsiManager.talk(callId, new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant body) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, SUB_TAG + "acceptWaitingCall onRequestFinished " + code + " "
                                    + body);
                            if (code == 0) {
                                backgroundCall = currentCall;
                                currentCall = callToAnswer;
                            } else {
                                BackgroundToast.show(app, app.getResources().getString(
                                        R.string.operation_failed));
                            }
                            updateCallsOnUi();
                        }
                    });
                }
            });
        }
    }

    public void declineIncomingCall(String callId) {
        // Removed before the request is sent, so a repeated received event for this id is treated
        // as new rather than as known.
        xsiCallsMap.remove(callId);
        xsiManager.releaseCall(callId, true, 0, new IResultCallback() {
            @Override
            public void onRequestFinished(final int code, final Variant body) {
                eventsPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The UI refresh runs whatever result code the release returns.
                        updateCallsOnUi();
                    }
                });
            }
        });
    }

    /**
     * Shows exactly one toast: the message for a known error code, or the generic failure, which
     * also covers a null body, a missing code and any exception while reading it.
     */
    private void handleErrorCode(Variant body) {
        Log.d(TAG, SUB_TAG + "handleErrorCode data " + body);
        if (body == null) {
            BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
        } else {
            try {
                Variant errorCodeVariant = body.getSubValue("ErrorInfo/errorCode", 1);
                if (errorCodeVariant == null) {
                    BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
                } else {
                    long errorCode = errorCodeVariant.getInt();
                    if (errorCode == ALREADY_AT_MAX_PARTICIPANTS) {
                        BackgroundToast.show(app,
                                app.getResources().getString(R.string.bw_error_110649));
                    } else if (errorCode == BLOCKED_BY_SESION_ADMIN) {
                        BackgroundToast.show(app,
                                app.getResources().getString(R.string.bw_error_100026));
                    } else if (errorCode == BLOCKED_BY_ZONE_CALLING_RESTRICTIONS) {
                        BackgroundToast.show(app,
                                app.getResources().getString(R.string.bw_error_100022));
                    } else if (errorCode == EMERGENCY_CALL_PRESENT) {
                        BackgroundToast.show(app,
                                app.getResources().getString(R.string.bw_error_110581));
                    } else if (errorCode == NO_CONFERENCE_PRESENT) {
                        BackgroundToast.show(app,
                                app.getResources().getString(R.string.bw_error_110640));
                    } else if (errorCode == CALL_NOT_FOUND) {
                        BackgroundToast.show(app,
                                app.getResources().getString(R.string.bw_error_101002));
                    } else if (errorCode == CALL_ALREADY_IN_CONFERENCE) {
                        BackgroundToast.show(app,
                                app.getResources().getString(R.string.bw_error_110648));
                    } else {
                        BackgroundToast.show(app,
                                app.getResources().getString(R.string.operation_failed));
                    }
                }
            } catch (Exception e) {
                BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
                Log.e(TAG, "handleErrorCode exception", e);
            }
        }
    }

    /**
     * Does nothing when a conference is already in the map. For a conference on the own number
     * with a participant list, it builds the conference from participants already in the map,
     * applies the endpoint's call control to each one, and makes it the only occupied slot.
     * Participant ids not yet in the map are skipped.
     */
    private void onConferneceStarted(Variant eventData) throws TypeException {
        XsiConference xsiConference = (XsiConference) xsiCallsMap
                .get("XSI_CONFERENCE");
        if (xsiConference == null) {
            final String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(app);
            Variant conference = eventData.getSubValue("conference");
            boolean hasCallControlEndpoint = false;
            if (conference != null) {
                Variant conferenceAddressVariant = conference.getSubValue("endpoint/address");
                if (conferenceAddressVariant != null) {
                    Variant conferneceEndpointVariant = conference.getSubValue("endpoint");
                    String conferenceNumber = conferenceAddressVariant.getString();
                    final MatchType result = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber,
                            conferenceNumber);
                    boolean isMylineConference = !(MatchType.NO_MATCH.equals(result)
                            || (MatchType.NOT_A_NUMBER.equals(result)));
                    if (isMylineConference) {
                        Variant typeVariant = conferneceEndpointVariant.getSubValue("@args/type");
                        String type = typeVariant.getString();
                        if (ENDPOINT_MOBILITY.equals(type)) {
                            hasCallControlEndpoint = CallSettings.getInstance()
                                    .hasMobilityCallControl();
                        } else if (ENDPOINT_ANYWHERE.equals(type)) {
                            hasCallControlEndpoint = CallSettings.getInstance()
                                    .hasAnywhereCallControl(conferenceNumber);
                        }
                        Variant participants = conference.getSubValue(
                                "conferenceParticipantList/conferenceParticipant*", 3);
                        if (participants != null) {
                            xsiConference = new XsiConference();
                            // Starts at the current time and falls to the earliest participant
                            // answer time. Example: now 100,000 with participants at 40,000 and
                            // 70,000 gives 40,000.
                            long conferenceAnswerTime = System.currentTimeMillis();
                            List<Variant> conferenceParticipants = participants.getList();
                            for (Variant participant : conferenceParticipants) {
                                String callId = participant.getSubValue("callId").getString();
                                XsiCall xsiCall = xsiCallsMap.get(callId);
                                if (xsiCall != null) {
                                    long participantAnswerTime = xsiCall.getAnswerTime();
                                    if (conferenceAnswerTime > participantAnswerTime) {
                                        conferenceAnswerTime = participantAnswerTime;
                                    }
                                    xsiCall.setCallControl(hasCallControlEndpoint);
                                    xsiConference.addParticipant(xsiCall);
                                }
                            }
                            xsiConference.setAnswerTime(conferenceAnswerTime);
                            xsiCallsMap.put("XSI_CONFERENCE", xsiConference);
                            backgroundCall = null;
                            currentCall = xsiConference;
                            updateCallsOnUi();
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the current call resumed only on code 0, but the UI is told the hold state on every
     * code. A call must be current when the code is 0.
     */
    private void onConferenceResumed(int code) {
        Log.d(TAG, SUB_TAG + "onConferenceResumed " + code);
        if (code == 0) {
            currentCall.resume();
        }
        if (uiListener != null) {
            uiListener.onHoldStateChanged(currentCall);
        }
    }

    /**
     * Mirror of onConferenceResumed: marks the current call held only on code 0 and notifies the
     * UI on every code.
     */
    private void onConferenceHeld(int code) {
        Log.d(TAG, SUB_TAG + "onConferenceHeld " + code);
        if (code == 0) {
            currentCall.hold();
        }
        if (uiListener != null) {
            uiListener.onHoldStateChanged(currentCall);
        }
    }

    /**
     * Reconciles the stored conference with the server's participant list. A missing endpoint
     * address, or a conference not on the own number, ends the conference. Otherwise participants
     * missing from the list are removed, and listed ids that are in the map but not yet in the
     * conference are added; ids absent from the map are skipped.
     */
    private void onConferenceUpdated(Variant eventData) throws TypeException {
        XsiConference currentConfernece = (XsiConference) xsiCallsMap
                .get("XSI_CONFERENCE");
        if (currentConfernece != null) {
            final String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(app);
            Variant conference = eventData.getSubValue("conference");
            if (conference != null) {
                Variant conferenceAddressVariant = conference.getSubValue("endpoint/address");
                // A conference update with no endpoint address ends the conference and all its
                // participants.
                if (conferenceAddressVariant == null) {
                    onCallEnded("XSI_CONFERENCE");
                } else {
                    String conferenceNumber = conferenceAddressVariant.getString();
                    final MatchType result = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber,
                            conferenceNumber);
                    boolean isMylineConference = !(MatchType.NO_MATCH.equals(result)
                            || (MatchType.NOT_A_NUMBER.equals(result)));
                    if (!isMylineConference) {
                        onCallEnded("XSI_CONFERENCE");
                    } else {
                        Variant participants = conference.getSubValue(
                                "conferenceParticipantList/conferenceParticipant*", 3);
                        if (participants != null) {
                            List<Variant> conferenceParticipants = participants.getList();
                            ArrayList<String> participantsIds = new ArrayList<String>();
                            for (Variant participant : conferenceParticipants) {
                                String callId = participant.getSubValue("callId").getString();
                                participantsIds.add(callId);
                            }
                            List<XsiCall> stalledParticipants = currentConfernece.getParticipants();
                            for (XsiCall stalledParticipant : stalledParticipants) {
                                if (!participantsIds.contains(stalledParticipant.getCallId())) {
                                    currentConfernece.removeParticipant(stalledParticipant);
                                }
                            }
                            // Only calls already known in the map can join; a listed id with no
                            // entry waits for a later snapshot or update.
                            for (String participantId : participantsIds) {
                                XsiCall actualCallParticipant = xsiCallsMap.get(participantId);
                                if (actualCallParticipant != null
                                        && !currentConfernece.hasParticipant(actualCallParticipant)) {
                                    currentConfernece.addParticipant(actualCallParticipant);
                                }
                            }
                            updateCallsOnUi();
                        }
                    }
                }
            }
        }
    }

    /**
     * A conference reduced to one participant collapses into that call, which takes the
     * conference's slot: current if the conference was current, otherwise background. With any
     * other participant count, onCallEnded ends the conference and removes its participants.
     */
    private void onConferneceReleased() {
        XsiConference xsiConference = (XsiConference) xsiCallsMap
                .get("XSI_CONFERENCE");
        if (xsiConference != null) {
            List<XsiCall> participants = xsiConference.getParticipants();
            if (participants.size() == 1) { // conference with one participant
                xsiCallsMap.remove("XSI_CONFERENCE");
                if (xsiConference.equals(currentCall)) {
                    currentCall = participants.get(0);
                } else {
                    backgroundCall = participants.get(0);
                }
                updateCallsOnUi();
            } else { // end the conference and its participants
                onCallEnded("XSI_CONFERENCE");
            }
        }
    }

}
