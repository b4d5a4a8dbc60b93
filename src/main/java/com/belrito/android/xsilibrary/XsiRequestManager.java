/*
 * Wraps the XSI server's REST calls for one user. Each public request method checks that username,
 * password and domain are set, builds a URL with urlGenerator, sends it through httpRetriever with
 * the stored credentials and a protocol version taken from broadWorksProtocolVersion, then hands
 * the response Reader to xsiParser. Write methods first build the body with xsiWriter and then run
 * the reply through checkXsiResponse. getVersion passes the server's reported version to
 * broadWorksProtocolVersion.reconfigure, the object every request asks for its version. Directory
 * searches run asynchronously on one Timer through DirectorySearchTask, and each new search stops
 * the previous one. Bridge contacts and the full directory list are cached in memory on this
 * instance.
 */
package com.belrito.android.xsilibrary;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.utils.ApplicationVersion;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterUnavailableCodesData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallInfoData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.CallsCallData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.http.BroadWorksProtocolVersion;
import com.belrito.android.xsilibrary.http.HttpRetriever;
import com.belrito.android.xsilibrary.http.URLGenerator;
import com.belrito.android.xsilibrary.parser.XsiParser;
import com.belrito.android.xsilibrary.writer.XsiWriter;
import com.squareup.okhttp.Interceptor;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Nothing in this class changes username, password or domain after construction, so a different
 * user or server needs a new manager.
 */
public class XsiRequestManager {
	
	/**
	 * Scheme separator. A domain without it gets "https" prepended, both in the constructor and in
	 * isValidURL.
	 */
	private static final String PREFIX = "://";
	private static final String HTTPS = "https";
	private static final String TAG = Log.getTagClient(XsiRequestManager.class);
	
	private Context ctx;
	private HttpRetriever httpRetriever;
	private URLGenerator urlGenerator;
	private XsiParser xsiParser;
	private XsiWriter xsiWriter;
	private String username;
	private String password;
	private String domain;

	/**
	 * Gives the version value sent with each request. getVersion feeds the server's reported
	 * version into it through reconfigure.
	 */
	private BroadWorksProtocolVersion broadWorksProtocolVersion;
	/**
	 * Full directory list shared by all cached searches. It stays null until the first cached
	 * search gets a non-null reply, and it is assigned while globalContactsLock is held.
	 */
	private ArrayList<ContactInfo> globalContacts;
	/**
	 * Java's Timer runs all its tasks on one background thread, so scheduled searches run one
	 * after another in schedule order and never on the caller's thread.
	 */
	private Timer searchTimer = new Timer();
	/**
	 * Most recently scheduled search. cancelPreviousSearch stops it before a new task replaces it
	 * here.
	 */
	private DirectorySearchTask directorySearchTask;
	/**
	 * Serialises the first load of globalContacts, so two cached searches do not both download the
	 * full directory.
	 */
	private ReentrantLock globalContactsLock = new ReentrantLock();
	
	/**
	 * Cache used by getCachedBridgeNumber, keyed by bridge id.
	 */
	private HashMap<String, ContactInfo> contactInfoMap = new HashMap<String, ContactInfo>();
	
	/**
	 * Reads the user name, password and domain from xsiCredentials once and keeps them in fields.
	 * The certificate flag and the listener go only to the HttpRetriever built here.
	 */
	public XsiRequestManager(Context ctx, XsiCredentials xsiCredentials, XsiListener xsiListener, String userAgent) {
		this.ctx = ctx;
		this.broadWorksProtocolVersion = new BroadWorksProtocolVersion();
		this.httpRetriever = new HttpRetriever(userAgent, xsiCredentials.areAllHttpsCertificatesAllowed(), xsiListener);
		this.username = xsiCredentials.getUsername();
		this.password = xsiCredentials.getPassword();
		String url = xsiCredentials.getDomain();
        if (url!=null && !url.contains(PREFIX)) {
            url = HTTPS + PREFIX + url;
        }
        this.domain = url;
		this.xsiParser = new XsiParser();
		this.xsiWriter = new XsiWriter();
		// The URL generator gets the normalised domain, not the raw value from the credentials.
		this.urlGenerator = new URLGenerator(ctx, username, domain, xsiCredentials.getXsiActionsPath());
	}

	/**
	 * Same as the four-argument constructor, with a user agent built from ctx by
	 * getUserAgentString.
	 */
	@Deprecated
	public XsiRequestManager(Context ctx, XsiCredentials xsiCredentials, XsiListener xsiListener) {
		this(ctx, xsiCredentials, xsiListener, getUserAgentString(ctx));
	}

	/** Builds the user agent string from the application version, Android version and device model. */
    @Deprecated
	private static String getUserAgentString(Context ctx) {
		// Fallback value, returned when the application version lookup throws
		// Resources.NotFoundException.
		String xsiClientName = "Belrito-Android-Client";
		
    	try {
    		String applicationVersion = ApplicationVersion.getApplicationVersion(ctx);
    		String androidVersion = Build.VERSION.RELEASE;
    		String deviceName = Build.MODEL;
    		// For example, version "1.2", release "9" and model "X" give "1.2 Android 9 X".
    		xsiClientName = applicationVersion + " Android " + androidVersion + " " + deviceName;
    	} catch (Resources.NotFoundException e) {
    		Log.e(Log.getTagClient(XsiRequestManager.class), "", e);
    	} 
		
    	return xsiClientName;
    }
	
	/**
	 * Forwards to httpRetriever. Both constructors set that field, so the null check never skips
	 * the call for an instance built by them.
	 */
	public void addHttpInterceptor(Interceptor interceptor) {
        if (httpRetriever != null) httpRetriever.addHttpInterceptor(interceptor);
	}

    public void removeHttpInterceptor(Interceptor interceptor) {
        if (httpRetriever != null) httpRetriever.removeHttpInterceptor(interceptor);
    }

	/**
	 * Sends a POST with no body to a URL built from both numbers, and returns the string the
	 * parser extracts from the call-session reply.
	 */
	public String getCallingPartyNumberRequest(String callingPartyNumber, String calledPartyNumber) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateImrnUrl(callingPartyNumber, calledPartyNumber);
		Reader httpResult = httpRetriever.post(url, username, password, null, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseCallSessionXmlResponse(httpResult);
	}

	/**
	 * Convenience overload with no bridge id, no bridge password and the UVS flag false.
	 */
	public CallInfoData startNewCallbackServiceRequest(String calledPartyNumber) throws XsiException {
		return startNewCallbackServiceRequest(calledPartyNumber, null, null, false);
	}
	
	/**
	 * Mobility support is looked up first. Any XsiException from that lookup is swallowed, so a
	 * failed lookup just leaves mobilitySupported false. That flag, the UVS flag and the optional
	 * bridge data all go into the URL, and the POST itself has no body.
	 */
	public CallInfoData startNewCallbackServiceRequest(String calledPartyNumber, String bridgeId, String bridgePassword, boolean hasUVS) throws XsiException {
		boolean mobilitySupported = false;
		
		// Failures while checking mobility support are ignored
		try {
			mobilitySupported = isBroadWorksMobilityFeatureSupported();
		} catch (XsiException e) {			
		}
		
		checkCredentials();
		String url = urlGenerator.generateNewCallUrl(calledPartyNumber, bridgeId, bridgePassword, mobilitySupported, hasUVS);
		Reader httpResult = httpRetriever.post(url, username, password, null, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseCallStartInfoXmlResponse(httpResult);
	}

	/**
	 * Sends a GET for the user's devices and returns the list the parser builds from the reply.
	 */
	public ArrayList<AccessDevice> getAccessDevices() throws XsiException {
		checkCredentials();
		String accessDeviceUrl = urlGenerator.generateAccessDevicesUrl();
		Reader accessDevicesPostResult = httpRetriever.get(accessDeviceUrl, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseDeviceXmlResponse(accessDevicesPostResult);
	}
	
	/**
	 * Filters the cached full directory on the timer thread with no delay. The listener is called
	 * from that thread, and this method returns before any result arrives.
	 */
	public void searchCachedDirectory(String _searchString, DirectoryContactsSearchListener listener, List<SubDirectoryTypes> directorySources) {
		String searchString = _searchString;

		cancelPreviousSearch();
		
		directorySearchTask = new DirectorySearchTask(searchString, listener, directorySources, true);
		searchTimer.schedule(directorySearchTask, 0);
	}
	
	/**
	 * Live server search after a delay. For example, with a delay of 300 ms, calling again within
	 * 300 ms cancels this task before it sends anything, so only the last string typed is queried.
	 */
	public void searchDirectory(String _searchString, DirectoryContactsSearchListener listener, long delayTimeInMilliseconds, List<SubDirectoryTypes> directorySources) {
		String searchString = _searchString;
		
		cancelPreviousSearch();
		
		directorySearchTask = new DirectorySearchTask(searchString, listener, directorySources, false);
		searchTimer.schedule(directorySearchTask, delayTimeInMilliseconds);
	}
	
	/**
	 * cancel stops a task that is still waiting in the timer queue. stopSearch sets the flag that
	 * a task already running checks between steps and before it reports. purge removes cancelled
	 * tasks from the timer's queue.
	 */
	private void cancelPreviousSearch() {
		if (directorySearchTask != null) {
			directorySearchTask.cancel();
			directorySearchTask.stopSearch();
			searchTimer.purge();
		}
	}
	
	/**
	 * Tries each sub-directory in list order, each with its own directory protocol version. It
	 * returns the first reply that parses to exactly one contact. Zero or several matches move on
	 * to the next type. If no type gives exactly one contact, the result is null, and the same
	 * holds for an empty list.
	 */
	public ContactsData getContactInfoByNumber(String numberToSearchFor, List<SubDirectoryTypes> dirSubTypes) throws XsiException {
		ContactsData contactsData = null;
    	checkCredentials();
    	
    	for (SubDirectoryTypes subDirectoryType : dirSubTypes) {
	    	StringBuilder phoneUrlStringBuilder = urlGenerator.generatePhoneSearchDirectoryUrlStringBuilder(numberToSearchFor, subDirectoryType);
			Reader httpResult = httpRetriever.get(phoneUrlStringBuilder.toString(), username, password, broadWorksProtocolVersion.getDirectoryVersion(subDirectoryType));
			contactsData = xsiParser.parseSubDirTotalXmlResponse(httpResult, null, subDirectoryType);
			if (contactsData != null && contactsData.getEnterpriseContacts().size() == 1) {
				// Return as soon as exactly one contact matched
				return contactsData;
			}
    	}
		
		return null;
	}
	
	/**
	 * A null or empty id returns null without sending a request. Otherwise it fetches the
	 * enterprise entry for that user id and parses it into a fresh ContactsData.
	 */
	public ContactsData getBridgeNumberFromDefaultId(String defaultBridgeId) throws XsiException {
		if (TextUtils.isEmpty(defaultBridgeId)) {
			return null;
		}
		
		checkCredentials();
    	StringBuilder enterpriseUrlStringBuilder = urlGenerator.generateEnterpriseUserIdUrlStringBuilder(defaultBridgeId);
    	Reader httpResult = httpRetriever.get(enterpriseUrlStringBuilder.toString(), username, password, broadWorksProtocolVersion.getSupportedServerVersion());
    	ContactsData historyContactsData = new ContactsData();
		return xsiParser.parseDirTotalXmlResponse(httpResult, historyContactsData);
	}
	
	@Deprecated
	public ContactsData getDirRequest(String _searchString) throws XsiException {
		if (_searchString == null) {
			return null;
		}

		String firstName = null;
		String lastName = null;
		String finalUrlString = null;

		checkCredentials();
		
		String searchString;
		
		// A leading '*' is kept as a single wildcard and all other '*' characters are dropped.
		// "**ann*" becomes "*ann", and "an*n" becomes "ann". A lone "*" has length 1 and so
		// becomes the empty string, which leads to the plain directory request below.
		if ((_searchString.length() > 1) && (_searchString.charAt(0) == '*')) {
			// remove all '*' characters and add only one again at the beginning of the string
			searchString = '*' + _searchString.replace("*", "");
		} else {
			searchString = _searchString.replace("*", "");
		}

		// The first space splits the text into first and last name. "Ann Lee Smith" gives first
		// name "Ann" and last name "Lee Smith"; URL-encoding turns the last name into "Lee+Smith".
		int spaceLoc = searchString.indexOf(' ', 0);
		
		try {
			if (spaceLoc != -1) {
				firstName = new String(URLEncoder.encode(searchString.substring(0, spaceLoc).trim(), "UTF-8"));
				lastName = new String(URLEncoder.encode(searchString.substring(spaceLoc, searchString.length()).trim(), "UTF-8"));
			} else {
				firstName = new String(URLEncoder.encode(searchString, "UTF-8"));
				lastName = "";
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "", e);
		}

		StringBuilder finalUrlStringBuilder = urlGenerator.generateEnterpriseUrlStringBuilder();
		
		// If empty search string, just do the base Directory Request
		if (!TextUtils.isEmpty(firstName)) {
			// Each name value gets a trailing '*' and then the "/i" suffix.
			finalUrlStringBuilder.append("?firstName=").append(firstName).append("*"); 
			finalUrlStringBuilder.append("/i");

			if (TextUtils.isEmpty(lastName)) {
				finalUrlStringBuilder.append("&lastName=").append(firstName).append("*"); 
				finalUrlStringBuilder.append("/i");
				finalUrlStringBuilder.append("&searchCriteriaModeOr=true"); // search in firstName OR lastName
			} else {
				finalUrlStringBuilder.append("&lastName=").append(lastName).append("*"); 
				finalUrlStringBuilder.append("/i");
			}
		}

		finalUrlString = finalUrlStringBuilder.toString();

		return doHttpDirectoryRequest(finalUrlString);
	}

	@Deprecated
	private ContactsData doHttpDirectoryRequest(String finalUrlString) throws HttpXsiException, XsiRequestException, XsiException {
		char preStartChar;
		ContactsData contactsData = null;
		
		// Adds start as a further parameter when the URL already has a query string, and otherwise
		// starts one.
		if (finalUrlString.contains("?")) {
			preStartChar = '&';
		} else {
			preStartChar = '?';
		}

		Reader httpResult = httpRetriever.get(finalUrlString, username, password, broadWorksProtocolVersion.getDirectoryVersion(SubDirectoryTypes.ENTERPRISE));

		if (httpResult != null) {	
			// Each parse receives the data gathered so far. The next start value is computed from
			// the size of the parsed result, so that result must hold every entry read so far.
			contactsData = xsiParser.parseDirTotalXmlResponse(httpResult, contactsData);
			String newUrl;

			// Fetch the next directory entries if necessary
			while (contactsData.getEnterpriseContacts().size() < contactsData.getTotalAvailableRecords()) {
				int previousSize = contactsData.getEnterpriseContacts().size();
				newUrl = finalUrlString + preStartChar + "start=" + Integer.toString(contactsData.getEnterpriseContacts().size()+1);
				httpResult = httpRetriever.get(newUrl, username, password, broadWorksProtocolVersion.getDirectoryVersion(SubDirectoryTypes.ENTERPRISE));

				if (httpResult != null) {
					contactsData = xsiParser.parseDirTotalXmlResponse(httpResult, contactsData);
				}

				if (contactsData == null || contactsData.getEnterpriseContacts().size() <= previousSize) {
					break;
				}
			}	
		}

		return contactsData;
	}
	
	@Deprecated
	public ContactsData getContactInfoByNumber(String numberToSearchFor) throws XsiException {
		ContactsData contactsData;
    	checkCredentials();
    	
    	String enterpriseUrlString = urlGenerator.generateEnterpriseUrlStringBuilder().toString();
    	
		// First search by number
    	contactsData = getDirectoryNumberData(enterpriseUrlString, "number", numberToSearchFor);
		
		if (contactsData == null || contactsData.getEnterpriseContacts().size() != 1) {
			// If it failed, search by extension
			contactsData = getDirectoryNumberData(enterpriseUrlString, "extension", numberToSearchFor);
			
			// If it failed, search by mobile
			if (contactsData == null || contactsData.getEnterpriseContacts().size() != 1) {
				contactsData = getDirectoryNumberData(enterpriseUrlString, "mobile", numberToSearchFor);
				
				// Through every route, a result with other than one contact never reaches the
				// caller. A non-null miss returns null here, and a null result falls through as
				// null.
				if (contactsData != null && contactsData.getEnterpriseContacts().size() != 1) {
					return null;
				}
			}
		}
		
		return contactsData;
	}
	
	@Deprecated
	private ContactsData getDirectoryNumberData(String enterpriseDirectoryUrlString, String phoneNumberType, String numberToSearchFor) throws XsiException {
    	StringBuilder phoneUrlStringBuilder = new StringBuilder(enterpriseDirectoryUrlString);
		phoneUrlStringBuilder.append("?").append(phoneNumberType).append("=").append(numberToSearchFor);
		Reader httpResult = httpRetriever.get(phoneUrlStringBuilder.toString(), username, password, broadWorksProtocolVersion.getDirectoryVersion(SubDirectoryTypes.ENTERPRISE));
		return xsiParser.parseContactInfoResponse(httpResult);
	}
	
	/**
	 * Uses the first active bridge in the server's order and looks up the room whose title
	 * contains myRoomName. If no bridge is active, it throws NoActiveMeetMeBridgeException; if no
	 * room matches, it returns null.
	 */
	public MeetMeConferenceRoomData getMeetMeConferenceRoomData(String myRoomName) throws XsiException {
		checkCredentials();
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();
		
		MeetMeConferenceBridgeData usedBridge = null;
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			if (bridge.isActive()) {
				// Just need active and first one in the list
				usedBridge = bridge;
				break;
			}
		}
		
		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}
		
		return getMeetMeConferenceRoomData(usedBridge, myRoomName);
	}	
	
	/**
	 * Looks up the room with the given name, preferring the active bridge with the given bridge ID
	 * and falling back to the first active bridge.
	 */
	public MeetMeConferenceRoomData getMeetMeConferenceRoomData(String roomName, String defaultBridgeId) throws XsiException {
		checkCredentials();
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();
		
		// Let's search for the given bridge id first
		MeetMeConferenceBridgeData usedBridge = null;
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			// defaultBridgeId must not be null, because equals is called on it. Comparing in this
			// order means a bridge with a null id just fails to match.
			if (defaultBridgeId.equals(bridge.getBridgeId()) && bridge.isActive()) {
				usedBridge = bridge;
				break;
			}
		}
		
		// If there are no matching bridges with the given bridge id, choose any valid one
		if (usedBridge == null) {
			for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
				if (bridge.isActive()) {
					// Just need active and first one in the list
					usedBridge = bridge;
					break;
				}
			}
			
			if (usedBridge == null) {
				throw new NoActiveMeetMeBridgeException();
			}
		}
		
		return getMeetMeConferenceRoomData(usedBridge, roomName);
	}
	
	/**
	 * Sends a GET for all the user's bridges. Every "first active bridge" choice in this class
	 * depends on the order in which the parser returns them.
	 */
	public ArrayList<MeetMeConferenceBridgeData> getMeetMeConferenceBridgeData() throws XsiException {
		checkCredentials();
		String meetmeConferenceBridgeUrl = urlGenerator.generateMeetMeConferencePath();
		Reader httpResult = httpRetriever.get(meetmeConferenceBridgeUrl, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseMeetMeConferenceBridgeData(httpResult);
	}
	
	/**
	 * Matching is by substring, not equality. The name "Team" picks a room titled "Team Sync" if
	 * that room comes first. The detail parse's return value is ignored, and the matched room
	 * object itself is returned after being passed to that parse.
	 */
	private MeetMeConferenceRoomData getMeetMeConferenceRoomData(MeetMeConferenceBridgeData bridgeData, String myRoomName) throws XsiException {
		checkCredentials();
		ArrayList<MeetMeConferenceRoomData> roomDataArray = getMeetMeConferenceRoomData(bridgeData);
		
		MeetMeConferenceRoomData searchedRoom = null;
		for (MeetMeConferenceRoomData room : roomDataArray) {
			String roomTitle = room.getTitle();
			
			// Pick the first room whose title contains the given room name
			if (roomTitle != null && roomTitle.contains(myRoomName)) {
				searchedRoom = room;
				break;
			}
		}

		if (searchedRoom == null) {
			// User has no room yet
			return null;
		}
		
		String specificRoomUrl = urlGenerator.generateMeetMeConferenceRoomDetailsUrl(searchedRoom);
		Reader httpResult = httpRetriever.get(specificRoomUrl, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		xsiParser.parseMeetMeConferenceRoomDetails(httpResult, searchedRoom);
		
		return searchedRoom;
	}
	
	/**
	 * Lists the rooms on one bridge, using a URL built from that bridge's data.
	 */
	private ArrayList<MeetMeConferenceRoomData> getMeetMeConferenceRoomData(MeetMeConferenceBridgeData bridgeData) throws XsiException {
		checkCredentials();
		String meetmeConferenceRoomDataUrl = urlGenerator.generateMeetMeConferenceRoomUrl(bridgeData);
		Reader httpResult = httpRetriever.get(meetmeConferenceRoomDataUrl, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseMeetMeConferenceRoomData(httpResult, bridgeData);
	}
	
	/**
	 * Creates the room only on the active bridge whose id equals defaultBridgeId, which must not
	 * be null. Unlike the room lookup that takes a bridge id, it does not fall back to another
	 * active bridge.
	 */
	public MeetMeConferenceRoomData setMeetMeConferenceRoomData(String myRoomName, String defaultBridgeId) throws XsiException {
		checkCredentials();
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();
		
		MeetMeConferenceBridgeData usedBridge = null;
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			if (defaultBridgeId.equals(bridge.getBridgeId()) && bridge.isActive()) {
				// First active bridge with the given id
				usedBridge = bridge;
				break;
			}
		}
		
		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}
		
		return createMeetMeConference(myRoomName, usedBridge);
	}
	
	/**
	 * Creates the room on the first active bridge in the server's order.
	 */
	public MeetMeConferenceRoomData setMeetMeConferenceRoomData(String myRoomName) throws XsiException {
		checkCredentials();
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();
		
		MeetMeConferenceBridgeData usedBridge = null;
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			if (bridge.isActive()) {
				// Just need the first one in the list
				usedBridge = bridge;
				break;
			}
		}
		
		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}
		
		return createMeetMeConference(myRoomName, usedBridge);
	}
	
	/**
	 * The current time, formatted as yyyy-MM-dd'T'HH:mm:ss in the device's default time zone with
	 * no zone suffix, goes into the request body. The same string is also passed to the parser
	 * along with the room name and bridge. Every caller runs checkCredentials before calling this.
	 */
	private MeetMeConferenceRoomData createMeetMeConference(String myRoomName, MeetMeConferenceBridgeData bridgeData) throws XsiException {
		String url = urlGenerator.generateCreateMeetMeConferenceRoomUrl(bridgeData);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String date = dateFormat.format(new Date());
		String httpBody = xsiWriter.writeCreateMeetMeConferenceXml(myRoomName, date);
		Reader httpResult = httpRetriever.post(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseCreateMeetMeConferenceXmlResponce(myRoomName, bridgeData, httpResult, date);
	}
	
	/**
	 * Sends a PUT with the activation time to the room's detail URL. The local roomData is marked
	 * active with that same time only after checkXsiResponse passes, so a failed request leaves
	 * the local object unchanged.
	 */
	public void activateMeetMeConference(MeetMeConferenceRoomData roomData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateMeetMeConferenceRoomDetailsUrl(roomData);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String date = dateFormat.format(new Date());
		String httpBody = xsiWriter.writeActivateMeetMeConferenceXml(date);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
		roomData.activateRoom(date);
	}
	
	/**
	 * Searches the enterprise directory on the IMP id field, using the given email as the value.
	 */
	public ContactsData getContactInfoByEmail(String email) throws XsiException {
    	checkCredentials();
    	StringBuilder enterpriseUrlStringBuilder = urlGenerator.generateEnterpriseImpIdUrlStringBuilder(email);
		Reader httpResult = httpRetriever.get(enterpriseUrlStringBuilder.toString(), username, password, broadWorksProtocolVersion.getDirectoryVersion(SubDirectoryTypes.ENTERPRISE));
		return xsiParser.parseContactInfoResponse(httpResult);
	}
	
	/**
	 * Returns the first enterprise contact for the bridge id, and fetches it only when the map
	 * holds no non-null entry for that id. A stored null reads the same as a missing key, so an id
	 * with no match is fetched again on every call.
	 */
	public ContactInfo getCachedBridgeNumber(String bridgeId) throws XsiException {
		ContactInfo ci = null;

		if (contactInfoMap.get(bridgeId) == null) {
			ContactsData contacts = getBridgeNumberFromDefaultId(bridgeId);
			if (contacts != null && !contacts.getEnterpriseContacts().isEmpty()) {
				ci = contacts.getEnterpriseContacts().get(0);
				contactInfoMap.put(bridgeId, ci);
			} else {
				contactInfoMap.put(bridgeId, null);
			}
		} else {
			ci = contactInfoMap.get(bridgeId);
		}

		return ci;
	}
	
	/**
	 * True only when the mobility data is active and its phones-to-ring value is "Both" or
	 * "Mobile", compared without regard to case. The request always passes true as the version
	 * flag.
	 */
	private boolean isBroadWorksMobilityFeatureSupported() throws XsiException {
		BroadWorksMobilityData mobData = getBroadWorksMobilityServicesRequest(true);
		return mobData != null && mobData.isActive() && ("Both".equalsIgnoreCase(mobData.getPhonesToRing()) || "Mobile".equalsIgnoreCase(mobData.getPhonesToRing()));
	}
	
	/**
	 * Fills a service-info object from up to three requests, each run only when callSettingsData
	 * reports the matching feature code. Failures are absorbed one service at a time, so one
	 * failing service never stops the others. The remote-office flag falls back to false, while
	 * the mobility and anywhere data are left unset.
	 */
	public BroadWorksServiceInfo getBroadWorksEnabledServicesRequest(CallSettingsData callSettingsData, boolean bAboveR20) {
		BroadWorksServiceInfo serviceinfo = new BroadWorksServiceInfo();
			
		if (callSettingsData.isFeatureSupported(205)) {
			try {
				boolean remoteOfficeEnabled = getBroadWorksRemoteOfficeEnabledServiceRequest();
				serviceinfo.setHasRemoteOffice(remoteOfficeEnabled);
			} catch (XsiException e) {
				serviceinfo.setHasRemoteOffice(false);
			}
		} else {
			serviceinfo.setHasRemoteOffice(false);
		}
		
		if (callSettingsData.isFeatureSupported(208)) {
			try {
				BroadWorksMobilityData bwMobilityData = getBroadWorksMobilityServicesRequest(bAboveR20);
				// A null mobility reply is not stored, which leaves serviceinfo's default in
				// place.
				if (bwMobilityData != null) {
					serviceinfo.setBroadWorksMobilityData(bwMobilityData);
				}
			} catch (XsiException e) {
				// Mobility data stays unset on failure
			}
		}
		
		if (callSettingsData.isFeatureSupported(207)) {
			try {
				BroadWorksAnywhereData bwAnywhereData = getBroadWorksAnywhereServicesRequest();
				// Unlike the mobility data, a null anywhere reply is stored as is.
				serviceinfo.setBroadWorksAnywhereData(bwAnywhereData);
			} catch (XsiException e) {
				// Anywhere data stays unset on failure
			}
		}
		
		return serviceinfo;
	}
	
	/**
	 * The parser receives the same code, 205, that getBroadWorksEnabledServicesRequest checks
	 * before calling this method.
	 */
	public boolean getBroadWorksRemoteOfficeEnabledServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateRemoteOfficeUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseBroadWorksEnabledServicesXmlResponse(httpResult, 205);
	}
	
	@Deprecated
	public boolean getBroadWorksMobilityEnabledServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksMobilityUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseBroadWorksEnabledServicesXmlResponse(httpResult, 208);
	}
	
	public BroadWorksVoiceMailData getVoiceMessagingServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseVoiceMessagingServiceRequest(httpResult);
	}
	
	public BroadWorksVoiceGreetingsData getVoiceGreetingsServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceGreetingsUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseVoiceGreetingsServiceRequest(httpResult);
	}
	
	/**
	 * Passing null to the URL generator here gives the URL whose reply parseVoiceMessagesRequest
	 * reads. The overload below passes a message id instead.
	 */
	public ArrayList<CallLogInfo> getVoiceMessagesRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingMessagesUrl(null);
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseVoiceMessagesRequest(httpResult);
	}

	/**
	 * Uses the same URL builder with a message id, and the parser turns the reply into raw bytes.
	 */
	public byte[] getVoiceMessagesRequest(String messageId) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseMessageDataRequest(httpResult);
	}
	
	/**
	 * Returns the boolean from httpRetriever.delete directly; no reply body is parsed.
	 */
	public boolean deleteVoiceMessagesRequest(String messageId) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
		return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
	}
	
	/**
	 * A null id selects /MarkAllAsRead on the URL built without an id; any other id marks only
	 * that message. The PUT has no body, and the reply must pass checkXsiResponse.
	 */
	public void markAsReadVoiceMessagesRequest(String messageId) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
		if (messageId != null) {
			url += "/MarkAsRead";
		} else {
			url += "/MarkAllAsRead";
		}
		Reader httpResult = httpRetriever.put(url, username, password, null, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}
	
	/**
	 * Works the same way as markAsReadVoiceMessagesRequest, using the MarkAsUnread paths.
	 */
	public void markAsUnreadVoiceMessagesRequest(String messageId) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
		if (messageId != null ) { 
			url += "/MarkAsUnread";
		} else {
			url += "/MarkAllAsUnread";
		}
		Reader httpResult = httpRetriever.put(url, username, password, null, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}

	public SimRingData getSimRingServicesRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateSimRingPersonalUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseSimRingServicesXmlResponse(httpResult);
	}
	
	public boolean getCallWaitingServicesRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallWaitingUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseCallWaitingServicesXmlResponse(httpResult);
	}
	
	/**
	 * After the main fetch, it sends one extra GET per location and copies six fields of the
	 * server's copy onto the local location object. So n locations cost n+1 requests. A failure
	 * part of the way through throws, and the partly updated data is not returned.
	 */
	public BroadWorksAnywhereData getBroadWorksAnywhereServicesRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksAnywhereServicesUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		BroadWorksAnywhereData bwData = xsiParser.parseBroadWorksAnywhereServicesXmlResponse(httpResult);

		if (bwData != null) {
			ArrayList<BroadWorksAnywhereLocData> localLocations = bwData.getLocations();
			
			for (BroadWorksAnywhereLocData localLoc : localLocations) {
				BroadWorksAnywhereLocData remoteLoc = getBroadWorksAnywhereLocServicesRequest(localLoc.getTelephoneNumber());
				
				localLoc.setActive(remoteLoc.isActive());
				localLoc.setAnswerConfirmation(remoteLoc.hasAnswerConfirmation());
				localLoc.setCallControl(remoteLoc.hasCallControl());
				localLoc.setDescription(remoteLoc.getDescription());
				localLoc.setTelephoneNumber(remoteLoc.getTelephoneNumber());
				localLoc.setUseDiversionInhibitor(remoteLoc.useDiversionInhibitor());
			}
		}
		
		return bwData;
	}
	
	public CallSettingsData getCallSettingsSupportedServicesRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallSettingsSupportedServicesUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseServicesXmlResponse(httpResult);
	}
	
	/**
	 * type selects both the URL and how the parser reads the reply. putCallForwardServicesRequest
	 * pairs the URL and the writer with type in the same way.
	 */
	public CallForwardData getCallForwardServicesRequest(int type) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallSettingsServicesUrl(type);
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseCallForwardServicesXmlResponse(httpResult, type);
	}
	
	public BroadWorksAnywhereLocData getBroadWorksAnywhereLocServicesRequest(String telephoneNumber) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl(telephoneNumber);
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseBroadWorksAnywhereLocServicesXmlResponse(httpResult);
	}
	
	public void putBroadWorksAnywhereLocServicesRequest(String telephoneNumber, BroadWorksAnywhereLocData bwAnywhereLocData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl(telephoneNumber);
		String httpBody = xsiWriter.writeBroadWorksAnywhereLocServicesXml(bwAnywhereLocData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}
	
	/**
	 * ctx is passed to the parser along with the reply. getEnhancedCallLogRequest uses the same
	 * parser on a different URL.
	 */
	public CallLogData getCallLogServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBasicCallLogServiceUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseCallLogXmlResponse(httpResult, ctx);
	}

	/**
	 * Deletes the basic call log at the same URL it is read from.
	 */
	public boolean deleteCallLogRequest() throws MissingCredentialsException, HttpXsiException, XsiRequestException {
		checkCredentials();
		String url = urlGenerator.generateBasicCallLogServiceUrl();
		return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
	}

	public boolean deleteUserCallLogRequest(CallLogInfo info) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
		checkCredentials();
		String url = urlGenerator.generateCallLogDeleteUrl(info);
		return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
	}

	public CallLogData getEnhancedCallLogRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateEnhancedCallLogServiceUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseCallLogXmlResponse(httpResult, ctx);
	}

	public boolean deleteEnhancedCallLogRequest(int type) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
		checkCredentials();
		String url = urlGenerator.generateEnhancedCallLogDeleteUrl(type);
		return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
	}

	/**
	 * Three DELETEs run in order, for type codes 64, 32 and 128. Because && short-circuits, once
	 * one returns false the remaining deletes are not sent and false is returned.
	 */
	public boolean deleteAllEnhancedCallLogRequest() throws MissingCredentialsException, HttpXsiException, XsiRequestException {
		checkCredentials();
		boolean result = httpRetriever.delete(urlGenerator.generateEnhancedCallLogDeleteUrl(64), username, password,
				broadWorksProtocolVersion.getSupportedServerVersion());
		result = result && httpRetriever.delete(urlGenerator.generateEnhancedCallLogDeleteUrl(32), username, password,
				broadWorksProtocolVersion.getSupportedServerVersion());
		result = result && httpRetriever.delete(urlGenerator.generateEnhancedCallLogDeleteUrl(128), username, password,
				broadWorksProtocolVersion.getSupportedServerVersion());
		return result;
	}

	/**
	 * Uses the location URL overload that takes no telephone number, unlike the get, put and
	 * delete calls, which address a single number.
	 */
	public void postBroadWorksAnywhereLocServicesRequest(BroadWorksAnywhereLocData bwAnywhereLocData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl();
		String httpBody = xsiWriter.writeBroadWorksAnywhereLocServicesXml(bwAnywhereLocData);
		Reader httpResult = httpRetriever.post(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}
	
	public boolean deleteBroadWorksAnywhereLocServicesRequest(String telephoneNumber) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksAnywhereLocDeleteUrl(telephoneNumber);
		return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
	}
	
	/**
	 * The protocol version here depends on bAboveR20, while most requests in this class send the
	 * supported server version.
	 */
	public BroadWorksMobilityData  getBroadWorksMobilityServicesRequest(boolean bAboveR20) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksMobilityUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getVersionForMobility(bAboveR20));
		return xsiParser.parseBroadWorksMobilityServicesXmlResponse(httpResult);
	}
	
	public void putBroadWorksAnywhereServicesRequest(BroadWorksAnywhereData broadWorksAnywhereData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksAnywhereServicesUrl();
		String httpBody = xsiWriter.writeBroadWorksAnywhereServicesXml(broadWorksAnywhereData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}
	
	/**
	 * bAboveR20 chooses both the body the writer produces and the protocol version sent. Callers
	 * should pass the same flag they used when reading.
	 */
	public void putBroadWorksMobilityServicesRequest(BroadWorksMobilityData broadWorksMobilityData, boolean bAboveR20) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksMobilityUrl();
		String httpBody = xsiWriter.writeBroadWorksMobilityServicesXml(broadWorksMobilityData, bAboveR20);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getVersionForMobility(bAboveR20));
		checkXsiResponse(httpResult);
	}
	
	public void putVoiceMessagingServiceRequest(BroadWorksVoiceMailData broadWorksVoiceMailData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingUrl();
		String httpBody = xsiWriter.writeVoiceMessagingServiceRequest(broadWorksVoiceMailData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}
	
	public void putVoiceGreetingsServiceRequest(BroadWorksVoiceGreetingsData broadWorksVoiceGreetingsData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceGreetingsUrl();
		String httpBody = xsiWriter.writeVoiceGreetingsServiceRequest(broadWorksVoiceGreetingsData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}
	
	public void putCallForwardServicesRequest(int type, CallForwardData callForwardData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallSettingsServicesUrl(type);
		String httpBody = xsiWriter.writeCallForwardServicesXml(type, callForwardData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}

	public void putSimRingServicesRequest(SimRingData simRingData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateSimRingPersonalUrl();
		String httpBody = xsiWriter.writeSimultaneousRingServicesXml(simRingData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}
	
	public void putCallWaitingServicesRequest(boolean callWaitingEnabled) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallWaitingUrl();
		String httpBody = xsiWriter.writeCallWaitingServicesXml(callWaitingEnabled);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}
	
	public SecurityClassificationData getSecurityClassificationServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateSecurityClassificationUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseSecurityClassificationServicesXmlResponse(httpResult);
	}
	
	/**
	 * The given code goes into the request body built by the writer, and the reply is only
	 * checked, not parsed further.
	 */
	public void putSecurityClassificationServiceRequest(String clarificationCode) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateSecurityClassificationUrl();
		String httpBody = xsiWriter.writeSecurityClassificationServiceXml(clarificationCode);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}
	
	public String getCallRecordingModeServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallRecordingUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseCallRecordingServicesXmlResponse(httpResult);
	}
	
	public FeatureAccessCodes getFACServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateFACUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseFACXmlResponse(httpResult);
	}

	public UserProfileData getProfileRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateProfileUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseProfileXmlResponse(httpResult);
	}
	
	public boolean deleteSimultaneousRingLocServicesRequest(String telephoneNumber) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
		checkCredentials();
		String url = urlGenerator.generateSimultaneousRingLocDeleteUrl(telephoneNumber);
		return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
	}
	
	public SequentialRingData getSequentialRingServicesRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateSequentialRingServicesUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseSequentialRingServicesXmlResponse(httpResult);
	}
	
	public void putSequentialRingServicesRequest(SequentialRingData sequentialRingData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateSequentialRingServicesUrl();
		String httpBody = xsiWriter.writeSequentialRingServicesXml(sequentialRingData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}
	
	public boolean deleteSequentialRingLocServicesRequest(String telephoneNumber) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
		checkCredentials();
		String url = urlGenerator.generateSequentialRingDeleteUrl(telephoneNumber);
		return httpRetriever.delete(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
	}
	
	/**
	 * Lists the user's current calls. getCallDetailsRequest then fetches one of them by its id.
	 */
	public CallsCallData getAllCallsRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateRetrieveAllCallsUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseRetreiveAllCallsXmlResponse(httpResult); 
	}
	
	public CallsCallDetailsData getCallDetailsRequest(String relId) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateRetrieveCallDetailsUrl(relId);
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseRetreiveCallDetailsXmlResponse(httpResult); 
	}
	
	/**
	 * Called only from getCallCenterServicesRequest. Its URL is derived from the user profile.
	 */
	private CallCenterUnavailableCodesData getCallCenterUnavailableCodeRequest(UserProfileData userProfileData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallCenterUnavailableCodeUrl(userProfileData);
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseCallCenterUnavailableCodeXmlResponse(httpResult); 
	}
	
	/**
	 * The unavailable-codes request runs only when the main reply parses to non-null. If that
	 * second request fails, the exception propagates and the main data is not returned.
	 */
	public CallCenterData getCallCenterServicesRequest(UserProfileData userProfileData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallCenterServiceUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		CallCenterData callCenterData = xsiParser.parseCallCenterServicesXmlResponse(httpResult); 
		
		if (callCenterData != null) {
			callCenterData.setUnavailableCodesData(getCallCenterUnavailableCodeRequest(userProfileData));
		}
		
		return callCenterData;
	}
	
	public void putCallCenterServicesRequest(CallCenterData callCenterData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallCenterServiceUrl();
		String httpBody = xsiWriter.writeCallCenterServicesXml(callCenterData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}
	
	public PersonalAssistantData getPersonalAssistantServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generatePersonalAssistantServiceUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		PersonalAssistantData personalAssistantData = xsiParser.parsePersonalAssistantXmlResponse(httpResult);
		
		return personalAssistantData;
	}
	
	public void putPersonalAssistantServiceRequest(PersonalAssistantData personalAssistantData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generatePersonalAssistantServiceUrl();
		String httpBody = xsiWriter.writePersonalAssistantXml(personalAssistantData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}
	
	/**
	 * Sends the UVS protocol version, as postUVSInstantRoomRequest does.
	 */
	public UVSData getUVSDataRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateUVSDataUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getVersionForUVS());
		UVSData uvsData = xsiParser.parseUVSDataXmlResponse(httpResult);
		
		return uvsData;
	}
	
	/**
	 * The room id is the text after "collaborate/room" plus one separator character in the string
	 * postUVSRoom returns. For example, ".../collaborate/room/abc" gives "abc". A null or empty
	 * return, or one without that marker, yields null.
	 */
	public String postUVSInstantRoomRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateUVSRoomUrl();
		String httpBody = xsiWriter.writeUVSInstantRoomXml();
		String header = httpRetriever.postUVSRoom(url, username, password, httpBody, broadWorksProtocolVersion.getVersionForUVS());
		
		String roomId = null;
		
 		if (!TextUtils.isEmpty(header)) {
			if (header.contains("collaborate/room")) {
				roomId = header.substring(header.indexOf("collaborate/room") + "collaborate/room".length() + 1);
			}
		}
		
		return roomId;
	}
	
	/**
	 * Asks the server for its version, passes it to broadWorksProtocolVersion.reconfigure, and
	 * then returns it.
	 */
	public BroadWorksVersion getVersion() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVersionUrl();
		Reader httpResult = httpRetriever.get(url, username, password, broadWorksProtocolVersion.getSupportedServerVersion());
		BroadWorksVersion version = xsiParser.parseVersion(httpResult);
		
		broadWorksProtocolVersion.reconfigure(version);
		return version;
	}

	/**
	 * The old and new passwords go in the body. The stored password field is not changed here, so
	 * later requests from this manager still send the password it was built with.
	 */
	public void updatePassword(String oldPassword, String newPassword) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generatUpdatePasswordUrl();
		String httpBody = xsiWriter.writeUpdatePassword(oldPassword, newPassword);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
		checkXsiResponse(httpResult);
	}

    /**
     * Uses the credentials passed in, not the stored ones, and skips checkCredentials, so it works
     * on a manager that has no credentials.
     */
    public Reader downloadConfiguration(String url, String username, String password) throws XsiException {
        return httpRetriever.getConfigAsHttpEntity(url, username, password);
    }

	/**
	 * Every request method calls this first. It throws when the user name, password or domain is
	 * null or empty.
	 */
	private void checkCredentials() throws MissingCredentialsException {
		if (!hasCredentialsAndDomain()) {
			throw new MissingCredentialsException();
		}
	}
	
	private boolean hasCredentialsAndDomain() {
		return !(TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(domain));
	}
	
	/**
	 * A null reader becomes NetworkProblemException. Otherwise the parser decides whether the body
	 * reports an error.
	 */
	private void checkXsiResponse(Reader xsiResult) throws XsiException {
    	if (xsiResult == null) {
    		throw new NetworkProblemException();
    	}
    	
    	xsiParser.checkXsiResponse(xsiResult);
	}

    public static boolean isValidURL(String url) {
        if (url != null && !url.contains(PREFIX)) {
            url = HTTPS + PREFIX + url;
        }
        return HttpRetriever.isValidURL(url);
    }

	/**
	 * One search run on searchTimer. stopSearch is called from the scheduling thread, and the flag
	 * is read on the timer thread before the task starts, between sub-directories, between pages
	 * and before each report.
	 */
	public class DirectorySearchTask extends TimerTask {

		private String searchString;
		private DirectoryContactsSearchListener listener;
		/**
		 * Set once by stopSearch and never cleared, so a superseded task ends early and does not
		 * report results.
		 */
		private boolean shouldStop;
		private List<SubDirectoryTypes> directorySources;
		/**
		 * True means filtering the cached full directory; false means a live server query.
		 */
		private boolean isCacheContactInfosNeeded;

		public DirectorySearchTask(String searchString, DirectoryContactsSearchListener listener, List<SubDirectoryTypes> directorySources, boolean isCacheContactInfosNeeded) {
			this.searchString = searchString;
			this.listener = listener;
			this.directorySources = directorySources;
			this.isCacheContactInfosNeeded = isCacheContactInfosNeeded;
		}

		public void stopSearch() {
			shouldStop = true;
		}

		@Override
		public void run() {
			// A task that was stopped before it ran does nothing and never calls the listener.
			if (!shouldStop) {
				if (isCacheContactInfosNeeded) {
					searchInCachedGlobalContacts(searchString, listener);
				} else {
					search(searchString, listener);
				}
			}
		}
		
		/**
		 * Reports onSearchCompleted unless the search was stopped in the meantime. A null search
		 * string reports a null list. An XsiException goes to onSearchFailed whether or not the
		 * search was stopped.
		 */
		private void search(String searchString, DirectoryContactsSearchListener listener) {
			try {
				ArrayList<ContactInfo> enterpriseContacts = null;
				ContactsData contactsData = getDirectorySearchRequest(searchString);
				
				if (contactsData != null) {
					enterpriseContacts = contactsData.getEnterpriseContacts();
				}

				if (!shouldStop) {
					listener.onSearchCompleted(enterpriseContacts, searchString);
				}
			} catch (XsiException e) {
				listener.onSearchFailed(e);
			}
		}
		
		@SuppressWarnings("unchecked")
		private void searchInCachedGlobalContacts(String searchString, DirectoryContactsSearchListener listener) {
			globalContactsLock.lock();

			if (globalContacts == null) {
				try {
					// The empty query fetches the list that every later cached search filters.
					// Later cached calls skip this fetch once globalContacts is set.
					ContactsData contactsData = getDirectorySearchRequest("");
					if (contactsData != null) {
						globalContacts = contactsData.getEnterpriseContacts();
					}
				} catch (XsiException e) {
					listener.onSearchFailed(e);
				}
			}
			
			globalContactsLock.unlock();
			
			if (!shouldStop) {
				ArrayList<ContactInfo> enterpriseContacts = null;
				
				// Nothing cached: report null; empty or "*" search returns a copy of all cached contacts
				if (globalContacts == null) {
					enterpriseContacts = null;
				} else if (!TextUtils.isEmpty(searchString) && !"*".equals(searchString)) {
					String lowerCaseSearchString = searchString.toLowerCase();
					enterpriseContacts = new ArrayList<ContactInfo>();
					
					for (int i = 0; i < globalContacts.size(); i++) {
						ContactInfo contactInfo = globalContacts.get(i);

						if (containsSearchString(contactInfo.getDisplayName(), lowerCaseSearchString)
								|| containsSearchString(contactInfo.getNumber(), lowerCaseSearchString)
								|| containsSearchString(contactInfo.getExtension(), lowerCaseSearchString)
								|| containsSearchString(contactInfo.getMobile(), lowerCaseSearchString)
								|| containsSearchString(contactInfo.getEmailAddress(), lowerCaseSearchString)
								|| containsSearchString(contactInfo.getImpId(), lowerCaseSearchString)) {
							enterpriseContacts.add(contactInfo);
						}
					}
				} else {
					// ArrayList.clone makes a shallow copy, so the listener can change the list
					// without touching the cache, but the ContactInfo objects are shared with it.
					enterpriseContacts = (ArrayList<ContactInfo>) globalContacts.clone();
				}
				
				// Checked again because filtering a large list takes time, and a newer search may
				// have stopped this one meanwhile.
				if (!shouldStop) {
					listener.onSearchCompleted(enterpriseContacts, searchString);
				}
			}
		}
		
		/**
		 * Null or empty fields never match, so a missing mobile or email number is simply skipped.
		 */
		private boolean containsSearchString(String string, String lowerCaseSearchString) {
			if (TextUtils.isEmpty(string)) {
				return false;
			} else {
				return string.toLowerCase().contains(lowerCaseSearchString);
			}
		}
		
		/**
		 * Trims the text and queries every configured source in list order, adding up the contacts
		 * and their totals. For example, totals of 40 and 10 give 50. It returns null if the
		 * search is stopped after any source, so partial results are never reported. A null string
		 * returns null without sending a request.
		 */
		private ContactsData getDirectorySearchRequest(String searchString) throws XsiException {
			if (searchString == null) {
				return null;
			}
			
			String tmpSearchString = searchString.trim();

			checkCredentials();
			
			ContactsData totalContactsData = new ContactsData();
			
			for (SubDirectoryTypes dirType : directorySources) {
				StringBuilder enterpriseUrlStringBuilder = urlGenerator.generateDirectoryUrlStringBuilder(tmpSearchString, dirType);
				ContactsData contactsData = doHttpSubDirectoryRequest(enterpriseUrlStringBuilder.toString(), dirType);
				
				if (contactsData != null) {
					totalContactsData.addEnterpriseContacts(contactsData.getEnterpriseContacts());
					totalContactsData.setTotalAvailableRecords(totalContactsData.getTotalAvailableRecords() + contactsData.getTotalAvailableRecords());
				}
				
				if (shouldStop) {
					return null;
				}
			}
			
			return totalContactsData;
		}
		
		/**
		 * Pages through results like doHttpDirectoryRequest, but checks shouldStop before each
		 * page and ends only when the count reaches the total. A missing reply returns whatever
		 * was gathered so far, and a stop returns null.
		 */
		private ContactsData doHttpSubDirectoryRequest(String finalUrlString, SubDirectoryTypes type) throws HttpXsiException, XsiRequestException, XsiException {
			char preStartChar;
			ContactsData subDirectoryData = null;
			
			if (finalUrlString.contains("?")) {
				preStartChar = '&';
			} else {
				preStartChar = '?';
			}
			
			String newUrl = finalUrlString;
			
			// Fetch the next directory entries if necessary
			while (!shouldStop) {
				Reader httpResult = httpRetriever.get(newUrl, username, password, broadWorksProtocolVersion.getDirectoryVersion(type));
				
				if (httpResult == null) {
					return subDirectoryData;
				}

				subDirectoryData = xsiParser.parseSubDirTotalXmlResponse(httpResult, subDirectoryData, type);

				if (subDirectoryData == null) {
					return subDirectoryData;
				} else if (subDirectoryData.getEnterpriseContacts().size() >= subDirectoryData.getTotalAvailableRecords()) {
					return subDirectoryData;
				}

				// The next page starts one past the contacts already held. For example, 50
				// contacts held gives start=51.
				newUrl = finalUrlString + preStartChar + "start=" + Integer.toString(subDirectoryData.getEnterpriseContacts().size()+1);
			}
			
			return null;
		}
	}

}
