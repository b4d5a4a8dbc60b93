/*
 * Holds a user's conference bridge details and rooms, which UVSRoom.getUvsConferenceNumber reads
 * to build a SIP address for a room.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class UVSData {

    /**
     * Can carry a domain after an '@'. UVSRoom uses the part before it as the number only when the
     * address and extension are empty, but appends the domain in every case.
     */
    private String bridgeId;
    
    private String bridgeAddress;
    
    private String bridgeExtension;
    
    /**
     * Starts as an empty list, so it is non-null unless setUserRooms is given null.
     */
    private ArrayList<UVSRoom> userRooms = new ArrayList<UVSRoom>();
    
    private int maxParticipants;

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getBridgeAddress() {
        return bridgeAddress;
    }

    public void setBridgeAddress(String bridgeAddress) {
        this.bridgeAddress = bridgeAddress;
    }

    public String getBridgeExtension() {
        return bridgeExtension;
    }

    public void setBridgeExtension(String bridgeExtension) {
        this.bridgeExtension = bridgeExtension;
    }

    public ArrayList<UVSRoom> getUserRooms() {
        return userRooms;
    }

    public void setUserRooms(ArrayList<UVSRoom> userRooms) {
        this.userRooms = userRooms;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    public void setMaxParticipants(int maxParticipants) {
        this.maxParticipants = maxParticipants;
    }
}
