/*
 * Turns an Addressbook into an XML string and stores or loads XML text in the app's private files.
 * writeAddressbook opens the contact_storage and addressbook elements, then calls writeContacts,
 * writeGroups and writeFavourites in that order, so the sections always appear as contacts,
 * groups, favourites; each helper writes nothing when its list is empty. saveToFile writes the
 * text from addressbook.toXML() only when ContactStoreTimestampUtils reports a newer timestamp,
 * then records that timestamp for the file name. readFromFile returns a file's whole contents as a
 * string. All methods are static and share no state.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class ContactStoreWriter {
    /**
     * Builds the whole document in memory and returns it, or returns null if any step throws; the
     * caller's timestamp is written as given rather than taken from addressbook.getTimestamp().
     */
    @SuppressWarnings("unused")
    public static String writeAddressbook(Addressbook addressbook, String timestamp) {

        // Stays null unless every serializer call succeeds, so a failure yields null instead of a
        // half-written document.
        String result = null;
        // The serializer's output target; it only buffers text in memory.
        StringWriter fileos = new StringWriter();

        /*
         * Setup the serializer used to build the XML
         */
        XmlSerializer serializer = Xml.newSerializer();

        try {
            // setOutput must come before the first startTag. startDocument is never called, so the
            // result begins directly with the root element and has no XML declaration.
            serializer.setOutput(fileos);

            // The root directive
            serializer.startTag(null, "contact_storage");
            // xmlns is written as an ordinary attribute with a null namespace, so the serializer
            // does not treat it as a namespace binding and element names stay unprefixed.
            serializer.attribute(null, "xmlns",
                    "bsft-private-storage");

            // The addressbook directive
            serializer.startTag(null, "addressbook");
            // Attributes must be written before any child element is started, so all addressbook
            // attributes come ahead of the helper calls.
            serializer.attribute(null, "version", "1.0");

            serializer.attribute(null, "timestamp", timestamp);
            serializer.attribute(null, "schema-version", Integer.toString(addressbook.getSchemaVersion()));

            // Declares the xsi prefix as a literal attribute so that the following
            // xsi:noNamespaceSchemaLocation attribute refers to a prefix bound in the output.
            serializer.attribute(null, "xmlns:xsi",
                    "http://www.w3.org/2001/XMLSchema-instance");
            serializer.attribute(null, "xsi:noNamespaceSchemaLocation",
                    "contact_store.xsd");

            // This order fixes the section order in the output; with all three lists empty the
            // addressbook element has only attributes.
            writeContacts(addressbook, serializer);
            writeGroups(addressbook, serializer);
            writeFavourites(addressbook, serializer);

            // End tags close in reverse order of their start tags.
            serializer.endTag(null, "addressbook");
            serializer.endTag(null, "contact_storage");
            /*
             * We are done with the XML!
             */


            serializer.endDocument();
            // Pushes any output still held by the serializer into the StringWriter; reading the
            // writer before this could return truncated text. Closing a StringWriter has no effect
            // on its contents.
            serializer.flush();
            fileos.close();
            // Construct a String object of the file contents
            result = fileos.toString();

        }catch (Exception e) {
            // Reached by IOExceptions from the helpers and also by runtime failures such as a
            // ClassCastException from writeContacts, so one bad contact makes the whole result
            // null.
            Log.e("test", "error occurred while creating xml file");
        }

        return result;
    }


    /**
     * Writes only when the addressbook's timestamp is newer than the one recorded for xmlFilename.
     * The timestamp is recorded only after the write and close succeed, so a failed write keeps
     * the old timestamp and a later call tries again. Errors are printed and swallowed.
     */
    public static void saveToFile(Context ctx, Addressbook addressbook, String xmlFilename) {
        if (ContactStoreTimestampUtils.isNewerDownload(ctx, addressbook.getTimestamp(), xmlFilename)) {
            String xmlString = addressbook.toXML();

            try {
                // MODE_PRIVATE replaces any existing file of this name rather than appending to
                // it.
                FileOutputStream fos = ctx.openFileOutput(xmlFilename, Context.MODE_PRIVATE);
                // getBytes with no argument encodes using the platform default charset.
                fos.write(xmlString.getBytes());
                fos.close();
                // Recorded last so the stored timestamp never runs ahead of the file contents.
                ContactStoreTimestampUtils.setTimestampPreference(ctx, addressbook.getTimestamp(), xmlFilename);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the named private file fully and decodes it with the platform default charset. If the
     * file is missing or a read fails, the buffer is still empty at that point and an empty string
     * is returned, never partial contents.
     */
    public static String readFromFile(Context ctx, String xmlFileName) {
        StringBuffer xmlString = new StringBuffer();

        try {
            FileInputStream fis = ctx.openFileInput(xmlFileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;

            // read returns -1 at end of file and may fill less than the buffer, so only len bytes
            // are copied each pass; a 2500-byte file is read as 1024, 1024 and 452.
            while ((len = fis.read(buf)) != -1) {
                bytes.write(buf, 0, len);
            }
            fis.close();
            // Bytes are decoded only once the whole file is read, so a multi-byte character split
            // across two chunks is decoded correctly.
            xmlString.append(new String(bytes.toByteArray()));
        } catch (Exception e) {
            // Unable to access the file
            e.printStackTrace();
        }

        return xmlString.toString();
    }


    /**
     * Writes one favourite per contact with its id and a 1-based position; the favourites group
     * from getFavorites must not be null.
     */
    private static void writeFavourites(Addressbook addressbook, XmlSerializer serializer) throws IOException {
        Group favouritesGroup = addressbook.getFavorites();
        List<AbstractContact> favourites = favouritesGroup.getContacts();

        // An empty favourites list writes no favourites element at all.
        if (!favourites.isEmpty()) {

            serializer.startTag(null, "favourites");

            for (int i = 0; i < favourites.size(); i++) {
                serializer.startTag(null, "favourite");
                serializer.attribute(null, "id", Integer.toString(favourites.get(i).getId()));
                // q is the position in the list plus one, not a value stored on the contact; the
                // third favourite gets q="3".
                serializer.attribute(null, "q", Integer.toString(i+1));
                serializer.endTag(null, "favourite");
            }

            serializer.endTag(null, "favourites");
        }
    }

    /**
     * Each group carries its id, its order from getOrder() as q, and its name, followed by one
     * member element per contact holding only the contact's id.
     */
    private static void writeGroups(Addressbook addressbook, XmlSerializer serializer) throws IOException {
        ArrayList<Group> groupList = addressbook.getGroupList();

        // An empty group list writes no groups element.
        if (!groupList.isEmpty()) {
            serializer.startTag(null, "groups");

            for (Group group : groupList) {
                serializer.startTag(null, "group");
                serializer.attribute(null, "id", Integer.toString(group.getId()));
                serializer.attribute(null, "q", Integer.toString(group.getOrder()));
                serializer.attribute(null, "display_name", group.getName());

                List<AbstractContact> contacts = group.getContacts();

                // A group with no contacts is still written, as a group element with attributes
                // and no members.
                for (AbstractContact contact : contacts) {
                    serializer.startTag(null, "member");
                    serializer.attribute(null, "id", Integer.toString(contact.getId()));
                    serializer.endTag(null, "member");
                }

                serializer.endTag(null, "group");
            }

            serializer.endTag(null, "groups");
        }
    }

    /**
     * Writes one contact element per entry, in list order. Child elements follow a fixed order:
     * names, group id, email, web, address parts, then communications by kind, then JIDs. Each
     * text field is written only when it is non-empty.
     */
    private static void writeContacts(Addressbook addressbook, XmlSerializer serializer) throws IOException {
        ArrayList<AbstractContact> contactList = addressbook.getContactList();

        if (!contactList.isEmpty()) {
            serializer.startTag(null, "contacts");

            for (AbstractContact normalContact : contactList) {

                // Every entry must be an ExtendedContact; otherwise the ClassCastException escapes
                // to writeAddressbook, which returns null.
                ExtendedContact contact = (ExtendedContact) normalContact;

                serializer.startTag(null, "contact");
                serializer.attribute(null, "id", Integer.toString(contact.getId()));
                // type is omitted when null or empty; it is written here because attributes must
                // come before the first child element.
                if (!TextUtils.isEmpty(contact.getType())) {
                    serializer.attribute(null, "type", contact.getType());
                }


                String displayName = contact.getName();
                if (!TextUtils.isEmpty(displayName)) {
                    serializer.startTag(null, "display_name");
                    serializer.text(displayName);
                    serializer.endTag(null, "display_name");   // displayName
                }

                String title = contact.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    serializer.startTag(null, "title");
                    serializer.text(title);
                    serializer.endTag(null, "title");   // title
                }

                String department = contact.getDepartment();
                if (!TextUtils.isEmpty(department)) {
                    serializer.startTag(null, "department");
                    serializer.text(department);
                    serializer.endTag(null, "department");   // department
                }

                String firstName = contact.getFirstName();
                if (!TextUtils.isEmpty(firstName)) {
                    serializer.startTag(null, "first_name");
                    serializer.text(firstName);
                    serializer.endTag(null, "first_name");   // firstName
                }

                String lastName = contact.getLastName();
                if (!TextUtils.isEmpty(lastName)) {
                    serializer.startTag(null, "last_name");
                    serializer.text(lastName);
                    serializer.endTag(null, "last_name");   // lastName
                }

                String hgFirstName = contact.getHgFirstName();
                if (!TextUtils.isEmpty(hgFirstName)) {
                    serializer.startTag(null, "hiragana_first_name");
                    serializer.text(hgFirstName);
                    serializer.endTag(null, "hiragana_first_name");   // hgFirstName
                }

                String hgLastName = contact.getHgLastName();
                if (!TextUtils.isEmpty(hgLastName)) {
                    serializer.startTag(null, "hiragana_last_name");
                    serializer.text(hgLastName);
                    serializer.endTag(null, "hiragana_last_name");   // hgLastName
                }

                String groupId = contact.getGroupId();
                if (!TextUtils.isEmpty(groupId)) {
                    serializer.startTag(null, "group_id");
                    serializer.text(groupId);
                    serializer.endTag(null, "group_id");      // group_id
                }
                
                String email = contact.getEmail();
                if (!TextUtils.isEmpty(email)) {
                	serializer.startTag(null, "email");
                	serializer.text(email);
                	serializer.endTag(null, "email");         // email 
                }
                
                String web = contact.getWeb();
                if (!TextUtils.isEmpty(web)) {
                	serializer.startTag(null, "web");
                	serializer.text(web);
                	serializer.endTag(null, "web");           // web 
                }
                
                // Address parts become direct children of the contact with no wrapping element;
                // each is written only when non-empty, and a null address writes none of them.
                Address address = contact.getAddress();
                if (address != null){
                	String street = address.getStreet();
                	if (!TextUtils.isEmpty(street)){
                		serializer.startTag(null, "street");
                		serializer.text(street);
                		serializer.endTag(null, "street");   //  street
                	}
                	
                	String postal_code = address.getPostalCode();
                	if (!TextUtils.isEmpty(postal_code)){
                		serializer.startTag(null, "postal_code");
                		serializer.text(postal_code);
                		serializer.endTag(null, "postal_code");   //  postal_code
                	}
                	
                	String city = address.getCity();
                	if (!TextUtils.isEmpty(city)){
                		serializer.startTag(null, "city");
                		serializer.text(city);
                		serializer.endTag(null, "city");   //  city
                	}
                	 
                	String region = address.getRegion();
                	if (!TextUtils.isEmpty(region)){
                		serializer.startTag(null, "region");
                		serializer.text(region);
                		serializer.endTag(null, "region");   //  region
                	}
                	
                	String country = address.getCountry();
                	if (!TextUtils.isEmpty(country)){
                		serializer.startTag(null, "country");
                		serializer.text(country);
                		serializer.endTag(null, "country");   //  country
                	}
                	
                	String location = address.getLocation();
                	if (!TextUtils.isEmpty(location)){
                		serializer.startTag(null, "location");
                		serializer.text(location);
                		serializer.endTag(null, "location");   //  location
                	}
                }

                String defaultNumber = contact.getDefaultNumber();
                // hasDefault guards each later equals call so a null defaultNumber is never
                // dereferenced. The same number is compared against every list, so if "1001"
                // appears both as a work phone and an extension number, both entries get
                // default="true".
                boolean hasDefault = TextUtils.isEmpty(defaultNumber) ? false : true;

                ArrayList<Communication> workPhoneList = contact.getWorkPhoneList();
                // One communication element per entry, in list order; the lists from the contact
                // must not be null.
                for (Communication workPhone : workPhoneList) {
                    // start communication
                    serializer.startTag(null, "communication");
                    serializer.attribute(null, "type", "work_phone");
                    // The default attribute is written only when true; a non-default entry carries
                    // no default attribute.
                    if (hasDefault && defaultNumber.equals(workPhone.getNumber())) {
                        serializer.attribute(null, "default", "true");
                    }

                    // source attribute
                    if (!TextUtils.isEmpty(workPhone.getSource())) {
                        serializer.attribute(null, "source", workPhone.getSource());
                    }

                    // sequence attribute
                    if (!TextUtils.isEmpty(workPhone.getSequence())) {
                        serializer.attribute(null, "sequence", workPhone.getSequence());
                    }

                    // The number becomes the element's text, which must follow all of its
                    // attributes.
                    serializer.text(workPhone.getNumber());
                    serializer.endTag(null, "communication");
                }

                // SIP, home, mobile, conference and extension numbers repeat the work-phone
                // pattern with their own type value.
                ArrayList<Communication> sipPhoneList = contact.getSipPhoneList();
                for (Communication sipPhone : sipPhoneList) {
                    // start communication
                    serializer.startTag(null, "communication");
                    serializer.attribute(null, "type", "sip");
                    if (hasDefault && defaultNumber.equals(sipPhone.getNumber())) {
                        serializer.attribute(null, "default", "true");
                    }

                    // source attribute
                    if (!TextUtils.isEmpty(sipPhone.getSource())) {
                        serializer.attribute(null, "source", sipPhone.getSource());
                    }

                    // sequence attribute
                    if (!TextUtils.isEmpty(sipPhone.getSequence())) {
                        serializer.attribute(null, "sequence", sipPhone.getSequence());
                    }

                    serializer.text(sipPhone.getNumber());
                    serializer.endTag(null, "communication");
                }


                ArrayList<Communication> homePhoneList = contact.getHomePhoneList();
                for (Communication homePhone : homePhoneList) {
                    // start communication
                    serializer.startTag(null, "communication");
                    serializer.attribute(null, "type", "home_phone");
                    if (hasDefault && defaultNumber.equals(homePhone.getNumber())) {
                        serializer.attribute(null, "default", "true");
                    }

                    // source attribute
                    if (!TextUtils.isEmpty(homePhone.getSource())) {
                        serializer.attribute(null, "source", homePhone.getSource());
                    }

                    // sequence attribute
                    if (!TextUtils.isEmpty(homePhone.getSequence())) {
                        serializer.attribute(null, "sequence", homePhone.getSequence());
                    }

                    serializer.text(homePhone.getNumber());
                    serializer.endTag(null, "communication");
                }

                ArrayList<Communication> mobilePhoneList = contact.getMobilePhoneList();
                for (Communication mobilePhone : mobilePhoneList) {
                    // start communication
                    serializer.startTag(null, "communication");
                    serializer.attribute(null, "type", "mobile_phone");
                    if (hasDefault && defaultNumber.equals(mobilePhone.getNumber())) {
                        serializer.attribute(null, "default", "true");
                    }

                    // source attribute
                    if (!TextUtils.isEmpty(mobilePhone.getSource())) {
                        serializer.attribute(null, "source", mobilePhone.getSource());
                    }

                    // sequence attribute
                    if (!TextUtils.isEmpty(mobilePhone.getSequence())) {
                        serializer.attribute(null, "sequence", mobilePhone.getSequence());
                    }

                    serializer.text(mobilePhone.getNumber());
                    serializer.endTag(null, "communication");
                }

                ArrayList<Communication> confNumberList = contact.getConfNumberList();
                for (Communication confNumber : confNumberList) {
                    // start communication
                    serializer.startTag(null, "communication");
                    serializer.attribute(null, "type", "conference_number");
                    if (hasDefault && defaultNumber.equals(confNumber.getNumber())) {
                        serializer.attribute(null, "default", "true");
                    }

                    // Pin One attribute
                    String pinOne = confNumber.getPinOne();
                    if (!TextUtils.isEmpty(pinOne)) {
                        serializer.attribute(null, "pin1", pinOne);
                    }

                    // Pin Two attribute
                    String pinTwo = confNumber.getPinTwo();
                    if (!TextUtils.isEmpty(pinTwo)) {
                        serializer.attribute(null, "pin2", pinTwo);
                    }

                    // source attribute
                    if (!TextUtils.isEmpty(confNumber.getSource())) {
                        serializer.attribute(null, "source", confNumber.getSource());
                    }

                    // sequence attribute
                    if (!TextUtils.isEmpty(confNumber.getSequence())) {
                        serializer.attribute(null, "sequence", confNumber.getSequence());
                    }

                    serializer.text(confNumber.getNumber());
                    serializer.endTag(null, "communication");
                }

                ArrayList<Communication> extNumberList = contact.getExtNumberList();
                for (Communication extNumber : extNumberList) {
                    // start communication
                    serializer.startTag(null, "communication");
                    serializer.attribute(null, "type", "extension_number");
                    if (hasDefault && defaultNumber.equals(extNumber.getNumber())) {
                        serializer.attribute(null, "default", "true");
                    }

                    // source attribute
                    if (!TextUtils.isEmpty(extNumber.getSource())) {
                        serializer.attribute(null, "source", extNumber.getSource());
                    }

                    // sequence attribute
                    if (!TextUtils.isEmpty(extNumber.getSequence())) {
                        serializer.attribute(null, "sequence", extNumber.getSequence());
                    }

                    serializer.text(extNumber.getNumber());
                    serializer.endTag(null, "communication");
                }

                // The single-valued entries bw_userid, pager and yahoo_id are skipped when null
                // and never get a default attribute, even when their number equals defaultNumber.
                Communication broadworksUserId = contact.getBwUserId();
                if (broadworksUserId != null) {
                    serializer.startTag(null, "communication");
                    serializer.attribute(null, "type", "bw_userid");

                    // source attribute
                    if (!TextUtils.isEmpty(broadworksUserId.getSource())) {
                        serializer.attribute(null, "source", broadworksUserId.getSource());
                    }

                    // sequence attribute
                    if (!TextUtils.isEmpty(broadworksUserId.getSequence())) {
                        serializer.attribute(null, "sequence", broadworksUserId.getSequence());
                    }

                    serializer.text(broadworksUserId.getNumber());
                    serializer.endTag(null, "communication");
                }

                Communication pager = contact.getPager();
                if (pager != null) {
                    serializer.startTag(null, "communication");
                    serializer.attribute(null, "type", "pager");

                    // source attribute
                    if (!TextUtils.isEmpty(pager.getSource())) {
                        serializer.attribute(null, "source", pager.getSource());
                    }

                    // sequence attribute
                    if (!TextUtils.isEmpty(pager.getSequence())) {
                        serializer.attribute(null, "sequence", pager.getSequence());
                    }

                    serializer.text(pager.getNumber());
                    serializer.endTag(null, "communication");
                }

                Communication yahooId = contact.getYahooId();
                if (yahooId != null) {
                    serializer.startTag(null, "communication");
                    serializer.attribute(null, "type", "yahoo_id");

                    // source attribute
                    if (!TextUtils.isEmpty(yahooId.getSource())) {
                        serializer.attribute(null, "source", yahooId.getSource());
                    }

                    // sequence attribute
                    if (!TextUtils.isEmpty(yahooId.getSequence())) {
                        serializer.attribute(null, "sequence", yahooId.getSequence());
                    }

                    serializer.text(yahooId.getNumber());
                    serializer.endTag(null, "communication");
                }
                
                ArrayList<Communication> otherNumberList = contact.getOtherNumberList();
                for (Communication otherNumber : otherNumberList) {
                    serializer.startTag(null, "communication");
                    // The type attribute comes from the entry itself, so this list can carry type
                    // values outside the fixed kinds written above.
                    serializer.attribute(null, "type", otherNumber.getType());
                    if (hasDefault && defaultNumber.equals(otherNumber.getNumber())) {
                        serializer.attribute(null, "default", "true");
                    }

                    // source attribute
                    if (!TextUtils.isEmpty(otherNumber.getSource())) {
                        serializer.attribute(null, "source", otherNumber.getSource());
                    }

                    // sequence attribute
                    if (!TextUtils.isEmpty(otherNumber.getSequence())) {
                        serializer.attribute(null, "sequence", otherNumber.getSequence());
                    }

                    serializer.text(otherNumber.getNumber());
                    serializer.endTag(null, "communication");
                }

                /* Write out all the JIDs */
                ArrayList<String> jidList = contact.getJidList();
                // Each JID is compared with defaultNumber as a plain string, and JID entries have
                // no source or sequence attributes.
                for (String jid : jidList) {
                    // start communication
                    serializer.startTag(null, "communication");
                    serializer.attribute(null, "type", "jid");
                    if (hasDefault && defaultNumber.equals(jid)) {
                        serializer.attribute(null, "default", "true");
                    }
                    serializer.text(jid);
                    serializer.endTag(null, "communication");
                }

                // end contact
                serializer.endTag(null, "contact");
            }

            // Closes the contacts element opened above, after the last contact has been written.
            serializer.endTag(null, "contacts");
        }
    }
}
