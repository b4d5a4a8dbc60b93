/*
 * Turns the XML documents an XSI server returns into the library's data objects, one public method
 * per kind of response. Each public method hands its reader to parse, which builds a
 * namespace-aware DOM, closes the reader and turns an ErrorInfo root into an XsiRequestException.
 * The method then walks the root element with the small helpers at the end: children, child and
 * text look only at direct children, while descendants and deepText search the whole subtree.
 * Missing elements become null strings, false booleans or zero numbers, not errors, so callers get
 * partly filled objects when the server leaves fields out.
 */
package com.belrito.android.xsilibrary.parser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiServiceName;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.core.CallCenterUnavailableCodesData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallInfoData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.CallsCallData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.PatchedCommand;
import com.belrito.android.xsilibrary.core.PatchedCommandVersion;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;
import com.belrito.android.xsilibrary.core.SequentialRingCriteriaData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SequentialRingLocationData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UVSRoom;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the XSI documents (namespace http://schema.broadsoft.com/xsi) that the
 * BroadWorks XSI server answers with into the data classes of the library.
 * A document that can't be read is reported as an {@link XsiException}, an XSI
 * ErrorInfo document as an {@link XsiRequestException}, and a missing response
 * (null reader) as a {@link NetworkProblemException}.
 */
public class XsiParser {

	/**
	 * Log tag; only the enabled-service method writes to the log.
	 */
	private static final String TAG = XsiParser.class.getSimpleName();

	/**
	 * Local name of the root element that marks an error document; parse compares it against
	 * name(root), so any namespace prefix on the server's root does not matter.
	 */
	private static final String ERROR_INFO = "ErrorInfo";

	/* The forms of the XSI time stamps: 2026-12-10T09:30:00.000Z, 2026-12-10T09:30:00.000+01:00, ... */
	private static final String[] TIME_FORMATS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss" };

	/**
	 * Checks a response for an XSI error. An empty response or any other document passes.
	 * 
	 * @param reader the response.
	 * @throws XsiRequestException if the response is an XSI ErrorInfo document.
	 * @throws XsiException if the response is not a readable document.
	 */
	public void checkXsiResponse(Reader reader) throws XsiException {
		// Same null check as parse, repeated here because readAll runs before parse and would fail
		// on a null reader.
		if (reader == null) {
			throw new NetworkProblemException();
		}
		// The whole body is read into memory first so that an empty answer can be accepted;
		// handing an empty stream to the XML parser would raise a SAXException, which
		// parseDocument reports as a malformed document. readAll also closes the reader.
		String content = readAll(reader);
		// A body of only whitespace counts as empty, so the server confirming a request with no
		// content passes without parsing.
		if (content.trim().length() == 0) {
			return;
		}
		// The parsed root is discarded; the call is made only for its exceptions:
		// XsiRequestException for an ErrorInfo root, XsiException for text that is not XML.
		parse(new java.io.StringReader(content));
	}

	private XsiError parseError(Element errorInfo) {
		// A missing or non-numeric errorCode becomes 0, because parseInt returns its default on
		// null and on a NumberFormatException.
		int code = parseInt(text(errorInfo, "errorCode"), 0);
		String summary = text(errorInfo, "summaryEnglish");
		// The English summary is preferred; only when it is absent or empty is the plain summary
		// used, and if both are missing the XsiError gets a null summary.
		if (TextUtils.isEmpty(summary)) {
			summary = text(errorInfo, "summary");
		}
		return new XsiError(code, summary);
	}

	public CallSettingsData parseServicesXmlResponse(Reader reader) throws XsiException {
		Element root = parse(reader);
		CallSettingsData callSettingsData = new CallSettingsData();
		ArrayList<String> serviceNames = new ArrayList<String>();
		// descendants searches the whole tree, so service elements are found however deeply the
		// server nests them under the root.
		for (Element service : descendants(root, "service")) {
			String serviceName = text(service, "name");
			// A service entry without a name is dropped from both the name list and the feature
			// flags.
			if (serviceName == null) {
				continue;
			}
			serviceNames.add(serviceName);
			// Names the code table does not know give null; they still stay in serviceNames but
			// set no feature flag.
			Integer code = XsiServiceName.getServiceCode(serviceName);
			if (code != null) {
				callSettingsData.setFeatureSupported(code, true);
			}
		}
		callSettingsData.setServiceNames(serviceNames);
		return callSettingsData;
	}

	public UserProfileData parseProfileXmlResponse(Reader reader) throws XsiException {
		// Only a direct details child of the root is read; without it the profile is returned with
		// every field unset.
		Element details = child(parse(reader), "details");
		UserProfileData profile = new UserProfileData();
		if (details != null) {
			profile.setFirstName(text(details, "firstName"));
			profile.setLastName(text(details, "lastName"));
			profile.setGroupId(text(details, "groupId"));
			Element serviceProvider = child(details, "serviceProvider");
			if (serviceProvider != null) {
				// The provider name is the element's own text, trimmed, while the enterprise flag
				// comes from its isEnterprise attribute; getAttribute returns an empty string when
				// the attribute is absent, which parseBoolean turns into false.
				profile.setServiceProvider(serviceProvider.getTextContent().trim());
				profile.setEnterprise(Boolean.parseBoolean(serviceProvider.getAttribute("isEnterprise")));
			}
		}
		return profile;
	}

	public ArrayList<AccessDevice> parseDeviceXmlResponse(Reader reader) throws XsiException {
		ArrayList<AccessDevice> devices = new ArrayList<AccessDevice>();
		for (Element element : descendants(parse(reader), "accessDevice")) {
			AccessDevice device = new AccessDevice();
			device.setDeviceType(text(element, "deviceType"));
			device.setDeviceTypeUrl(text(element, "deviceTypeUrl"));
			device.setDeviceLinePort(text(element, "deviceLinePort"));
			// The credentials sit in a nested element; devices without it keep a null user name
			// and password.
			Element credentials = child(element, "deviceUserNamePassword");
			if (credentials != null) {
				device.setUserName(text(credentials, "userName"));
				device.setPassword(text(credentials, "password"));
			}
			devices.add(device);
		}
		return devices;
	}

	public BroadWorksVersion parseVersion(Reader reader) throws XsiException {
		Element root = parse(reader);
		ArrayList<PatchedCommand> patchedCommands = new ArrayList<PatchedCommand>();
		// Each patchedCommand contributes one PatchedCommand holding its uri and one
		// PatchedCommandVersion per direct commandVersion child, each with the trimmed text of its
		// direct feature children, in document order.
		for (Element command : descendants(root, "patchedCommand")) {
			ArrayList<PatchedCommandVersion> versions = new ArrayList<PatchedCommandVersion>();
			for (Element version : children(command, "commandVersion")) {
				ArrayList<String> features = new ArrayList<String>();
				for (Element feature : children(version, "feature")) {
					features.add(feature.getTextContent().trim());
				}
				versions.add(new PatchedCommandVersion(text(version, "value"), features));
			}
			patchedCommands.add(new PatchedCommand(text(command, "uri"), versions));
		}
		// The version string is read from a direct child of the root, so a version element nested
		// deeper is not seen here and the result holds null.
		return new BroadWorksVersion(text(root, "version"), patchedCommands);
	}

	/**
	 * Reads the settings of a forwarding-like service (Call Forwarding Always/Busy/
	 * No Answer/Not Reachable, Remote Office, Do Not Disturb, Calling Line ID Delivery Blocking).
	 */
	public CallForwardData parseCallForwardServicesXmlResponse(Reader reader, int type) throws XsiException {
		Element root = parse(reader);
		// The same method serves several services with different documents: forwarding services
		// carry forwardToPhoneNumber, Remote Office carries remoteOfficeNumber instead.
		String number = text(root, "forwardToPhoneNumber");
		if (number == null) {
			number = text(root, "remoteOfficeNumber");
		}
		// A document with neither number yields an empty string, never null; a missing or
		// unreadable numberOfRings yields 0 and missing flags yield false.
		return new CallForwardData(bool(root, "active"), number == null ? "" : number,
				bool(root, "ringSplash"), parseInt(text(root, "numberOfRings"), 0));
	}

	/**
	 * @param serviceCode the code of the service whose document this is (for the log).
	 * @return whether the service is active.
	 */
	public boolean parseBroadWorksEnabledServicesXmlResponse(Reader reader, int serviceCode) throws XsiException {
		// Missing or non-"true" text under active counts as inactive, because Boolean.parseBoolean
		// returns true only for "true" in any letter case.
		boolean active = bool(parse(reader), "active");
		Log.d(TAG, "service " + serviceCode + " active: " + active);
		return active;
	}

	public BroadWorksMobilityData parseBroadWorksMobilityServicesXmlResponse(Reader reader) throws XsiException {
		Element root = parse(reader);
		BroadWorksMobilityData data = new BroadWorksMobilityData();
		data.setActive(bool(root, "active"));
		// deepText is used throughout here, so these settings are found at any depth below the
		// root, each taking the first match in document order.
		data.setPhonesToRing(deepText(root, "phonesToRing"));
		String mobileNumber = deepText(root, "mobilePhoneNumber");
		// The mobile number is read from mobilePhoneNumber and, when that element is absent, from
		// mobileNumber; if neither exists the number stays null.
		data.setMobilePhoneNumber(mobileNumber != null ? mobileNumber : deepText(root, "mobileNumber"));
		data.setToAlertClickToDialCalls(Boolean.parseBoolean(deepText(root, "alertClickToDialCalls")));
		data.setToAlertGroupPagingCalls(Boolean.parseBoolean(deepText(root, "alertGroupPagingCalls")));
		data.setToUseDiversionInhibitor(Boolean.parseBoolean(deepText(root, "enableDiversionInhibitor")));
		data.setHasAnswerConfirmation(Boolean.parseBoolean(deepText(root, "requireAnswerConfirmation")));
		data.setHasCallControl(Boolean.parseBoolean(deepText(root, "broadworksCallControl")));
		return data;
	}

	public BroadWorksAnywhereData parseBroadWorksAnywhereServicesXmlResponse(Reader reader) throws XsiException {
		Element root = parse(reader);
		BroadWorksAnywhereData data = new BroadWorksAnywhereData();
		data.setAlertAllLocationsForClickToDialCalls(bool(root, "alertAllLocationsForClickToDialCalls"));
		data.setAlertAllLocationsForGroupPagingCalls(bool(root, "alertAllLocationsForGroupPagingCalls"));
		// Every location element anywhere in the document is read with the same helper that parses
		// a single-location response, so both shapes fill identical objects.
		for (Element location : descendants(root, "location")) {
			data.getLocations().add(readAnywhereLocation(location));
		}
		return data;
	}

	public BroadWorksAnywhereLocData parseBroadWorksAnywhereLocServicesXmlResponse(Reader reader) throws XsiException {
		// A single-location document has its fields directly under the root, so the root itself is
		// passed as the location element.
		return readAnywhereLocation(parse(reader));
	}

	private BroadWorksAnywhereLocData readAnywhereLocation(Element element) {
		BroadWorksAnywhereLocData location = new BroadWorksAnywhereLocData();
		// The document's phoneNumber element is stored as the telephone number; all flags default
		// to false when their elements are missing.
		location.setTelephoneNumber(text(element, "phoneNumber"));
		location.setDescription(text(element, "description"));
		location.setActive(bool(element, "active"));
		location.setCallControl(bool(element, "broadworksCallControl"));
		location.setUseDiversionInhibitor(bool(element, "useDiversionInhibitor"));
		location.setAnswerConfirmation(bool(element, "answerConfirmationRequired"));
		return location;
	}

	public SimRingData parseSimRingServicesXmlResponse(Reader reader) throws XsiException {
		Element root = parse(reader);
		SimRingData data = new SimRingData();
		data.setEnabled(bool(root, "active"));
		// The incoming-calls setting is matched against one fixed wording, ignoring case; any
		// other value, or no element, leaves do-not-ring off, since equalsIgnoreCase(null) is
		// false.
		data.setDoNotRing("Do not Ring if on a Call".equalsIgnoreCase(text(root, "incomingCalls")));
		ArrayList<SimRingLocData> locations = new ArrayList<SimRingLocData>();
		// Locations are collected in document order from any depth, so their order in the list
		// matches the server's order.
		for (Element element : descendants(root, "simRingLocation")) {
			SimRingLocData location = new SimRingLocData();
			location.setAddress(text(element, "address"));
			location.setAnswerConfirmationRequired(bool(element, "answerConfirmationRequired"));
			locations.add(location);
		}
		data.setSimRingItems(locations);
		return data;
	}

	public boolean parseCallWaitingServicesXmlResponse(Reader reader) throws XsiException {
		return bool(parse(reader), "active");
	}

	public SequentialRingData parseSequentialRingServicesXmlResponse(Reader reader) throws XsiException {
		Element root = parse(reader);
		SequentialRingData data = new SequentialRingData();
		data.setToRingBaseLocationFirst(bool(root, "ringBaseLocationFirst"));
		// A missing or non-numeric ring count becomes 0.
		data.setBaseLocationNumberOfRings(parseInt(text(root, "baseLocationNumberOfRings"), 0));
		data.setToContinueIfBaseLocationIsBusy(bool(root, "continueIfBaseLocationIsBusy"));
		data.setMayCallerStopSearch(bool(root, "callerMayStopSearch"));
		ArrayList<SequentialRingLocationData> locations = new ArrayList<SequentialRingLocationData>();
		// Every element named location at any depth is taken, each giving its address, ring count
		// (default 0) and answer-confirmation flag.
		for (Element element : descendants(root, "location")) {
			SequentialRingLocationData location = new SequentialRingLocationData();
			location.setAddress(text(element, "address"));
			location.setNumberOfRings(parseInt(text(element, "numberOfRings"), 0));
			location.setAnswerConfirmationRequired(bool(element, "answerConfirmationRequired"));
			locations.add(location);
		}
		data.setSeqRingLocations(locations);
		ArrayList<SequentialRingCriteriaData> criterias = new ArrayList<SequentialRingCriteriaData>();
		// Criteria are kept whether active or not; the active flag is stored on each one for the
		// caller to filter.
		for (Element element : descendants(root, "criteriaActivation")) {
			SequentialRingCriteriaData criteria = new SequentialRingCriteriaData();
			criteria.setCriteriaName(text(element, "criteriaName"));
			criteria.setActive(bool(element, "active"));
			criterias.add(criteria);
		}
		data.setSeqRingCriterias(criterias);
		return data;
	}

	public SecurityClassificationData parseSecurityClassificationServicesXmlResponse(Reader reader)
			throws XsiException {
		Element root = parse(reader);
		SecurityClassificationData data = new SecurityClassificationData();
		// Override level is read from a direct child only and is null when absent.
		data.setOverrideLevel(text(root, "overrideLevel"));
		ArrayList<String> levels = new ArrayList<String>();
		// Each securityClassification element's trimmed text becomes one allowed level, in
		// document order.
		for (Element level : descendants(root, "securityClassification")) {
			levels.add(level.getTextContent().trim());
		}
		data.setAllowedLevels(levels);
		return data;
	}

	/**
	 * @return the call recording mode: "Always", "Never", "On Demand", ...
	 */
	public String parseCallRecordingServicesXmlResponse(Reader reader) throws XsiException {
		// Returns null when the document has no direct recordingMode child.
		return text(parse(reader), "recordingMode");
	}

	public FeatureAccessCodes parseFACXmlResponse(Reader reader) throws XsiException {
		ArrayList<FeatureAccessCode> codes = new ArrayList<FeatureAccessCode>();
		for (Element element : descendants(parse(reader), "featureAccessCode")) {
			// Each access code pairs its codeName with its code; either may be null when missing.
			codes.add(new FeatureAccessCode(text(element, "codeName"), text(element, "code")));
		}
		return new FeatureAccessCodes(codes);
	}

	/**
	 * Reads the basic (CallLogs) or enhanced (EnhancedCallLogs) call logs.
	 */
	public CallLogData parseCallLogXmlResponse(Reader reader, Context ctx) throws XsiException {
		Element root = parse(reader);
		// The root's local name decides the format: only an EnhancedCallLogs root enables the
		// extra fields, anything else is read as basic logs.
		boolean enhanced = "EnhancedCallLogs".equals(name(root));
		CallLogData data = new CallLogData();
		// The three lists are read in this order, so the collected logs hold all placed calls
		// first, then received, then missed, each in document order.
		readCallLogs(root, "placed", CallLogInfo.PLACED, enhanced, data);
		readCallLogs(root, "received", CallLogInfo.RECEIVED, enhanced, data);
		readCallLogs(root, "missed", CallLogInfo.MISSED, enhanced, data);
		return data;
	}

	private void readCallLogs(Element root, String listName, int type, boolean enhanced, CallLogData data) {
		// Only a direct child of the root with the list name is read; an absent list adds nothing.
		Element list = child(root, listName);
		if (list == null) {
			return;
		}
		for (Element entry : children(list, "callLogsEntry")) {
			CallLogInfo info = new CallLogInfo();
			info.setType(type);
			info.setEnhanced(enhanced);
			info.setId(text(entry, "callLogId"));
			info.setName(text(entry, "name"));
			info.setNumber(text(entry, "phoneNumber"));
			// parseTime returns null for an empty value or one that matches no pattern, so the
			// entry may have no time.
			info.setTime(parseTime(text(entry, "time")));
			if (enhanced) {
				info.setSubscriberType(text(entry, "subscriberType"));
				info.setDialedNumber(text(entry, "dialedNumber"));
				info.setCalledNumber(text(entry, "calledNumber"));
				info.setCalledDirectoryName(text(entry, "calledDirectoryName"));
				info.setCalledGroupId(text(entry, "calledGroupId"));
				info.setConnectedNumber(text(entry, "connectedNumber"));
				info.setConnectedName(text(entry, "connectedName"));
				info.setBasicCallType(text(entry, "basicCallType"));
				info.setSecurityClassification(text(entry, "securityClassification"));
				info.setRedirectingNumber(text(entry, "redirectingNumber"));
				info.setRedirectingName(text(entry, "redirectingName"));
				info.setRedirectingReason(text(entry, "redirectingReason"));
				// These three times are stored as epoch milliseconds; timeMillis gives 0 when a
				// value is missing or unreadable.
				info.setStartTime(timeMillis(text(entry, "startTime")));
				info.setAnswerTime(timeMillis(text(entry, "answerTime")));
				info.setReleaseTime(timeMillis(text(entry, "releaseTime")));
				// When the entry has no usable time but a start time was read, the start time
				// fills in, so enhanced logs still sort by time; a start time of 0 is treated as
				// absent.
				if (info.getTime() == null && info.getStartTime() != 0) {
					info.setTime(new Date(info.getStartTime()));
				}
			}
			data.addCallLog(info);
		}
	}

	public BroadWorksVoiceMailData parseVoiceMessagingServiceRequest(Reader reader) throws XsiException {
		Element root = parse(reader);
		BroadWorksVoiceMailData data = new BroadWorksVoiceMailData();
		data.setActive(bool(root, "active"));
		data.setToSendAllCalls(bool(root, "alwaysRedirectToVoiceMail"));
		data.setToSendBusyCalls(bool(root, "busyRedirectToVoiceMail"));
		data.setSendUnansweredCalls(bool(root, "noAnswerRedirectToVoiceMail"));
		// The notification address is copied only when sending is switched on; otherwise it stays
		// unset even if the document holds an address.
		if (bool(root, "sendVoiceMessageNotifyEmail")) {
			data.setNotifyMeEmail(text(root, "voiceMessageNotifyEmailAddress"));
		}
		// Same rule for the carbon-copy address: it is kept only when its flag is true.
		if (bool(root, "sendCarbonCopyVoiceMessage")) {
			data.setCarbonCopyEmail(text(root, "voiceMessageCarbonCopyEmailAddress"));
		}
		return data;
	}

	public BroadWorksVoiceGreetingsData parseVoiceGreetingsServiceRequest(Reader reader) throws XsiException {
		Element root = parse(reader);
		BroadWorksVoiceGreetingsData data = new BroadWorksVoiceGreetingsData();
		data.setBusyAnnouncementSelection(text(root, "busyAnnouncementSelection"));
		data.setNoAnswerAnnouncementSelection(text(root, "noAnswerAnnouncementSelection"));
		// A missing or non-numeric ring count becomes 0.
		data.setNoAnswerNumberOfRings(parseInt(text(root, "noAnswerNumberOfRings"), 0));
		return data;
	}

	/**
	 * @return the voice and video messages, each as a call log of type
	 *         {@link CallLogInfo#MESSAGE_AUDIO} or {@link CallLogInfo#MESSAGE_VIDEO}.
	 */
	public ArrayList<CallLogInfo> parseVoiceMessagesRequest(Reader reader) throws XsiException {
		ArrayList<CallLogInfo> messages = new ArrayList<CallLogInfo>();
		for (Element element : descendants(parse(reader), "messageInfo")) {
			CallLogInfo message = new CallLogInfo();
			String messageId = text(element, "messageId");
			// Only the part after the last slash is kept, so a path-like id such as "a/b/42"
			// becomes "42"; an id without a slash is kept whole.
			if (messageId != null && messageId.contains("/")) {
				messageId = messageId.substring(messageId.lastIndexOf('/') + 1);
			}
			message.setId(messageId);
			// A message counts as video when it has a videoFile child or a video flag set to true;
			// otherwise it is audio.
			message.setType(child(element, "videoFile") != null || bool(element, "video")
					? CallLogInfo.MESSAGE_VIDEO : CallLogInfo.MESSAGE_AUDIO);
			message.setRead(bool(element, "read"));
			Element callingParty = child(element, "callingPartyInfo");
			if (callingParty != null) {
				message.setName(text(callingParty, "name"));
				message.setNumber(text(callingParty, "address"));
			}
			// The time is read as epoch milliseconds; a missing or non-numeric value gives 0, that
			// is, a Date at the start of the epoch, never null.
			message.setTime(new Date(parseLong(text(element, "time"), 0)));
			messages.add(message);
		}
		return messages;
	}

	/**
	 * @return the bytes of the message's media file.
	 */
	public byte[] parseMessageDataRequest(Reader reader) throws XsiException {
		// The first content element at any depth holds the media as Base64 text.
		String content = deepText(parse(reader), "content");
		if (content == null) {
			throw new XsiException("The message has no content");
		}
		// Android's Base64.decode throws IllegalArgumentException for text that is not valid
		// Base64; that exception is not turned into an XsiException here.
		return Base64.decode(content, Base64.DEFAULT);
	}

	public CallCenterData parseCallCenterServicesXmlResponse(Reader reader) throws XsiException {
		Element root = parse(reader);
		CallCenterData data = new CallCenterData();
		data.setAgentACDState(text(root, "agentACDState"));
		data.setAgentUnavailableCode(text(root, "agentUnavailableCode"));
		// Each callCenter element becomes one queue entry appended to the list the data object
		// already holds.
		for (Element element : descendants(root, "callCenter")) {
			CallCenterQueueData queue = new CallCenterQueueData();
			queue.setServiceUserId(text(element, "serviceUserId"));
			queue.setPhoneNumber(text(element, "phoneNumber"));
			queue.setAvailable(bool(element, "available"));
			queue.setLogOffAllowed(bool(element, "logOffAllowed"));
			data.getCallCenterQueues().add(queue);
		}
		return data;
	}

	public CallCenterUnavailableCodesData parseCallCenterUnavailableCodeXmlResponse(Reader reader)
			throws XsiException {
		Element root = parse(reader);
		CallCenterUnavailableCodesData data = new CallCenterUnavailableCodesData();
		data.setEnableAgentUnavailableCodes(bool(root, "enableAgentUnavailableCodes"));
		data.setForceUseOfAgentUnavailableCodes(bool(root, "forceUseOfAgentUnavailableCodes"));
		for (Element element : descendants(root, "unavailableCodeDetail")) {
			// A code without an active element is treated as active; a code whose active element
			// is anything other than "true" is skipped.
			if (child(element, "active") == null || bool(element, "active")) {
				data.addUnavailableCode(text(element, "code"), text(element, "description"));
			}
		}
		return data;
	}

	public PersonalAssistantData parsePersonalAssistantXmlResponse(Reader reader) throws XsiException {
		Element root = parse(reader);
		PersonalAssistantData data = new PersonalAssistantData();
		data.setPresence(text(root, "presence"));
		data.setTransferToAttendantEnabled(bool(root, "enableTransferToAttendant"));
		data.setAttendantNumber(text(root, "attendantNumber"));
		data.setRingSplashEnabled(bool(root, "enableRingSplash"));
		data.setExpirationTimeEnabled(bool(root, "enableExpirationTime"));
		data.setExpirationTime(text(root, "expirationTime"));
		return data;
	}

	public UVSData parseUVSDataXmlResponse(Reader reader) throws XsiException {
		Element root = parse(reader);
		UVSData data = new UVSData();
		// Tag names come from XsiServiceName constants here rather than literals; a missing or
		// non-numeric participant limit becomes 0.
		data.setMaxParticipants(parseInt(text(root, XsiServiceName.MAX_PARTICIPANTS), 0));
		Element bridge = child(root, XsiServiceName.BRIDGE_INFO);
		// Bridge fields are read only from a direct bridge child and stay unset when it is
		// missing.
		if (bridge != null) {
			data.setBridgeId(text(bridge, XsiServiceName.BRIDGE_ID));
			data.setBridgeAddress(text(bridge, XsiServiceName.BRIDGE_ADDRESS));
			data.setBridgeExtension(text(bridge, XsiServiceName.BRIDGE_EXTENSION));
		}
		ArrayList<UVSRoom> rooms = new ArrayList<UVSRoom>();
		for (Element element : descendants(root, XsiServiceName.ROOM)) {
			UVSRoom room = new UVSRoom();
			room.setRoomId(text(element, XsiServiceName.ROOM_ID));
			room.setName(text(element, XsiServiceName.ROOM_NAME));
			room.setRoomType(text(element, XsiServiceName.ROOM_TYPE));
			rooms.add(room);
		}
		data.setUserRooms(rooms);
		return data;
	}

	public CallsCallData parseRetreiveAllCallsXmlResponse(Reader reader) throws XsiException {
		ArrayList<String> callIds = new ArrayList<String>();
		// Each call element contributes its callId in document order; a call without one adds a
		// null entry to the list.
		for (Element call : descendants(parse(reader), "call")) {
			callIds.add(text(call, "callId"));
		}
		CallsCallData data = new CallsCallData();
		data.setUriList(callIds);
		return data;
	}

	public CallsCallDetailsData parseRetreiveCallDetailsXmlResponse(Reader reader) throws XsiException {
		Element root = parse(reader);
		CallsCallDetailsData data = new CallsCallDetailsData();
		data.setCallId(text(root, "callId"));
		data.setPersonality(text(root, "personality"));
		data.setState(text(root, "state"));
		// Remote party name and address stay unset when the remoteParty element is absent.
		Element remoteParty = child(root, "remoteParty");
		if (remoteParty != null) {
			data.setRemoteName(text(remoteParty, "name"));
			data.setRemoteAddress(text(remoteParty, "address"));
		}
		return data;
	}

	/**
	 * @return the IMRN (the number to dial to reach the called party through the server).
	 */
	public String parseCallSessionXmlResponse(Reader reader) throws XsiException {
		// Returns null when no imrn element exists anywhere in the document.
		return deepText(parse(reader), "imrn");
	}

	public CallInfoData parseCallStartInfoXmlResponse(Reader reader) throws XsiException {
		Element root = parse(reader);
		// Either id is null when its direct child is missing.
		return new CallInfoData(text(root, "callId"), text(root, "externalTrackingId"));
	}

	/**
	 * Reads an Enterprise directory document into a new ContactsData.
	 */
	public ContactsData parseContactInfoResponse(Reader reader) throws XsiException {
		// Starts from a fresh data object, so nothing from earlier pages is carried over.
		return parseSubDirTotalXmlResponse(reader, null, SubDirectoryTypes.ENTERPRISE);
	}

	/**
	 * Reads an Enterprise directory document, adding its entries to the given data.
	 * 
	 * @param contactsData the entries read so far, or null.
	 */
	public ContactsData parseDirTotalXmlResponse(Reader reader, ContactsData contactsData) throws XsiException {
		// Same as the sub-directory method with the enterprise type, appending to the given data
		// when it is not null.
		return parseSubDirTotalXmlResponse(reader, contactsData, SubDirectoryTypes.ENTERPRISE);
	}

	/**
	 * Reads one page of a directory document, adding its entries to the given data.
	 * 
	 * @param contactsData the entries read so far, or null.
	 * @param type the directory the document is of.
	 */
	public ContactsData parseSubDirTotalXmlResponse(Reader reader, ContactsData contactsData, SubDirectoryTypes type)
			throws XsiException {
		Element root = parse(reader);
		// Reusing the caller's object lets several pages accumulate into one list; only a null
		// argument creates a new one.
		ContactsData data = contactsData != null ? contactsData : new ContactsData();
		// The total is overwritten with each page's value, so after several pages it holds the
		// latest page's figure, or 0 when that page lacks it.
		data.setTotalAvailableRecords(parseInt(text(root, "totalAvailableRecords"), 0));
		// The entry tag depends on the directory type, so one loop serves every directory kind.
		for (Element entry : descendants(root, type.getEntryTag())) {
			ContactInfo contact = new ContactInfo();
			// Enterprise entries split their fields between details and additionalDetails
			// children; either block may be missing and its fields then stay unset.
			if (type == SubDirectoryTypes.ENTERPRISE) {
				Element details = child(entry, "details");
				if (details != null) {
					contact.setId(text(details, "userId"));
					contact.setFirstName(text(details, "firstName"));
					contact.setLastName(text(details, "lastName"));
					contact.setHgFirstName(text(details, "hiraganaFirstName"));
					contact.setHgLastName(text(details, "hiraganaLastName"));
					contact.setDisplayName(text(details, "displayName"));
					contact.setGroupId(text(details, "groupId"));
					contact.setNumber(text(details, "number"));
					contact.setExtension(text(details, "extension"));
					contact.setImpId(text(details, "impId"));
					contact.setBridgeId(text(details, "bridgeId"));
					contact.setRoomId(text(details, "roomId"));
				}
				Element additional = child(entry, "additionalDetails");
				if (additional != null) {
					contact.setMobile(text(additional, "mobile"));
					contact.setPager(text(additional, "pager"));
					contact.setEmailAddress(text(additional, "emailAddress"));
					contact.setYahooId(text(additional, "yahooId"));
					contact.setTitle(text(additional, "title"));
					contact.setDepartment(text(additional, "department"));
				}
			} else {
				// Other directory kinds carry only a name and a number directly in each entry; the
				// name becomes the display name.
				contact.setDisplayName(text(entry, "name"));
				contact.setNumber(text(entry, "number"));
			}
			// Every directory kind is added through the same add method, whatever the type.
			data.addEnterpriseContact(contact);
		}
		return data;
	}

	public ArrayList<MeetMeConferenceBridgeData> parseMeetMeConferenceBridgeData(Reader reader) throws XsiException {
		ArrayList<MeetMeConferenceBridgeData> bridges = new ArrayList<MeetMeConferenceBridgeData>();
		for (Element element : descendants(parse(reader), "conferenceBridge")) {
			// Arguments are passed in the constructor's order: id, name, phone number, extension,
			// uri, active flag; the active flag is false when missing.
			bridges.add(new MeetMeConferenceBridgeData(text(element, "bridgeId"), text(element, "name"),
					text(element, "phoneNumber"), text(element, "extension"), text(element, "uri"),
					bool(element, "isActive")));
		}
		return bridges;
	}

	public ArrayList<MeetMeConferenceRoomData> parseMeetMeConferenceRoomData(Reader reader,
			MeetMeConferenceBridgeData bridgeData) throws XsiException {
		ArrayList<MeetMeConferenceRoomData> rooms = new ArrayList<MeetMeConferenceRoomData>();
		for (Element element : descendants(parse(reader), "conference")) {
			// Title and start time are read from each conference element and passed in;
			// readConference reads the remaining fields from the same element.
			rooms.add(readConference(element, bridgeData, text(element, "title"), text(element, "startTime")));
		}
		return rooms;
	}

	/**
	 * Reads the PINs of a conference room into it.
	 */
	public void parseMeetMeConferenceRoomDetails(Reader reader, MeetMeConferenceRoomData roomData) throws XsiException {
		// Only the PINs are read; the rest of the room object is left as the caller passed it.
		readPins(parse(reader), roomData);
	}

	/**
	 * Reads the server's answer to the creation of a conference room.
	 */
	public MeetMeConferenceRoomData parseCreateMeetMeConferenceXmlResponce(String roomName,
			MeetMeConferenceBridgeData bridgeData, Reader reader, String date) throws XsiException {
		Element root = parse(reader);
		// The room's title and start time come from the caller's arguments, not from the document,
		// since this answer is parsed right after the caller created the room.
		MeetMeConferenceRoomData room = readConference(root, bridgeData, roomName, date);
		// The PINs are read from the same root, so one response fills both the room fields and its
		// PINs.
		readPins(root, room);
		return room;
	}

	private void readPins(Element element, MeetMeConferenceRoomData room) {
		// Missing PINs become empty strings so the room never holds null PINs; both are searched
		// at any depth.
		room.setModeratorPin(valueOrEmpty(deepText(element, "moderatorPin")));
		room.setSecurityPin(valueOrEmpty(deepText(element, "securityPin")));
	}

	private MeetMeConferenceRoomData readConference(Element element, MeetMeConferenceBridgeData bridgeData,
			String title, String startTime) {
		// The raw text is kept so that a missing isActive can be told apart from "false": absent
		// means active, and any text other than "true" means inactive.
		String isActive = text(element, "isActive");
		return new MeetMeConferenceRoomData(bridgeData, text(element, "conferenceId"), title,
				text(element, "conferenceType"), isActive == null || Boolean.parseBoolean(isActive), startTime,
				text(element, "uri"));
	}

	/* ---- reading the documents ---- */

	private Element parse(Reader reader) throws XsiException {
		// A null reader is treated as a failed request and reported as a network problem before
		// any parsing.
		if (reader == null) {
			throw new NetworkProblemException();
		}
		Element root = parseDocument(reader);
		// Every public parse method goes through here, so an ErrorInfo answer to any request
		// surfaces as an XsiRequestException carrying the code and summary.
		if (ERROR_INFO.equals(name(root))) {
			throw new XsiRequestException(parseError(root));
		}
		return root;
	}

	private Element parseDocument(Reader reader) throws XsiException {
		try {
			// A new factory and builder are made for each document, so no parser state is shared
			// between calls.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness makes getLocalName return names without their prefix, which
			// name() and descendants rely on; without it, getLocalName returns null and the
			// prefixed node name would be compared instead.
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(reader));
			return document.getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new XsiException(e.toString());
		} catch (org.xml.sax.SAXException e) {
			throw new XsiException("Malformed XSI document: " + e.getMessage());
		} catch (IOException e) {
			// A read failure while parsing is reported as a network problem, not as a malformed
			// document.
			throw new NetworkProblemException();
		} finally {
			// The reader is closed whether parsing succeeds or fails, so each reader can be used
			// for one parse call only.
			closeQuietly(reader);
		}
	}

	private static String readAll(Reader reader) throws XsiException {
		StringBuilder out = new StringBuilder();
		char[] buffer = new char[1024];
		try {
			// read returns -1 at end of stream, which ends the loop; each pass appends only the n
			// characters just read, not the whole buffer.
			for (int n; (n = reader.read(buffer)) > 0;) {
				out.append(buffer, 0, n);
			}
		} catch (IOException e) {
			// As in parseDocument, a read failure becomes a network problem, and the finally block
			// still closes the reader.
			throw new NetworkProblemException();
		} finally {
			closeQuietly(reader);
		}
		return out.toString();
	}

	private static void closeQuietly(Reader reader) {
		try {
			// A failure to close is ignored so it cannot hide the result or the exception of the
			// parse that came before.
			reader.close();
		} catch (IOException e) {
			// Ignore
		}
	}

	private static String name(Node node) {
		// Local name when the DOM has one, otherwise the full node name, so lookups work by plain
		// tag name either way.
		String name = node.getLocalName();
		return name != null ? name : node.getNodeName();
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		// Only direct element children are matched, in document order; text, comments and deeper
		// elements are skipped.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(name(node))) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static Element child(Element parent, String name) {
		List<Element> children = children(parent, name);
		// The first matching direct child, or null when there is none.
		return children.isEmpty() ? null : children.get(0);
	}

	private static List<Element> descendants(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		// The "*" namespace wildcard matches elements of any namespace by local name, at any depth
		// below parent, in document order; parent itself is not included.
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	/** The text of the named child, or null when there is no such child. */
	private static String text(Element parent, String name) {
		Element child = child(parent, name);
		// Trimming removes the whitespace and line breaks that indented XML puts around values; an
		// element that exists but has no text gives an empty string, not null.
		return child == null ? null : child.getTextContent().trim();
	}

	/** The text of the first named descendant, or null. */
	private static String deepText(Element parent, String name) {
		List<Element> elements = descendants(parent, name);
		// Unlike text, this finds the first match at any depth, which suits values the server
		// nests inside wrapper elements.
		return elements.isEmpty() ? null : elements.get(0).getTextContent().trim();
	}

	private static boolean bool(Element parent, String name) {
		// A missing element gives false, since parseBoolean(null) is false; only "true" in any
		// letter case gives true.
		return Boolean.parseBoolean(text(parent, name));
	}

	private static int parseInt(String value, int defaultValue) {
		try {
			// Null gives the default, and so does text that is not a whole number or does not fit
			// an int: "3" gives 3, "three" or "99999999999" give the default.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static long parseLong(String value, long defaultValue) {
		try {
			// Same rules as parseInt, with the long range.
			return value == null ? defaultValue : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static String valueOrEmpty(String value) {
		// Turns null into an empty string and leaves any other value unchanged.
		return value == null ? "" : value;
	}

	private static long timeMillis(String value) {
		Date time = parseTime(value);
		// Formatted time stamps are tried first; a value none of the patterns accepts is read as
		// plain milliseconds, and anything else gives 0.
		return time == null ? parseLong(value, 0) : time.getTime();
	}

	private static Date parseTime(String value) {
		// Null and empty strings give null without trying any pattern.
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		// Patterns with a zone are tried before those without because SimpleDateFormat.parse need
		// not consume the whole text: a zone-less pattern would accept the prefix of a zoned value
		// and silently drop its offset, reading it in the device's time zone.
		for (String format : TIME_FORMATS) {
			try {
				// A new formatter is made per attempt since SimpleDateFormat is not thread-safe;
				// Locale.US keeps digit parsing independent of the device locale.
				return new SimpleDateFormat(format, Locale.US).parse(value);
			} catch (ParseException e) {
				// Try the next format
			}
		}
		// No pattern matched, so the value is treated as having no time.
		return null;
	}
}
