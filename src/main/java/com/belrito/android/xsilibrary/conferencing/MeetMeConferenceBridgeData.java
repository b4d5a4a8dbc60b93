package com.belrito.android.xsilibrary.conferencing;

import android.text.TextUtils;

/**
 * MeetMeConferenceBridgeData represents the MeetMe conferencing bridge data.
 */
public class MeetMeConferenceBridgeData {
    /* The ID of this bridge */
    private String bridgeId;
    /* The name of the bridge */
    private String name;
    /* The number of the bridge - has priority over the extension */
    private String number;
    /* The extension of the bridge */
    private String extension;
    /* Identifies whether the bridge is activated */
    private boolean isActive;
    /* The bridge URI */
    private String bridgeUri;

    /**
     * Constructs and initializes the MeetMeConferenceBridgeData instance.
     * 
     * @param bridgeId The id of the bridge
     * @param name The name of the bridge
     * @param number The number of the bridge
     * @param extension The extension of the bridge
     * @param bridgeUri The bridge URI
     * @param isActive Whether the bridge is active
     */
    public MeetMeConferenceBridgeData(String bridgeId, String name, String number, String extension, String bridgeUri,
            boolean isActive) {
        // Arguments are stored as given; nothing is checked or defaulted, so any of the strings
        // may be null.
        this.bridgeId = bridgeId;
        this.name = name;
        this.number = number;
        this.extension = extension;
        this.isActive = isActive;
        this.bridgeUri = bridgeUri;
    }

    /**
     * Gets the bridge ID.
     * 
     * @return The bridge ID
     */
    public String getBridgeId() {
        return bridgeId;
    }

    /**
     * Gets the bridge name.
     * 
     * @return The bridge name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the bridge number (if not set, gets the extension).
     * 
     * @return The bridge number
     */
    public String getNumber() {
        // Falls back to the extension when number is null or empty, so number "" with extension
        // "1234" yields "1234". The extension is returned unchecked, even when it is empty too.
        return !TextUtils.isEmpty(number) ? number : getExtension();
    }

    /**
     * Gets the bridge extension.
     * 
     * @return The bridge extension
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Gets the bridge URI.
     * 
     * @return The bridge URI.
     */
    public String getBridgeUri() {
        return bridgeUri;
    }

    /**
     * Checks whether the bridge is active.
     * 
     * @return Whether the bridge is active
     */
    public boolean isActive() {
        return isActive;
    }
}
