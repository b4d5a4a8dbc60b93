/*
 * Converts between contact identifiers and their SIP, tel and XMPP URI forms, and fills contact
 * data from XSI directory results. getContactIndenty and getContactUri strip schemes and
 * parameters. createSipUriWithDefaultDomain goes the other way by adding the sip: prefix and the
 * configured domain, and createXMPPContact builds a bare contact from an XMPP address. The other
 * methods read the first enterprise contact of a directory response, either to copy its fields
 * into an ExtendedContact or to return its display name.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.Address;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactUtils {


    public static final String SIPURI_PREFIX = "sip:";
    private static final String CONTACT_TEL_FORMAT = "tel:";

    /**
     * Get contact identity from the URI that could be formatted as <phone number>@<domain> or tel:<phone number>
     *
     * @param contactUri
     * @return
     */
    public static String getContactIndenty(String contactUri) {
        String contactIdenty;
        // If contact uri is something like this: tel:<phone number> or tel:<phone number>;userType=phone
        if (contactUri.indexOf(CONTACT_TEL_FORMAT) == 0) {
            contactIdenty = contactUri.replace(CONTACT_TEL_FORMAT, "");
        }
        // If contact uri is something like this: sip:<user>@<domain>
        else {
            contactIdenty = contactUri.replace(SIPURI_PREFIX, "");
            int pos = contactIdenty.indexOf("@");
            if (pos > 0) {
                contactIdenty = contactIdenty.substring(0, pos);
            }
        }

        return contactIdenty;
    }

    /**
     * Strips a leading "sip:" and then everything from the last ';' on, so
     * "sip:bob@host;transport=tcp" gives "bob@host". With two parameters only the last is cut:
     * "a;x;y" gives "a;x".
     */
    public static String getContactUri(String contact) {
        String contactUri = contact;
        if (contactUri.startsWith(SIPURI_PREFIX)) {
            contactUri = contactUri.substring(SIPURI_PREFIX.length());
        }

        int pos = contactUri.lastIndexOf(';');
        if (pos > 0) {
            contactUri = contactUri.substring(0, pos);
        }

        return contactUri;
    }

    /**
     * Create new contact with data from given URI and displayName
     *
     * @param xmppUri
     * @param displayName
     * @return
     */
    public static XMPPContact createXMPPContact(String xmppUri, String displayName) {
        XMPPContact contact = new XMPPContact();
        String uri = xmppUri;
        // Everything from the first '/' is dropped, so "user@host/phone" becomes the bare address
        // "user@host". An address without '/' is kept whole.
        if (uri.indexOf('/') != -1) {
            uri = uri.substring(0, uri.indexOf('/') != -1 ? uri.indexOf('/') : uri.length());
        }
        contact.setUri(uri);
        contact.setSubscriptionType("none");
        contact.setXmppPresenceState(-1000);
        contact.setName(displayName);

        return contact;
    }

    /**
     * Null or empty input is returned unchanged, and an address with nothing between "sip:" and
     * '@' yields null. The context is used only in the phone-number case, to format the sipuri
     * string resource.
     */
    public static String createSipUriWithDefaultDomain(Context context, String _aCallerPhoneNumber) {
        String domain = ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
        String sipUri = _aCallerPhoneNumber;
        if (!TextUtils.isEmpty(sipUri)) {
            if (sipUri.indexOf(SIPURI_PREFIX) == 0) {
                if (sipUri.indexOf("@") == SIPURI_PREFIX.length()) {
                    sipUri = null;
                } else if (sipUri.indexOf("@") <= SIPURI_PREFIX.length()) {
                    sipUri += "@" + domain;
                }
            } else if (sipUri.indexOf("@") > 0) {
                sipUri = SIPURI_PREFIX + sipUri;
            } else {
                // Anything else is treated as a phone number. stripSeparators drops separators
                // such as '-' and spaces, so "555-1234" is passed as "5551234". If nothing is
                // left, the raw input is formatted instead.
                String phoneNumber = PhoneNumberUtils.stripSeparators(sipUri);
                if (TextUtils.isEmpty(phoneNumber)) {
                    sipUri = context.getString(R.string.sipuri, sipUri, domain);
                } else {
                    sipUri = context.getString(R.string.sipuri, phoneNumber, domain); // strip separators from sipURI to not confuse server to understand the URI.
                }
            }
        }
        return sipUri;
    }

    /**
     * Populate new contact with information returned by Xsi.
     *
     * @param newContact
     * @param contactInfoResp
     */
    public static void populateContactInformation(ExtendedContact newContact, ContactsData contactInfoResp) {

        // A null response leaves the contact untouched. The enterprise list itself is read without
        // a null check, and only its first entry is used.
        if (contactInfoResp != null) {
            ArrayList<ContactInfo> entContacts = contactInfoResp.getEnterpriseContacts();
            if (!entContacts.isEmpty()) {
                ContactInfo contactInfo = entContacts.get(0);

                // Names, email and the organisation fields below are passed to the setters even
                // when empty. The phone, extension and communication fields are set only when
                // non-empty.
                newContact.setFirstName(contactInfo.getFirstName());
                newContact.setLastName(contactInfo.getLastName());
                newContact.setEmail(contactInfo.getEmailAddress());
                newContact.setHgFirstName(contactInfo.getHgFirstName());
                newContact.setHgLastName(contactInfo.getHgLastName());

                // Set contact information
                newContact.setTitle(contactInfo.getTitle());
                newContact.setDepartment(contactInfo.getDepartment());
                newContact.setGroupId(contactInfo.getGroupId());

                // Set address
                Address address = new Address(contactInfo);
                newContact.setAddress(address);

                // Set Phones
                if (!TextUtils.isEmpty(contactInfo.getNumber())) {
                    newContact.createWorkPhone(contactInfo.getNumber());
                }
                if (!TextUtils.isEmpty(contactInfo.getMobile())) {
                    newContact.createMobilePhone(contactInfo.getMobile());
                }

                // Set Extension
                if (!TextUtils.isEmpty(contactInfo.getExtension())) {
                    newContact.createExtension(contactInfo.getExtension());
                }

                // Set YAHOO id
                if (!TextUtils.isEmpty(contactInfo.getYahooId())) {
                    // Yahoo ID, pager and user ID are each wrapped in a new Communication. Its
                    // number holds the value and its type is a fixed tag naming the field.
                    Communication communication = new Communication();
                    communication.setNumber(contactInfo.getYahooId());
                    communication.setType("yahoo_id");
                    newContact.setYahooId(communication);
                }

                // Set pager
                if (!TextUtils.isEmpty(contactInfo.getPager())) {
                    Communication communication = new Communication();
                    communication.setNumber(contactInfo.getPager());
                    communication.setType("pager");
                    newContact.setPager(communication);
                }
                // Set BW userId
                if (!TextUtils.isEmpty(contactInfo.getId())) {
                    Communication communication = new Communication();
                    communication.setNumber(contactInfo.getId());
                    communication.setType("bw_userid");
                    newContact.setBwUserId(communication);
                }
            }
        }
    }

    /**
     * Get a display name from XSI directory
     * @param number
     * @return
     */
    public static String getNameByNumberFromXsiDirectory(String number) {
        // Returns "" when directory integration is off, when the response or its enterprise list
        // is null or empty, or when the request throws an XsiException, which is swallowed.
        // Otherwise it returns the first match's display name.
        String contactName = "";
        ClientCommonApplication clientApplication = ClientCommonApplication.getInstance();
        if(clientApplication.getUCConfiguration().isDirectoryIntegrationEnabled()) {
            ContactsData contactData;
            try {
                // The lookup is limited to the directory sources set in the configuration.
                contactData = clientApplication.getXsiRequestManager().getContactInfoByNumber(number, clientApplication.getUCConfiguration().getXsiDirectorySources());
                if (contactData != null) {
                    ArrayList<ContactInfo> contactList = contactData.getEnterpriseContacts();
                    if (contactList != null && !contactList.isEmpty()) {
                        contactName = contactList.get(0).getDisplayName();
                    }
                }
            } catch (XsiException e) {
            }
        }
        return contactName;
    }

    /**
     * Get a display name from XSI directory
     *
     * @param email
     * @return
     */
    public static String getNameByEmailFromXsiDirectory(String email) {
        String contactName = "";
        ClientCommonApplication clientApplication = ClientCommonApplication.getInstance();
        if(clientApplication.getUCConfiguration().isDirectoryIntegrationEnabled()) {
            ContactsData contactData;
            try {
                // Same flow as the number lookup, except that the email query passes no directory
                // sources.
                contactData = clientApplication.getXsiRequestManager().getContactInfoByEmail(email);
                if (contactData != null) {
                    ArrayList<ContactInfo> contactList = contactData.getEnterpriseContacts();
                    if (contactList != null && !contactList.isEmpty()) {
                        contactName = contactList.get(0).getDisplayName();
                    }
                }
            } catch (XsiException e) {
            }
        }
        return contactName;
    }
}
