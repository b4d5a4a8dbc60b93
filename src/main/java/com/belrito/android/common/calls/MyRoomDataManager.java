/*
 * Keeps the user's own conference room ("MyRoom") and publishes its dial details to the XMPP
 * manager and to MockMSRPChatManager. populateMyRoomData picks the source by configuration and
 * licence. With a UVS audio licence it reads UVS data over XSI. With autodetection it looks up,
 * creates or activates a MeetMe conference. Otherwise it requests the call bridge held in XMPP
 * private storage, which comes back through onMyRoomCallBridgeChanged. updateMyRoomBridgeData
 * saves a user-entered bridge. storeOwnConferenceData fills the caches that getConferenceData uses
 * to classify dialled numbers, so it must run first.
 */
package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UVSRoom;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeChangeListener;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.belrito.common.application.ClientCommonApplication;

public class MyRoomDataManager implements MyRoomCallBridgeChangeListener {
	private ClientCommonApplication app;

	/**
	 * Room info last sent to updateOwnMyRoomNumber, passed there as the previous value on the next
	 * update; starts empty.
	 */
	private RoomBridgeData myRoomData;
	
	/**
	 * Returned by getMyRoomBridgeData; null in the stored-bridge branch until a populated bridge
	 * arrives.
	 */
	private MeetMeConferenceRoomData myRoomBridge;
	
	/**
	 * Own MeetMe bridges cached by storeOwnConferenceData; null until then or if that request
	 * failed.
	 */
	private ArrayList<MeetMeConferenceBridgeData> ownConfereceData;
	
	/**
	 * Own UVS data cached by storeOwnConferenceData; null until it succeeds or without a UVS
	 * licence.
	 */
	private com.belrito.android.xsilibrary.core.UVSData ownUVSData;
	
	public MyRoomDataManager() {
		this.app = ClientCommonApplication.getInstance();
		this.myRoomData = new RoomBridgeData();
	}
	
	public void populateMyRoomData(String myRoomId, RoomBridgeData infoData) {
		// When disabled, the room id and number are cleared and the method returns before
		// myRoomData is replaced.
		if (!this.app.getUCConfiguration().isMyRoomEnabled()) {
			disableMyRoom(myRoomId, infoData);

			return ;
		}
		
		myRoomData = infoData;
		// A null id leaves the chat manager's own room id as it was.
		if (myRoomId != null) {
			MockMSRPChatManager.getInstance().setOwnRoomId(myRoomId);
		}
		// The UVS licence takes precedence over autodetection; only one branch runs.
		if (LicenseManager.getInstance().isUvsAudioLicensed()) {
			try {
				setMyRoomUvsData(infoData);
			} catch (XsiException e) {
				// A missing active MeetMe bridge clears the room number; any other XSI error
				// publishes infoData unchanged.
				handleXsiException(e, infoData);
			}
		} else if (this.app.getUCConfiguration().shouldAutodetectMyRoomConference()) {
			try {
				setMyRoomData(infoData);
			} catch (XsiException e) {
				handleXsiException(e, infoData);
			}
			
			// Runs even when the lookup above failed, marking the stored bridge as
			// autoprovisioned.
			MyRoomCallBridge callBridge = new MyRoomCallBridge();
			callBridge.setAutoprovisioned(true);
			this.app.getXmppManager().setCallBridgePrivateStorageData(callBridge);
		} else {
			// Clears the published info and bridge, then passes this as the listener, so the
			// stored bridge is delivered to onMyRoomCallBridgeChanged.
			MockMSRPChatManager.getInstance().setMyRoomInfoData(new RoomBridgeData());
			myRoomBridge = null;
			this.app.getXmppManager().getCallBridgePrivateStorageData(this);
		}
	}
	
	public MeetMeConferenceRoomData getMyRoomBridgeData() {
		return myRoomBridge;
	}
	
	/**
	 * Saves the bridge to private storage first, then rebuilds myRoomBridge from it, with the dial
	 * string filling three of the bridge-data fields.
	 */
	public void updateMyRoomBridgeData(String bridge, String conferenceId, String moderatorPin, String securityPin) {
		MyRoomCallBridge callBridge = new MyRoomCallBridge();
		callBridge.setDial(bridge);
		callBridge.setConfId(conferenceId);
		callBridge.setModeratorPin(moderatorPin);
		callBridge.setSecurityPin(securityPin);
		this.app.getXmppManager().setCallBridgePrivateStorageData(callBridge);
		
		MeetMeConferenceBridgeData bridgeData = new MeetMeConferenceBridgeData(callBridge.getDial(), "", callBridge.getDial(), callBridge.getDial(), "", true);
		MeetMeConferenceRoomData conferenceData = new MeetMeConferenceRoomData(bridgeData, callBridge.getConfId(), "MyRoom", "", true, "", "");
		conferenceData.setModeratorPin(callBridge.getModeratorPin());
		conferenceData.setSecurityPin(callBridge.getSecurityPin());
		this.myRoomBridge = conferenceData;
		
		// An incomplete bridge clears the published number instead of publishing it.
		if (callBridge.isPopulated()) {
			RoomBridgeData infoData = new RoomBridgeData();
			infoData.setConfType(this.app.getUCConfiguration().getMyRoomType());
			infoData.setNumber(bridge);
			infoData.setRoomId(conferenceId);
			if (!TextUtils.isEmpty(securityPin)) {
				infoData.setPin(securityPin);
			}
			infoData.generateVCardNumber();
			this.app.getXmppManager().updateOwnMyRoomNumber(myRoomData, infoData);
			myRoomData = infoData; // the bridge last saved, which the next save is compared with
			
			// The copy for the chat manager carries the moderator PIN as its room id, while the
			// XMPP number above carries the conference id.
			infoData = new RoomBridgeData();
			infoData.setConfType(myRoomData.getConfType());
			infoData.setNumber(bridge);
			infoData.setPin(myRoomData.getPin());
			infoData.setRoomId(moderatorPin);
			infoData.generateVCardNumber();
			MockMSRPChatManager.getInstance().setMyRoomInfoData(infoData);
			
			MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
		} else {
			disableMyRoomConference(myRoomData);
			myRoomData = new RoomBridgeData();
		}
	}
	
	@Override
	public void onMyRoomCallBridgeChanged(MyRoomCallBridge callBridge) {
		if (callBridge.isPopulated()) {
			MeetMeConferenceBridgeData bridgeData = new MeetMeConferenceBridgeData(callBridge.getDial(), "", callBridge.getDial(), callBridge.getDial(), "", true);
			MeetMeConferenceRoomData conferenceData = new MeetMeConferenceRoomData(bridgeData, callBridge.getConfId(), "MyRoom", "", true, "", "");
			conferenceData.setModeratorPin(callBridge.getModeratorPin());
			conferenceData.setSecurityPin(callBridge.getSecurityPin());
			this.myRoomBridge = conferenceData;
			
			RoomBridgeData infoData = new RoomBridgeData();
			infoData.setConfType(this.app.getUCConfiguration().getMyRoomType());
			infoData.setNumber(conferenceData.getBridge().getNumber());
			if (!TextUtils.isEmpty(conferenceData.getSecurityPin())) {
				infoData.setPin(conferenceData.getSecurityPin());
			}
			infoData.setRoomId(conferenceData.getModeratorPin());
			infoData.generateVCardNumber();
			MockMSRPChatManager.getInstance().setMyRoomInfoData(infoData);
			MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
		}
		
		MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
	}
	
	/**
	 * Looks up the conference by the configured title, optionally on the default bridge, and
	 * creates it if absent. An existing inactive one is activated. A null from creation becomes a
	 * NetworkProblemException, which populateMyRoomData handles.
	 */
	private void setMyRoomData(RoomBridgeData infoData) throws XsiException {
		String bridgeId = this.app.getUCConfiguration().getMyRoomDefaultBridge();
		String conferenceName = this.app.getUCConfiguration().getMyRoomConferenceTitle();

		XsiRequestManager xsiSharedManager = this.app.getXsiRequestManager();
		MeetMeConferenceRoomData meetMeConferenceData;
		
		if (TextUtils.isEmpty(bridgeId)) {
			meetMeConferenceData = xsiSharedManager.getMeetMeConferenceRoomData(conferenceName);
		} else {
			meetMeConferenceData = xsiSharedManager.getMeetMeConferenceRoomData(conferenceName, bridgeId);
		}
		
		if (meetMeConferenceData == null) {
			if (TextUtils.isEmpty(bridgeId)) {
				meetMeConferenceData = xsiSharedManager.setMeetMeConferenceRoomData(conferenceName);
			} else {
				meetMeConferenceData = xsiSharedManager.setMeetMeConferenceRoomData(conferenceName, bridgeId);
			}
			
			if (meetMeConferenceData == null) {
				throw new NetworkProblemException();
			}
		} else if (!meetMeConferenceData.isActive()) {
			xsiSharedManager.activateMeetMeConference(meetMeConferenceData);
		}
		
		this.myRoomBridge = meetMeConferenceData;
		
		// This local shadows the field, so the field myRoomData is not updated here.
		RoomBridgeData myRoomData = new RoomBridgeData();
		myRoomData.setConfType(this.app.getUCConfiguration().getMyRoomType());
		myRoomData.setNumber(meetMeConferenceData.getBridge().getNumber());
		myRoomData.setRoomId(meetMeConferenceData.getConferenceId());
		if (!TextUtils.isEmpty(meetMeConferenceData.getSecurityPin())) {
			myRoomData.setPin(meetMeConferenceData.getSecurityPin());
		}
		myRoomData.generateVCardNumber();
		this.app.getXmppManager().updateOwnMyRoomNumber(infoData, myRoomData);
		 
		// The same object is reused, so this overwrite must follow the XMPP update; otherwise XMPP
		// would get the moderator PIN as room id.
		myRoomData.setRoomId(meetMeConferenceData.getModeratorPin());
		myRoomData.generateVCardNumber();
		MockMSRPChatManager.getInstance().setMyRoomInfoData(myRoomData);
		
		MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
	}
	
	private void setMyRoomUvsData(RoomBridgeData infoData) throws XsiException {
		XsiRequestManager xsiSharedManager = this.app.getXsiRequestManager();
	    com.belrito.android.xsilibrary.core.UVSData uvsData = xsiSharedManager.getUVSDataRequest();
	    if (uvsData == null) {
	        throw new NetworkProblemException();
	    }
	    
	    RoomBridgeData myRoomData = new RoomBridgeData();
	    myRoomData.setBridgeId(uvsData.getBridgeId());
	    myRoomData.setConfType(this.app.getUCConfiguration().getMyRoomType());
	    // The address wins over the extension: an empty address and extension "1234" give number
	    // "1234".
	    if (TextUtils.isEmpty(uvsData.getBridgeAddress())) {
	    	myRoomData.setNumber(uvsData.getBridgeExtension());
	    } else {
	    	myRoomData.setNumber(uvsData.getBridgeAddress());
	    }

	    // Only the first room of type "MyRoom" is published; with none, nothing is published and
	    // retrieval is not signalled.
	    for (UVSRoom room : uvsData.getUserRooms()) {
	       if (!"MyRoom".equals(room.getRoomType())) {
	    	   continue;
	       }
	       
	       myRoomData.setRoomId(room.getRoomId());
	       myRoomData.generateVCardNumber();
	       this.app.getXmppManager().updateOwnMyRoomNumber(infoData, myRoomData);
	       MockMSRPChatManager.getInstance().setMyRoomInfoData(myRoomData);
	       MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
	       break;
	    }
	}
	
	/**
	 * Takes the room info passed to populateMyRoomData, which is the previously published value.
	 */
	private void handleXsiException(XsiException e, RoomBridgeData infoData) {
		if (e instanceof NoActiveMeetMeBridgeException) {
			disableMyRoomConference(infoData);
		} else {
			MockMSRPChatManager.getInstance().setMyRoomInfoData(infoData);
		}
	}
	
	/**
	 * Clears the XMPP room id, the chat room id and the conference number together.
	 */
	private void disableMyRoom(String myRoomId, RoomBridgeData infoData) {
		this.app.getXmppManager().updateOwnMyRoomId(myRoomId, "");
		MockMSRPChatManager.getInstance().setOwnRoomId("");
		disableMyRoomConference(infoData);
	}
	
	private void disableMyRoomConference(RoomBridgeData infoData) {
		this.app.getXmppManager().updateOwnMyRoomNumber(infoData, new RoomBridgeData());
		MockMSRPChatManager.getInstance().setMyRoomInfoData(new RoomBridgeData());
	}
	
	public void storeOwnConferenceData() {
		// Below that server version neither cache is filled, so getConferenceData returns only
		// empty data.
		if (CallSettings.getInstance().isBroadWorksVersionAbove20()) {
		   XsiRequestManager xsiSharedManager = ClientCommonApplication.getInstance().getXsiRequestManager();
		   try {
			   ownConfereceData = xsiSharedManager.getMeetMeConferenceBridgeData();
		   } catch (XsiException e) {
			   // On failure the cache keeps its previous value.
			   Log.e(Log.getTagClient(MyRoomDataManager.class), "", e);
		   }
		   
		   if (LicenseManager.getInstance().isUvsAudioLicensed()) {
			   try {
			   		ownUVSData = xsiSharedManager.getUVSDataRequest();
			   } catch (XsiException e) {
				   Log.e(Log.getTagClient(MyRoomDataManager.class), "", e);
			   }
		   }
		}
	}
	
	/**
	 * Classifies a dialled number as one of the user's own bridges. UVS is checked before MeetMe.
	 * For example, a number matching the UVS extension with an empty bridgeId yields type "UVS",
	 * the cached bridge id and conferenceName as room id. An empty or unmatched number yields an
	 * empty RoomBridgeData.
	 */
	public RoomBridgeData getConferenceData(String number, String conferenceName, String securityPin, String bridgeId) {
		RoomBridgeData data = new RoomBridgeData();
		if (TextUtils.isEmpty(number)) {
			return data;
		}
		
		if (ownUVSData != null && (StringUtils.isPhoneMatch(number, ownUVSData.getBridgeAddress()) || StringUtils.isPhoneMatch(number, ownUVSData.getBridgeExtension()))) {
			data.setNumber(number);
			data.setConfType("UVS");
			if (TextUtils.isEmpty(bridgeId)) {
				data.setBridgeId(ownUVSData.getBridgeId());
			} else {
				data.setBridgeId(bridgeId);
			}
			data.setRoomId(conferenceName);
		} else if (ownConfereceData != null && !ownConfereceData.isEmpty()) {
			// The first non-null bridge whose number or extension matches wins; the PIN is set
			// only when non-empty.
			for (MeetMeConferenceBridgeData meetMe : ownConfereceData) {
				if (meetMe == null) {
					continue;
				}
				
				if (StringUtils.isPhoneMatch(number, meetMe.getNumber()) || StringUtils.isPhoneMatch(number, meetMe.getExtension())) {
					data.setNumber(number);
					data.setConfType("Meet-me");
					data.setRoomId(conferenceName);
					if (!TextUtils.isEmpty(securityPin)) {
						data.setPin(securityPin);
					}
					break;
				}
			}
		}
		
		return data;
	}
}
