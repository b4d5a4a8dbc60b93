/*
 * Holds XSI service and element name strings used for parsing, plus two lookups between feature
 * codes from Constants and names. featureNames maps human-readable feature names to codes for
 * getServiceCode, while getNameForType maps some codes back to the service name strings declared
 * here. The two directions do not cover the same codes: greetings and voice messages exist only in
 * getNameForType, while call waiting, call center and the call log codes exist only in
 * featureNames.
 */
package com.belrito.android.xsilibrary;

import java.util.HashMap;

/**
 * This is a class for storing xsi service names and codes, which are later used
 * for parsing.
 * 
 */
public class XsiServiceName
{
    /**
     * Values are case-sensitive and some differ only in case, e.g. COLLABORATE and
     * BROAD_WORKS_COLLABORATE, so comparisons against them must keep exact case.
     */
    public static final String VERSIONS = "Versions";
    public static final String DO_NOT_DISTURB = "DoNotDisturb";
    public static final String CALL_FORWARDING_ALWAYS = "CallForwardingAlways";
    public static final String CALL_FORWARDING_NO_ANSWER = "CallForwardingNoAnswer";
    public static final String CALL_FORWARDING_BUSY = "CallForwardingBusy";
    public static final String CALL_FORWARDING_NOT_REACHABLE = "CallForwardingNotReachable";
    public static final String REMOTE_OFFICE = "RemoteOffice";
    public static final String CALLING_LINE_ID_DELIVERY_BLOCKING = "CallingLineIDDeliveryBlocking";
    public static final String BROAD_WORKS_ANYWHERE = "BroadWorksAnywhere";
    public static final String BROAD_WORKS_MOBILITY = "BroadWorksMobility";
    public static final String SIM_RING_PERSONAL = "SimultaneousRingPersonal";
    public static final String CALL_WAITING = "CallWaiting";
    public static final String THIRD_PARTY_VOICE_MAIL_SUPPORT = "ThirdpartyVoiceMailSupport";
    public static final String VOICE_MESSAGES = "VoiceMessagingMessages";
    public static final String VOICE_MESSAGING = "VoiceMessaging";
    public static final String COLLABORATE = "Collaborate";
    /**
     * CALL_DETAILS and RETRIEVE_ALL_CALLS differ only by a trailing s.
     */
    public static final String CALL_DETAILS = "Call";
    public static final String BROAD_WORKS_COLLABORATE = "collaborate";
    /**
     * The only path-like value here, containing a slash after the collaborate segment.
     */
    public static final String BROAD_WORKS_COLLABORATE_ROOM = "collaborate/room";
    public static final String MAX_PARTICIPANTS = "maxParticipants";
    public static final String ROOMS = "rooms";
    public static final String ROOM = "room";
    public static final String ROOM_NAME = "name";
    public static final String ROOM_ID = "roomId";
    public static final String ROOM_TYPE = "roomType";
    /**
     * Constant names do not always match their values: BRIDGE_ADDRESS holds the string
     * phonenumber.
     */
    public static final String BRIDGE_ADDRESS = "phonenumber";
    public static final String BRIDGE_INFO = "bridgeInfo";
    public static final String BRIDGE_EXTENSION = "extension";
    public static final String BRIDGE_ID = "bridgeID";

    public static final String COLLABORATE_ROOM_INFO = "CollaborateRoomInfo";
    public static final String UNKNOWN = "Unknown";
    public static final String SECURITY_CLASSIFICATION = "SecurityClassification";
    public static final String SEQUENTIAL_RING = "SequentialRing";
    public static final String CALL_RECORDING = "CallRecording";
    public static final String CALL_CENTER = "callcenter";
    public static final String PERSONAL_ASSISTANT = "personalassistant";
    public static final String FAC = "FAC";
    public static final String PORTAL = "Portal";
    public static final String RETRIEVE_ALL_CALLS = "Calls";
    public static final String GREETINGS = "Greetings";
    public static final String MEET_ME_CONFERENCE = "meetmeconference";

    /**
     * Keys are display names, so a lookup must match spelling, spaces and hyphens exactly. The
     * three Call Center tiers share one code, so the map cannot be inverted to a single name. It
     * is built with double-brace initialization, which creates an anonymous HashMap subclass,
     * hence the serialVersionUID.
     */
    static final HashMap<String, Integer> featureNames = new HashMap<String, Integer>()
    {
        private static final long serialVersionUID = 2759054726481952459L;

        {
            put("Do Not Disturb", Constants.CALLCONFIG_MSG_DONOTDISTURB);
            put("Call Forwarding Always", Constants.CALLCONFIG_MSG_CALLFWDALWAYS);
            put("Call Forwarding No Answer", Constants.CALLCONFIG_MSG_CALLFWDNOANSWER);
            put("Call Forwarding Busy", Constants.CALLCONFIG_MSG_CALLFWDBUSY);
            put("Call Forwarding Not Reachable", Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE);
            put("Remote Office", Constants.CALLCONFIG_MSG_REMOTEOFFICE);
            put("Calling Line ID Delivery Blocking", Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING);
            put("BroadWorks Anywhere", Constants.CALLCONFIG_MSG_BROADWORKSANYWHERE);
            put("BroadWorks Mobility", Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY);
            put("Simultaneous Ring Personal", Constants.CALLCONFIG_MSG_SIMRINGPERSONAL);
            put("Call Waiting", Constants.CALLCONFIG_MSG_CALLWAITING);
            put("Third-Party Voice Mail Support", Constants.THIRD_PARTY_VOICE_MESSAGE_SUPPORT);
            put("Voice Messaging User", Constants.CALLCONFIG_MSG_VOICE_MESSAGING);
            put("Call Recording", Constants.CALLCONFIG_CALL_RECORDING);
            put("Client License 19", Constants.CALLCONFIG_MSG_LICENSE19);
            put("Sequential Ring", Constants.CALLCONFIG_MSG_SEQRING);
            put("Call Center - Basic", Constants.CALLCONFIG_MSG_CALLCENTER);
            put("Call Center - Standard", Constants.CALLCONFIG_MSG_CALLCENTER);
            put("Call Center - Premium", Constants.CALLCONFIG_MSG_CALLCENTER);
            put("Basic Call Logs", Constants.CALLCONFIG_MSG_BASICCALLLOGS);
            put("Enhanced Call Logs", Constants.CALLCONFIG_MSG_ENHANCEDCALLLOGS);
            put("Personal Assistant", Constants.CALLCONFIG_MSG_PERSONAL_ASSISTANT);
        }
    };

    /**
     * Chained conditionals map a code to a service name string; any code without a branch, such as
     * 212 for call waiting or 401, yields UNKNOWN. Example: 214 returns VoiceMessaging and 220
     * returns Greetings.
     */
    public static String getNameForType(int type)
    {
        return type == Constants.CALLCONFIG_MSG_DONOTDISTURB ? DO_NOT_DISTURB :
               type == Constants.CALLCONFIG_MSG_CALLFWDALWAYS ? CALL_FORWARDING_ALWAYS :
               type == Constants.CALLCONFIG_MSG_CALLFWDNOANSWER ? CALL_FORWARDING_NO_ANSWER :
               type == Constants.CALLCONFIG_MSG_CALLFWDBUSY ? CALL_FORWARDING_BUSY :
               type == Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE ? CALL_FORWARDING_NOT_REACHABLE :
               type == Constants.CALLCONFIG_MSG_REMOTEOFFICE ? REMOTE_OFFICE :
               type == Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING ? CALLING_LINE_ID_DELIVERY_BLOCKING :
               type == Constants.CALLCONFIG_MSG_VOICE_MESSAGING ? VOICE_MESSAGING :
                       type == Constants.CALLCONFIG_MSG_VOICE_GREETINGS ? GREETINGS :
                               type == Constants.CALLCONFIG_MSG_VOICE_MESSAGES ? VOICE_MESSAGES :
               type == Constants.THIRD_PARTY_VOICE_MESSAGE_SUPPORT ? THIRD_PARTY_VOICE_MAIL_SUPPORT :
                                       type == Constants.CALLCONFIG_MSG_PERSONAL_ASSISTANT ? PERSONAL_ASSISTANT :
                                               UNKNOWN;
    }

    /**
     * Returns the code for an exact display name, or null when the name has no entry, e.g. Call
     * Center - Premium gives 216. Callers must check for null before unboxing the Integer.
     */
    public static Integer getServiceCode(String service)
    {
        return featureNames.get(service);
    }
}
