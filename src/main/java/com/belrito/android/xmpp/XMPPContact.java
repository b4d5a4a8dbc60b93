package com.belrito.android.xmpp;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * The Class XMPPContact.
 */
public class XMPPContact extends AbstractContact {

	//contact subscription types
	public static final String CONTACT_XMPPSUBSCRIPTIONTYPE_BOTH = "both";
	public static final String CONTACT_XMPPSUBSCRIPTIONTYPE_TO = "to";
	public static final String CONTACT_XMPPSUBSCRIPTIONTYPE_FROM = "from";
	public static final String CONTACT_XMPPSUBSCRIPTIONTYPE_NONE = "none"; //default

	/**
	 * REQUESTED marks a pending subscription request. isSubscribed and canSubscribe both return
	 * false for it, as they do for REMOVE.
	 */
	public static final String CONTACT_XMPPSUBSCRIPTIONTYPE_REQUESTED = "requested";
	public static final String  CONTACT_XMPPSUBSCRIPTIONTYPE_REMOVE = "remove";
	
	/** The xmpp status. */
	protected int xmppPresenceState = -1000;

    /** The subscription type*/
	protected String subscriptionType = CONTACT_XMPPSUBSCRIPTIONTYPE_NONE;
	
	/** resource name **/
	private String resource;
	
	/** The sip uri. */
	protected String sipUri;
	
	/** The uri. */
	protected String uri;
	
	/** The vCard. */
	protected XMPPVCard vCard;

	protected String note;
	
	/** The status. */
	protected int status;
	
	private GeoLocation geolocation;

	// contact's room identifier (used when this contact was used as a room)
	private String myRoomId;
	
	// id of call joined to this room (used when this contact was used as a room)
	private String myRoomCallId;

	// marks a temporary contact
	private boolean isTemp = false;
	
	/**
	 * Gets the xmpp presence state.
	 * 
	 * @return the xmpp presence state
	 */
	public int getXmppPresenceState() {
        return xmppPresenceState;
    }

	/**
	 * Sets the xmpp presence state.
	 * 
	 * @param xmppPresenceState
	 *            the new xmpp presence state
	 */
	public void setXmppPresenceState(int xmppPresenceState) {
        // Also overwrites status, so status mirrors the last presence state until setStatus is
        // called.
        this.xmppPresenceState = xmppPresenceState;
        this.status = xmppPresenceState;
    }

	/**
	 * Gets the vCard.
	 * 
	 * @return the vCard
	 */
	public XMPPVCard getvCard() {
        return vCard;
    }

	/**
	 * Sets the vCard.
	 * 
	 * @param vCard
	 *            the vCard to set
	 */
	public void setvCard(XMPPVCard vCard) {
        this.vCard = vCard;
    }
	
	/**
	 * Contact is offline if its presence state is the offline state.
	 *
	 * @return true, if offline
	 */
	public boolean isOffline() {
		return xmppPresenceState == -1000;
	}

	/**
	 * Checks the subscription type.
	 *
	 * @return true, if subscribed
	 */
	public boolean isSubscribed() {
		// Matched ignoring case. "both" and "to" are the values under which the contact's presence
		// is received.
		return CONTACT_XMPPSUBSCRIPTIONTYPE_BOTH.equalsIgnoreCase(subscriptionType)
				|| CONTACT_XMPPSUBSCRIPTIONTYPE_TO.equalsIgnoreCase(subscriptionType);
	}

	/**Whether a friendship request is to be sent to the contact.
	 * @return  true, if empty or not subscribed
	 */
	public boolean canSubscribe() {
		// True for null, empty, "none" or "from", i.e. when the contact's presence is not yet
		// received. Any other value, including unknown ones, gives false.
		return TextUtils.isEmpty(subscriptionType)
				|| CONTACT_XMPPSUBSCRIPTIONTYPE_NONE.equalsIgnoreCase(subscriptionType)
				|| CONTACT_XMPPSUBSCRIPTIONTYPE_FROM.equalsIgnoreCase(subscriptionType)
				;
	}
	
	public boolean isSubscribeRequested() {
		return CONTACT_XMPPSUBSCRIPTIONTYPE_REQUESTED.equalsIgnoreCase(subscriptionType);
	}



	/**
	 * Returns contact's full name or URI if there is no name.
	 * 
	 * @return the display name
	 */
	@Override
	public String getDisplayName() {
        // Falls back to the URI when the name is null or empty; the result is null if the URI is
        // null too.
        if (!TextUtils.isEmpty(name)) {
            return name;
        } else {
			return uri;
		}
    }

	/**
	 * Compare to.
	 * 
	 * @param obj
	 *            the object to compare with
	 * @return 0 if the uris are equal, otherwise the display name comparison result (1 for other types)
	 */
	@Override
	public int compareTo(Object obj) {

		if (!(obj instanceof XMPPContact))
			return 1;

		final XMPPContact contact = (XMPPContact) obj;

		// URIs are stored lower case, so equal URIs compare as 0. Otherwise display names sort
		// ignoring case, with case-sensitive ties: "Bob" before "bob".
		if (uri != null && uri.equalsIgnoreCase(contact.uri))
			return 0;
		else {
			String name = getDisplayName();
			String otherName = contact.getDisplayName();

			int comparator = name.compareToIgnoreCase(otherName);
			if (comparator == 0)
				comparator = name.compareTo(otherName);

			return comparator;
		}

	}

	/**
	 * To string.
	 * 
	 * @return the string
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("XMPPContact").append(" [URI=").append(uri).append(", ").
				append("sipuri=").append(sipUri).append(", ").
				append("name=").append(name).append(", ").
				append("status=").append(status).append(", ").
				append("subscriptionType=").append(subscriptionType).append(", ").
				append("xmppPresenceState=").append(xmppPresenceState).append(", ").
				append("myRoomId=").append(myRoomId).append(", ").
				append("myRoomCallId=").append(myRoomCallId).append("]");
		return sb.toString();
	}

	/**
	 * Gets the Subscription Type.
	 * 
	 * @return the Subscription Type
	 */
	public String getSubscriptionType() {
		return subscriptionType;
	}

	/**
	 * Sets the Subscription Type.
	 * 
	 * @param subscriptionType
	 *            the new Subscription Type
	 */
	public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }
	
	/**
	 * Sets the resource name.
	 * 
	 * @param resource the new xmpp resource name
	 */
	public void setResource(String resource) {
        this.resource = resource;
    }
	
	/**
	 * Gets the resource name.
	 * 
	 * @return the resource name
	 */
	public String getResource() {
        return this.resource;
    }
	
	/**
	 * Sets the geolocation.
	 * 
	 * @param geolocation
	 *            
	 */
	public void setGeolocation(GeoLocation geolocation) {
        this.geolocation = geolocation;
    }
	
	/**
	 * Gets the geolocation.
	 * 
	 * 
	 * @return geolocation
	 *            
	 */
	public GeoLocation getLatestGeolocation() {
        return this.geolocation;
    }
	
	/**
	 * Sets the sip uri.
	 * 
	 * @param uri
	 *            the new sip uri
	 */
	public void setSipUri(String uri) {
		this.sipUri = uri;
	}

	/**
	 * Gets the sip uri.
	 * 
	 * @return the sip uri
	 */
	@Override
	public String getSipUri() {
		return sipUri;
	}
	
	/**
	 * Gets the uri.
	 * 
	 * @return the uri
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Gets the note.
	 * 
	 * @return the note
	 */
	public String getNote() {
        // Never returns null; a missing note reads as "".
        return note != null ? note : "";
    }

	/**
	 * Gets the status.
	 * 
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Sets the note.
	 * 
	 * @param note
	 *            the new note
	 */
	public void setNote(String note) {
        this.note = note;
    }

	/**
	 * Sets the status.
	 * 
	 * @param status
	 *            the new status
	 */
	public void setStatus(int status) {
        this.status = status;
    }
	
	/**
	 * Sets the uri, stored in lower case.
	 * 
	 * @param uri
	 *            uri
	 */
	public void setUri(String uri) {
		// The uri must not be null. It is lower-cased so that lookups and compareTo match
		// regardless of case.
		this.uri = uri.toLowerCase();
	}

	/**
	 * Has a SIP URI.
	 * 
	 * @return true, if the sip uri is not empty
	 */
	@Override
	public boolean hasSipUri() {
		return !TextUtils.isEmpty(sipUri);
	}

	@Override
	public boolean isTemp() {
		return isTemp;
	}

	public void setTemp(boolean isTemp) {
		this.isTemp = isTemp;
	}

	public String getMyRoomId() {
		return myRoomId;
	}

	public void setMyRoomId(String myRoomId) {
		this.myRoomId = myRoomId;
	}

	public String getMyRoomCallId() {
		return myRoomCallId;
	}

	public void setMyRoomCallId(String myRoomCallId) {
		this.myRoomCallId = myRoomCallId;
	}
	
	
}
