/*
 * Builds the request URLs for an Xsi REST service from a domain, a username and an actions path
 * that are all fixed at construction. The constructor normalizes the domain two ways:
 * domainWithActions gets the actions path and version appended, and plainDomain has the actions
 * segment removed. Most generators go through generateDefaultUrlStringBuilder, which joins
 * domainWithActions, the user path, the username and one path resource; callers then append a
 * service name, an id or a query string. Directory searches wrap each term in wildcards and
 * URL-encode it with prepareSearchString. Meet-me URLs join plainDomain with URIs held by the
 * conferencing objects, and the call center URL is built with Uri.Builder.
 */
package com.belrito.android.xsilibrary.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.R;
import com.belrito.android.xsilibrary.XsiServiceName;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UserProfileData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Class responsible for generating Xsi REST URLs
 */
public class URLGenerator {
    private static final String TAG = URLGenerator.class.getSimpleName();
    /**
     * Every path getter reads a string resource through this context on each call, so the URLs
     * follow the app's current resource values.
     */
    private Context ctx;
    /**
     * Root for nearly every URL: the domain with a trailing "/user/" removed, then the actions
     * path and the version resource appended if they are missing.
     */
    private String domainWithActions;
    /**
     * Appended to URLs without encoding.
     */
    private String username;
    /**
     * The domain cut just before "/com.belrito.xsi-actions". Only the meet-me generators use it.
     */
    private String plainDomain;

    public URLGenerator(Context ctx, String username, String domain, String xsiActionsPath) {
        this.ctx = ctx;
        this.username = username;
        this.plainDomain = domain;
        String actionsPathToUse;
        // A null or empty actions path falls back to the resource default. Otherwise a slash is
        // forced at both ends, so "xsi" becomes "/xsi/", and "/xsi/" stays as it is.
        if (TextUtils.isEmpty(xsiActionsPath)) {
            actionsPathToUse = ctx.getString(R.string.default_actions_path);
        } else {
            actionsPathToUse = xsiActionsPath.startsWith("/") ? xsiActionsPath : "/" + xsiActionsPath;
            actionsPathToUse = actionsPathToUse.endsWith("/") ? actionsPathToUse : actionsPathToUse + "/";
        }
        // Everything from the actions segment onward is dropped, so
        // "host/com.belrito.xsi-actions/v2" becomes "host". A domain without that segment is kept
        // whole.
        if (plainDomain != null && plainDomain.contains("/com.belrito.xsi-actions")) {
            plainDomain = plainDomain.substring(0,
                    plainDomain.indexOf("/com.belrito.xsi-actions"));
        }
        // This starts from the domain argument itself, not from the cut plainDomain.
        this.domainWithActions = domain;
        if (this.domainWithActions != null) {
            // A trailing "/user/" is stripped so that the user segment comes only from getUserPath
            // in generateDefaultUrlStringBuilder.
            if (domainWithActions.endsWith("/user/")) {
                this.domainWithActions =
                        domainWithActions.substring(0, domainWithActions.length() - "/user/".length());
            }
            // This is a contains check, not endsWith, so an actions path anywhere in the domain
            // counts as present. "host" becomes "host/xsi/", while "host/xsi/v2" is left
            // unchanged.
            if (!this.domainWithActions.contains(actionsPathToUse)) {
                this.domainWithActions = domainWithActions + actionsPathToUse;
            }

            // The version is appended unless it is already the suffix. With the step above, "host"
            // ends up as "host/xsi/" followed by the version resource.
            String xsiVersion = ctx.getString(R.string.default_xsi_version);
            if (!this.domainWithActions.endsWith(xsiVersion)) {
                this.domainWithActions += xsiVersion;
            }
        }
    }

    @Deprecated
    public StringBuilder generateEnterpriseUrlStringBuilder() {
        // Enterprise directory path with no query. A builder is returned so that callers can keep
        // appending to it.
        StringBuilder enterpriseUrlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        return enterpriseUrlStringBuilder.append(SubDirectoryTypes.ENTERPRISE.getUrlPath());
    }

    public StringBuilder generateEnterpriseImpIdUrlStringBuilder(String impId) {
        try {
            // If encoding fails, the exception is only logged and the raw impId is used as is.
            impId = URLEncoder.encode(impId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
        }
        StringBuilder enterpriseUrlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        enterpriseUrlStringBuilder.append(SubDirectoryTypes.ENTERPRISE.getUrlPath());
        enterpriseUrlStringBuilder.append("?impId=");
        // The "/i" suffix is appended after encoding, so its slash reaches the URL unescaped.
        enterpriseUrlStringBuilder.append(impId);
        enterpriseUrlStringBuilder.append("/i"); // indicates case insensitive search
        return enterpriseUrlStringBuilder;
    }

    public StringBuilder generateEnterpriseUserIdUrlStringBuilder(String userId) {
        try {
            // Same fallback as the impId variant: when encoding fails, the raw userId is kept.
            userId = URLEncoder.encode(userId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
        }
        StringBuilder enterpriseUrlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        enterpriseUrlStringBuilder.append(SubDirectoryTypes.ENTERPRISE.getUrlPath());
        enterpriseUrlStringBuilder.append("?userId=");
        enterpriseUrlStringBuilder.append(userId);
        // Unlike the impId lookup, no "/i" suffix is added, so this match gets no case-insensitive
        // marker.
        return enterpriseUrlStringBuilder;
    }

    public StringBuilder generatePhoneSearchDirectoryUrlStringBuilder(String number,
            SubDirectoryTypes directoryType) {
        StringBuilder urlStringBuilder =
                generateDefaultUrlStringBuilder(getDirectoriesPath());
        urlStringBuilder.append(directoryType.getUrlPath());
        // The number becomes a wildcard term. "555" gives "*555*", and URLEncoder leaves '*'
        // unescaped.
        String s = prepareSearchString(number);
        urlStringBuilder.append("?number=").append(s);
        // Only the enterprise directory also matches extension and mobile number, joined with OR.
        // Other directory types search by number alone.
        if (directoryType == SubDirectoryTypes.ENTERPRISE) {
            urlStringBuilder.append("&extension=").append(s);
            urlStringBuilder.append("&mobileNo=").append(s);
            urlStringBuilder.append("&searchCriteriaModeOr=true");
        }
        return urlStringBuilder;
    }

    public StringBuilder generateDirectoryUrlStringBuilder(String searchString,
            SubDirectoryTypes directoryType) {
        StringBuilder builder;
        // Enterprise searches need their own name-splitting rules. Every other directory type
        // shares the simpler name/number query.
        switch (directoryType) {
            case ENTERPRISE:
                builder = generateEnterpriseUrlStringBuilder(searchString);
                break;
            default:
                builder = generateSubDirUrlStringBuilder(searchString, directoryType);
        }
        return builder;
    }

    private StringBuilder generateEnterpriseUrlStringBuilder(String searchString) {
        StringBuilder enterpriseUrlStringBuilder =
                generateDefaultUrlStringBuilder(getDirectoriesPath());
        enterpriseUrlStringBuilder.append(SubDirectoryTypes.ENTERPRISE.getUrlPath());
        // The search is split at the first space only. "Anne Marie Smith" gives firstName "*Anne*"
        // and lastName "*Marie+Smith*", because URLEncoder turns the space into '+'. Both names
        // must match, since OR mode is false.
        int spaceLoc = searchString.indexOf(' ', 0);
        if (spaceLoc != -1) {
            String firstName = prepareSearchString(searchString.substring(0, spaceLoc).trim());
            String lastName = prepareSearchString(
                    searchString.substring(spaceLoc, searchString.length()).trim());
            enterpriseUrlStringBuilder.append("?firstName=").append(firstName).append("/i");
            enterpriseUrlStringBuilder.append("&lastName=").append(lastName).append("/i");
            enterpriseUrlStringBuilder.append("&searchCriteriaModeOr=false");
        } else if (!TextUtils.isEmpty(searchString) && !"*".equals(searchString)) {
            String s = prepareSearchString(searchString);
            enterpriseUrlStringBuilder.append("?firstName=").append(s).append("/i");
            enterpriseUrlStringBuilder.append("&lastName=").append(s).append("/i");
            enterpriseUrlStringBuilder.append("&number=").append(s);
            enterpriseUrlStringBuilder.append("&extension=").append(s);
            enterpriseUrlStringBuilder.append("&mobileNo=").append(s);
            enterpriseUrlStringBuilder.append("&emailAddress=").append(s).append("/i");
            enterpriseUrlStringBuilder.append("&impId=").append(s).append("/i");
            enterpriseUrlStringBuilder.append("&searchCriteriaModeOr=true");
        }
        return enterpriseUrlStringBuilder;
    }

    private StringBuilder generateSubDirUrlStringBuilder(String searchString,
            SubDirectoryTypes directoryType) {
        StringBuilder urlStringBuilder =
                generateDefaultUrlStringBuilder(getDirectoriesPath());
        urlStringBuilder.append(directoryType.getUrlPath());
        // As with enterprise, an empty search or a lone "*" leaves the URL without a query.
        // Otherwise the term is matched against name (case-insensitive) or number.
        if (!TextUtils.isEmpty(searchString) && !"*".equals(searchString)) {
            String s = prepareSearchString(searchString);
            urlStringBuilder.append("?name=").append(s).append("/i");
            urlStringBuilder.append("&number=").append(s);
            urlStringBuilder.append("&searchCriteriaModeOr=true");
        }
        return urlStringBuilder;
    }

    private String prepareSearchString(String searchString) {
        try {
            // All existing '*' are removed before wrapping, so "a*b" gives "*ab*" and an empty
            // string gives "**". If encoding fails, the exception is only logged and the original
            // unwrapped string is returned.
            searchString = URLEncoder.encode("*" + searchString.replace("*", "") + "*", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
        }
        return searchString;
    }

    // Route: <root>/user/<userId>/calls
    public String generateRetrieveAllCallsUrl() {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getCallsPath());
        return finalUrlStringBuilder.toString();
    }

    // Route: <root>/user/<userId>/calls/<callId>?allowDetached=true
    public String generateRetrieveCallDetailsUrl(String callId) {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getCallsPath());
        finalUrlStringBuilder.append("/");
        // The call id is appended without encoding.
        finalUrlStringBuilder.append(callId);
        finalUrlStringBuilder.append("?allowDetached=true");
        return finalUrlStringBuilder.toString();
    }

    public String generateImrnUrl(String callingPartyNumber, String calledPartyNumber) {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getImrnPath());
        finalUrlStringBuilder.append("?callingPartyAddress=");
        // Both addresses go through encodeString, which yields an empty value if encoding fails.
        finalUrlStringBuilder.append(encodeString(callingPartyNumber));
        finalUrlStringBuilder.append("&calledPartyAddress=");
        finalUrlStringBuilder.append(encodeString(calledPartyNumber));
        return finalUrlStringBuilder.toString();
    }

    public String generateNewCallUrl(String calledPartyNumber, String conferenceId, String pin,
            boolean isBroadWorksMobilityFeatureSupported, boolean isUVS) {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getNewCallPath());
        finalUrlStringBuilder.append("?address=");
        finalUrlStringBuilder.append(encodeString(calledPartyNumber));

        // Parameters are appended in a fixed order: address, then location, then the conference
        // fields.
        if(isBroadWorksMobilityFeatureSupported) {
            finalUrlStringBuilder.append("&location=Mobility");
        }

        // With a UVS conference, only roomId is sent and the pin is ignored. Otherwise
        // conferenceId is sent, and the pin only if it is non-empty. A pin with no conferenceId is
        // dropped. For example, "123", "9", "42" and non-UVS give
        // "?address=123&conferenceId=9&pin=42".
        if (!TextUtils.isEmpty(conferenceId)) {
            if (isUVS) {
                finalUrlStringBuilder.append("&roomId=");
                finalUrlStringBuilder.append(encodeString (conferenceId));
            } else {
                finalUrlStringBuilder.append("&conferenceId=");
                finalUrlStringBuilder.append(encodeString (conferenceId));
                if (!TextUtils.isEmpty(pin)) {
                    finalUrlStringBuilder.append("&pin=");
                    finalUrlStringBuilder.append(encodeString (pin));
                }
            }
        }

        return finalUrlStringBuilder.toString();
    }

    // Route: <root>/user/<userId>/services
    public String generateServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).toString();
    }

    // Route: <root>/user/<userId>/devices
    public String generateAccessDevicesUrl() {
        return generateDefaultUrlStringBuilder(getDevicePath()).toString();
    }

    @Deprecated
    public String generateReportingServersUrl() {
        // "ReportingServers" is appended directly after the directories path resource.
        return generateDefaultUrlStringBuilder(getDirectoriesPath()).append("ReportingServers").toString();
    }

    // Route: <root>/user/<userId>/services/RemoteOffice
    public String generateRemoteOfficeUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("RemoteOffice").toString();
    }

    // Route: <root>/user/<userId>/services/BroadWorksMobility
    public String generateBroadWorksMobilityUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("BroadWorksMobility").toString();
    }

    // Route: <root>/user/<userId>/services/VoiceMessaging
    public String generateVoiceMessagingUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("VoiceMessaging").toString();
    }

    // Route: <root>/user/<userId>/VoiceMessagingMessages
    // Route: <root>/user/<userId>/VoiceMessagingMessages/<messageId>
    public String generateVoiceMessagingMessagesUrl(String messageId) {
        // The path here is a literal, not a resource. A null messageId gives the collection URL,
        // while any other value is appended raw after a slash.
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder("/VoiceMessagingMessages");
        if (messageId != null) {
            finalUrlStringBuilder.append("/");
            finalUrlStringBuilder.append(messageId);
        }
        return finalUrlStringBuilder.toString();
    }

    // Route: <root>/user/<userId>/services/VoiceMessaging/Greetings
    public String generateVoiceGreetingsUrl() {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getServicesPath());
        finalUrlStringBuilder.append("VoiceMessaging");
        finalUrlStringBuilder.append("/");
        finalUrlStringBuilder.append("Greetings");
        return finalUrlStringBuilder.toString();
    }

    // Route: <root>/user/<userId>/services/SimultaneousRingPersonal
    public String generateSimRingPersonalUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("SimultaneousRingPersonal").toString();
    }

    // Route: <root>/user/<userId>/services/CallWaiting
    public String generateCallWaitingUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("CallWaiting").toString();
    }

    // Route: <root>/user/<userId>/services/SimultaneousRingPersonal/Location/<tn>
    public String generateSimultaneousRingLocDeleteUrl(String tn) {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getServicesPath());

        finalUrlStringBuilder.append("SimultaneousRingPersonal");
        finalUrlStringBuilder.append("/Location/");
        // The number is appended without encoding.
        finalUrlStringBuilder.append(tn);

        return finalUrlStringBuilder.toString();
    }

    // Route: <root>/user/<userId>/services/BroadWorksAnywhere
    public String generateBroadWorksAnywhereServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("BroadWorksAnywhere").toString();
    }

    // Route: <root>/user/<userId>/services/SecurityClassification
    public String generateSecurityClassificationUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("SecurityClassification").toString();
    }

    // Route: <root>/user/<userId>/services/CallRecording
    public String generateCallRecordingUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("CallRecording").toString();
    }

    // Route: <root>/user/<userId>/profile/FAC
    public String generateFACUrl() {
        return generateDefaultUrlStringBuilder(getProfilePath()).append("FAC").toString();
    }

    // Route: <root>/user/<userId>/services
    public String generateCallSettingsSupportedServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).toString();
    }

    // Route: <root>/user/<userId>/services/<callSettingsServiceType>
    public String generateCallSettingsServicesUrl(int type) {
        // The last segment is whatever XsiServiceName.getNameForType returns for the type,
        // appended without encoding.
        return generateDefaultUrlStringBuilder(getServicesPath()).append(XsiServiceName.getNameForType(type)).toString();
    }

    // Route: <root>/user/<userId>/profile
    public String generateProfileUrl() {
        return generateDefaultUrlStringBuilder(getProfilePath()).toString();
    }

    // Route: <root>/user/<userId>/services/BroadWorksAnywhere/Location/<tn>
    public String generateBroadWorksAnywhereLocServicesUrl(String tn) {
        // Builds exactly the same string as generateBroadWorksAnywhereLocDeleteUrl. The tn is
        // appended raw.
        StringBuilder finalUrlStringBuilder = generateBroadWorksAnywhereLocStringBuilder();
        finalUrlStringBuilder.append(tn);
        return finalUrlStringBuilder.toString();
    }

    // Route: <root>/user/<userId>/services/BroadWorksAnywhere/Location/
    public String generateBroadWorksAnywhereLocServicesUrl() {
        // Without a tn, the URL ends with the trailing "/Location/".
        StringBuilder finalUrlStringBuilder = generateBroadWorksAnywhereLocStringBuilder();
        return finalUrlStringBuilder.toString();
    }

    // Route: <root>/user/<userId>/services/BroadWorksAnywhere/Location/<tn>
    public String generateBroadWorksAnywhereLocDeleteUrl(String tn) {
        StringBuilder finalUrlStringBuilder = generateBroadWorksAnywhereLocStringBuilder();
        finalUrlStringBuilder.append(tn);
        return finalUrlStringBuilder.toString();
    }

    // Route: <root>/user/<userId>/services/SequentialRing
    public String generateSequentialRingServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("SequentialRing").toString();
    }

    // Route: <root>/user/<userId>/services/SequentialRing/Location/<tn>
    public String generateSequentialRingDeleteUrl(String tn) {
        // The location number is appended without encoding.
        return generateDefaultUrlStringBuilder(getServicesPath()).append("SequentialRing").append("/Location/").append(tn).toString();
    }

    // Route: <root>/user/<userId>/services/callcenter
    public String generateCallCenterServiceUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("callcenter").toString();
    }

    // Route: <root>/user/<userId>/services/personalassistant
    public String generatePersonalAssistantServiceUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("personalassistant").toString();
    }

    // Route: <root>/user/<userId>/services/meetmeconference
    public String generateMeetMeConferencePath() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("meetmeconference").toString();
    }

    // Route: <root><bridgeData.bridgeUri>
    public String generateMeetMeConferenceRoomUrl(MeetMeConferenceBridgeData bridgeData) {
        // The bridge URI is joined to plainDomain with no separator, so it must carry its own
        // leading slash. The actions path and version never appear in this URL.
        return plainDomain + bridgeData.getBridgeUri();
    }

    // Route: <root><bridgeData.bridgeUri>/conference
    public String generateCreateMeetMeConferenceRoomUrl(MeetMeConferenceBridgeData bridgeData) {
        return plainDomain + bridgeData.getBridgeUri() + "/conference";
    }

    // Route: <root><searchedRoom.uri>
    public String generateMeetMeConferenceRoomDetailsUrl(MeetMeConferenceRoomData searchedRoom) {
        // Same scheme as the bridge URLs: plainDomain plus the room's own URI, with nothing added
        // between them.
        return plainDomain + searchedRoom.getConferenceUri();
    }

    // Route: <root><groupPath><groupId>/services/callcenter/unavailablecodes
    public String generateCallCenterUnavailableCodeUrl(UserProfileData userProfile) {

        // Uri.Builder encodes the group id passed to appendPath and the query value.
        // appendEncodedPath keeps its slashes intact.
        Uri.Builder uriBuilder = Uri.parse(domainWithActions + getGroupPath()).buildUpon();

        uriBuilder.appendPath(userProfile.getGroupId());
        uriBuilder.appendEncodedPath("services/callcenter/unavailablecodes");

        // Only the parameter name changes between enterprise and service-provider users. Both send
        // getServiceProvider().
        if (userProfile.isEnterprise()) {
            uriBuilder.appendQueryParameter("enterpriseId", userProfile.getServiceProvider());
        } else {
            uriBuilder.appendQueryParameter("serviceproviderId", userProfile.getServiceProvider());
        }

        return uriBuilder.toString();
    }

    // Route: <root>/user/<userId>/calllogs
    public String generateBasicCallLogServiceUrl() {
        return generateDefaultUrlStringBuilder(getBasicCallLogPath()).toString();
    }

    // Route: <root>/user/<userId>/calllogs/<received|missed|placed>/<id>
    // Route: <root>/user/<userId>/enhancedcalllogs/<received|missed|placed>/<id>
    public String generateCallLogDeleteUrl(CallLogInfo callLog) {
        // The enhanced flag picks the log family. A log that is neither received nor missed is
        // treated as placed, and the id is appended raw.
        String path = callLog.isEnhanced() ? getEnhancedCallLogPath() : getBasicCallLogPath();
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(path);

        if (callLog.isReceived()) {
            finalUrlStringBuilder.append("received");
        } else if (callLog.isMissed()) {
            finalUrlStringBuilder.append("missed");
        } else {
            finalUrlStringBuilder.append("placed");
        }

        finalUrlStringBuilder.append("/");
        finalUrlStringBuilder.append(callLog.getId());

        return finalUrlStringBuilder.toString();
    }

    // Route: <root>/user/<userId>/enhancedcalllogs
    public String generateEnhancedCallLogServiceUrl() {
        return generateDefaultUrlStringBuilder(getEnhancedCallLogPath()).toString();
    }

    /**
     * @param type the call type: 64 received, 32 missed, 128 placed
     */
    // Route: <root>/user/<userId>/enhancedcalllogs/<received|missed|placed>
    public String generateEnhancedCallLogDeleteUrl(int type) {
        // Any type other than 64, 32 or 128 appends nothing and returns the bare enhanced call log
        // path.
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getEnhancedCallLogPath());

        if (64 == type) {
            finalUrlStringBuilder.append("received");
        } else if (32 == type) {
            finalUrlStringBuilder.append("missed");
        } else if (128 == type) {
            finalUrlStringBuilder.append("placed");
        }

        return finalUrlStringBuilder.toString();
    }

    /**
     * Shared prefix ending in "/Location/", so callers append a location number directly.
     */
    private StringBuilder generateBroadWorksAnywhereLocStringBuilder() {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getServicesPath());
        finalUrlStringBuilder.append("BroadWorksAnywhere");
        finalUrlStringBuilder.append("/Location/");
        return finalUrlStringBuilder;
    }

    // Route: <root>/versions
    public String generateVersionUrl() {
        // Skips the user part entirely: "/versions" follows the version suffix of
        // domainWithActions.
        return new StringBuilder(domainWithActions).append("/versions").toString();
    }

    public String generateUVSDataUrl() {
        // Both collaborate URLs hang off the services path with no user-specific segment beyond
        // the username already in the prefix.
        return generateDefaultUrlStringBuilder(getServicesPath()).append("collaborate").toString();

    }

    public String generateUVSRoomUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).append("collaborate/room").toString();
    }

    /**
     * Joins four parts with no separators added here, so the resources must carry their own
     * slashes. For example, root "host/xsi/v2", then the user path, then "alice", then the
     * services path. The username is not encoded.
     */
    private StringBuilder generateDefaultUrlStringBuilder(String urlType) {
        StringBuilder defaultUrlStringBuilder = new StringBuilder();
        defaultUrlStringBuilder.append(domainWithActions);
        defaultUrlStringBuilder.append(getUserPath());
        defaultUrlStringBuilder.append(username);
        defaultUrlStringBuilder.append(urlType);
        return defaultUrlStringBuilder;
    }

    private String getNewCallPath() {
        return ctx.getString(R.string.default_newcall_url);
    }

    private String getServicesPath() {
        return ctx.getString(R.string.default_services_url);
    }

    private String getDevicePath() {
        return ctx.getString(R.string.default_device_url);
    }

    private String getUserPath() {
        return ctx.getString(R.string.default_user_path);
    }

    private String getGroupPath() {
        return ctx.getString(R.string.default_group_path);
    }

    private String getBasicCallLogPath(){
        return ctx.getString(R.string.default_basic_calllog_url);
    }

    private String getEnhancedCallLogPath(){
        return ctx.getString(R.string.default_enhanced_calllog_url);
    }

    private String getImrnPath() {
        return ctx.getString(R.string.default_imrn_url);
    }

    private String getDirectoriesPath() {
        return ctx.getString(R.string.default_directories_url);
    }

    private String encodeString(String string) {
        // Unlike prepareSearchString, a failed encoding returns an empty string rather than the
        // input.
        String encodedString = "";
        try {
            encodedString = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
        return encodedString;
    }

    private String getProfilePath(){
        return ctx.getString(R.string.default_profile_url);
    }

    public String generatUpdatePasswordUrl() {
        // "Password/Portal" is appended directly after the profile path resource.
        return generateDefaultUrlStringBuilder(getProfilePath()).append("Password/Portal").toString();
    }

    private String getCallsPath(){
        return ctx.getString(R.string.default_calls_url);
    }

}
