/*
 * Builds the XML request bodies that set XSI service settings, each from the library's data
 * objects. Every write method starts a Document with the root element name and the default
 * namespace, then appends child elements. The order of the calls is the order of the elements in
 * the output, and `end()` closes the root and returns the text. `element` always writes its
 * element and writes a null value as an empty tag, while `elementIfSet` leaves out a null or empty
 * value. Text values are escaped as they are appended.
 */
package com.belrito.android.xsilibrary.writer;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.Constants;
import com.belrito.android.xsilibrary.XsiServiceName;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SequentialRingCriteriaData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SequentialRingLocationData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.core.UVSRoom;

/**
 * Writes the XSI documents (namespace http://schema.broadsoft.com/xsi) that the
 * library sends to the BroadWorks XSI server from its data classes. Each document
 * holds the elements the service settings consist of; the server changes only those.
 */
public class XsiWriter {

	/**
	 * Written as the default xmlns on each root element, so every child element belongs to it too.
	 */
	private static final String NAMESPACE = "http://schema.broadsoft.com/xsi";

	/**
	 * Writes the settings of a forwarding-like service.
	 * 
	 * @param type the service: one of the Constants.CALLCONFIG_MSG_* codes 200 to 206.
	 */
	public String writeCallForwardServicesXml(int type, CallForwardData data) {
		// The root name comes from the type code, and `active` is written first for every type; a
		// code with no case below gives a document holding only `active`.
		Document doc = new Document(XsiServiceName.getNameForType(type));
		doc.element("active", data.isActive());
		switch (type) {
		case Constants.CALLCONFIG_MSG_CALLFWDALWAYS:
			doc.elementIfSet("forwardToPhoneNumber", data.getForwardNumber());
			doc.element("ringSplash", data.isRingSplashEnabled());
			break;
		case Constants.CALLCONFIG_MSG_CALLFWDNOANSWER:
			doc.elementIfSet("forwardToPhoneNumber", data.getForwardNumber());
			// Zero or less leaves the element out, so the server's ring count is not overwritten;
			// 3 writes `<numberOfRings>3</numberOfRings>`.
			if (data.getNbRings() > 0) {
				doc.element("numberOfRings", String.valueOf(data.getNbRings()));
			}
			break;
		case Constants.CALLCONFIG_MSG_CALLFWDBUSY:
		// Busy and not-reachable fall through to the same branch and write only the target number.
		case Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE:
			doc.elementIfSet("forwardToPhoneNumber", data.getForwardNumber());
			break;
		case Constants.CALLCONFIG_MSG_REMOTEOFFICE:
			// Remote office reuses the forward number, under its own element name.
			doc.elementIfSet("remoteOfficeNumber", data.getForwardNumber());
			break;
		case Constants.CALLCONFIG_MSG_DONOTDISTURB:
			doc.element("ringSplash", data.isRingSplashEnabled());
			break;
		default:
			break;
		}
		return doc.end();
	}

	public String writeCallWaitingServicesXml(boolean callWaitingEnabled) {
		// Chaining works because each Document method returns the same builder.
		return new Document(XsiServiceName.CALL_WAITING).element("active", callWaitingEnabled).end();
	}

	public String writeSimultaneousRingServicesXml(SimRingData data) {
		Document doc = new Document(XsiServiceName.SIM_RING_PERSONAL);
		doc.element("active", data.isEnabled());
		// The boolean picks one of two fixed phrases, which are written as element text.
		doc.element("incomingCalls", data.isDoNotRing() ? "Do not Ring if on a Call" : "Ring for all Incoming Calls");
		// The wrapper is written even when the list is null, which gives an empty
		// `<simRingLocations></simRingLocations>`.
		doc.open("simRingLocations");
		if (data.getSimRingItems() != null) {
			for (SimRingLocData location : data.getSimRingItems()) {
				doc.open("simRingLocation");
				doc.element("address", location.getAddress());
				doc.element("answerConfirmationRequired", location.isAnswerConfirmationRequired());
				doc.close("simRingLocation");
			}
		}
		doc.close("simRingLocations");
		return doc.end();
	}

	public String writeSequentialRingServicesXml(SequentialRingData data) {
		Document doc = new Document(XsiServiceName.SEQUENTIAL_RING);
		doc.element("ringBaseLocationFirst", data.toRingBaseLocationFirst());
		// The count is written as it is, 0 included, unlike the forwarding ring count.
		doc.element("baseLocationNumberOfRings", String.valueOf(data.getBaseLocationNumberOfRings()));
		doc.element("continueIfBaseLocationIsBusy", data.toContinueIfBaseLocationIsBusy());
		doc.element("callerMayStopSearch", data.mayCallerStopSearch());
		// Both lists are always written with their wrappers; a null list leaves its wrapper empty.
		doc.open("locations");
		if (data.getSeqRingLocations() != null) {
			for (SequentialRingLocationData location : data.getSeqRingLocations()) {
				doc.open("location");
				doc.element("address", location.getAddress());
				doc.element("numberOfRings", String.valueOf(location.getNumberOfRings()));
				doc.element("answerConfirmationRequired", location.isAnswerConfirmationRequired());
				doc.close("location");
			}
		}
		doc.close("locations");
		doc.open("criteriaActivations");
		if (data.getSeqRingCriterias() != null) {
			for (SequentialRingCriteriaData criteria : data.getSeqRingCriterias()) {
				doc.open("criteriaActivation");
				doc.element("criteriaName", criteria.getCriteriaName());
				doc.element("active", criteria.isActive());
				doc.close("criteriaActivation");
			}
		}
		doc.close("criteriaActivations");
		return doc.end();
	}

	public String writeSecurityClassificationServiceXml(String classificationCode) {
		// A null code writes an empty `<overrideLevel/>`.
		return new Document(XsiServiceName.SECURITY_CLASSIFICATION).element("overrideLevel", classificationCode).end();
	}

	public String writeBroadWorksAnywhereServicesXml(BroadWorksAnywhereData data) {
		Document doc = new Document(XsiServiceName.BROAD_WORKS_ANYWHERE);
		doc.element("alertAllLocationsForClickToDialCalls", data.toAlertAllLocationsForClickToDialCalls());
		doc.element("alertAllLocationsForGroupPagingCalls", data.toAlertAllLocationsForGroupPagingCalls());
		return doc.end();
	}

	public String writeBroadWorksAnywhereLocServicesXml(BroadWorksAnywhereLocData data) {
		Document doc = new Document("BroadWorksAnywhereLocation");
		// The phone number is always written (a null gives an empty tag), but the description only
		// when it is non-empty.
		doc.element("phoneNumber", data.getTelephoneNumber());
		doc.elementIfSet("description", data.getDescription());
		doc.element("active", data.isActive());
		doc.element("broadworksCallControl", data.hasCallControl());
		doc.element("useDiversionInhibitor", data.useDiversionInhibitor());
		doc.element("answerConfirmationRequired", data.hasAnswerConfirmation());
		return doc.end();
	}

	/**
	 * @param bAboveR20 whether the server is of release 20 or later, whose document
	 *        holds the mobile number in a mobile identity.
	 */
	public String writeBroadWorksMobilityServicesXml(BroadWorksMobilityData data, boolean bAboveR20) {
		Document doc = new Document(XsiServiceName.BROAD_WORKS_MOBILITY);
		doc.element("active", data.isActive());
		// The same flag is tested again below to close the wrapper, so every element written in
		// between lands inside `mobileIdentity`; moving either test changes the nesting.
		if (bAboveR20) {
			doc.open("mobileIdentity");
			doc.elementIfSet("mobileNumber", data.getMobilePhoneNumber());
		} else {
			doc.elementIfSet("mobilePhoneNumber", data.getMobilePhoneNumber());
		}
		doc.elementIfSet("phonesToRing", data.getPhonesToRing());
		doc.element("alertClickToDialCalls", data.toAlertClickToDialCalls());
		doc.element("alertGroupPagingCalls", data.toAlertGroupPagingCalls());
		doc.element("enableDiversionInhibitor", data.toUseDiversionInhibitor());
		doc.element("requireAnswerConfirmation", data.hasAnswerConfirmation());
		doc.element("broadworksCallControl", data.hasCallControl());
		if (bAboveR20) {
			doc.close("mobileIdentity");
		}
		return doc.end();
	}

	public String writeVoiceMessagingServiceRequest(BroadWorksVoiceMailData data) {
		Document doc = new Document(XsiServiceName.VOICE_MESSAGING);
		doc.element("active", data.isActive());
		doc.element("alwaysRedirectToVoiceMail", data.toSendAllCalls());
		doc.element("busyRedirectToVoiceMail", data.toSendBusyCalls());
		doc.element("noAnswerRedirectToVoiceMail", data.isToSendUnansweredCalls());
		// The flag is derived from the address, so the two always agree: an empty address writes
		// false and no address element.
		doc.element("sendVoiceMessageNotifyEmail", !TextUtils.isEmpty(data.getNotifyMeEmail()));
		doc.elementIfSet("voiceMessageNotifyEmailAddress", data.getNotifyMeEmail());
		doc.element("sendCarbonCopyVoiceMessage", !TextUtils.isEmpty(data.getCarbonCopyEmail()));
		doc.elementIfSet("voiceMessageCarbonCopyEmailAddress", data.getCarbonCopyEmail());
		return doc.end();
	}

	public String writeVoiceGreetingsServiceRequest(BroadWorksVoiceGreetingsData data) {
		Document doc = new Document("VoiceMessagingGreetings");
		doc.elementIfSet("busyAnnouncementSelection", data.getBusyAnnouncementSelection());
		doc.elementIfSet("noAnswerAnnouncementSelection", data.getNoAnswerAnnouncementSelection());
		// As with forwarding, zero or less keeps the server's ring count.
		if (data.getNoAnswerNumberOfRings() > 0) {
			doc.element("noAnswerNumberOfRings", String.valueOf(data.getNoAnswerNumberOfRings()));
		}
		return doc.end();
	}

	public String writeCallCenterServicesXml(CallCenterData data) {
		Document doc = new Document("CallCenter");
		// The state is written only when it is non-empty.
		doc.elementIfSet("agentACDState", data.getAgentACDState());
		if ("Unavailable".equals(data.getAgentACDState())) {
			// no code ("None") is written empty, as XSI keeps what a write leaves out
			doc.element("agentUnavailableCode", data.getAgentUnavailableCode());
		} else {
			// In any state other than Unavailable, an empty code is left out.
			doc.elementIfSet("agentUnavailableCode", data.getAgentUnavailableCode());
		}
		doc.open("callCenters");
		// Each queue becomes one `callCenter` entry inside the wrapper.
		for (CallCenterQueueData queue : data.getCallCenterQueues()) {
			doc.open("callCenter");
			doc.element("serviceUserId", queue.getServiceUserId());
			doc.element("available", queue.isAvailable());
			doc.close("callCenter");
		}
		doc.close("callCenters");
		return doc.end();
	}

	public String writePersonalAssistantXml(PersonalAssistantData data) {
		Document doc = new Document("PersonalAssistant");
		doc.elementIfSet("presence", data.getPresence());
		doc.element("enableTransferToAttendant", data.isTransferToAttendantEnabled());
		doc.elementIfSet("attendantNumber", data.getAttendantNumber());
		doc.element("enableRingSplash", data.isRingSplashEnabled());
		doc.element("enableExpirationTime", data.isExpirationTimeEnabled());
		// The enable flag is always written, but the time only when it is enabled and non-empty.
		if (data.isExpirationTimeEnabled()) {
			doc.elementIfSet("expirationTime", data.getExpriationTime());
		}
		return doc.end();
	}

	/**
	 * Writes the request for a new reservationless conference room.
	 */
	public String writeCreateMeetMeConferenceXml(String title, String startTime) {
		Document doc = new Document("MeetMeConferencingConference");
		doc.element("title", title);
		// The conference type is fixed for every room created here.
		doc.element("conferenceType", "Reservationless");
		doc.element("startTime", startTime);
		return doc.end();
	}

	/**
	 * Writes the request that starts a conference room now.
	 */
	public String writeActivateMeetMeConferenceXml(String startTime) {
		Document doc = new Document("MeetMeConferencingConference");
		doc.element("startTime", startTime);
		return doc.end();
	}

	/**
	 * Writes the request for a new instant collaborate room.
	 */
	public String writeUVSInstantRoomXml() {
		// Both the element name and its value are library constants.
		return new Document("CollaborateRoomInfo").element(XsiServiceName.ROOM_TYPE, UVSRoom.INSTANT_ROOM_TYPE).end();
	}

	public String writeUpdatePassword(String oldPassword, String newPassword) {
		// The root name is the portal prefix with `Password` appended.
		Document doc = new Document(XsiServiceName.PORTAL + "Password");
		doc.element("oldPassword", oldPassword);
		doc.element("newPassword", newPassword);
		return doc.end();
	}

	/**
	 * A small builder of one XSI document.
	 */
	private static class Document {

		/**
		 * Every document starts with the prolog declaring UTF-8; how the string is encoded when
		 * sent is up to the caller.
		 */
		private final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		private final String rootName;

		/**
		 * The root start tag is written at once, so each Document must be finished with exactly
		 * one `end()`.
		 */
		Document(String rootName) {
			this.rootName = rootName;
			xml.append('<').append(rootName).append(" xmlns=\"").append(NAMESPACE).append("\">");
		}

		/**
		 * No nesting check is made, so callers must pair `open` and `close` by name in reverse
		 * order.
		 */
		Document open(String name) {
			xml.append('<').append(name).append('>');
			return this;
		}

		Document close(String name) {
			xml.append("</").append(name).append('>');
			return this;
		}

		Document element(String name, boolean value) {
			return element(name, String.valueOf(value));
		}

		/**
		 * Null gives a self-closing tag and an empty string gives `<name></name>`, so both write
		 * an empty element.
		 */
		Document element(String name, String value) {
			if (value == null) {
				xml.append('<').append(name).append("/>");
				return this;
			}
			return open(name).text(value).close(name);
		}

		/**
		 * `TextUtils.isEmpty` is true for both null and length 0.
		 */
		Document elementIfSet(String name, String value) {
			return TextUtils.isEmpty(value) ? this : element(name, value);
		}

		private Document text(String value) {
			// Markup characters are replaced one by one, so "A&B <x>" becomes "A&amp;B &lt;x&gt;";
			// apostrophes and all other characters are copied unchanged.
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (c) {
				case '<':
					xml.append("&lt;");
					break;
				case '>':
					xml.append("&gt;");
					break;
				case '&':
					xml.append("&amp;");
					break;
				case '"':
					xml.append("&quot;");
					break;
				default:
					xml.append(c);
				}
			}
			return this;
		}

		String end() {
			// Closes only the root, so every nested element must already be closed; a second call
			// would append another closing tag.
			return close(rootName).xml.toString();
		}
	}
}
