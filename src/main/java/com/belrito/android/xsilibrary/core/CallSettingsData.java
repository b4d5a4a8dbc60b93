/*
 * Holds the state of each call feature as a CallSettingsDataEntry with a supported flag, an
 * enabled flag and an untyped data payload, and answers license questions from a list of service
 * names. Integer feature ids from 200 to 222 select entries: getFeature maps an id to its field,
 * setFeature swaps that field, and the flag and data accessors all read or write through
 * getFeature. The license methods test serviceNames for exact entries, so setServiceNames has to
 * run before any of them.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * CallSettingsData consists of several CallSettingsDataEntry which are used for
 * the Call Settings menu.
 */
public class CallSettingsData implements Serializable {

	private static final long serialVersionUID = -1584467854534880323L;

	/**
	 * Each entry starts as a new object with both flags false and null data, so getFeature returns
	 * a non-null entry for a handled id until setFeature stores a null. The volatile modifier
	 * covers only the field reference, which makes a swap by setFeature visible to later reads on
	 * other threads; the entry's own fields are not covered.
	 */
	private volatile CallSettingsDataEntry dnd = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry callFwdAlways = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry callFwdNoAnswer = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry callFwdBusy = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry callFwdNotReachable = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry remoteOffice = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry callingIdBlocking = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry broadworksAnywhere = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry broadworksMobility = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry simRinging = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry callWaiting = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry voiceManage = new CallSettingsDataEntry();

	/**
	 * The supported flag of these two entries follows voiceManage whenever setFeatureSupported is
	 * called with 214.
	 */
	private volatile CallSettingsDataEntry voiceGreetings = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry voiceMessages = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry voiceThirdParty = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry callRecording = new CallSettingsDataEntry();
	
	private volatile CallSettingsDataEntry license19 = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry seqRing = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry callCenter = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry basicCallLogs = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry enhancedCallLogs = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry broadworksImrn = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry personalAssistant = new CallSettingsDataEntry();
	
	private ArrayList<String> serviceNames;
	
	/**
	 * Because this is an inner class, each entry holds a reference to its enclosing
	 * CallSettingsData, and serializing an entry serializes that object too; whatever is put in
	 * data must itself be Serializable for serialization to succeed.
	 */
	class CallSettingsDataEntry implements Serializable {

		private static final long serialVersionUID = -7190501076599679355L;

		public boolean bSupported;

		public boolean bEnabled;

		public Object data;
	};

	/**
	 * Returns the stored entry itself rather than a copy, so writing its fields changes this
	 * object. The cases are not in numeric order: for example 202 gives callFwdNoAnswer and 203
	 * gives callFwdBusy. There is no default branch, so an id outside 200 to 222 yields null.
	 */
	public CallSettingsDataEntry getFeature(int nFeatureid) {
		CallSettingsDataEntry feature = null;

		switch (nFeatureid) {

		case 200:
			feature = dnd;
			break;
		case 201:
			feature = callFwdAlways;
			break;
		case 203:
			feature = callFwdBusy;
			break;
		case 202:
			feature = callFwdNoAnswer;
			break;
		case 204:
			feature = callFwdNotReachable;
			break;
		case 205:
			feature = remoteOffice;
			break;
		case 206:
			feature = callingIdBlocking;
			break;
		case 207:
			feature = broadworksAnywhere;
			break;
		case 208:
			feature = broadworksMobility;
			break;
		case 209:
			feature = broadworksImrn;
			break;
		case 210:
			feature = license19;
			break;
		case 211:
			feature = simRinging;
			break;
		case 212:
			feature = callWaiting;
			break;
		case 213:
			feature = seqRing;
			break;
		case 214:
			feature = voiceManage;
			break;
		case 215:
			feature = voiceThirdParty;
			break;
		case 216:
			feature = callCenter;
			break;
		case 219:
			feature = callRecording;
			break;
		case 217:
			feature = basicCallLogs;
			break;
		case 218:
			feature = enhancedCallLogs;
			break;
		case 222:
			feature = personalAssistant;
			break;					
		case 220:
			feature = voiceGreetings;
			break;
		case 221:
			feature = voiceMessages;
			break;
		}

		return feature;
	}

	/**
	 * Replaces the field for an id, and later getFeature calls return the new entry. Id 219 has no
	 * case here, nor does any id outside 200 to 222, so those calls change nothing; callRecording
	 * changes only through writes to the entry that getFeature returns.
	 */
	public void setFeature(int nFeatureid, CallSettingsDataEntry feature) {
		switch (nFeatureid) {

		case 200:
			dnd = feature;
			break;
		case 201:
			callFwdAlways = feature;
			break;
		case 203:
			callFwdBusy = feature;
			break;
		case 202:
			callFwdNoAnswer = feature;
			break;
		case 204:
			callFwdNotReachable = feature;
			break;
		case 205:
			remoteOffice = feature;
			break;
		case 206:
			callingIdBlocking = feature;
			break;
		case 207:
			broadworksAnywhere = feature;
			break;
		case 208:
			broadworksMobility = feature;
			break;
		case 209:
			broadworksImrn = feature;
			break;
		case 210:
			license19 = feature;
			break;
		case 211:
			simRinging = feature;
			break;
		case 212:
			callWaiting = feature;
			break;
		case 213:
			seqRing = feature;
			break;
		case 214:
			voiceManage = feature;
			break;
		case 215:
			voiceThirdParty = feature;
			break;
		case 216:
			callCenter = feature;
			break;
		case 222:
			personalAssistant = feature;
			break;
		case 217:
			basicCallLogs = feature;
			break;
		case 218:
			enhancedCallLogs = feature;
			break;			
		case 220:
			voiceGreetings = feature;
			break;
		case 221:
			voiceMessages = feature;
			break;
		}
	}

	/**
	 * Like the other flag and data accessors, this dereferences the result of getFeature directly,
	 * so it needs an id from 200 to 222 whose entry is not null, or it throws
	 * NullPointerException.
	 */
	public boolean isFeatureEnabled(int nFeatureid) {
		return getFeature(nFeatureid).bEnabled;
	}

	public void setFeatureEnabled(int nFeatureid, boolean bEnabled) {

		getFeature(nFeatureid).bEnabled = bEnabled;
	}

	public boolean isFeatureSupported(int nFeatureid) {
		return getFeature(nFeatureid).bSupported;
	}

	/**
	 * Only id 214 spreads to other entries, also setting the supported flag of 220 and 221.
	 * Setting 220 or 221 leaves 214 and each other untouched, and enabled flags do not spread this
	 * way.
	 */
	public void setFeatureSupported(int nFeatureid, boolean bSupported) {

		getFeature(nFeatureid).bSupported = bSupported;
		
		// voiceGreetings and voiceMessages share the supported state of voiceManage
		if(nFeatureid == 214) {
			getFeature(220).bSupported = bSupported;
			getFeature(221).bSupported = bSupported;
		}
	}

	public Object getFeatureData(int nFeatureid) {
		return getFeature(nFeatureid).data;
	}

	/**
	 * The payload is stored by reference with no type check, so readers must cast it back to the
	 * type that was stored.
	 */
	public void setFeatureData(int nFeatureid, Object object) {
		getFeature(nFeatureid).data = object;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list change the license answers.
	 * Until this runs, serviceNames is null and each license method throws NullPointerException.
	 */
	public void setServiceNames(ArrayList<String> serviceNames) {
		this.serviceNames = serviceNames;		
	}
	
	/**
	 * Checks the tiers from highest to lowest and returns the first one present. A list holding
	 * both the Basic and the Premium name yields the Premium name, and null means no call center
	 * name matched.
	 */
	public String getCallControlLicense(){
		if(serviceNames.contains("Call Center - Premium"))
			return "Call Center - Premium";
		if(serviceNames.contains("Call Center - Standard"))
			return "Call Center - Standard";
		if(serviceNames.contains("Call Center - Basic"))
			return "Call Center - Basic";
		
		return null;
	}
	
	/**
	 * The first matching branch wins: either the client license name or the video name gives the
	 * video result, then audio, then the plain name. A list with both the audio and the video
	 * names therefore returns the video string, and every result is lowercase.
	 */
	public String getBusinessCommunicatorMobileLicense() {
		if (serviceNames.contains("Client License 17") || 
				serviceNames.contains("BroadTouch Business Communicator Mobile - Video")) {
			return "broadtouch business communicator mobile - video";
		} else if (serviceNames.contains("BroadTouch Business Communicator Mobile - Audio")) {
			return "broadtouch business communicator mobile - audio";
		} else if (serviceNames.contains("BroadTouch Business Communicator Mobile")) {
			return "broadtouch business communicator mobile";
		} 
		return null;
	}

	/**
	 * Uses the same precedence as the mobile check, video before audio before plain, and returns
	 * null when no tablet name is present.
	 */
	public String getBusinessCommunicatorTabletLicense() {
		if (serviceNames.contains("BroadTouch Business Communicator Tablet - Video")) {
			return "broadtouch business communicator mobile - video";
		} else if (serviceNames.contains("BroadTouch Business Communicator Tablet - Audio")) {
			return "broadtouch business communicator mobile - audio";
		} else if (serviceNames.contains("BroadTouch Business Communicator Tablet")) {
			return "broadtouch business communicator mobile";
		} 
		return null;
	}

	/**
	 * Video counts only when the audio name is also present. A list with just the video name
	 * yields Collaborate-None, while a list with both yields Collaborate-Video, and the method
	 * never returns null.
	 */
	public String getBusinessCommunicatorUVSLicense() {
		if (serviceNames.contains("Collaborate - Audio")) {
			if (serviceNames.contains("Collaborate - Video")) {
				return "Collaborate-Video";
			}
			return "Collaborate-Audio";
		}
		return "Collaborate-None";
	}
	
	public boolean hasScreenSharingLicense() {
		return serviceNames.contains("Collaborate - Sharing");
	}
	
	public boolean hasBasicCallLogsLicense() {
		return serviceNames.contains("Basic Call Logs");
	}

	public boolean hasEnhancedCallLogsLicense() {
		return serviceNames.contains("Enhanced Call Logs");
	}
	
	/**
	 * Prints the enabled flag of a fixed subset of entries, with callingIdBlocking shown as
	 * hideNumber, and the data of the forwarding and remote office entries through its own
	 * toString, or null.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(
				"CallSettingsData [dndEnable=").append(dnd.bEnabled)
				.append(", callFwdAlwaysEnable=").append(callFwdAlways.bEnabled)
				.append(", callFwdAlwaysTn=").append(callFwdAlways.data)
				.append(", callFwdNoAnswerEnable=")
				.append(callFwdNoAnswer.bEnabled)
				.append(", callFwdNoAnswerTn=").append(callFwdNoAnswer.data)
				.append(", callFwdBusyEnable=").append(callFwdBusy.bEnabled)
				.append(", callFwdBusyTn=").append(callFwdBusy.data)
				.append(", callFwdNotReachableEnable=")
				.append(callFwdNotReachable.bEnabled)
				.append(", callFwdNotReachableTn=")
				.append(callFwdNotReachable.data)
				.append(", remoteOfficeEnable=").append(remoteOffice.bEnabled)
				.append(", remoteOffice-Tn=").append(remoteOffice.data)
				.append(", hideNumber=").append(callingIdBlocking.bEnabled)
				.append(", voiceManageEnable=").append(voiceManage.bEnabled)
				.append(", voiceThirdPartyEnable=")
				.append(voiceThirdParty.bEnabled)
				.append(", broadworksAnywhere=")
				.append(broadworksAnywhere.bEnabled)
				.append(", broadworksMobility=")
				.append(broadworksMobility.bEnabled)
				.append(", broadworksImrn=").append(broadworksImrn.bEnabled)
				.append(", license19=").append(license19.bEnabled)
				.append(" , personalAssistant=").append(personalAssistant.bEnabled)
				.append("]");

		return sb.toString();
	}
}
