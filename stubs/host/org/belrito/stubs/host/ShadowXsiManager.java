// Stand-in, on the Robolectric host, for the maker's native XSI library (REST and XSI, behind
// XsiManager's native methods): the XSI event channel and the call-control actions. Like the
// BroadWorks server behind it, it keeps each user's calls (on this phone's number, or on the
// phone that called an IMRN; each endpoint of the type the user's services give it) and push registrations, answers each action through its
// IResultCallback and reports what changed as XSI events through IXsiEventCallback, in order,
// on the library's own thread, while the event channel is open. It is one server with the XSI
// stand-in (XsiStandInServer): calls made over that server's HTTP (new call, call back) are kept
// and reported here too, and calls placed here are listed in the user's call logs there.
package org.belrito.stubs.host;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.xsicore.IXsiEventCallback;
import com.belrito.xsicore.XsiEventPackages;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;

import org.belrito.stubs.xsi.XsiStandInServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(XsiManager.class)
public class ShadowXsiManager {

    private static final int CALL_NOT_FOUND = 101002;
    private static final int NO_CONFERENCE_PRESENT = 110640;

    /** One call as the server keeps it. */
    private static class XsiCall {
        final String callId;
        final String address;
        String endpoint;   // the phone it is on; null: this phone
        String state = "Alerting";
        long answerTime;

        XsiCall(String callId, String address) {
            this.callId = callId;
            this.address = address;
        }
    }

    /** What the server keeps for one user. */
    private static class User {
        final Map<String, XsiCall> calls = new LinkedHashMap<String, XsiCall>();
        final List<String> conference = new ArrayList<String>();
        boolean conferenceHeld;
        final Map<String, Object[]> pushRegistrations = new HashMap<String, Object[]>();
        int nextCallId = 1;
    }

    private static final Map<String, User> users = new HashMap<String, User>();
    private static final List<ShadowXsiManager> managers = new CopyOnWriteArrayList<ShadowXsiManager>();
    private static ExecutorService libraryThread = Executors.newSingleThreadExecutor();

    private XsiSettings settings;
    private final List<IXsiEventCallback> callbacks = new CopyOnWriteArrayList<IXsiEventCallback>();
    private final Set<Integer> eventPackages = new HashSet<Integer>();
    private int channelStatus = XsiManager.ECS_NOT_INITIALIZED;
    private boolean networkAvailable = true;

    @Resetter
    public static synchronized void reset() {
        users.clear();
        managers.clear();
    }

    private User user() {
        return user(settings.getUserName() != null ? settings.getUserName() : "");
    }

    private static User user(String name) {
        synchronized (ShadowXsiManager.class) {
            User user = users.get(name);
            if (user == null) {
                user = new User();
                users.put(name, user);
            }
            return user;
        }
    }

    /**
     * A call the XSI server made (over its HTTP: new call, call back; or to an IMRN's called party), on the phone
     * at endpoint (null: this phone): kept, originated and answered.
     */
    public static void callMadeOverHttp(String userName, String callId, String address, String endpoint) {
        XsiCall call = new XsiCall(callId, address);
        call.endpoint = endpoint;
        synchronized (ShadowXsiManager.class) {
            user(userName).calls.put(callId, call);
        }
        report(userName, "xsi:CallOriginatedEvent", call);
        synchronized (ShadowXsiManager.class) {
            call.state = "Active";
            call.answerTime = System.currentTimeMillis();
        }
        report(userName, "xsi:CallAnsweredEvent", call);
    }

    /** A far end's call for the user, alerting on the phone of the user's call in progress (none: this phone). */
    public static void callReceived(String userName, String callId, String address) {
        XsiCall call = new XsiCall(callId, address);
        synchronized (ShadowXsiManager.class) {
            for (XsiCall other : user(userName).calls.values()) {
                call.endpoint = other.endpoint;
            }
            user(userName).calls.put(callId, call);
        }
        report(userName, "xsi:CallReceivedEvent", call);
    }

    /** A call the XSI server released over its HTTP. */
    public static void callReleasedOverHttp(String userName, String callId) {
        XsiCall call;
        synchronized (ShadowXsiManager.class) {
            call = user(userName).calls.remove(callId);
            user(userName).conference.remove(callId);
        }
        if (call != null) {
            call.state = "Released";
            report(userName, "xsi:CallReleasedEvent", call);
        }
    }

    private static void post(Runnable runnable) {
        synchronized (ShadowXsiManager.class) {
            if (libraryThread.isShutdown()) {
                libraryThread = Executors.newSingleThreadExecutor();
            }
            libraryThread.execute(runnable);
        }
    }

    private boolean answer(final IResultCallback callback, final int code, final Variant body) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onRequestFinished(code, body);
                }
            });
        }
        return true;
    }

    private boolean ok(IResultCallback callback) {
        if (!networkAvailable) {
            return answer(callback, IResultCallback.CODE_NETWORK_ERROR, new Variant());
        }
        return answer(callback, IResultCallback.CODE_SUCESS, new Variant());
    }

    private boolean error(IResultCallback callback, int errorCode) {
        Variant errorInfo = map("errorCode", new Variant(errorCode));
        return answer(callback, IResultCallback.CODE_SERVER_ERROR, map("ErrorInfo", errorInfo));
    }

    private static Variant map(Object... namesAndValues) {
        HashMap<String, List<Variant>> map = new HashMap<String, List<Variant>>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            List<Variant> values = new ArrayList<Variant>();
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    values.add((Variant) item);
                }
            } else {
                values.add((Variant) value);
            }
            map.put((String) namesAndValues[i], values);
        }
        return new Variant(map);
    }

    private static Variant callVariant(String userName, XsiCall call) {
        String ownNumber;
        try {
            ownNumber = ((TelephonyManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            ownNumber = null;
        }
        if (call.endpoint != null) {
            ownNumber = call.endpoint;
        }
        Variant endpoint = map("address", new Variant(ownNumber != null ? ownNumber : ""),
                "@args", map("type", new Variant(XsiStandInServer.endpointType(userName, ownNumber))));
        Variant remoteParty = map("address", new Variant(call.address));
        if (call.answerTime > 0) {
            return map("callId", new Variant(call.callId), "state", new Variant(call.state),
                    "remoteParty", remoteParty, "endpoint", endpoint, "answerTime", new Variant(call.answerTime));
        }
        return map("callId", new Variant(call.callId), "state", new Variant(call.state),
                "remoteParty", remoteParty, "endpoint", endpoint);
    }

    /** Reports an event of one of the user's calls to every open channel of the user. */
    private void report(String eventName, XsiCall call) {
        report(settings.getUserName(), eventName, call);
    }

    /** The event is made only when the user has an open channel (the server also runs without the host). */
    private static void report(String userName, String eventName, XsiCall call) {
        for (ShadowXsiManager manager : managers) {
            if (manager.channelStatus == XsiManager.ECS_INITIALIZED && userName != null
                    && userName.equals(manager.settings.getUserName())) {
                report(userName, eventName, map("call", callVariant(userName, call)));
                return;
            }
        }
    }

    private static void report(final String userName, final String eventName, final Variant event) {
        for (final ShadowXsiManager manager : managers) {
            if (manager.channelStatus == XsiManager.ECS_INITIALIZED && userName != null
                    && userName.equals(manager.settings.getUserName())) {
                for (final IXsiEventCallback callback : manager.callbacks) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onEventReceived(eventName, event);
                        }
                    });
                }
            }
        }
    }

    // the instance and its event channel

    @Implementation
    protected boolean initInstance(XsiSettings params) {
        if (params == null) {
            return false;
        }
        settings = params;
        managers.add(this);
        return true;
    }

    @Implementation
    protected void release() {
        closeChannel();
        eventPackages.clear();
        callbacks.clear();
        managers.remove(this);
    }

    @Implementation
    protected int getEventChannelStatus() {
        return channelStatus;
    }

    @Implementation
    protected void registerEventChannelCallback(IXsiEventCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Implementation
    protected void unregisterEventChannelCallback(IXsiEventCallback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected boolean registerForEventPackage(int eventPackage) {
        eventPackages.add(eventPackage);
        if (channelStatus == XsiManager.ECS_NOT_INITIALIZED) {
            if (!networkAvailable) {
                for (final IXsiEventCallback callback : callbacks) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onEventChannelOpenFailed();
                        }
                    });
                }
                return false;
            }
            channelStatus = XsiManager.ECS_INITIALIZED;
            for (final IXsiEventCallback callback : callbacks) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onEventChannelOpened();
                    }
                });
            }
        }
        if (eventPackage == XsiEventPackages.ADVANCED_CALL) {
            // a new subscription starts with the calls the user has now
            List<Variant> calls = new ArrayList<Variant>();
            synchronized (ShadowXsiManager.class) {
                for (XsiCall call : user().calls.values()) {
                    calls.add(callVariant(settings.getUserName(), call));
                }
            }
            final Variant event = calls.isEmpty() ? map("calls", map()) : map("calls", map("call", calls));
            for (final IXsiEventCallback callback : callbacks) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onEventReceived("xsi:CallSubscriptionEvent", event);
                    }
                });
            }
        }
        return true;
    }

    @Implementation
    protected boolean unregisterForEventPackage(int eventPackage) {
        boolean removed = eventPackages.remove(eventPackage);
        if (eventPackages.isEmpty()) {
            closeChannel();
        }
        return removed;
    }

    private void closeChannel() {
        if (channelStatus != XsiManager.ECS_NOT_INITIALIZED) {
            channelStatus = XsiManager.ECS_NOT_INITIALIZED;
            for (final IXsiEventCallback callback : callbacks) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onEventChannelClosed();
                    }
                });
            }
        }
    }

    @Implementation
    protected boolean isEventPackageRegistered(int eventPackage) {
        return eventPackages.contains(eventPackage);
    }

    @Implementation
    protected void networkAvailable() {
        networkAvailable = true;
    }

    @Implementation
    protected void networkUnavailable() {
        networkAvailable = false;
        closeChannel();
    }

    @Implementation
    protected boolean getActionVersions(IResultCallback callback) {
        return answer(callback, IResultCallback.CODE_SUCESS,
                map("Versions", map("version", Arrays.asList(new Variant("v2.0")))));
    }

    // push registrations

    @Implementation
    protected boolean newPushNotificationRegistration(String applicationId, String applicationVersion,
            String registrationId, String deviceOSType, String deviceOSVersion, Object[] tokenNames,
            Object[] notificationEvents, IResultCallback callback) {
        synchronized (ShadowXsiManager.class) {
            user().pushRegistrations.put(registrationId, tokenNames);
        }
        return ok(callback);
    }

    @Implementation
    protected boolean deletePushNotificationRegistration(String registrationId, String appId, IResultCallback callback) {
        synchronized (ShadowXsiManager.class) {
            if (user().pushRegistrations.remove(registrationId) == null) {
                return error(callback, CALL_NOT_FOUND);
            }
        }
        return ok(callback);
    }

    @Implementation
    protected boolean allowTermination(String callId, boolean terminationAllowed, IResultCallback callback) {
        return ok(callback);
    }

    // calls

    @Implementation
    protected boolean getCalls(IResultCallback callback) {
        List<Variant> calls = new ArrayList<Variant>();
        synchronized (ShadowXsiManager.class) {
            for (XsiCall call : user().calls.values()) {
                calls.add(map("callId", new Variant(call.callId)));
            }
        }
        return answer(callback, IResultCallback.CODE_SUCESS, calls.isEmpty() ? map("Calls", map())
                : map("Calls", map("call", calls)));
    }

    @Implementation
    protected boolean getCallDetails(String callId, boolean isRemotePartyDetailsRequested, IResultCallback callback) {
        XsiCall call;
        synchronized (ShadowXsiManager.class) {
            call = user().calls.get(callId);
        }
        if (call == null) {
            return error(callback, CALL_NOT_FOUND);
        }
        return answer(callback, IResultCallback.CODE_SUCESS, map("Call", callVariant(settings.getUserName(), call)));
    }

    @Implementation
    protected boolean newCall(String callerId, String callerName, String callerUserId, String calleeId,
            String calleeName, String calleeUserId, String sharedCallLines, IResultCallback callback) {
        String address = calleeId != null ? calleeId : callerId;
        if (address == null || address.length() == 0) {
            return error(callback, CALL_NOT_FOUND);
        }
        XsiCall call;
        synchronized (ShadowXsiManager.class) {
            User user = user();
            call = new XsiCall("callhalf-" + user.nextCallId++ + ":0", address);
            user.calls.put(call.callId, call);
        }
        answer(callback, IResultCallback.CODE_SUCESS, map("CallStartInfo", map("callId", new Variant(call.callId))));
        XsiStandInServer.recordCall(settings.getUserName(), "placed", address, null);
        report("xsi:CallOriginatedEvent", call);
        // the far end answers
        synchronized (ShadowXsiManager.class) {
            call.state = "Active";
            call.answerTime = System.currentTimeMillis();
        }
        report("xsi:CallAnsweredEvent", call);
        return true;
    }

    @Implementation
    protected boolean hold(String callId, IResultCallback callback) {
        return setState(callId, "Held", "xsi:CallHeldEvent", callback);
    }

    @Implementation
    protected boolean talk(String callId, IResultCallback callback) {
        return setState(callId, "Active", "xsi:CallRetrievedEvent", callback);
    }

    private boolean setState(String callId, String state, String eventName, IResultCallback callback) {
        XsiCall call;
        List<XsiCall> held = new ArrayList<XsiCall>();
        synchronized (ShadowXsiManager.class) {
            call = user().calls.get(callId);
            if (call != null && "Alerting".equals(call.state) && "Active".equals(state)) {
                // answering a waiting call holds the user's call in progress
                for (XsiCall other : user().calls.values()) {
                    if (other != call && "Active".equals(other.state) && !user().conference.contains(other.callId)) {
                        other.state = "Held";
                        held.add(other);
                    }
                }
            }
            if (call != null) {
                call.state = state;
                if (call.answerTime == 0) {
                    call.answerTime = System.currentTimeMillis();
                }
            }
        }
        if (call == null) {
            return error(callback, CALL_NOT_FOUND);
        }
        ok(callback);
        for (XsiCall other : held) {
            report("xsi:CallHeldEvent", other);
        }
        report(eventName, call);
        return true;
    }

    @Implementation
    protected boolean releaseCall(String callId, boolean isAnyPassed, int callIdPassed, IResultCallback callback) {
        if (!release(callId)) {
            return error(callback, CALL_NOT_FOUND);
        }
        return ok(callback);
    }

    private boolean release(String callId) {
        XsiCall call;
        synchronized (ShadowXsiManager.class) {
            User user = user();
            call = user.calls.remove(callId);
            user.conference.remove(callId);
        }
        if (call == null) {
            return false;
        }
        XsiStandInServer.endCall(settings.getUserName(), callId);
        call.state = "Released";
        report("xsi:CallReleasedEvent", call);
        return true;
    }

    @Implementation
    protected boolean blindTransfer(String fromCallId, String toCallId, boolean isTransferAllowed, IResultCallback callback) {
        return releaseCall(fromCallId, false, 0, callback);
    }

    @Implementation
    protected boolean consultTransfer(String fromCallId, String toCallId, IResultCallback callback) {
        boolean known;
        synchronized (ShadowXsiManager.class) {
            known = user().calls.containsKey(fromCallId) && user().calls.containsKey(toCallId);
        }
        if (!known) {
            return error(callback, CALL_NOT_FOUND);
        }
        release(fromCallId);
        release(toCallId);
        return ok(callback);
    }

    @Implementation
    protected boolean callRetrieve(String fromCallId, String toCallId, IResultCallback callback) {
        return talk(fromCallId, callback);
    }

    @Implementation
    protected boolean parkRetrieve(String userName, String exten, String call, IResultCallback callback) {
        return ok(callback);
    }

    @Implementation
    protected boolean getPrimaryOrSharedCallAppearanceLocation(String callId, IResultCallback callback) {
        return getCallDetails(callId, false, callback);
    }

    // conferences

    @Implementation
    protected boolean startConference(String[] participants, IResultCallback callback) {
        synchronized (ShadowXsiManager.class) {
            User user = user();
            for (String participant : participants) {
                if (!user.calls.containsKey(participant)) {
                    return error(callback, CALL_NOT_FOUND);
                }
            }
            user.conference.clear();
            user.conference.addAll(Arrays.asList(participants));
            user.conferenceHeld = false;
            for (String participant : participants) {
                user.calls.get(participant).state = "Active";
            }
        }
        return ok(callback);
    }

    @Implementation
    protected boolean addParticipantToConference(String userAddress, IResultCallback callback) {
        synchronized (ShadowXsiManager.class) {
            User user = user();
            if (user.conference.isEmpty()) {
                return error(callback, NO_CONFERENCE_PRESENT);
            }
            if (!user.calls.containsKey(userAddress)) {
                return error(callback, CALL_NOT_FOUND);
            }
            user.conference.add(userAddress);
        }
        return ok(callback);
    }

    @Implementation
    protected boolean endConference(IResultCallback callback) {
        List<String> participants;
        synchronized (ShadowXsiManager.class) {
            participants = new ArrayList<String>(user().conference);
        }
        if (participants.isEmpty()) {
            return error(callback, NO_CONFERENCE_PRESENT);
        }
        for (String participant : participants) {
            release(participant);
        }
        return ok(callback);
    }

    @Implementation
    protected boolean holdConference(IResultCallback callback) {
        return setConferenceHeld(true, callback);
    }

    @Implementation
    protected boolean unholdConference(IResultCallback callback) {
        return setConferenceHeld(false, callback);
    }

    private boolean setConferenceHeld(boolean held, IResultCallback callback) {
        synchronized (ShadowXsiManager.class) {
            User user = user();
            if (user.conference.isEmpty()) {
                return error(callback, NO_CONFERENCE_PRESENT);
            }
            user.conferenceHeld = held;
        }
        return ok(callback);
    }

    @Implementation
    protected boolean retrieveConferenceDetails(IResultCallback callback) {
        List<Variant> participants = new ArrayList<Variant>();
        synchronized (ShadowXsiManager.class) {
            for (String callId : user().conference) {
                participants.add(map("callId", new Variant(callId)));
            }
        }
        if (participants.isEmpty()) {
            return error(callback, NO_CONFERENCE_PRESENT);
        }
        return answer(callback, IResultCallback.CODE_SUCESS, map("Conference",
                map("conferenceParticipantList", map("conferenceParticipant", participants))));
    }

    // room reservations: the rooms are served by the XMPP server, the library only forwards

    @Implementation
    protected boolean retrieveRoomParticipants(String roomId, IResultCallback callback) {
        return ok(callback);
    }

    @Implementation
    protected boolean removeRoomParticipants(String roomId, IResultCallback callback) {
        return ok(callback);
    }

    @Implementation
    protected boolean removeParticipantFromRoom(String roomId, String participantId, IResultCallback callback) {
        return ok(callback);
    }
}
