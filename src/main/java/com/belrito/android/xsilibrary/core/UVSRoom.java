/*
 * Describes one conference room and builds its SIP address from a UVSData's bridge details.
 */
package com.belrito.android.xsilibrary.core;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

public class UVSRoom {
    
    /**
     * Goes between the bridge number and the room id in the built address.
     */
    public static final String ROOM_ID = ";roomid=";
    
    public static final String MY_ROOM_TYPE = "MyRoom";
    
    public static final String PROJECT_ROOM_TYPE = "ProjectRoom";
    
    public static final String INSTANT_ROOM_TYPE = "InstantRoom";
    
    private String name;
    
    private String roomId;
    
    private String roomType;

    public String getRoomType() {
        return roomType;
    }

    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getUvsConferenceNumber(UVSData uvsData) {
        StringBuffer conferenceNumber = new StringBuffer();
        conferenceNumber.append("sip:");
        if (!TextUtils.isEmpty(uvsData.getBridgeAddress())) {
            conferenceNumber.append(PhoneNumberUtils.stripSeparators(uvsData.getBridgeAddress()));
        } else if (!TextUtils.isEmpty(uvsData.getBridgeExtension())) {
            conferenceNumber.append(PhoneNumberUtils.stripSeparators(uvsData.getBridgeExtension()));
        } else if (!TextUtils.isEmpty(uvsData.getBridgeId())) {
            if (uvsData.getBridgeId().contains("@")) {
                conferenceNumber.append(uvsData.getBridgeId().substring(0,
                        uvsData.getBridgeId().indexOf("@")));
            } else {
                conferenceNumber.append(uvsData.getBridgeId());
            }
        }
        
        conferenceNumber.append(ROOM_ID).append(this.roomId);
        
        // append the domain part of the bridge id, if any
        if (!TextUtils.isEmpty(uvsData.getBridgeId()) && uvsData.getBridgeId().contains("@")) {
            conferenceNumber.append(uvsData.getBridgeId().substring(
                    uvsData.getBridgeId().indexOf("@")));
        }

        return conferenceNumber.toString();
    }
}
