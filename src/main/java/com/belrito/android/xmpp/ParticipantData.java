package com.belrito.android.xmpp;

import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.welmelin.android.common.util.ResUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The Class ParticipantData.
 */
public class ParticipantData implements Comparable<Object> {
	private String contactUri;
	private String contactname;
	private String role;
	/**
	 * NO_PRESENCE_ID (-1) means no presence is known. Otherwise presenceId holds a drawable
	 * resource id, which is why isOffline compares it with R.drawable values.
	 */
	public static final int NO_PRESENCE_ID = -1;
	private int presenceId = NO_PRESENCE_ID;
	private boolean isSelected;
	private boolean isInChat;

	/**
	 * Instantiates a new participant data.
	 * 
	 * @param uri
	 *            the uri
	 * @param presenceId
	 *            the xmpp presence id
	 * @param contactname
	 *            the contactname
	 */
	public ParticipantData(String uri, int presenceId, String contactname) {
		this.contactUri = uri;
		this.contactname = contactname;
		this.presenceId = presenceId;
	}
	
	public ParticipantData(String uri, int presenceId, String contactname, String role) {
		this(uri, presenceId, contactname);
		this.role = role;
	}	

	/**
	 * Matches the argument, not the stored role, ignoring case. A null or unrecognised role gives
	 * role_unknown.
	 */
	public String getLocalizedRole(String role) {
	    if ("owner".equalsIgnoreCase(role)) {
	    	return ClientCommonApplication.getInstance().getString(R.string.role_owner);
	    } else if ("moderator".equalsIgnoreCase(role)) {
	    	return ClientCommonApplication.getInstance().getString(R.string.role_moderator);
	    } else if ("participant".equalsIgnoreCase(role)) {
	    	return ClientCommonApplication.getInstance().getString(R.string.role_participant);
	    } else if ("visitor".equalsIgnoreCase(role)) {
	    	return ClientCommonApplication.getInstance().getString(R.string.role_visitor);
	    }
	    else { // any other role is shown as unknown
	    	return  ClientCommonApplication.getInstance().getString(R.string.role_unknown);
	    } 
	  }	
	/**
	 * Gets the uri.
	 * 
	 * @return
	 */
	public String getContactUri() {
		return contactUri;
	}
	
	/**
	 * Checks for presence id.
	 *
	 * @return true, if successful
	 */
	public boolean hasPresenceId() {
		return presenceId != NO_PRESENCE_ID;
	}
	
	/**
	 * Gets presence id.
	 *
	 * @return the presence id
	 */
	public int getPresenceId() {
		return presenceId;
	}

	/**
	 * Gets the contact name.
	 * 
	 * @return
	 */
	public String getContactName() {
		return contactname;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getRole() {
		return role;
	}

	public boolean isInChat() {
		return isInChat;
	}

	public void setInChat(boolean isInChat) {
		this.isInChat = isInChat;
	}

	/**
	 * Returns a drawable id, or -1 (equal to NO_PRESENCE_ID) when the contact is null, is neither
	 * requested nor subscribed, or is not on the contact list. A pending request takes priority
	 * over a subscription. While disconnected, a listed contact always shows offline.
	 */
	public static int getXMPPStatusResId(XMPPContact contact) {
		int presenceId = -1;
		if (contact != null) {
			if (contact.isSubscribeRequested()) {
				presenceId = R.drawable.status_requested;
			} else if (contact.isSubscribed()) {
				AbstractContact xcontact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(contact.getUri());
				if (xcontact != null) { // presence is shown only for contacts on the contacts list
					if (!ClientCommonApplication.getInstance().isXmppConnected())
						presenceId = R.drawable.status_offline;
					else
						presenceId = ResUtils.getPresenceId(contact);
				}
			}
		}
		return presenceId;
	}

	/**
	 * Is offline.
	 * 
	 * @return 
	 */
	public boolean isOffline(){
		// A participant with no presence, a pending request or the offline icon all count as
		// offline.
		return !hasPresenceId()
				|| presenceId	== R.drawable.status_requested
				|| presenceId	== R.drawable.status_offline;
	}

    /**
     * Compare to.
     *
     * @param obj the object to compare with
     * @return 0 if the uris are equal, otherwise the name comparison result (1 for other types)
     */
	@Override
	public int compareTo(Object obj) {

		// Anything that is not a ParticipantData, including null, sorts after this one.
		if (!(obj instanceof ParticipantData))
			return 1;

		final ParticipantData contact = (ParticipantData) obj;

		// Equal URIs, ignoring case, compare as 0 whatever the names. Otherwise names sort
		// case-insensitively, and ties are broken case-sensitively. For example, "Alice" before
		// "alice", because 'A' (65) < 'a' (97).
		if (contactUri != null && contactUri.equalsIgnoreCase(contact.contactUri))
			return 0;
		else {
			String name = getContactName();
			String otherName = contact.getContactName();

			int comparator = name.compareToIgnoreCase(otherName);
			if (comparator == 0)
				comparator = name.compareTo(otherName);

			return comparator;
		}

	}

}
