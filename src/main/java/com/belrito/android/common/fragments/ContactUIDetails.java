/*
 * Turns one of three sources (a roster contact, a call log entry or a directory ContactInfo) into
 * the strings and resource ids a contact details screen reads through getters. Each constructor
 * fills only the fields its source supplies, so the rest keep their defaults: null, 0 or false.
 * For an AbstractContact, presence starts as offline and then splits on the two contact types; an
 * ExtendedContact is matched to an XMPP contact through its first JID, or a temporary one is
 * created. Where a contact holds lists of numbers, only the first entry of each list is used.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.xmpp.GeoLocation;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The <code>ContactUIDetails</code>	class encapsulates the UI details
 * needed to display details about a contact.
 * 
 */
public class ContactUIDetails {
    
    /**
     * For an XMPP-backed contact, avatarUri and chatLink both hold the contact's XMPP URI.
     */
    private String avatarUri;
    private String freeText;
    private String chatLink;
    
    private String displayName;
    private String homePhone;
    private String workPhone;
    private String mobilePhone;
    private String extPhone;
    
    private String webUrl;
    
    private String locationText;
    /**
     * locationDrawablePadding holds a dimension resource id, not a pixel value; both stay 0 when
     * no location is shown.
     */
    private int locationDrawable;
    private int locationDrawablePadding;

    private int presenceDrawable;
    private String presenceStatus;
    
    /**
     * isDefaultAvatar and avatarImageResource are set only for an ExtendedContact with no XMPP
     * match, or, for the image, by a ContactInfo.
     */
    private int avatarImageResource;
    private boolean isDefaultAvatar;
    
    /**
     * Taken from the first conference number entry only.
     */
    private String confPhone;
    private String confPin1;
    private String confPin2;
    private boolean hasConfNumberList;
    
    /**
     * The call log fields are filled only by the CallLogInfo constructor.
     */
    private String callLogNumber;

    private String callLogId;

    private int callType;

    private Date callLogTime;

    private int callLogIconId;
    
    /**
     * May hold a temporary contact built from an ExtendedContact rather than one from the roster.
     */
    private XMPPContact xmppContact;
    
    public ContactUIDetails(Context ctx, AbstractContact contact){
        initAbstractContact(ctx, contact);
    }
    
    public ContactUIDetails(CallLogInfo contact){
        initCallLogInfo(contact);
    }
    
    public ContactUIDetails(ContactInfo contactInfo){
    	initContactInfo(contactInfo);
    }

    private void initContactInfo(ContactInfo contactInfo) {
		this.displayName = contactInfo.getDisplayName();
    	this.extPhone = contactInfo.getExtension();
    	// workPhone falls back to the local number when the main number is empty; every directory
    	// entry gets the globe avatar.
    	if (StringUtils.isEmpty(contactInfo.getNumber())) {
			this.workPhone = contactInfo.getLocalNumber().getNumber();
    	} else {
    		this.workPhone = contactInfo.getNumber();
    	}
    	this.avatarImageResource = R.drawable.globe;
	}

	private void initCallLogInfo(CallLogInfo contact) {
        this.displayName = contact.getEnhancedName();
        this.callLogNumber = contact.getEnhancedNumber();
        this.callLogTime = contact.getTime();
        this.callLogId = contact.getId();
        // call types: 32 missed, 64 incoming, 128 outgoing
        switch (contact.getType()){
        case 32:
        	this.callLogIconId = R.drawable.missed;
            break;
        case 64:
        	this.callLogIconId = R.drawable.incoming;
            break;
        case 128:
        	this.callLogIconId = R.drawable.outgoing;
            break;
        }
        // The raw type is stored even when no case matched, in which case callLogIconId stays 0.
        this.callType = contact.getType();
    }

    private void initAbstractContact(Context ctx, AbstractContact contact) {
        String displayName = contact.getDisplayName();
        // A display name of "null null" is treated as absent, leaving displayName null for the
        // fallbacks below.
        if(!TextUtils.isEmpty(displayName) && !displayName.equals("null null")){
            this.displayName = displayName;
        }
        XMPPContact xmppContact = null;
        // Offline is the starting presence; only the ExtendedContact path with an XMPP match
        // replaces presenceStatus.
        this.presenceDrawable = R.drawable.status_offline;
        this.presenceStatus = ctx.getString(R.string.offline);
        if(contact instanceof XMPPContact){
            xmppContact = (XMPPContact) contact;
            this.xmppContact = xmppContact;
            this.avatarUri = this.chatLink = xmppContact.getUri();
            
            // A note is shown only for subscribed contacts.
            if(((XMPPContact) contact).isSubscribed() && 
            		!TextUtils.isEmpty(xmppContact.getNote())){
                this.freeText = xmppContact.getNote();
            }            
            
            String sipUri = xmppContact.getSipUri();
            // With no usable display name, the XMPP URI is shown instead.
            if(TextUtils.isEmpty(getDisplayName())) {
                this.displayName = xmppContact.getUri();
            }
            // workPhone is the SIP URI with its scheme removed by SipSimpleUtils, or "" when there
            // is none.
            if(!TextUtils.isEmpty(sipUri)){
                this.workPhone = SipSimpleUtils.stripSipUri(sipUri);   
            }else{
                this.workPhone = "";
            }
        }else if(contact instanceof ExtendedContact){
            ExtendedContact extContact = (ExtendedContact) contact;
            List<String> jids = extContact.getJidList();
            // Only the first JID is looked up; an unknown JID gets a temporary XMPP contact from
            // the contact manager.
            if(jids.size()>0){
                xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jids.get(0));
                if( xmppContact == null){
                	xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().createTempXmppContact(extContact);
                }
            }
            if(xmppContact!=null){
                this.xmppContact = xmppContact;
                String location = "";
                GeoLocation geolocation=xmppContact.getLatestGeolocation();
        		if(geolocation != null) {
        			location=geolocation.getDisplayString();
        		}
                // Location is shown only for subscribed contacts with a non-empty location string;
                // otherwise locationText is "".
                if(!TextUtils.isEmpty(location) && xmppContact.isSubscribed()){
                    this.locationText = location;
                    this.locationDrawable = R.drawable.buddy_location;
                    this.locationDrawablePadding = R.dimen.offsetSmall;
                }else{
                    this.locationText = "";
                }
                this.presenceStatus = ResUtils.getXMPPStatusText(ctx, xmppContact);
               this.avatarUri = this.chatLink = xmppContact.getUri();
                if(xmppContact.isSubscribed() && 
                		!TextUtils.isEmpty(xmppContact.getNote())){
                    freeText = xmppContact.getNote();
                }
            }else{
                this.presenceDrawable = R.drawable.status_offline;
                this.presenceStatus = ctx.getString(R.string.offline);
                this.avatarUri = null;
                // do not use default avatar for a conference participant
                this.isDefaultAvatar =  extContact.getConfNumberList().isEmpty() ? true : false;
                this.avatarImageResource = !extContact.getConfNumberList().isEmpty() ? R.drawable.avatar_conference : 0; 
                this.chatLink = !extContact.getJidList().isEmpty() ? (String) extContact.getJidList().get(0) : ""; 
            }
            
            // contactName is filled from the first available of: first JID, first conference
            // number, first home phone, or first SIP phone turned into a URI by ContactUtils; it
            // is used only if displayName is still empty.
            String contactName = "";
            if(!TextUtils.isEmpty(contactName) && !contactName.equals("null null")){
                contactName = extContact.getDisplayName();
            }else if(((ExtendedContact)contact).getJidList().size()>0 &&
                    ((ExtendedContact)contact).getJidList().get(0) != null){
                contactName = ((ExtendedContact)contact).getJidList().get(0);
            }else if(((ExtendedContact)contact).getConfNumberList().size()>0 &&
                    ((ExtendedContact)contact).getConfNumberList().get(0) != null){
                Communication confNumber = ((ExtendedContact)contact).getConfNumberList().get(0);
                contactName = confNumber.getNumber();
            }else if(((ExtendedContact)contact).getHomePhoneList().size()>0 &&
                    !TextUtils.isEmpty(((ExtendedContact)contact).getHomePhoneList().get(0).getNumber())){
                contactName = ((ExtendedContact)contact).getHomePhoneList().get(0).getNumber();
            }else if(((ExtendedContact)contact).getSipPhoneList().size()>0 &&
                    !TextUtils.isEmpty(((ExtendedContact)contact).getSipPhoneList().get(0).getNumber())){
                String sipUrl = ((ExtendedContact)contact).getSipPhoneList().get(0).getNumber();
                contactName = ContactUtils.getContactUri(sipUrl);
            }
            if(StringUtils.isEmpty(this.displayName)){
                this.displayName = contactName;
            }
            // hasConfNumberList tells the screen whether the conference number and PIN fields were
            // filled.
            if(!extContact.getConfNumberList().isEmpty()){
                Communication confNumber = extContact.getConfNumberList().get(0);
                this.hasConfNumberList = true;
                this.confPhone = confNumber.getNumber();
                this.confPin1 = confNumber.getPinOne();
                this.confPin2 = confNumber.getPinTwo();
            }
            else{
                this.hasConfNumberList = false;
            }
            // Each phone field takes the first entry of its list; an empty list leaves the field
            // null.
            if(!extContact.getHomePhoneList().isEmpty()){
                this.homePhone = extContact.getHomePhoneList().get(0).getNumber();
            }
            if(!extContact.getWorkPhoneList().isEmpty()){
                this.workPhone = extContact.getWorkPhoneList().get(0).getNumber();
            }
            if(!extContact.getMobilePhoneList().isEmpty()){
                this.mobilePhone = extContact.getMobilePhoneList().get(0).getNumber();
            }
            if(!extContact.getExtNumberList().isEmpty()){
                this.extPhone = extContact.getExtNumberList().get(0).getNumber();
            }
            // Web URL comes straight from the extended contact, with no fallback.
            this.webUrl = extContact.getWeb();
        }
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    public String getFreeText() {
        return freeText;
    }

    public String getChatLink() {
        return chatLink;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getWorkPhone() {
        return workPhone;
    }


    public String getLocationText() {
        return locationText;
    }

    public int getLocationDrawable() {
        return locationDrawable;
    }

    public int getLocationDrawablePadding() {
        return locationDrawablePadding;
    }

    public int getAvatarImageResource() {
        return avatarImageResource;
    }
    
    public boolean isDefaultAvatar() {
        return isDefaultAvatar;
    }

    public String getConfPhone() {
        return confPhone;
    }

    public boolean hasConfNumberList() {
        return hasConfNumberList;
    }

    public String getConfPin1() {
        return confPin1;
    }

    public String getConfPin2() {
        return confPin2;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getExtPhone() {
        return extPhone;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public int getPresenceDrawable() {
        return presenceDrawable;
    }

    public String getPresenceStatus() {
        return presenceStatus;
    }
    
    public XMPPContact getXMPPContact(){
        return xmppContact;
    }

    public String getCallLogNumber() {
        return callLogNumber;
    }

    /**
     * Returns the call log id; null for contacts built by the other constructors.
     */
    public String getId() {
        return this.callLogId;
    }

    public int getCallType() {
        return this.callType;
    }

    public Date getCallLogTime() {
        return callLogTime;
    }

    public int getCallLogIconId() {
        return callLogIconId;
    }
}
