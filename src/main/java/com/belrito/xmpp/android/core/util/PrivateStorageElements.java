package com.belrito.xmpp.android.core.util;

/**
 * The Class <code>PrivateStorageElements</code> is holding XML elements used in the private contact storage.
 * 
 */
public interface PrivateStorageElements {
	// tag names
	/** The tag groups. */
	public static final String TAG_GROUPS = "groups";

	/** The tag group. */
	public static final String TAG_GROUP = "group";

	/** The tag group id. */
	public static final String TAG_GROUP_ID = "group_id";

	/** The tag member. */
	public static final String TAG_MEMBER = "member";

	/** The tag favourites. */
	public static final String TAG_FAVOURITES = "favourites";

	/** The tag favourite. */
	public static final String TAG_FAVOURITE = "favourite";

	/** The tag dial. */
	public static final String TAG_DIAL = "dial";

	/** The tag contacts. */
	public static final String TAG_CONTACTS = "contacts";

	/** The tag contact. */
	public static final String TAG_CONTACT = "contact";

	/** The tag display name. */
	public static final String TAG_DISPLAY_NAME = "display_name";

	/** The tag communication. */
	public static final String TAG_COMMUNICATION = "communication";

	/** The tag presence. */
	public static final String TAG_PRESENCE = "presence";

	/** The tag first name. */
	public static final String TAG_FIRST_NAME = "first_name";

	/** The tag last name. */
	public static final String TAG_LAST_NAME = "last_name";

	/** The tag hiragana first name. */
	public static final String TAG_HIRAGANA_FIRST_NAME = "hiragana_first_name";

	/** The tag hiragana last name. */
	public static final String TAG_HIRAGANA_LAST_NAME = "hiragana_last_name";

	/** The tag title. */
	public static final String TAG_TITLE = "title";

	/** The tag department. */
	public static final String TAG_DEPARTMENT = "department";

	/** The tag location. */
	public static final String TAG_LOCATION = "location";

	/** The tag pin1. */
	public static final String ATTRIBUTE_PIN_ONE = "pin1";

	/** The tag pin2. */
	public static final String ATTRIBUTE_PIN_TWO = "pin2";

	/** The tag emailAddress. */
	public static final String TAG_EMAIL = "email";

	/** The tag web. */
	public static final String TAG_WEB = "web";

    /** The tag status. */
    public static final String TAG_STATUS = "status";

	/** The tag street. */
	public static final String TAG_STREET = "street";

	/** The tag city. */
	public static final String TAG_CITY = "city";

	/** The tag region. */
	public static final String TAG_REGION = "region";

	/** The tag postal code. */
	public static final String TAG_POSTAL_CODE = "postal_code";

	/** The tag country. */
	public static final String TAG_COUNTRY = "country";

	/** The tag communication options. */
	public static final String VALUE_WORK_PHONE = "work_phone";
	
	/** The tag communication options. */
	public static final String VALUE_HOME_PHONE = "home_phone";

	/** The tag communication options. */
	public static final String VALUE_MOBILE_PHONE = "mobile_phone";

	/** The tag communication options. */
	public static final String VALUE_EXTENSION_NUMBER = "extension_number";

	/** The tag communication options. */
	public static final String VALUE_CONFERENCE_NUMBER = "conference_number";

	/** The tag communication options. */
	public static final String VALUE_PAGER = "pager";

	/** The tag communication options. */
	public static final String VALUE_SIP = "sip";

	/** The tag communication options. */
	public static final String VALUE_JID = "jid";
	
	/** The tag value- bw_userid. */
	public static final String VALUE_BW_USERID = "bw_userid";
	
	/** The tag value- yahoo_id. */
	public static final String VALUE_YAHOO_ID = "yahoo_id";

	/** The tag my room. */
	public static final String TAG_MY_ROOM_CALL_BRIDGE = "my-room-call-bridge";

	/** The tag confId. */
	public static final String TAG_CONF_ID = "confId";

	/** The tag moderatorPin. */
	public static final String TAG_MODERATOR_PIN = "moderatorPin";

	/** The tag securityPin. */
	public static final String TAG_SECURITY_PIN = "securityPin";

	/** The tag autoprovisioned. */
	public static final String TAG_AUTOPROVISIONED = "auto-provisioned";

	// attribute names
	/** The Constant ATTRIBUTE_SEQUENCE. */
	public static final String ATTRIBUTE_SEQUENCE = "sequence";

	/** The Constant ATTRIBUTE_DEFAULT. */
	public static final String ATTRIBUTE_DEFAULT = "default";

	/** The Constant ATTRIBUTE_DISPLAY_NAME. */
	public static final String ATTRIBUTE_DISPLAY_NAME = "display_name";

	/** The Constant ATTRIBUTE_ID. */
	public static final String ATTRIBUTE_ID = "id";

	/** The Constant ATTRIBUTE_Q. */
	public static final String ATTRIBUTE_Q = "q";

	/** The Constant ATTRIBUTE_SCHEMA_VERSION. */
	public static final String ATTRIBUTE_SCHEMA_VERSION = "schema-version";

	/** The Constant ATTRIBUTE_SOURCE. */
	public static final String ATTRIBUTE_SOURCE = "source";

	/** The Constant ATTRIBUTE_TYPE. */
	public static final String ATTRIBUTE_TYPE = "type";

	/** The Constant ATTRIBUTE_VERSION. */
	public static final String ATTRIBUTE_VERSION = "version";

	/** The Constant ATTRIBUTE_TIMESTAMP. */
	public static final String ATTRIBUTE_TIMESTAMP = "timestamp";
	
	/** The Constant ATTRIBUTE_XMLNS. */
	public static final String ATTRIBUTE_XMLNS = "xmlns";
	
	/** The Constant ATTRIBUTE_XMLNS_XSI. */
	public static final String ATTRIBUTE_XMLNS_XSI = "xmlns:xsi";

	/** The Constant ATTRIBUTE_XSI_NONAMESPACESCHEMALOCATION. */
	public static final String ATTRIBUTE_XSI_NONAMESPACESCHEMALOCATION = "xsi:noNamespaceSchemaLocation";
	
	/**  value of attribute xmlns:xsi. */
	public static final String VALUE_XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	
	/** value of attribute xsi:noNamespaceSchemaLocation. */
	public static final String VALUE_XSI_NONAMESPACESCHEMALOCATION = "contact_store.xsd";
	
	/** value of attribute xsi:noNamespaceSchemaLocation. */
	public static final String VALUE_XSI_NONAMESPACESCHEMALOCATION_PRESENCE = "presence_storage.xsd";

	// other
	/** The Constant NAMESPACE. */
	public static final String NAMESPACE = "bsft-private-storage";

	/** The Constant NAMESPACE_PRESENCE. */
	public static final String NAMESPACE_PRESENCE = "bsft-presence-storage";
	
	/** The Constant TAG_CONTACTSTORAGE. */
	public static final String TAG_CONTACT_STORAGE = "contact_storage";

	/** The Constant TAG_ADDRESSBOOK. */
	public static final String TAG_ADDRESSBOOK = "addressbook";
	
	// the presence storage elements
	/** root tag name */
	public static final String TAG_PRESENCE_STORAGE_MAIN = "presencestorage";
	
	/** The tag presence storage. */
	public static final String TAG_PRESENCE_STORAGE = "presence_storage";

}
