package com.belrito.xmpp.android.core.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * This class is holding the information related to myRoom and/or meetMe conferencing.
 */
public class RoomBridgeData implements Serializable {


	/** Indicate whether it is meetme conference.  **/
    public static final String MEET_ME_CONFERENCE_TYPE = "Meet-me";

    /** The Constant UVS_CONFERENCE_TYPE. */
    public static final String UVS_CONFERENCE_TYPE = "UVS";

    /** The Constant OTHER_CONFERENCE_TYPE. */
    public static final String OTHER_CONFERENCE_TYPE = "Other";
	/**
	 * serialversionUID
	 **/

	private static final long serialVersionUID = -3195579974795664073L;

	/**
	 * The public number of the meetMe bridge.
	 */
    private String number = "";

    /**
     * The conference type.
     */
	private String confType = "";

	/**
	 * The room identifier.
	 */
	private String roomId = "";

	/**
	 * The bridge (extension) number.
	 */
	private String bridgeId = "";

	/**
	 * The PIN
	 */
	private String pin = "";

	/**
     * The formatted phone number generated
     */
	private String vCardNumber = "";


	/**
	 * Gets the number of the room bridge.
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * Sets the number of the room bridge.
	 * @param number the number to set
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * Gets the conference type.
	 * @return the conferenceType
	 */
	public String getConfType() {
		return confType;
	}

	/**
	 * Sets the conference type.
	 * @param confType the conferenceType to set
	 */
	public void setConfType(String confType) {
		this.confType = confType;
	}

	/**
	 * Gets the room identifier.
	 * @return the roomId
	 */
	public String getRoomId() {
		return roomId;
	}

	/**
	 * Sets the roomIdentifier.
	 * @param roomId the roomId to set
	 */
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	/**
	 * Gets the bridge identifier.
	 * @return the bridgeId
	 */
	public String getBridgeId() {
		return bridgeId;
	}

	/**
	 * Sets the bridge identifier.
	 * @param bridgeId the bridgeId to set
	 */
	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	/**
	 * Gets the pin.
	 * @return the pin
	 */
	public String getPin() {
		return pin;
	}

	/**
	 * Sets the pin.
	 * @param pin the pin to set
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}


	/**
	 * Gets the VCardNumber.
	 *
	 * @return the VCardNumber
	 */
	public String getVCardNumber() {
	    return vCardNumber;
	}

	/**
	 * Sets the VCardNumber.
	 *
	 * @param vCardNumber the VCardNumber to set
	 */
	public void setVCardNumber(String vCardNumber) {
	    this.vCardNumber = vCardNumber;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		boolean eq = false;
		if (o ==null || !(o instanceof RoomBridgeData)) {
			return eq;
		}
		RoomBridgeData another = (RoomBridgeData) o;
		// All six fields take part, including vCardNumber. Two objects differing only in whether
		// generateVCardNumber ran are therefore unequal. Every field is dereferenced, so none may
		// be null.
		eq = this.number.equals(another.number)
		  && this.confType.equals(another.confType)
		  && this.roomId.equals(another.roomId)
		  && this.bridgeId.equals(another.bridgeId)
		  && this.pin.equals(another.pin)
		  && this.vCardNumber.equals(another.vCardNumber);

		return eq;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// A plain sum over the same fields equals uses, so equal objects hash alike. Swapping
		// values between fields does not change it.
		int hashcode = 13;
		hashcode += this.number.hashCode();
		hashcode += this.confType.hashCode();
		hashcode += this.roomId.hashCode();
		hashcode += this.bridgeId.hashCode();
		hashcode += this.pin.hashCode();
		hashcode += this.vCardNumber.hashCode();
		return hashcode;
	}

	 /**
     * Generates the VCardNumber from the number, room id and pin.
     */
    public void generateVCardNumber() {
        StringBuilder vCardNumber = new StringBuilder();
        vCardNumber.append(this.getNumber());
        vCardNumber.append(";");
        vCardNumber.append(this.getRoomId());
        // The pin is left out for UVS or an empty pin. For number "100", room "7", pin "42":
        // Meet-me gives "100;7;42" and UVS gives "100;7". The number is taken as is, separators
        // included.
        if (!TextUtils.isEmpty(this.getPin()) && !UVS_CONFERENCE_TYPE.equals(this.getConfType())) {
            vCardNumber.append(";");
            vCardNumber.append(this.getPin());
        }
        this.vCardNumber = vCardNumber.toString();
    }

	/**
     * Generate the tel uri number.
     *
     * @return the string
     */
    public String getCallBackNumber() {
        StringBuilder callBackNumber = new StringBuilder();
        // The number wins over bridgeId, and separators are stripped only from the number. If both
        // are empty, the result starts with ";".
        if (!TextUtils.isEmpty(this.number)) {
            callBackNumber.append(PhoneNumberUtils.stripSeparators(this.getNumber()));
        } else if (!TextUtils.isEmpty(this.bridgeId)) {
            callBackNumber.append(this.bridgeId);
        }
        callBackNumber.append(";");
        callBackNumber.append(this.getRoomId());
        if (!TextUtils.isEmpty(this.getPin()) && !UVS_CONFERENCE_TYPE.equals(this.getConfType())) {
            callBackNumber.append(";");
            callBackNumber.append(this.getPin());
        }

        return callBackNumber.toString();
    }

    /**
     * Returns the UVS sip number.
     *
     * @return uvsConferenceNumber
     * @see #getConferenceNumber()
     */
    public String getUVSSIPNumber() {
        StringBuffer uvsConferenceNumber = new StringBuffer();
        uvsConferenceNumber.append("sip:");
        // The user part comes from the number, or else from bridgeId before any "@". For bridgeId
        // "conf@host" and room "7" this gives "sip:conf;roomid=7@host".
        if (!TextUtils.isEmpty(this.number)) {
            uvsConferenceNumber.append(PhoneNumberUtils.stripSeparators(this.getNumber()));
        } else if (!TextUtils.isEmpty(this.bridgeId)) {
            if (this.bridgeId.contains("@")) {
                uvsConferenceNumber.append(this.bridgeId.substring(0, this.bridgeId.indexOf("@")));
            } else {
                uvsConferenceNumber.append(this.bridgeId);
            }
        }
        uvsConferenceNumber.append(";roomid=");
        uvsConferenceNumber.append(this.getRoomId());
        // The domain of bridgeId is appended even when the number supplied the user part.
        if (!TextUtils.isEmpty(this.bridgeId) && this.bridgeId.contains("@")) {
            uvsConferenceNumber.append(this.bridgeId.substring(this.bridgeId.indexOf("@")));
        }
        return uvsConferenceNumber.toString();
    }

    /**
     * Returns a Meet-me conference number.
     *
     * @return the conference number.
     */
    private String getFullConferenceNumber() {
        StringBuffer privateConferenceNumber = new StringBuffer();
        privateConferenceNumber.append(PhoneNumberUtils.stripSeparators(this.getNumber()));
        if (!TextUtils.isEmpty(this.getRoomId())) {
            privateConferenceNumber.append(";");
            privateConferenceNumber.append(this.getRoomId());
            // "#" is added only after a trailing digit. Number "100", room "7", pin "42" gives
            // "100;7#;42#".
            if (Character.isDigit(privateConferenceNumber.charAt(privateConferenceNumber.length() - 1)) ) {
                privateConferenceNumber.append("#");
            }
        }
        // Unlike the other formats, the pin is added whatever the conference type, and even when
        // the room id is empty.
        if(!TextUtils.isEmpty(this.getPin())) {
            privateConferenceNumber.append(";");
            privateConferenceNumber.append(this.getPin());
            if (Character.isDigit(privateConferenceNumber.charAt(privateConferenceNumber.length() - 1)) ) {
                privateConferenceNumber.append("#");
            }
        }
        return privateConferenceNumber.toString();
    }

    /**
     * Returns the conference number
     * @return the conference number
     */
    public String getConferenceNumber() {
        // Only UVS uses the SIP form; Meet-me, Other and an empty type all get the dialed-digit
        // form.
        if  (UVS_CONFERENCE_TYPE.equals(this.confType)) {
            return this.getUVSSIPNumber();
        }
        return this.getFullConferenceNumber();
    }

}
