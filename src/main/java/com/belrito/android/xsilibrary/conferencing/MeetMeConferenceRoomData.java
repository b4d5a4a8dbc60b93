package com.belrito.android.xsilibrary.conferencing;

import android.text.TextUtils;

/**
 * MeetMeConferenceRoomData represents the MeetMe conferencing room object.
 */
public class MeetMeConferenceRoomData {
    /* The bridge to which the room belongs */
    private MeetMeConferenceBridgeData bridge;
    /* The id of the conference */
    private String conferenceId;
    /* The title of the conference */
    private String title;
    /* The type of the conference */
    private String type;
    /* Specifies whether the conference room is active */
    private boolean isActive;
    /* The start date of the conference room */
    private String startTime;
    private String conferenceUri;
    private String moderatorPin;
    private String securityPin;

    /**
     * Constructs and initializes the MeetMe conferencing room.
     * 
     * @param bridge The bridge of the conferencing room
     * @param conferenceId The id of the conferencing room
     * @param title The title of the conferencing room
     * @param type The type of the conferencing room
     * @param isActive Whether the conferencing room is active
     * @param startTime The start time of the conferencing room
     * @param conferenceUri The URI of the conferencing room
     */
    public MeetMeConferenceRoomData(MeetMeConferenceBridgeData bridge, String conferenceId, String title, String type,
            boolean isActive, String startTime, String conferenceUri) {
        this.bridge = bridge;
        this.conferenceId = conferenceId;
        this.title = title;
        this.type = type;
        this.isActive = isActive;
        this.startTime = startTime;
        this.conferenceUri = conferenceUri;
        // Both pins start empty, so getOwnPrivateConferenceNumber dials the conference ID with no
        // security part until a setter supplies a pin.
        moderatorPin = "";
        setSecurityPin("");
    }

    /**
     * Gets the bridge of the room.
     * 
     * @return The bridge of the room
     */
    public MeetMeConferenceBridgeData getBridge() {
        return bridge;
    }

    /**
     * Gets the conference ID of the conferencing room.
     * 
     * @return The conference ID
     */
    public String getConferenceId() {
        return conferenceId;
    }

    /**
     * Gets the conference title.
     * 
     * @return The conference title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets the conference type.
     * 
     * @return The conference type
     */
    public String getType() {
        return type;
    }

    /**
     * Checks whether the conference room is activated.
     * 
     * @return Whether the conference room is activated
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Gets the start time of the conference room.
     * 
     * @return The start time of the conference room
     */
    public String getStartTime() {
        return startTime;
    }

    /**
     * Gets the URI of the conference room.
     * 
     * @return The URI of the conference room
     */
    public String getConferenceUri() {
        return conferenceUri;
    }

    /**
     * Gets the moderator pin of the conference room.
     * 
     * @return The conference moderator pin
     */
    public String getModeratorPin() {
        return moderatorPin;
    }

    /**
     * Sets the moderator pin of the conference room.
     * 
     * @param moderatorPin The conference moderator pin
     */
    public void setModeratorPin(String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }

    /**
     * Gets the security pin of the conference room.
     * 
     * @return The conference security pin
     */
    public String getSecurityPin() {
        return securityPin;
    }

    /**
     * Sets the security pin of the conference room.
     * 
     * @param securityPin The security pin of the conference room
     */
    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }

    /**
     * Builds "<bridge number>;<conference ID>" and adds '#' when it ends in a digit, so number
     * "5551234" with ID "987" gives "5551234;987#". An ID ending in a non-digit gets no '#'.
     */
    public String getPublicConferenceNumber() {
        StringBuffer publicConferenceNumber = new StringBuffer();
        publicConferenceNumber.append(bridge.getNumber());
        if (TextUtils.isEmpty(publicConferenceNumber)) {
            publicConferenceNumber.append(bridge.getExtension());
        }
        publicConferenceNumber.append(";");
        publicConferenceNumber.append(conferenceId);
        // The string holds at least the ';', so reading the last character cannot go out of range.
        if (Character.isDigit(publicConferenceNumber.charAt(publicConferenceNumber.length() - 1))) {
            // The dialed string must end with '#' if it ends with digit
            publicConferenceNumber.append("#");
        }

        return publicConferenceNumber.toString();
    }

    /**
     * Calculates the private conference number if it exists.
     * 
     * @return The private conference number
     */
    public String getOwnPrivateConferenceNumber() {
        StringBuffer privateConferenceNumber = new StringBuffer();
        privateConferenceNumber.append(bridge.getNumber());
        if (TextUtils.isEmpty(privateConferenceNumber))
            privateConferenceNumber.append(bridge.getExtension());
        privateConferenceNumber.append(";");
        // A non-empty moderator pin takes the place of the conference ID, so ID "987" with
        // moderator pin "4321" dials "5551234;4321#".
        if (TextUtils.isEmpty(moderatorPin))
            privateConferenceNumber.append(conferenceId);
        else
            privateConferenceNumber.append(moderatorPin);
        if (Character.isDigit(privateConferenceNumber.charAt(privateConferenceNumber.length() - 1))) {
            // The dialed string must end with '#' if it ends with digit
            privateConferenceNumber.append("#");
        }

        // Without a security pin the result stops after the first part. With security pin "1234"
        // the full string becomes "5551234;987#;1234#".
        if (TextUtils.isEmpty(securityPin))
            return privateConferenceNumber.toString();

        // There is a PIN. The private conference number looks like:
        // <number>;<conference id or moderator pin>#;<security pin>#
        privateConferenceNumber.append(";");
        privateConferenceNumber.append(securityPin);
        if (Character.isDigit(privateConferenceNumber.charAt(privateConferenceNumber.length() - 1))) {
            // The dialed string must end with '#' if it ends with digit
            privateConferenceNumber.append("#");
        }

        return privateConferenceNumber.toString();
    }

    /**
     * Activates the MeetMe conference room.
     * 
     * @param startTime The start time of the conference room
     */
    public void activateRoom(String startTime) {
        // Only switches the room on; nothing in this class sets isActive back to false.
        this.isActive = true;
        this.startTime = startTime;
    }
}
