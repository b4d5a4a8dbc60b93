/*
 * Builds an Addressbook from a contact_storage XML document with an XmlPullParser, filling its
 * timestamp, schema version, contacts, groups and favourites. The entry loop walks the event
 * stream and hands each known child element to a helper. Each helper consumes events up to that
 * element's own END_TAG and then returns, so the caller's next() resumes just after it. Group and
 * favourite ids are looked up with getContactById on the same Addressbook the contact list is
 * stored in, and ids that return null are dropped. The numbers compared with event types are the
 * XmlPullParser constants: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;
import android.util.Log;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContactStoreParser {
    /**
     * Parses a raw XML string. A null or empty string gives a fresh Addressbook with nothing set,
     * and no parser is created.
     */
    public static Addressbook getAddressbook(String responseXml) {
        Addressbook abook;
        if (TextUtils.isEmpty(responseXml)) {
            abook = new Addressbook();
        } else {
            try {
                // Encodes with the platform default charset and decodes the bytes as UTF-8, so
                // with a UTF-8 default the text is unchanged. If the exception is thrown, the
                // reassignment never happens and the original string is used.
                responseXml = new String(responseXml.getBytes(), "utf-8");
            } catch (UnsupportedEncodingException uee) {
            }
            // parser stays null if the factory fails before creating it. That failure is only
            // logged, and the overload below then throws inside its own try block and returns an
            // Addressbook without the download state.
            XmlPullParser parser = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                parser = factory.newPullParser();
                parser.setInput(new StringReader(responseXml));
            } catch (Exception e) {
                Log.e("test", e.getMessage(), e);
            }
            abook = getAddressbook(parser);
        }
        return abook;
    }

    /**
     * Scans from the parser's current event until END_DOCUMENT or the closing contact_storage tag,
     * acting only on START_TAG events of the four handled names. Everything else is passed over
     * one event at a time. Any exception, such as a NumberFormatException from a bad id or
     * schema-version, ends the scan, and the Addressbook is returned as filled so far, without
     * setDownloadState.
     */
    public static Addressbook getAddressbook(XmlPullParser parser) {
        Addressbook abook = new Addressbook();
        try {
            int eventType = parser.getEventType();
            String name = parser.getName();
            // The current event is checked before advancing, so a parser already on the
            // contact_storage END_TAG skips the loop and only gets the download state.
            while (eventType != 1 && (eventType != 3 || !"contact_storage".equals(name))) {
                eventType = parser.next();
                name = parser.getName();
                if (eventType == 2) {
                    if ("addressbook".equals(name)) {
                        // Stored as given, which is null when the attribute is absent.
                        String timestamp = parser.getAttributeValue(null, "timestamp");
                        abook.setTimestamp(timestamp);
                        String schemaVer = parser.getAttributeValue(null, "schema-version");
                        Integer schemaVersion = null;
                        // A missing or empty schema-version means version 1. Otherwise the text
                        // must be a decimal integer, e.g. "2" gives 2, and anything else throws
                        // and ends the scan.
                        if (TextUtils.isEmpty(schemaVer))
                            schemaVersion = Integer.valueOf(1);
                        else
                            schemaVersion = new Integer(schemaVer);
                        abook.setSchemaVersion(schemaVersion);
                    } else if ("contacts".equals(name)) {
                        // Each helper returns with the parser on its element's END_TAG, so the
                        // next parser.next() of this loop moves past it.
                        abook.setContactList(parseContacts(parser));
                    } else if ("groups".equals(name)) {
                        parseGroups(parser, abook);
                    } else if ("favourites".equals(name)) {
                        parseFavourites(parser, abook);
                    }
                }
            }
            // Reached only when the loop ends without an exception; marks the result as the latest
            // download.
            abook.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
            return abook;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return abook;
    }

    /**
     * Collects favourite entries into one Group and stores it as the addressbook's favourites,
     * running from the favourites START_TAG to its END_TAG. Each favourite id found with
     * getContactById is added to the group and flagged with setFavorite(true), and ids that give
     * null are skipped. An empty favourites element still sets an empty Group.
     */
    private static void parseFavourites(XmlPullParser parser, Addressbook abook) throws Exception {
        Group favGroup = new Group();
        int eventType = parser.getEventType();
        String name = parser.getName();
        while ((eventType != 3) || (!"favourites".equals(name))) {
            eventType = parser.next();
            name = parser.getName();
            if (("favourite".equals(name)) && (eventType == 2)) {
                String id = parser.getAttributeValue(null, "id");
                // A missing or non-numeric id throws NumberFormatException, which propagates up
                // and aborts the whole getAddressbook scan.
                Integer contactId = Integer.valueOf(new Integer(id).intValue());

                ExtendedContact c = abook.getContactById(contactId.intValue());
                if (c != null) {
                    favGroup.addContact(c);
                    c.setFavorite(true);
                }

            }
        }
        abook.setFavorites(favGroup);
    }

    /**
     * Parses each group child in document order and replaces the addressbook's group list with the
     * result. An empty groups element yields an empty list.
     */
    private static void parseGroups(XmlPullParser parser, Addressbook abook) throws Exception {
        ArrayList groups = new ArrayList();
        String name = parser.getName();
        int eventType = parser.getEventType();
        while ((eventType != 3) || (!"groups".equals(name))) {
            eventType = parser.next();
            name = parser.getName();
            if (("group".equals(name)) && (eventType == 2)) {
                groups.add(parseGroup(parser, abook));
            }
        }
        abook.setGroupList(groups);
    }

    /**
     * Starts on a group START_TAG and reads its attributes before advancing, because they are no
     * longer available once next() moves off that tag. id and q must be integers (q="3" gives
     * order 3), while display_name may be null. Members are then read until the group's END_TAG.
     */
    private static Group parseGroup(XmlPullParser parser, Addressbook abook) throws Exception {
        Group group = new Group();
        String name = parser.getName();
        int eventType = parser.getEventType();

        String id = parser.getAttributeValue(null, "id");
        int intId = new Integer(id).intValue();
        group.setId(intId);

        String groupName = parser.getAttributeValue(null, "display_name");
        group.setName(groupName);

        String q = parser.getAttributeValue(null, "q");
        int order = new Integer(q).intValue();
        group.setOrder(order);

        while ((eventType != 3) || (!"group".equals(name))) {
            eventType = parser.next();
            name = parser.getName();
            if (("member".equals(name)) && (eventType == 2)) {
                String memberId = parser.getAttributeValue(null, "id");
                int memberIdInt = new Integer(memberId).intValue();
                // Unknown member ids are dropped silently, so a group can hold fewer contacts than
                // it has member elements.
                ExtendedContact c = abook.getContactById(memberIdInt);
                if (c != null) {
                    group.addContact(c);
                }
            }
        }
        return group;
    }

    /**
     * Gathers every contact child of the contacts element into a new list, in document order.
     */
    private static ArrayList<AbstractContact> parseContacts(XmlPullParser parser) throws Exception {
        ArrayList contacts = new ArrayList();

        String name = parser.getName();
        int eventType = parser.getEventType();
        while ((eventType != 3) || (!"contacts".equals(name))) {
            eventType = parser.next();
            name = parser.getName();
            if (("contact".equals(name)) && (eventType == 2)) {
                contacts.add(parseContact(parser));
            }
        }
        return contacts;
    }

    /**
     * Reads one contact starting at its START_TAG. id (a required integer) and type come from
     * attributes, then each known child element fills one field until the contact's END_TAG.
     * Address parts are held in locals and combined into one Address at the end, so any part that
     * never appears stays null.
     */
    private static ExtendedContact parseContact(XmlPullParser parser) throws Exception {
        ExtendedContact contact = new ExtendedContact();

        String name = parser.getName();
        int eventType = parser.getEventType();

        String id = parser.getAttributeValue(null, "id");
        int intId = new Integer(id).intValue();
        contact.setId(intId);

        String type = parser.getAttributeValue(null, "type");
        contact.setType(type);

        String street = null;
        String postalCode = null;
        String cityCode = null;
        String countryCode = null;
        String region = null;
        String location = null;
        // The nested conditions act as a switch: the block for the name of the current START_TAG
        // runs. Every other event, including the text and end tags of unknown elements, falls
        // through to continue.
        while ((eventType != 3) || (!"contact".equals(name))) {
            eventType = parser.next();
            name = parser.getName();
            if ((!"display_name".equals(name)) || (eventType != 2)) {
                if ((!"title".equals(name)) || (eventType != 2)) {
                    if ((!"department".equals(name)) || (eventType != 2)) {
                        if ((!"first_name".equals(name)) || (eventType != 2)) {
                            if ((!"last_name".equals(name)) || (eventType != 2)) {
                                if ((!"hiragana_first_name".equals(name)) || (eventType != 2)) {
                                    if ((!"hiragana_last_name".equals(name)) || (eventType != 2)) {
                                        if ((!"group_id".equals(name)) || (eventType != 2)) {
                                            if ((!"email".equals(name)) || (eventType != 2)) {
                                                if ((!"web".equals(name)) || (eventType != 2)) {
                                                    if ((!"street".equals(name)) || (eventType != 2)) {
                                                        if ((!"postal_code".equals(name)) || (eventType != 2)) {
                                                            if ((!"city".equals(name)) || (eventType != 2)) {
                                                                if ((!"region".equals(name)) || (eventType != 2)) {
                                                                    if ((!"country".equals(name)) || (eventType != 2)) {
                                                                        if ((!"location".equals(name)) || (eventType != 2)) {
                                                                            if ((!"communication".equals(name)) || (eventType != 2)) {
                                                                                // Any event that is not a START_TAG of a handled
                                                                                // name ends up here and is ignored.
                                                                                continue;
                                                                            }
                                                                            // parseCommunication reads the attributes of this
                                                                            // START_TAG and consumes the element's text and
                                                                            // END_TAG itself.
                                                                            parseCommunication(parser, contact);
                                                                            continue;
                                                                        }

                                                                        // A text field's content is the next event. For
                                                                        // example, <location>Tokyo</location> goes
                                                                        // START_TAG, TEXT "Tokyo", then the second next()
                                                                        // lands on the END_TAG. An empty <location/> gives
                                                                        // END_TAG at once and leaves the value unset.
                                                                        if (parser.next() != 4) {
                                                                            continue;
                                                                        }
                                                                        location = parser.getText();

                                                                        // eventType and name still hold the field's
                                                                        // START_TAG values, so the loop condition cannot
                                                                        // match here and the next iteration's next() moves
                                                                        // on.
                                                                        parser.next();
                                                                        continue;
                                                                    }

                                                                    if (parser.next() != 4) {
                                                                        continue;
                                                                    }
                                                                    countryCode = parser.getText();

                                                                    parser.next();
                                                                    continue;
                                                                }

                                                                if (parser.next() != 4) {
                                                                    continue;
                                                                }
                                                                region = parser.getText();

                                                                parser.next();
                                                                continue;
                                                            }

                                                            if (parser.next() != 4) {
                                                                continue;
                                                            }
                                                            cityCode = parser.getText();

                                                            parser.next();
                                                            continue;
                                                        }

                                                        if (parser.next() != 4) {
                                                            continue;
                                                        }
                                                        postalCode = parser.getText();

                                                        parser.next();
                                                        continue;
                                                    }

                                                    if (parser.next() != 4) {
                                                        continue;
                                                    }
                                                    street = parser.getText();

                                                    parser.next();
                                                    continue;
                                                }

                                                if (parser.next() != 4) {
                                                    continue;
                                                }
                                                // web and email go straight onto the contact, while
                                                // the address parts wait for the Address built after
                                                // the loop.
                                                contact.setWeb(parser.getText());

                                                parser.next();
                                                continue;
                                            }

                                            if (parser.next() != 4) {
                                                continue;
                                            }
                                            contact.setEmail(parser.getText());
                                            parser.next();
                                            continue;
                                        }

                                        if (parser.next() != 4) {
                                            continue;
                                        }
                                        // group_id is kept as text and not parsed as an integer,
                                        // unlike the id attributes of groups.
                                        contact.setGroupId(parser.getText());
                                        parser.next();
                                        continue;
                                    }

                                    if (parser.next() != 4) {
                                        continue;
                                    }
                                    contact.setHgLastName(parser.getText());
                                    parser.next();
                                    continue;
                                }

                                if (parser.next() != 4) {
                                    continue;
                                }
                                contact.setHgFirstName(parser.getText());
                                parser.next();
                                continue;
                            }

                            if (parser.next() != 4) {
                                continue;
                            }
                            contact.setLastName(parser.getText());
                            parser.next();
                            continue;
                        }

                        if (parser.next() != 4) {
                            continue;
                        }
                        contact.setFirstName(parser.getText());
                        parser.next();
                        continue;
                    }

                    if (parser.next() != 4) {
                        continue;
                    }
                    contact.setDepartment(parser.getText());
                    parser.next();
                    continue;
                }

                if (parser.next() != 4) {
                    continue;
                }
                contact.setTitle(parser.getText());
                parser.next();
                continue;
            }

            if (parser.next() != 4) {
                continue;
            }
            // display_name is stored through setName.
            contact.setName(parser.getText());
            parser.next();
        }

        // Built after the contact's END_TAG, so every address element has been seen whatever its
        // order inside the contact.
        Address address = new Address(street, postalCode, cityCode, region, countryCode, location);
        contact.setAddress(address);
        return contact;
    }

    /**
     * Called on a communication START_TAG and copies its type, source and sequence into a
     * Communication. default counts as true only when its text is "true" in any letter case, as
     * with Boolean's string constructor. The type chooses which contact field gets the element's
     * text: each branch advances to the TEXT event, stores it, then advances to the END_TAG. An
     * element with no text stores nothing.
     */
    private static void parseCommunication(XmlPullParser parser, ExtendedContact contact) throws Exception {
        parser.getEventType();

        String type = parser.getAttributeValue(null, "type");
        String src = parser.getAttributeValue(null, "source");
        String seq = parser.getAttributeValue(null, "sequence");
        String defaultValue = parser.getAttributeValue(null, "default");
        Boolean isDefault = Boolean.valueOf(false);
        if (defaultValue != null) {
            isDefault = new Boolean(defaultValue);
        }
        Communication communication = new Communication();
        communication.setSequence(seq);
        communication.setSource(src);
        communication.setType(type);
        // For the phone-like types a default flag also makes this the contact's default number. If
        // several entries are flagged, the last one parsed wins.
        if ("work_phone".equals(type)) {
            if (parser.next() == 4) {
                String number = parser.getText();
                communication.setNumber(number);
                contact.addWorkPhone(communication);
                if (isDefault.booleanValue()) {
                    contact.setDefaultNumber(number);
                }
                parser.next();
            }
        } else if ("home_phone".equals(type)) {
            if (parser.next() == 4) {
                String number = parser.getText();
                communication.setNumber(number);
                contact.addHomePhone(communication);
                if (isDefault.booleanValue()) {
                    contact.setDefaultNumber(number);
                }
                parser.next();
            }
        } else if ("mobile_phone".equals(type)) {
            if (parser.next() == 4) {
                String number = parser.getText();
                communication.setNumber(number);
                contact.addMobilePhone(communication);
                if (isDefault.booleanValue()) {
                    contact.setDefaultNumber(number);
                }
                parser.next();
            }
        } else if ("sip".equals(type)) {
            if (parser.next() == 4) {
                String number = parser.getText();
                communication.setNumber(number);
                contact.addSipPhone(communication);
                if (isDefault.booleanValue()) {
                    contact.setDefaultNumber(number);
                }
                parser.next();
            }
        } else if ("jid".equals(type)) {
            // jid keeps only the text, through addJid, and the Communication built above is not
            // used for this type.
            if (parser.next() == 4) {
                String number = parser.getText();
                contact.addJid(number);
                if (isDefault.booleanValue()) {
                    contact.setDefaultNumber(number);
                }
                parser.next();
            }
        } else if ("conference_number".equals(type)) {
            // pin1 and pin2 are attributes of the START_TAG, so they must be read before next()
            // moves off it.
            String pin1 = parser.getAttributeValue(null, "pin1");
            String pin2 = parser.getAttributeValue(null, "pin2");
            communication.setPinOne(pin1);
            communication.setPinTwo(pin2);
            if (parser.next() == 4) {
                String number = parser.getText();
                communication.setNumber(number);
                contact.addConfNumber(communication);
                if (isDefault.booleanValue()) {
                    contact.setDefaultNumber(number);
                }
                parser.next();
            }
        } else if ("extension_number".equals(type)) {
            if (parser.next() == 4) {
                String number = parser.getText();
                communication.setNumber(number);
                contact.addExtPhone(communication);
                if (isDefault.booleanValue()) {
                    contact.setDefaultNumber(number);
                }
                parser.next();
            }
        } else if ("yahoo_id".equals(type)) {
            if (parser.next() == 4) {
                String number = parser.getText();
                communication.setNumber(number);
                contact.setYahooId(communication);
                parser.next();
            }
        } else if ("bw_userid".equals(type)) {
            if (parser.next() == 4) {
                String number = parser.getText();
                communication.setNumber(number);
                contact.setBwUserId(communication);
                parser.next();
            }
        } else if ("pager".equals(type)) {
            if (parser.next() == 4) {
                String number = parser.getText();
                communication.setNumber(number);
                contact.setPager(communication);
                parser.next();
            }
        } else if (parser.next() == 4) {
            String number = parser.getText();
            communication.setNumber(number);
            contact.addOtherPhone(communication);
            if (isDefault.booleanValue())
                contact.setDefaultNumber(number);
            parser.next();
        }
    }
}
