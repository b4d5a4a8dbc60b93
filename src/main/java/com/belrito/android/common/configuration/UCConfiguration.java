/*
 * Keeps the configuration settings as trimmed strings in one map, filled through the
 * package-private put and add methods and read through typed getters. Most getters pass a key and
 * a default to one of the helpers string, bool or integer, which fall back to the default when the
 * key is absent or its text doesn't parse. As a result, a configuration that was never filled
 * answers every such getter with its default. Ordered tabs, test numbers and emergency numbers
 * live in separate lists beside the map, and the tab and test-number getters hand out those lists
 * themselves.
 */
package com.belrito.android.common.configuration;

import android.telephony.PhoneNumberUtils;

import com.belrito.android.xsilibrary.core.SubDirectoryTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client configuration that sign-in downloads, as UCConfigurationParser read it. Each setting is kept
 * under its place in the configuration file ("section/element" for an element's text, "section/element@name"
 * for an attribute); a setting that is missing or not of its type gives its value from UCConfigurationDefaults.
 * A configuration created with no file (no one signed in) holds only the defaults.
 */
public class UCConfiguration implements UCConfigurationDefaults, UCConfigurationElements {

    /**
     * Keys follow the pattern "section/element" or "section@attribute"; values are already trimmed
     * when stored, so the helpers below compare and parse them without trimming.
     */
    private final Map<String, String> settings = new HashMap<String, String>();
    private final ArrayList<OrderedTab> orderedTabs = new ArrayList<OrderedTab>();
    private final ArrayList<TestNumber> testNumbers = new ArrayList<TestNumber>();
    private final ArrayList<String> emergencyNumbers = new ArrayList<String>();

    /**
     * A second put with the same key replaces the first value; value must not be null, since
     * trim() on null throws NullPointerException.
     */
    void put(String key, String value) {
        settings.put(key, value.trim());
    }

    void addOrderedTab(OrderedTab tab) {
        // Re-sorted after every addition, so the list follows OrderedTab's natural order rather
        // than the order the parser added tabs in.
        orderedTabs.add(tab);
        Collections.sort(orderedTabs);
    }

    void addTestNumber(TestNumber testNumber) {
        testNumbers.add(testNumber);
    }

    void addEmergencyNumber(String number) {
        // Trimmed so that stray whitespace from the file doesn't reach the number comparison in
        // isEmergencyNumberFromConfig.
        emergencyNumbers.add(number.trim());
    }

    /**
     * Only an absent key gives the default; a key stored with empty text returns "", e.g. an empty
     * element yields "" even when the default is a constant.
     */
    private String string(String key, String defaultValue) {
        String value = settings.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Matches "true" and "false" in any case; anything else, e.g. "yes", "1" or an absent key,
     * gives the default.
     */
    private boolean bool(String key, boolean defaultValue) {
        String value = settings.get(key);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    private int integer(String key, int defaultValue) {
        try {
            // Integer.parseInt(null) throws NumberFormatException, so an absent key also lands in
            // the catch; "4.5" or an overflowing "3000000000" likewise give the default.
            return Integer.parseInt(settings.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private boolean shown(String element, boolean defaultValue) {
        // Builds the key from the element name, so each outgoing call type's visibility is read
        // from the "shown" attribute of its own element under outgoing-calls.
        return bool("outgoing-calls/" + element + "@shown", defaultValue);
    }

    // SIP

    public String getSipUserName() {
        return string("sip/credentials@username", "");
    }

    public boolean hasSipCredentials() {
        // Both the user name and the password must be non-empty; the password is read here
        // directly because it has no getter of its own.
        return getSipUserName().length() > 0 && string("sip/credentials@password", "").length() > 0;
    }

    public String getDomain() {
        return string("sip/server@domain", "");
    }

    public String getSipUserAgent() {
        return string("sip/user-agent", "");
    }

    public String getPhoneNumber() {
        // Unlike most string getters here, this one gives null when the setting is absent, so
        // callers must handle null rather than an empty string.
        return string("sip/phone-number", null);
    }

    public String getVoicemailCenterNumber() {
        return string("sip/voicemail-number", "");
    }

    // XMPP

    public String getXmppUserName() {
        return string("xmpp/credentials@username", "");
    }

    public String getXmppPassword() {
        return string("xmpp/credentials@password", "");
    }

    public boolean hasXmppCredentials() {
        return getXmppUserName().length() > 0 && getXmppPassword().length() > 0;
    }

    public String getResource() {
        return string("xmpp/credentials@resource", "");
    }

    /** The XMPP server the client connects to; the user name's domain names the XMPP service. */
    public String getXmppDomain() {
        return string("xmpp/server@address", "");
    }

    public int getXmppRegisterPort() {
        return integer("xmpp/server@port", XMPP_REGISTER_PORT);
    }

    public boolean isXmppSASLEnabled() {
        return bool("xmpp/server@sasl", XMPP_SASL_ENABLED);
    }

    public boolean isXmppSSLEnabled() {
        return bool("xmpp/server@ssl", XMPP_SSL_ENABLED);
    }

    public boolean isXmppSrvEnabled() {
        return bool("xmpp/server@srv", XMPP_SRV_ENABLED);
    }

    public boolean isSelfSignedCertificateEnabled() {
        return bool("xmpp/server@self-signed-certificate", SELF_SIGNED_CERTIFICATE_ENABLED);
    }

    public boolean isUseDomainForSSLValidation() {
        return bool("xmpp/server@use-domain-for-ssl-validation", USE_DOMAIN_FOR_SSL_VALIDATION);
    }

    public boolean isXmppSecurityLevelEnabled() {
        return bool("xmpp/security-level@enabled", XMPP_SECURITY_LEVEL_ENABLED);
    }

    public String getXmppSecurityLevel() {
        return string("xmpp/security-level", "");
    }

    public long getvCardInterval() {
        try {
            // Parsed with Long.parseLong instead of the integer helper so large values fit; an
            // absent key throws NumberFormatException and gives the default, as in integer.
            return Long.parseLong(settings.get("xmpp/vcard-update-interval"));
        } catch (NumberFormatException e) {
            return VCARD_UPDATE_INTERVAL;
        }
    }

    public boolean isAreCustomPresenceRulesEnabled() {
        return bool("xmpp/custom-presence-rules@enabled", PRESENCE_RULES_ENABLED);
    }

    // Chat and rooms

    public boolean isChatEnabled() {
        return bool("chat@enabled", CHAT_ENABLED);
    }

    public String getChatType() {
        return string("chat@type", CHAT_TYPE);
    }

    public boolean isChatTypingNotificationsEnabled() {
        return bool("chat@typing-notifications", CHAT_TYPING_NOTIFCATIONS_ENABLED);
    }

    public boolean isXmppChatRecordingEnabled() {
        return bool("chat@recording", XMPP_CHAT_RECORDING_ENABLED);
    }

    public boolean areRoomsEnabled() {
        return bool("rooms@enabled", ROOMS_ENABLED);
    }

    public int getRoomHistorySize() {
        return integer("rooms@history-size", ROOM_HISTORY_SIZE);
    }

    public boolean areProjectRoomsEnabled() {
        return bool("rooms@project-rooms", PROJECT_ROOMS_ENABLED);
    }

    public boolean isMyRoomEnabled() {
        return bool("my-room@enabled", MY_ROOM_ENABLED);
    }

    public String getMyRoomType() {
        return string("my-room@type", MY_ROOM_TYPE);
    }

    public boolean isMyRoomAudioOnly() {
        // Compared exactly and case-sensitively, unlike bool, so "Audio" counts as not audio-only.
        return "audio".equals(string("my-room@media", MY_ROOM_MEDIA_TYPE));
    }

    public String getMyRoomDefaultBridge() {
        return string("my-room@bridge", MY_ROOM_BRIDGE);
    }

    public String getMyRoomConferenceTitle() {
        return string("my-room@title", MY_ROOM_CONFERENCE_TITLE);
    }

    public boolean shouldAutodetectMyRoomConference() {
        return bool("my-room@autodetect-conference", AUTODETECT_MY_ROOM_CONFERENCE);
    }

    public boolean isGuestClientSupportEnabled() {
        return bool("guest-client@enabled", GUEST_CLIENT_ENABLED);
    }

    public boolean isGuestClientAutoAccept() {
        return bool("guest-client@auto-accept", GUEST_CLIENT_AUTOACCEPT_ENABLED);
    }

    public String getGuestClientDomain() {
        return string("guest-client@domain", "");
    }

    public String getGuestClientUri() {
        return string("guest-client@uri", "");
    }

    // Calls

    public boolean isAudioEnabled() {
        return bool("calls@audio", AUDIO_ENABLED);
    }

    public boolean isVideoEnabled() {
        return bool("calls@video", VIDEO_ENABLED);
    }

    public boolean isConferenceEnabled() {
        return bool("calls@conference", CONFERENCE_ENABLED);
    }

    public boolean isTransferEnabled() {
        return bool("calls@transfer", TRANSFER_ENABLED);
    }

    public boolean isBlindTransferEnabled() {
        // Defaults to a literal true rather than a constant from UCConfigurationDefaults, as does
        // the talk-first transfer setting below.
        return bool("calls@blind-transfer", true);
    }

    public boolean isTalkFirstTransferEnabled() {
        return bool("calls@talk-first-transfer", true);
    }

    public boolean isTransferToCircuitSwitchEnabled() {
        return bool("calls@transfer-to-circuit-switched", TRANSFER_TO_CS_ENABLED);
    }

    public boolean isCallParkEnabled() {
        return bool("calls@call-park", CALL_PARK_ENABLED);
    }

    public boolean isCallPullEnabled() {
        return bool("calls@call-pull", CALL_PULL_ENABLED);
    }

    public boolean isCallRecordingEnabled() {
        return bool("calls@call-recording", CALL_RECORDING_ENABLED);
    }

    public boolean isCallsCircuitSwitchedEnabled() {
        return bool("calls@circuit-switched", CALLS_CS_ENABLED);
    }

    public boolean isVoipModeEnabled() {
        return bool("calls@voip-mode", VOIP_MODE_ENABLED);
    }

    /** One of always-on, always-on-warn, always-off and user-control. */
    public String getVoipOverCeluarState() {
        String state = string("calls@voip-over-cellular", CELLULAR_DATA_VOIP_CALLS_STATE);
        // Accepts only a value exactly equal to one of the four state constants; anything else,
        // such as a different case or a misspelling, falls back to the default state.
        if (state.equals(CELLULAR_DATA_VOIP_CALLS_STATE_USER_CONTROL) || state.equals(CELLULAR_DATA_VOIP_CALLS_STATE_ALLWAYS_ON)
                || state.equals(CELLULAR_DATA_VOIP_CALLS_STATE_ALLWAYS_ON_WARN) || state.equals(CELLULAR_DATA_VOIP_CALLS_STATE_ALLWAYS_OFF)) {
            return state;
        }
        return CELLULAR_DATA_VOIP_CALLS_STATE;
    }

    public boolean isPNDeclineEnabled() {
        return bool("calls@pn-decline", PN_DECLINE_ENABLED);
    }

    public boolean isExtendedCallControlWindowEnabled() {
        return bool("calls@extended-call-control-window", EXTENDED_CALL_CONTROL_WINDOW_ENABLED);
    }

    public boolean isSecurityClassificationEnabled() {
        return bool("calls@security-classification", SECURITY_CLASSIFICATION_ENABLED);
    }

    public boolean isScreenSharingEnabled() {
        return bool("calls@screen-sharing", IS_SCREEN_SHARING_ENABLED);
    }

    public boolean isCallCenterEnabled() {
        return bool("calls@call-center", false);
    }

    public boolean areMWIEnabled() {
        return bool("calls@mwi", MWI_ENABLED);
    }

    public boolean isVoipShown() {
        return shown(TAG_SIP_CALL, VOIP_SHOWN);
    }

    public boolean isCallBackShown() {
        return shown(TAG_CALL_BACK, CALL_BACK_SHOWN);
    }

    public boolean isCallThroughShown() {
        return shown(TAG_CALL_THROUGH, CALL_THROUGH_SHOWN);
    }

    public boolean isMobileShown() {
        return shown(TAG_MOBILE_CALL, MOBILE_SHOWN);
    }

    public boolean isAlwaysAskShown() {
        return shown(TAG_ALWAYS_ASK, ALWAYS_ASK_SHOWN);
    }

    public boolean isDefaultCallTypeShown() {
        return bool("outgoing-calls@default-call-type-shown", DEFAULT_CALL_TYPE_SHOWN);
    }

    public boolean isCallLogsEnabled() {
        return bool("call-logs@enabled", CALL_LOGS_ENABLED);
    }

    public boolean isLocalCallLogsType() {
        // True only for the exact text "local"; an absent setting is judged by the default type
        // instead.
        return "local".equals(string("call-logs@type", CALL_LOGS_TYPE));
    }

    public boolean isEnhancedCallLogsEnabled() {
        return bool("call-logs@enhanced", ENHANCED_CALL_LOGS_ENABLED);
    }

    public boolean isAddCallogToBuddiesEnabled() {
        return bool("call-logs@add-to-buddies", ADD_CALL_LOG_TO_BUDDIES_ENABLED);
    }

    public boolean isTestCallsEnabled() {
        // Needs both the flag and at least one configured test number, so an enabled flag with an
        // empty number list still reports false.
        return bool("test-calls@enabled", TEST_CALLS_ENABLED) && !testNumbers.isEmpty();
    }

    public boolean isTestCallsAddRemoveVideoEnabled() {
        return bool("test-calls@add-remove-video", TEST_CALLS_ADD_REMOVE_VIDEO_ENABLED);
    }

    public ArrayList<TestNumber> getTestNumberList() {
        // Returns the internal list itself, so changes made by the caller also change this
        // configuration.
        return testNumbers;
    }

    // Call settings shown in the call-settings screen

    public boolean isBroadworksAnywhereShown() {
        return bool("call-settings@anywhere", BW_ANYWHERE_SHOWN);
    }

    public boolean isBroadworksAnywhereMandatory() {
        return bool("call-settings@anywhere-mandatory", BW_ANYWHERE_MANDATORY);
    }

    public boolean isBroadworksMobilityShown() {
        return bool("call-settings@mobility", BW_MOBILITY_SHOWN);
    }

    public boolean isRemoteOfficeShown() {
        return bool("call-settings@remote-office", REMOTE_OFFICE_SHOWN);
    }

    public boolean isDoNotDisturbShown() {
        return bool("call-settings@do-not-disturb", DND_SHOWN);
    }

    public boolean isCallWaitingShown() {
        return bool("call-settings@call-waiting", CALL_WAITING_SHOWN);
    }

    public boolean isCallForwardingAlwaysShown() {
        return bool("call-settings@call-forwarding-always", CALL_FORWARDING_ALWAYS_SHOWN);
    }

    public boolean isCallForwardingBusyShown() {
        return bool("call-settings@call-forwarding-busy", CALL_FORWARDING_BUSY_SHOWN);
    }

    public boolean isCallForwardingNoAnswerShown() {
        return bool("call-settings@call-forwarding-no-answer", CALL_FORWARDING_NO_ANSWER_SHOWN);
    }

    public boolean isCallForwardingNotReachableShown() {
        return bool("call-settings@call-forwarding-not-reachable", CALL_FORWARDING_NOT_REACHABLE_SHOWN);
    }

    public boolean isCallingLineIdDeliveryBlockingShown() {
        return bool("call-settings@calling-line-id-delivery-blocking", CALLING_LINE_ID_DELIVERY_BLOCKING_SHOWN);
    }

    public boolean isConnectedLineIdentificationPresentationShown() {
        return bool("call-settings@connected-line-id-presentation", CONNECTED_LINE_IDENTIFICATION_PRESENTATION_SHOWN);
    }

    public boolean isConnectedLineIdentificationRestrictionShown() {
        return bool("call-settings@connected-line-id-restriction", CONNECTED_LINE_IDENTIFICATION_RESTRICITION_SHOWN);
    }

    public boolean isSimultaneousRingPersonalShown() {
        return bool("call-settings@sim-ring-personal", SIM_RING_PERSONAL_SHOWN);
    }

    public boolean isPersonalAssistantShown() {
        return bool("call-settings@personal-assistant", PERSONAL_ASSISTANT_SHOWN);
    }

    public boolean isMyTelephoneNumberShown() {
        return bool("call-settings@my-telephone-number", MY_TELEPHONE_NUMBER_SHOWN);
    }

    // Tabs

    /** The tabs in their configured order, or null when the configuration orders none. */
    public ArrayList<OrderedTab> getOrderedTabsList() {
        // Returns null rather than an empty list so callers can tell that no ordering was
        // configured; a non-empty result is the live sorted list.
        return orderedTabs.isEmpty() ? null : orderedTabs;
    }

    public String getTabSelectedOnLogin() {
        return string("tabs@selected", "");
    }

    public String getDefaultContactsSubTab() {
        return string("tabs@contacts-sub-tab", "");
    }

    // XSI and the directory

    public String getXsiRoot() {
        return string("xsi@root", "");
    }

    public boolean isBasicAuthEnabled() {
        return bool("xsi@basic-auth", IS_BASIC_AUTH_ENABLED);
    }

    public int getXsiChannelHeartbeat() {
        return integer("xsi@channel-heartbeat", XSI_CHANNEL_HEARTBEAT);
    }

    public boolean isXsiCacheEnabled() {
        return bool("xsi@cache", XSI_CACHE_ENABLED);
    }

    public boolean isXsiConferenceCallEnabled() {
        return bool("xsi@conference-call", XSI_CONFERENCE_CALL_ENABLED);
    }

    public boolean isXsiTransferCallEnabled() {
        return bool("xsi@transfer-call", XSI_TRANSFER_CALL_ENABLED);
    }

    public boolean isDirectorySearchEnabled() {
        return bool("directory@search", DIRECTORY_SEARCH_ENABLED);
    }

    public boolean isDirectoryIntegrationEnabled() {
        return bool("directory@integration", DIRECTORY_INTEGRATION_ENABLED);
    }

    public int getXsiMininalSearchStringLength() {
        return integer("directory@min-search-length", XSI_MIN_SEARCH_STRING_LENGTH);
    }

    public int getXsiSearchDelay() {
        return integer("directory@search-delay", XSI_SEARCH_DELAY);
    }

    public List<SubDirectoryTypes> getXsiDirectorySources() {
        // Sources always come in this fixed order, whatever their order in the file; with all four
        // disabled the list is empty.
        List<SubDirectoryTypes> sources = new ArrayList<SubDirectoryTypes>();
        if (bool("directory@enterprise", XSI_SOURCE_ENTERPRISE_ENABLED)) {
            sources.add(SubDirectoryTypes.ENTERPRISE);
        }
        if (bool("directory@personal", XSI_SOURCE_PERSONAL_ENABLED)) {
            sources.add(SubDirectoryTypes.PERSONAL);
        }
        if (bool("directory@group-common", XSI_SOURCE_GROUP_COMMON_ENABLED)) {
            sources.add(SubDirectoryTypes.GROUP_COMMON);
        }
        if (bool("directory@enterprise-common", XSI_SOURCE_ENTERPRISE_COMMON_ENABLED)) {
            sources.add(SubDirectoryTypes.ENTERPRISE_COMMON);
        }
        return sources;
    }

    public boolean isAutomaticSyncEnabled() {
        // Only the exact text "automatic" turns on automatic contact-card sync.
        return "automatic".equals(string("directory@contact-card-sync", CONTACT_CARD_SYNC_FROM));
    }

    // Push notifications

    public boolean arePushNotificationsEnabled() {
        return bool("push@calls", PN_ENABLED);
    }

    public boolean arePushNotificationsForChatEnabled() {
        return bool("push@chat", PN_FOR_CHAT_ENABLED);
    }

    public String getUmsHttpDomainAddress() {
        return string("push/ums@domain", "");
    }

    public String getUmsHttpSRVName() {
        return string("push/ums@srv-name", "");
    }

    public boolean isUmsHttpHostUseSsl() {
        return bool("push/ums@use-ssl", UMS_HTTP_HOST_USE_SSL);
    }

    // Emergency calls and location

    public boolean isEmergencyNumberFromConfig(String number) {
        // PhoneNumberUtils.compare matches numbers loosely, so formatting characters such as
        // spaces or dashes don't prevent a match; with no emergency numbers configured the result
        // is false.
        for (String emergencyNumber : emergencyNumbers) {
            if (PhoneNumberUtils.compare(emergencyNumber, number)) {
                return true;
            }
        }
        return false;
    }

    public String getDialingBehavior() {
        return string("emergency@dialing-behavior", "");
    }

    public boolean isConfirmationDialogEnabled() {
        return bool("emergency@confirmation-dialog", CONFIRMATION_DIALOG_ENABLED);
    }

    public boolean isConfirmationDialogRecurring() {
        return bool("emergency@confirmation-dialog-recurring", CONFIRMATION_DIALOG_RECURRING);
    }

    public boolean shouldShowWarningDialogForEmergencyDialing() {
        // Defaults to a literal false, as does the call-center setting above.
        return bool("emergency@warning-dialog", false);
    }

    public boolean isEmergencyVOIPCallSuggestionEnabled() {
        return bool("emergency@voip-call-suggestion", IS_EMERGENCY_VOIP_CALL_SUGGESTION_ENABLED);
    }

    public boolean isPaniEnabled() {
        return bool("emergency@pani", PANI_ENABLED);
    }

    public int getGpsLocationUpdateInterval() {
        // Falls back to the default when the setting is absent or not an integer; the unit is
        // whatever the caller of this getter assumes.
        return integer("emergency@gps-interval", GPS_LOCATION_UPDATE_INTERVAL);
    }

    public boolean isUpdateEmergencyLocationEnabled() {
        return bool("emergency-location@enabled", IS_UPDATE_EMERGENCY_LOCATION_ENABLED);
    }

    public boolean isEnableUpdateEmergencyLocationAtLogin() {
        return bool("emergency-location@at-login", ENABLE_UPDATE_EMERGENCY_LOCATION_AT_LOGIN);
    }

    public boolean isUpdateEmergencyLocationRequired() {
        return bool("emergency-location@required", UPDATE_EMERGENCY_LOCATION_REQUIRED);
    }

    public boolean isUpdateLocationAtWill() {
        return bool("emergency-location@at-will", ENABLE_UPDATE_LOCATION_AT_WILL);
    }

    public String getUpdateEmergencyLocationRecurring() {
        // Returned as raw text with no check against a set of allowed values, unlike the
        // VoIP-over-cellular state.
        return string("emergency-location@recurring", UPDATE_EMERGENCY_LOCATION_RECURRING);
    }

    public String getUpdateEmergencyLocationURL() {
        return string("emergency-location@url", "");
    }

    public int getUpdateEmergencyLocationVerificationTimeout() {
        // A non-numeric or overflowing timeout gives the default value through integer.
        return integer("emergency-location@verification-timeout", UPDATE_EMERGENCY_LOCATION_VERIFICATION_TIMEOUT);
    }

    public boolean isWelcomeDialogEnabled() {
        return bool("welcome-dialog@enabled", WELCOME_DIALOG_ENABLED);
    }
}
