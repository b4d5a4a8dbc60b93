/*
 * Reads the Android contacts provider through a single shared ContentResolver and answers two
 * kinds of query: name searches that return one ContactInfo per phone number, and reverse lookups
 * from a phone number to a display name. Name searches are served from three in-memory caches
 * keyed by contact id (numbers, names and emails). An empty search rebuilds all three caches. A
 * filtered search rebuilds them only when the first pass finds a stale or empty result. Reverse
 * lookups skip the caches: they try several rewritings of the number, first against the
 * PhoneLookup filter and then against the Phone filter. The single instance keeps these caches
 * between calls, so every caller shares them.
 */
package com.belrito.android.xsilibrary.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * LocalContactsManager cooperates with the Android address book API in order to retrieve
 * contacts from it.
 */
public class LocalContactsManager {

    /* Log tag for this class */
    private static final String TAG = Log.getTagClient(LocalContactsManager.class);

    /* The LocalContactsManager instance (Singleton) */
    private static LocalContactsManager instance;

    /**
     * Limits both the full contact list and the name search to contacts that have at least one
     * phone number. As a result, contacts without numbers never get a name cache entry.
     */
    private static final String PEOPLE_SELECTION = Contacts.HAS_PHONE_NUMBER + " = 1";
    /**
     * The comments give each column's position. Other methods fetch columns by position in this
     * array (index 0 for the id, 1 for the name), so reordering it changes which column they read.
     */
    private static final String[] PEOPLE_PROJECTION = new String[] {
            Contacts._ID, // 0
            Contacts.DISPLAY_NAME, // 1
            Contacts.HAS_PHONE_NUMBER, // 2
    };
    /**
     * getContactFromDBByPhoneLookup reads NUMBER and DISPLAY_NAME from this projection by column
     * name.
     */
    private static final String[] PHONE_LOOKUP_PROJECTION = new String[] {
            PhoneLookup.NUMBER, // 0
            PhoneLookup.TYPE, // 1
            PhoneLookup.DISPLAY_NAME, // 2
    };
    /**
     * Shared by getNumbersDB and the Phone filter query. getContactFromDBByPhone reads positions 1
     * (number) and 4 (display name) of this array, so its order matters.
     */
    private static final String[] PHONE_PROJECTION = new String[] {
            Phone.CONTACT_ID, // 0
            Phone.NUMBER, // 1
            Phone.TYPE, // 2
            Phone.LABEL, // 3
            Phone.DISPLAY_NAME, // 4
    };
    /**
     * populateContactEmailsMap reads the id and address columns of this projection.
     */
    private static final String[] EMAIL_PROJECTION = new String[] {
            Email.CONTACT_ID, // 0
            Email.ADDRESS, // 1
            Email.TYPE, // 2
    };

    /**
     * Maps a contact id to its distinct numbers. Numbers are distinct by UCPhoneNumber.equals,
     * which compares only the number string. An id is present only if the contact has at least one
     * non-blank number. The map stays empty until a populate method has run.
     */
    private HashMap<Long, ArrayList<UCPhoneNumber>> localNumbersMap = new HashMap<Long, ArrayList<UCPhoneNumber>>();
    /**
     * Maps a contact id to its display name, only for contacts matching PEOPLE_SELECTION.
     * createFilteredContactsList treats a missing entry as a sign that the caches are stale.
     */
    private HashMap<Long, String> localContactNamesMap = new HashMap<Long, String>();
    /**
     * Maps a contact id to its non-empty email addresses, in cursor order. Duplicate addresses are
     * kept.
     */
    private HashMap<Long, ArrayList<String>> localContactEmailsMap = new HashMap<Long, ArrayList<String>>();

    /* The resolver */
    private ContentResolver resolver;

    /**
     * The private constructor in case of singleton.
     * 
     * @param context The context of the service
     */
    private LocalContactsManager(Context context) {
        // Only the context passed on the first getInstance call is used. Its resolver serves every
        // later query.
        resolver = context.getContentResolver();
    }

    /**
     * Gets an existing or creates a new LocalContactsManager instance (Singleton).
     * 
     * @param context The context of the service
     * @return Existing or new LocalContactsManager instance
     */
    public static LocalContactsManager getInstance(Context context) {
        // Checks the instance, takes the class lock, then checks again, so two racing first calls
        // create only one instance. Later calls return that instance and ignore their context
        // argument.
        if (null == instance)
            synchronized (LocalContactsManager.class) {
                if (null == instance) {
                    instance = new LocalContactsManager(context);
                }
            }
        return instance;
    }

    /**
     * Populates the array of local contacts with the search criteria completion.
     * 
     * @param searchString The search string
     * @return The list matching the search string
     */
    public ArrayList<ContactInfo> populateLocalContacts(String searchString) {
        Cursor peopleCursor = null;
        ArrayList<ContactInfo> contactList = null;

        // A null or empty search rebuilds all three caches on every call and lists every cached
        // contact.
        if (TextUtils.isEmpty(searchString)) {
            contactList = createAllLocalContactsList();
        } else {
            try {
                peopleCursor = searchInLocalContactsByName(searchString);
                if (peopleCursor != null) {
                    // The first pass uses whatever the caches hold. It returns null when a matched
                    // contact id has no cached name, and an empty list when nothing matches.
                    contactList = createFilteredContactsList(peopleCursor, searchString);
                    
                    // Both a stale result and a genuinely empty one trigger a full cache reload. A
                    // search with no matches therefore reloads all three caches each time before
                    // the same cursor is scanned again.
                    if (contactList == null || contactList.isEmpty()) {
                        populatePhonesMap();
                        populateContactNamesMap();
                        populateContactEmailsMap();

                        // This reuse of the cursor works because createFilteredContactsList
                        // rewinds it to before the first row.
                        contactList = createFilteredContactsList(peopleCursor, searchString);
                    }
                    
                    peopleCursor.close();
                }
            } catch (Exception e) {
                // Exceptions are logged and swallowed, so the caller gets whatever list was built
                // before the failure, or an empty one.
                Log.e(TAG, "Caught exception in populateLocalContacts: ", e);
            }
        }

        // The method never returns null. A second stale pass, or a failure before any list was
        // built, yields an empty list.
        return contactList != null ? contactList : new ArrayList<ContactInfo>();
    }

    /**
     * Gets the contact name depending on phone number. It looks into the Android address book to
     * find out the contact name.
     * 
     * @param phoneNumber The phone number
     * @return The name
     */
    public String getContactNameByPhone(String phoneNumber) {
        // The empty string is returned only for empty input. Otherwise the lookup helpers give
        // null when nothing matches, so the result can be null.
        String contactName = "";
        if (TextUtils.isEmpty(phoneNumber))
            return contactName;
        
        // PhoneLookup is tried first. The Phone filter query runs only when this yields nothing.
        contactName = searchWithPhoneLookupQuery(phoneNumber);
        if (TextUtils.isEmpty(contactName)) {            
            contactName = searchWithPhoneQuery(phoneNumber);
        }
        
        return contactName;
    }

    /**
     * Tries the number as given, then rewritten variants, and stops at the first non-empty name.
     * For "0033123456789" the sequence is "0033123456789", then "+33123456789", then the parsed
     * national number "123456789", then "0123456789". A NumberParseException silently ends the
     * cascade with the last result.
     */
    private String searchWithPhoneLookupQuery(String phoneNumber) {
        // first search with the phone number given
        String contactName = getContactFromDBByPhoneLookup(phoneNumber);
        if (TextUtils.isEmpty(contactName)) {
            // The number starts with "00", so replaceFirst swaps exactly that leading prefix for
            // "+".
            if (phoneNumber.startsWith("00")) {
                try {
                    String internationalNumber = phoneNumber.replaceFirst("00", "+");

                    // search with an international number
                    contactName = getContactFromDBByPhoneLookup(internationalNumber);
                    if (TextUtils.isEmpty(contactName)) {
                        // parse the number to get a national one
                        com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumberProto = PhoneNumberUtil.getInstance().parse(internationalNumber, "");
                        // getNationalNumber is a long, so any leading zero of the national part is
                        // lost. The next steps try the number both without and with a "0".
                        String nationaNumber = String.valueOf(phoneNumberProto.getNationalNumber());

                        // search with the national number
                        contactName = getContactFromDBByPhoneLookup(nationaNumber);
                        if (TextUtils.isEmpty(contactName)) {
                            // search with the national number starting with '0'
                            nationaNumber = "0" + nationaNumber;

                            contactName = getContactFromDBByPhoneLookup(nationaNumber);
                        }
                    }
                } catch (NumberParseException e) {
                }
            } else {
                if (phoneNumber.startsWith("+")) {
                    try {
                        // The "+" must be escaped because replaceFirst takes a regular expression.
                        String internationalNumber = phoneNumber.replaceFirst("\\+", "00");

                        // search with an international number
                        contactName = getContactFromDBByPhoneLookup(internationalNumber);
                        if (TextUtils.isEmpty(contactName)) {
                            // parse the number to get a national one
                            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumberProto = PhoneNumberUtil.getInstance().parse(phoneNumber, "");
                            String nationaNumber = String.valueOf(phoneNumberProto.getNationalNumber());
                            
                            // search with the national number
                            contactName = getContactFromDBByPhoneLookup(nationaNumber);
                            if (TextUtils.isEmpty(contactName)) {
                                nationaNumber = "0" + nationaNumber;

                                contactName = getContactFromDBByPhoneLookup(nationaNumber);
                            }
                        }
                    } catch (NumberParseException e) {
                    }
                } else {
                    // Without an international prefix, a leading "0" is dropped, for example
                    // "0123456789" becomes "123456789". Otherwise one is added, so "123456789"
                    // becomes "0123456789".
                    if (phoneNumber.startsWith("0")) {
                        String nationaNumber = phoneNumber.replaceFirst("0", "");

                        contactName = getContactFromDBByPhoneLookup(nationaNumber);
                    } else {
                        String nationaNumber = "0" + phoneNumber;

                        contactName = getContactFromDBByPhoneLookup(nationaNumber);
                    }
                }
            }
        }

        return contactName;
    }
    
    /**
     * Follows the same rewrite cascade as searchWithPhoneLookupQuery, but matches each variant
     * through the Phone filter URI and getContactFromDBByPhone.
     */
    private String searchWithPhoneQuery(String phoneNumber) {
        // first search with the phone number given
        String contactName = getContactFromDBByPhone(phoneNumber);
        if (TextUtils.isEmpty(contactName)) {
            if (phoneNumber.startsWith("00")) {
                try {
                    String internationalNumber = phoneNumber.replaceFirst("00", "+");

                    // search with an international number
                    contactName = getContactFromDBByPhone(internationalNumber);
                    if (TextUtils.isEmpty(contactName)) {
                        // parse the number to get a national one
                        com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumberProto = PhoneNumberUtil.getInstance().parse(internationalNumber, "");
                        String nationaNumber = String.valueOf(phoneNumberProto.getNationalNumber());

                        // search with the national number
                        contactName = getContactFromDBByPhone(nationaNumber);
                        if (TextUtils.isEmpty(contactName)) {
                            // search with the national number starting with '0'
                            nationaNumber = "0" + nationaNumber;

                            contactName = getContactFromDBByPhone(nationaNumber);
                        }
                    }
                } catch (NumberParseException e) {
                }
            } else {
                if (phoneNumber.startsWith("+")) {
                    try {
                        String internationalNumber = phoneNumber.replaceFirst("\\+", "00");

                        // search with an international number
                        contactName = getContactFromDBByPhone(internationalNumber);
                        if (TextUtils.isEmpty(contactName)) {
                            // parse the number to get a national one
                            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumberProto = PhoneNumberUtil.getInstance().parse(phoneNumber, "");
                            String nationaNumber = String.valueOf(phoneNumberProto.getNationalNumber());
                            
                            // search with the national number
                            contactName = getContactFromDBByPhone(nationaNumber);
                            if (TextUtils.isEmpty(contactName)) {
                                nationaNumber = "0" + nationaNumber;

                                contactName = getContactFromDBByPhone(nationaNumber);
                            }
                        }
                    } catch (NumberParseException e) {
                    }
                } else {
                    if (phoneNumber.startsWith("0")) {
                        String nationaNumber = phoneNumber.replaceFirst("0", "");

                        contactName = getContactFromDBByPhone(nationaNumber);
                    } else {
                        String nationaNumber = "0" + phoneNumber;

                        contactName = getContactFromDBByPhone(nationaNumber);
                    }
                }
            }
        }
        
        return contactName;
    }
    
    /**
     * Extract the contact name from phone lookup cursor.
     * 
     * @param phoneNumber The phone number
     * @return The contact name
     */
    private String getContactFromDBByPhoneLookup(String phoneNumber) {
        String fullName = null;
        Cursor cursor = null;

        try {
            cursor = searchInLocalContactsByPhoneLookup(phoneNumber);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // For queries of six or more characters, the first returned row is
                        // accepted as is. Shorter queries, such as extensions, must match a stored
                        // number exactly once separators are stripped. For example, "1234" matches
                        // a stored "12-34".
                        if (phoneNumber.length() >= 6) {
                            fullName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                            break;
                        }
                        String contactNumber = cursor.getString(cursor.getColumnIndex(PhoneLookup.NUMBER));
                        boolean valid = contactNumber != null && phoneNumber.equalsIgnoreCase(PhoneNumberUtils.stripSeparators(contactNumber));
                        if (valid) {
                            fullName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                            break;
                        }
                        // Clears any earlier value so that a cursor with no exact match yields
                        // null.
                        fullName = null;
                    } while (cursor.moveToNext());
                }
                // The cursor is closed on the normal path only. An exception thrown while reading
                // is logged, and the method returns whatever name was set before it.
                cursor.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "Caught exception in getContactByPhone: ", e);
        }
        
        return fullName;
    }
    
    /**
     * Extract the contact name from phone cursor.
     * 
     * @param phoneNumber The phone number
     * @return The contact name
     */
    private String getContactFromDBByPhone(String phoneNumber) {
        String fullName = null;
        Cursor cursor = null;

        try {
            cursor = searchInLocalContactsByPhone(phoneNumber);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        if (phoneNumber.length() >= 6) {
                            // Columns are found through PHONE_PROJECTION positions, so this
                            // depends on that array's order.
                            fullName = cursor.getString(cursor.getColumnIndex(PHONE_PROJECTION[4]));
                            break;
                        }
                        String contactNumber = cursor.getString(cursor.getColumnIndex(PHONE_PROJECTION[1]));
                        boolean valid = contactNumber != null && phoneNumber.equalsIgnoreCase(PhoneNumberUtils.stripSeparators(contactNumber));
                        if (valid) {
                            fullName = cursor.getString(cursor.getColumnIndex(PHONE_PROJECTION[4]));
                            break;
                        }
                        // Clears any earlier value so that a cursor with no exact match yields
                        // null.
                        fullName = null;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "Caught exception in getContactByPhone: ", e);
        }
        
        return fullName;
    }

    private void populatePhonesMap() {
        // The map is cleared first, so numbers deleted from the address book disappear from the
        // cache.
        localNumbersMap.clear();

        Cursor phonesCursor = getNumbersDB();
        if (phonesCursor != null) {
            int phoneIndex = phonesCursor.getColumnIndex(Phone.NUMBER);
            int idPhoneIndex = phonesCursor.getColumnIndex(Phone.CONTACT_ID);
            int typeIndex = phonesCursor.getColumnIndex(Phone.TYPE);
            int labelIndex = phonesCursor.getColumnIndex(Phone.LABEL);

            // Positioning before the first row lets the moveToNext loop visit every row, including
            // the first.
            phonesCursor.moveToPosition(-1);
            while (phonesCursor.moveToNext()) {
                long idPhone = phonesCursor.getLong(idPhoneIndex);
                String tn = phonesCursor.getString(phoneIndex);
                // Null, empty or whitespace-only numbers are skipped, so a contact with only such
                // numbers gets no map entry.
                if (TextUtils.isEmpty(tn) || TextUtils.isEmpty(tn.trim()))
                    continue;

                int type = phonesCursor.getInt(typeIndex);
                String label = phonesCursor.getString(labelIndex);

                ArrayList<UCPhoneNumber> userPhones = localNumbersMap.get(idPhone);
                UCPhoneNumber number = new UCPhoneNumber(tn, type, label);

                if (userPhones == null) {
                    userPhones = new ArrayList<UCPhoneNumber>();
                }
                // UCPhoneNumber equality compares only the number string. The first type and label
                // seen for a number are kept, and later rows with the same number are dropped.
                if (!userPhones.contains(number)) {
                    userPhones.add(number);
                    localNumbersMap.put(idPhone, userPhones);
                }
            }
            phonesCursor.close();
        }
    }

    private void populateContactNamesMap() {
        // The map is cleared before reloading. If the query returns null, the map stays empty, and
        // every later filtered search then sees stale names.
        localContactNamesMap.clear();
        
        Cursor contactCursor = getAllLocalContacts();

        if (null == contactCursor) {
            return;
        }

        int displayNameIndex = contactCursor.getColumnIndex(PEOPLE_PROJECTION[1]);
        int idIndex = contactCursor.getColumnIndex(PEOPLE_PROJECTION[0]);

        contactCursor.moveToPosition(-1);
        while (contactCursor.moveToNext()) {
            String name = contactCursor.getString(displayNameIndex);
            long id = contactCursor.getLong(idIndex);

            localContactNamesMap.put(id, name);
        }

        contactCursor.close();
    }

    private void populateContactEmailsMap() {
        // The map is cleared before reloading. If the query returns null, the map stays empty.
        localContactEmailsMap.clear();
        
        String column_email_address = Email.ADDRESS;
        
        String column_contact_id = Email.CONTACT_ID;
        
        // Queries every email row in the provider, with no selection.
        Cursor cur = resolver.query(Email.CONTENT_URI, 
                EMAIL_PROJECTION,
                null,
                null, 
                null);
        
        if (cur == null) {
            return;
        }
        
        int contactRefEmailIndex = cur.getColumnIndex(column_email_address);
        int contactIdIndex = cur.getColumnIndex(column_contact_id);

        cur.moveToPosition(-1);
        while (cur.moveToNext()) {
            String address = cur.getString(contactRefEmailIndex);
            long id = cur.getLong(contactIdIndex);

            // Null and empty addresses are skipped, so contacts without a real address have no
            // entry, and a lookup for them gives null.
            if (address != null && !address.equals("")) {
                ArrayList<String> emailsList = localContactEmailsMap.get(id);
                
                if (emailsList == null) {
                    emailsList = new ArrayList<String>();
                    emailsList.add(address);
                    localContactEmailsMap.put(id, emailsList);
                } else {
                    emailsList.add(address);
                }
            }
        }

        cur.close();
    }

    /**
     * Reloads the caches in a fixed order, then emits one ContactInfo per cached number. Output
     * order follows HashMap iteration. For example, a contact with two numbers and one email
     * yields two entries, each carrying the same name and the same email list object.
     */
    private ArrayList<ContactInfo> createAllLocalContactsList() {
        populateContactNamesMap();
        populatePhonesMap();
        populateContactEmailsMap();

        ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();

        Set<Long> keySet = localNumbersMap.keySet();
        for (Long key : keySet) {
            ArrayList<String> emails = localContactEmailsMap.get(key);
            String name = localContactNamesMap.get(key);

            // Numbers whose contact has no cached name are left out, for example contacts filtered
            // out by PEOPLE_SELECTION.
            if (TextUtils.isEmpty(name))
                continue;

            ArrayList<UCPhoneNumber> numbers = localNumbersMap.get(key);
            for (UCPhoneNumber number : numbers) {
                ContactInfo temp = new ContactInfo();

                temp.setDisplayName(name);
                temp.setLocalNumber(number);
                temp.setType(2);
                temp.setEmailAddressList(emails);

                contactList.add(temp);
            }
        }
        
        return contactList;
    }

    /**
     * Walks the contact ids returned by the name search and builds entries from the caches. It
     * keeps only contacts whose cached name contains the search string, ignoring case, and that
     * have cached numbers.
     */
    private ArrayList<ContactInfo> createFilteredContactsList(Cursor contactCursor, String searchString) {
        ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();

        // Rewinding makes the method safe to call twice on the same cursor, which
        // populateLocalContacts relies on.
        contactCursor.moveToPosition(-1);

        String name;
        long id;

        int idIndex = contactCursor.getColumnIndex(PEOPLE_PROJECTION[0]);
        String s = searchString.toLowerCase();
        while (contactCursor.moveToNext()) {
            id = contactCursor.getLong(idIndex);

            name = localContactNamesMap.get(id);
            if (TextUtils.isEmpty(name)) {
                // the cached maps are out of date
                contactList = null;
                break;
            }

            ArrayList<UCPhoneNumber> userPhones = localNumbersMap.get(id);

            // Contacts with no cached numbers are skipped. The provider's filter result is
            // narrowed again by a case-insensitive substring test on the cached name.
            if (userPhones != null && name.toLowerCase().contains(s)) {
                ArrayList<String> emails = localContactEmailsMap.get(id);

                for (UCPhoneNumber number : userPhones) {
                    ContactInfo temp = new ContactInfo();
                    temp.setDisplayName(name);
                    temp.setLocalNumber(number);
                    temp.setType(2);
                    temp.setEmailAddressList(emails);

                    contactList.add(temp);
                }
            }
        }

        return contactList;
    }

    private Cursor getAllLocalContacts() {
        return resolver.query(Contacts.CONTENT_URI,
                PEOPLE_PROJECTION, PEOPLE_SELECTION, null, null);
    }

    private Cursor searchInLocalContactsByPhoneLookup(String searchString) {
        // Uri.encode keeps characters such as "+" and "#" from being read as URI syntax.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(searchString));
        return resolver.query(uri, PHONE_LOOKUP_PROJECTION, null, null, null);
    }
    
    private Cursor searchInLocalContactsByPhone(String searchString) {
        Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, searchString);
        return resolver.query(uri, PHONE_PROJECTION, null, null, null);
    }

    private Cursor searchInLocalContactsByName(String searchString) {
        Uri uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, searchString);
        // Only the _ID column is fetched. Names, numbers and emails come from the caches, and the
        // id column is found by PEOPLE_PROJECTION[0], which is also _ID.
        return resolver.query(uri, new String[] {Contacts._ID}, PEOPLE_SELECTION, null, null);
    }

    private Cursor getNumbersDB() {
        // Returns every phone row in the provider, using the column set from PHONE_PROJECTION.
        return resolver.query(Phone.CONTENT_URI, PHONE_PROJECTION, null,
                null, null);
    }
}
