/*
 * Wraps a native XSI client: the static block loads the REST and XSI libraries, the constructor
 * creates the native instance, and nearly every operation is a native method that reports through
 * an IResultCallback or an IXsiEventCallback. Call, conference, room and transfer actions each
 * return a boolean from the native side. The only Java-side logic flattens push notification
 * tokens into arrays for a private native overload. An instance exists only after native
 * initialization succeeds, and release frees its native structures.
 */
package com.belrito.xsicore;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The <code>XsiManager</code> is used to interact with the XSI interface 
 */
public class XsiManager {
	public final static int ECS_NOT_INITIALIZED = 0;
	public final static int ECS_INITIALAZING = 1;
	public final static int ECS_INITIALIZED = 2;

	// native instance pointer, managed by the native library
	private long m_handle;
	
    static {
        // Both libraries load when the class first initializes; a missing library makes that fail
        // with UnsatisfiedLinkError, so no XsiManager can be created.
        System.loadLibrary("REST");
        System.loadLibrary("XSI");
        // Constructs a Variant once per class load and keeps no reference to it.
        new Variant();
    }

    /**
     * Has an empty body, so calling it does nothing beyond triggering the static block if the
     * class is not yet initialized.
     */
    public static void debugHelper()
    {    
    }
    
    /**
     * Pairs a token name with its list of event names; the constructor stores the given list
     * reference itself, so later changes to that list show through.
     */
    public static class PushNotificationToken {
        public String m_name;
        public List<String> m_notificationEvents;
        public PushNotificationToken() {}
        public PushNotificationToken(String name, List<String> notificationEvents) {
            m_name = name;
            m_notificationEvents = notificationEvents;
        }
    }
    
    /**
     * Native initialize internal structures
     * @param params {@link XsiSettings}
     * @throws Exception when <code>xsi</code> was not initialized
     */
    public XsiManager(XsiSettings params) throws Exception
    {
        // initInstance runs before any other native call on this object; if it reports false, the
        // constructor throws, so a caller never holds an uninitialized manager.
        if (!initInstance(params)) {
            throw new Exception("Can't initilize the XsiManager");
        }
    }
    
    /**
     * Release XsiManager internal structures
     */
    public native void release();
    /**
     * Returns an int status computed natively, with no Java-side mapping of the value.
     */
    public native int getEventChannelStatus();
    
    /** register XSI event channel callback*/
    public native void registerEventChannelCallback(IXsiEventCallback callback);
    
    /** unregister XSI event channel callback*/
    public native void unregisterEventChannelCallback(IXsiEventCallback callback);
    
    /** register Event Package for event handling/subscription*/
    public native boolean registerForEventPackage(int eventPackage);
    
    /** unregister Event Package for event handling*/
    public native boolean unregisterForEventPackage(int eventPackage);
    
    /** indicate that this user use the event package*/
    public native boolean isEventPackageRegistered(int eventPackage);
    
    /**
     * This method requests the list of supported Actions by the Xsi server
     */
    public native boolean getActionVersions(IResultCallback callback);
    
    /**
     * Call this function when network become accessible
     */
    public native void networkAvailable();
    
    /**
     * Call this function when network become unaccessible
     */
    public native void networkUnavailable();
    
    /**
     * Flattens the tokens for the native overload: names gets one entry per token, and events gets
     * each token's events followed by a null. For tokens A with [e1, e2] and B with [e3], names is
     * [A, B] and events is [e1, e2, null, e3, null].
     */
    public boolean newPushNotificationRegistration(String applicationId, String applicationVersion, String registrationId,
                            String deviceOSType, String deviceOSVersion,
                            PushNotificationToken[] tokens, IResultCallback callback)
    {
        // Stays false when tokens is null or empty; then no native call is made and the callback
        // is never passed on.
        boolean retValue = false;
        if (tokens != null && tokens.length > 0) {
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> events = new ArrayList<String>();
            for (int i = 0; i < tokens.length; i++) {
                names.add(tokens[i].m_name);
                events.addAll(tokens[i].m_notificationEvents);
                // null separates the event lists of consecutive tokens
                events.add(null);
            }
            
            // toArray yields Object[], which matches the private overload's parameter types, so
            // this call binds to the native method rather than recursing.
            retValue = newPushNotificationRegistration(applicationId, applicationVersion, registrationId, deviceOSType, 
                            deviceOSVersion, names.toArray(), events.toArray(), callback);
        }
        return retValue;
    }
    
    public native boolean deletePushNotificationRegistration(String username, String appId,
            IResultCallback callback);
    
    public native boolean getCalls(IResultCallback callback);
    
    public native boolean getCallDetails(String callId,boolean isRemotePartyDetailsRequested, IResultCallback callback);
    
    public native boolean newCall(String callerId, String callerName, String callerUserId,
            String calleeId, String calleeName, String calleeUserId, String shared_call_lines,
            IResultCallback callback);
    
    public native boolean talk(String userName, IResultCallback callback);
    
    public native boolean parkRetrieve(String userName,String exten, String call, IResultCallback callback);
    
    public native boolean releaseCall(String callId,boolean isAnyPassed,int callIdPassed,IResultCallback callback);
    
    private native boolean initInstance(XsiSettings params);
    public native boolean startConference(String participants[],IResultCallback callback);
    public native boolean addParticipantToConference(String userAddress,IResultCallback callback);
    public native boolean endConference(IResultCallback callback);
    public native boolean holdConference(IResultCallback callback);
    public native boolean unholdConference(IResultCallback callback);
    public native boolean hold(String address,IResultCallback callback);
    public native boolean retrieveConferenceDetails(IResultCallback callback);
    
    // roomReservation
    public native boolean retrieveRoomParticipants(String roomId,IResultCallback callback);
    public native boolean removeRoomParticipants(String roomId,IResultCallback callback);
    public native boolean removeParticipantFromRoom(String roomId,String participantId,IResultCallback callback);
    
    // call retrive, park retrive, consult transfer, blind transfer, transfer allowed
    public native boolean getPrimaryOrSharedCallAppearanceLocation(String callId, IResultCallback callback);
    public native boolean allowTermination(String callId, boolean terminationAllowed,IResultCallback callback);
    public native boolean consultTransfer(String fromCallId, String toCallId,IResultCallback callback);
    public native boolean blindTransfer(String fromCallId, String toCallId, boolean isTransferAllowed,IResultCallback callback);
    public native boolean callRetrieve(String fromCallId, String toCallId,IResultCallback callback);
    
    /**
     * Receives the arrays built by the public overload; the public method's first five strings and
     * its callback arrive in the same order, unchanged.
     */
    private native boolean newPushNotificationRegistration(
            String username,
            String appId,
            String deviceToken,
            String clientDeviceType,
            String clientDeviceOSVersion,
            Object[] tokenNames,
            Object[] notificationEvents,
            IResultCallback callback);
    
}
