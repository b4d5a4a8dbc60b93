/*
 * Keeps an in-memory roster of XMPP contacts built from the XmppManager's stored contacts, indexes
 * it by user id and by room id, and mirrors it into an Addressbook of ExtendedContacts whose
 * active flag follows each contact's subscription and presence. Loads and updates pull DBContact
 * entries, merge them under contactMutex, re-sort the roster and then notify data-change
 * listeners. Presence stanzas update presence state, status note and geolocation, and create a
 * temporary contact for senders not yet in the roster. getContacts serves the roster while the
 * address book is in its initial download state and the address book contents after that.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StatusUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * An XMPP contact manager.
 */
public class XMPPContactManager {

    private static final String TAG = Log.getTagClient(XMPPContactManager.class);

    /**
     * Roster index keyed by the user id string as it was put. findContactByXmppUri looks keys up
     * lowercased and without a resource part.
     */
    protected final Map<String, XMPPContact> contactsMap = Collections.synchronizedMap(new HashMap<String, XMPPContact>());

    /**
     * Maps a vCard room id to its contact. Entries are added only by handleMyRoomData, and only
     * for non-empty room ids.
     */
    protected final Map<String, XMPPContact> roomMap = Collections.synchronizedMap(new HashMap<String, XMPPContact>());

    /**
     * Holds the same contact objects as the contactsMap values. It is re-sorted after each
     * mutation, and compound changes are made under contactMutex rather than under the list's own
     * lock.
     */
    protected final List<AbstractContact> contacts = Collections.synchronizedList(new ArrayList<AbstractContact>());

    /**
     * Copy-on-write lists let the notify loops iterate while listeners add or remove themselves
     * during a callback.
     */
    protected final List<OnContactDataChangedEventListener> modificationListeners = new CopyOnWriteArrayList<OnContactDataChangedEventListener>();

    protected final List<OnContactChangedEventListener> contactChangedListeners = new CopyOnWriteArrayList<OnContactChangedEventListener>();

    /**
     * Guards compound changes that span contacts, contactsMap and the addressbook field, so that
     * readers never see them half applied.
     */
    private Object    contactMutex = new Object();

    /**
     * Read once at construction, so the application's XmppManager must already exist when this
     * manager is created.
     */
    private XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
    /**
     * Replaced as a whole by clearAll and loadAddressbook. Code that kept a reference from
     * getAddressbook still holds the earlier instance.
     */
    private Addressbook addressbook = new Addressbook();

    public XMPPContactManager() {
        Log.started(TAG, "XMPPContactManager()#");
    }

    /**
     * Load cahced contact list.
     *
     * @param context
     *            application context.
     */
    public void loadCachedContactList(Context context) {
        Log.started(TAG, "loadCashedContactList()#started");
        synchronized (contactMutex) {
            // Null means XMPP is not connected. In that case the current roster is kept and no
            // listener is notified.
            List<XMPPContact> list = loadContacts(context);
            if (list == null) {
                return;
            }

            // The list is refilled in place rather than reassigned because the field is final, and
            // getXMPPContacts hands out a live view of it.
            contacts.clear();
            contacts.addAll(list);
            Collections.sort(contacts);

            // The chat list is initialised only after the roster has been filled.
            MockMSRPChatManager.getInstance().initChatList();
        }
        // Runs after contactMutex is released, so listener callbacks do not run while the lock is
        // held.
        notifyContactDataChanged();
        Log.finished(TAG, "loadCashedContactList()#finished");
    }

    /**
     * Updates contact entries.
     *
     * @param context
     *            the context.
     * @param uriList
     *            the collection of contact uri to update.
     */
    public void updateContactsList(Context context, Collection<String> uriList) {

        synchronized (contactMutex) {
            // Uris that have no stored DBContact are skipped. A null collection throws.
            for (String uri : uriList) {
                final DBContact listEntry = xmppManager.getContact(uri);
                if(listEntry != null){
                    updateOrAddContact(listEntry, uri);
                }
            }
            // Sorted once after the whole batch instead of after each entry.
            Collections.sort(contacts);
        }

        notifyContactDataChanged();
    }

    /**
     * UpdateAll contact entries.
     */
    public void updateAllContacts() {
        // Fetched before taking the lock, so the possibly slow store read does not block other
        // roster users.
        final List<DBContact> entries = xmppManager.getAllContacts();
            synchronized (contactMutex) {
                for (DBContact listEntry:entries) {
                    // The entry's own user id becomes the map key, so a later getContact lookup
                    // must use the same form.
                    final String uri = listEntry.getUserId();
                    updateOrAddContact(listEntry, uri);
                }
                Collections.sort(contacts);
            }
            notifyContactDataChanged();
    }

    /**
     * Gest contact for room id.
     *
     * @param roomId the room id.
     * @return the contact entry.
     */
    public XMPPContact getContactForRoom(String roomId) {
        return roomMap.get(roomId);
    }

    /**
     * Updates contact entry.
     *
     * @param listEntry
     *            the contact entry to update.
     * @param uri
     *            the contact uri.
     */
    private void updateOrAddContact(DBContact listEntry, String uri) {
        Log.d(TAG, "updateOrAddContact");

        XMPPContact contact = contactsMap.get(uri);

        // Starts true only while the address book has no entries. The branches below narrow it to
        // the first contact of an empty roster.
        boolean needInform = addressbook.getContactList().isEmpty();

        if (contact == null) {
            // For a new contact it stays true only if the roster was also empty. For example, an
            // empty book plus an empty roster means this is the first contact, so the book will be
            // seeded.
            needInform = (needInform && contacts.isEmpty()) ? true : false;
            contact = createContactFromListEntry(listEntry);
            contacts.add(contact);
            contactsMap.put(uri, contact);
        } else {
            // The ternary binds loosest, so this reads (needInform && (size == 1 && temp)). It is
            // true when the book is empty and the roster holds only this still-temporary contact.
            needInform = needInform && (contacts.size() == 1 && contact.isTemp()) ? true : false;
            contact.setName(listEntry.getUserName());
            contact.setSubscriptionType(listEntry.getType());
            contact.setSipUri(listEntry.getSipUri());
            // Reloads the cached vCard, which may override the SIP URI just copied from the store.
            initVCard(contact);
            ArrayList<ExtendedContact> contactsByJid = addressbook
                    .getContactsByJid(uri);
            // A contact that presence created before the roster knew it becomes permanent here. If
            // the non-empty book has no entry for its jid and upload is allowed while connected,
            // it is added and synced to the server.
            if (contact.isTemp()) {
                contact.setTemp(false);
                if (!addressbook.getContactList().isEmpty()
                        && (contactsByJid == null || contactsByJid.size() == 0)
                        && addressbook.canUploadAddressBook()
                                && ClientCommonApplication.getInstance().isXmppConnected()) {
                    addXmppContactToAdressBook(contact, uri, true);
                }
            }
            // Existing book entries for this jid are active only when the contact is subscribed
            // and not offline.
            if (contactsByJid != null && contactsByJid.size() > 0) {
                for (ExtendedContact exCon : contactsByJid) {
                    exCon.setActive(contact.isSubscribed()
                            && !contact.isOffline());
                    Log.d(TAG,
                            "presenceChanged for " + uri + " isSubscribed "
                                    + contact.isSubscribed() + " isOffline "
                                    + contact.isOffline());
                }
                addressbook.sortContacts();
            }
        }

        // Seeds an empty address book from the whole roster. This happens only for the first
        // contact and only when upload is allowed and XMPP is connected.
        if (addressbook.getContactList().isEmpty() && needInform
                && addressbook.canUploadAddressBook()
                && ClientCommonApplication.getInstance().isXmppConnected()) {
            initializeAddressBookFromXMPPContacts();
        }
    }

    /**
     * Generates addressBookCard to uploadAddresBook
     */
    public void initializeAddressBookFromXMPPContacts() {
        synchronized (contactMutex) {
            // Every roster entry is cast to XMPPContact. Entries are added with xmppSubscribed
            // false, so no per-contact server edit is started.
            for (AbstractContact contact : contacts) {
                addXmppContactToAdressBook((XMPPContact) contact,
                        ((XMPPContact) contact).getUri(), false);
            }
        }
        addressbook.setFavorites(new Group());
        // Installs the same instance through loadAddressbook, which reconciles the roster against
        // it and tells listeners the book has loaded.
        loadAddressbook(addressbook);
    }

    /**
     * Adds an XMPP contact to the address book.
     *
     * @param contact
     *            the XMPP contact.
     * @param uri
     *            the contact uri.
     * @param xmppSubscribed
     *            whether the new address book entry is also sent to the server.
     */
    public void addXmppContactToAdressBook(XMPPContact contact, String uri,
            boolean xmppSubscribed) {
        final ExtendedContact ec = new ExtendedContact();

        ec.addJid(uri);
        // The new entry is active only for a subscribed contact that is not offline.
        ec.setActive(contact.isSubscribed() && !contact.isOffline());

        // Add display name if there is a non empty contact name
        // and the name is neither the xmpp user name nor just the user id part
        // e.g. if no contact name is contained in the vcard
        String name = contact.getName();
        // Example: for uri "alice@host", the name "alice" equals the node part from parseName, so
        // it is dropped. "Alice Smith" would be kept.
        if (!TextUtils.isEmpty(name) && !name.equals(uri)
                && !name.equals(StringUtils.parseName(uri))) {
            ec.setName(name);
        }

        String sipPhone = contact.getSipUri();
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The vCard is asked only when the contact carries no SIP URI. A missing card leaves the
        // entry without a phone.
        if (TextUtils.isEmpty(sipPhone)) {
            // if no phone data set get VCard data
            XMPPVCard vcard = app.getXmppManager().getEntryCard(uri);
            if (vcard != null) {
                sipPhone = vcard.getSipUri();
            }
        }

        if (!TextUtils.isEmpty(sipPhone)) {
            ec.createSipPhone(sipPhone);
        }

        // Add name and phone from BW Broadworks Directory
        if (app.getUCConfiguration().isDirectoryIntegrationEnabled()) {
            XsiRequestManager xsiRequestManager = app
                    .getXsiRequestManager();
            // Only XsiException is swallowed here. Any other exception from the directory lookup
            // propagates to the caller.
            try {
                ContactsData cd = xsiRequestManager
                        .getContactInfoByEmail(uri);
                ContactUtils.populateContactInformation(ec, cd);
            } catch (XsiException xsie) {
                // No problem, just continue, no extra information available
            }
        }

        // Merged into whichever address book is current when the lock is taken.
        synchronized (contactMutex) {
            addressbook.updateContact(ec);
        }

        // The server edit runs on a new thread so the caller is not blocked. Inside run,
        // addressbook is the field read when the thread executes, which can be a replacement
        // instance.
        if (xmppSubscribed) {
            new Thread() {
                @Override
                public void run() {
                    xmppManager
                            .editExtendedContact(ec, addressbook);
                }
            }.start();
        }
    }

    /**
     * Remove all information from the contact manager.
     *
     * @param removeListeners
     *            flag indicates that all contact listeners should be removed as well.
     */
    public void clearAll(boolean removeListeners) {
        Log.i(TAG, "clearAll()#started");
        synchronized (contactMutex) {
            // roomMap is left as it is. Only the roster index, the roster list and the address
            // book are reset.
            contactsMap.clear();
            contacts.clear();

            addressbook = new Addressbook();
        }
        // Listeners are told the now-empty book has loaded before they are optionally removed, so
        // the current listeners still refresh.
        for (OnContactDataChangedEventListener listener : modificationListeners) {
            listener.onAddressBookLoaded();
        }

        if (removeListeners) {
            modificationListeners.clear();
            contactChangedListeners.clear();
        }
        Log.i(TAG, "clearAll()#finished");
    }

    /**
     * Gets all contacts.
     *
     * @return the contact list.
     */
    public List<AbstractContact> getContacts() {
        // Returns a copy either way. While the book is still in its initial download state,
        // callers see the raw roster. After that they see the address book entries.
        return (Addressbook.INITIAL_DOWNLOAD_STATE == addressbook.getDownloadState()) ? new ArrayList<AbstractContact>(
                contacts) : new ArrayList<AbstractContact>(
                addressbook.getContactList());
    }

    // ----------------------------- CONTACT SEARCH
    // -----------------------------//

    /**
     * Search contacts for chat.
     *
     * @param query
     *            the query string.
     * @param setToSearch
     *            contact list.
     * @return the search result.
     */
    public ArrayList<ParticipantData> searchParticipants(String query, List<ParticipantData> setToSearch) {
        ArrayList<ParticipantData> resultList = new ArrayList<ParticipantData>();

        // The query must be non-null. Matching is case-insensitive because both sides are
        // lowercased.
        String q = query.toLowerCase();

        for (ParticipantData contact : setToSearch) {
            final String contactName = contact.getContactName();
            // Each participant needs a non-null name, or toLowerCase throws before the emptiness
            // check is reached.
            String displayName = contactName.toLowerCase();
            if (!TextUtils.isEmpty(displayName)) {
                // Matches a name prefix or the start of a later word. Example: "sm" matches "john
                // smith" and "smith" but not "asmith".
                if(displayName.startsWith(q) || displayName.contains(" " + q))
                    resultList.add(contact);
            }
        }
        return resultList;
    }

    /**
     * Search contacts.
     *
     * @param query
     *            the query string.
     * @return the search result.
     */
    public List<AbstractContact> search(String query) {
        List<AbstractContact> setToSearch = getContacts();
        // The copy is wrapped read-only, so the private search cannot alter it.
        setToSearch = Collections.unmodifiableList(setToSearch);

        return search(setToSearch, query);
    }

    /**
     * Search contacts from an initial set.
     *
     * @param setToSearch
     *            the set from which to perform the search.
     * @param query
     *            the query string.
     * @return the search result.
     */
    private List<AbstractContact> search(List<AbstractContact> setToSearch,
            String query) {
        List<AbstractContact> resultList = new ArrayList<AbstractContact>();

        String q = query.toLowerCase();
        for (AbstractContact contact : setToSearch) {
            // Uses the same prefix or word-start rule as searchParticipants, applied to the
            // display name.
            String displayName = contact.getDisplayName().toLowerCase();
            if (!TextUtils.isEmpty(displayName)) {
                if(displayName.startsWith(q) || displayName.contains(" " + q))
                    resultList.add(contact);
            }
        }
        return resultList;
    }

    public List<AbstractContact> getXMPPContacts() {
        // A live read-only view, so it reflects later roster changes.
        return Collections.unmodifiableList(contacts);
    }

    public AbstractContact findContactBySipUri(String sipUri) {
        // Searches the address book, not the roster, so roster-only contacts are not found here.
        AbstractContact contact = addressbook.getContactByNumber(sipUri);
        return contact;
    }

    /**
     * Finds contact by the xmpp uri.
     *
     * @param uri
     *            the xmpp uri.
     * @return contact having specified uri.
     */
    public XMPPContact findContactByXmppUri(String uri) {
        XMPPContact result = null;
        // Example: "Bob@Host/phone" becomes "bob@host" before lookup. This matches only if the key
        // was stored lowercase.
        String key = uri.toLowerCase();

        // We put the user ID as key -> possibly remove a resource appendix
        // if any when searching for the contact
        if (key.indexOf('/') != -1) {
            key = key.substring(0,
                    (key.indexOf('/') != -1) ? key.indexOf('/') : key.length());
        }

        AbstractContact contact = contactsMap.get(key);

        if (contact != null && contact instanceof XMPPContact) {
            result = (XMPPContact) contact;
        }
        return result;
    }

    /**
     * Delete contact with a given uri from list.
     *
     * @param uri
     *            the contact uri.
     */
    public void deleteContact(String uri) {
        synchronized (contactMutex) {
            // The list entry is found by the normalized key while the map entry is removed under
            // uri as given, so callers should pass the bare lowercase user id. An unknown uri
            // leaves both unchanged.
            XMPPContact contact = findContactByXmppUri(uri);
            contacts.remove(contact);
            contactsMap.remove(uri);
            Collections.sort(contacts);
        }

        notifyContactDataChanged();
    }

    /**
     * Deletes contact from server.
     * @param context the application context.
     * @param userId the user id.
     * @return <code>true</code> in case of success or <code>false</code> otherwise.
     */
    public boolean deleteContactFromServer(Context context, String userId) {
        boolean success = false;
        try {
            // Any exception is logged and reported as false. The local roster is not touched,
            // whatever the outcome.
            xmppManager.removeContact(userId);
            success = true;
        } catch (Exception e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        }
        return success;

    }

    /**
     * Load contacts.
     *
     * @param context
     *            the context.
     * @return the contact list.
     */
    private List<XMPPContact> loadContacts(Context context) {
        Log.started(TAG, "xmppconnect loadContacts()#started");

        // Read even when disconnected. The result is used only when connected.
        List<DBContact> al = xmppManager.getAllContacts();

        List<XMPPContact> list;

        // Null, as distinct from an empty list, tells loadCachedContactList to keep the existing
        // roster.
        if(ClientCommonApplication.getInstance().isXmppConnected() == false){
            Log.i(TAG, "xmppconnect loadContacts()#    USER hasn't been authenticated");
            list = null;
        } else {
            list = new ArrayList<XMPPContact>();

            if (al != null) {
                for (DBContact listEntry : al) {
                    synchronized (contactMutex) {
                        // Creating a contact can also add it to the address book and start a
                        // server sync. The map is filled here while the list is swapped in by the
                        // caller.
                        XMPPContact contact = createContactFromListEntry(listEntry);
                        contactsMap.put(contact.getUri(), contact);
                        list.add(contact);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Creates contact from the contact list entry.
     *
     * @param listEntry
     *            the list entry object.
     * @return the contact instance.
     */
    public synchronized XMPPContact createContactFromListEntry(
            DBContact listEntry) {
        Log.d(TAG, "createContactFromListEntry ");
        final String displayName = listEntry.getUserName();
        final String uri = listEntry.getUserId();
        final XMPPContact contact = createContact(uri, displayName);
        contact.setSubscriptionType(listEntry.getType());
        contact.setSipUri(listEntry.getSipUri());
        initVCard(contact);

        // A replacement keeps the previous instance's geolocation, presence state, status and
        // note, so reloading the roster does not reset what presence reported.
        XMPPContact oldContact = contactsMap.get(uri);
        if(oldContact != null) {
            contact.setGeolocation(oldContact.getLatestGeolocation());
            contact.setXmppPresenceState(oldContact.getXmppPresenceState());
            contact.setStatus(oldContact.getStatus());
            contact.setNote(oldContact.getNote());
        }

        // If the address book has no entry for this jid, one is added and synced when upload is
        // allowed and connected. Otherwise, existing entries get their active flag refreshed.
        ArrayList<ExtendedContact> al = addressbook.getContactsByJid(uri);
        if ((al == null || al.size() == 0)
                && addressbook.canUploadAddressBook()
                && ClientCommonApplication.getInstance().isXmppConnected()) {
            addXmppContactToAdressBook(contact, uri, true);
        } else if (al != null && al.size() > 0) {
            for (ExtendedContact ac : al) {
                ac.setActive(contact.isSubscribed() && !contact.isOffline());
                Log.d(TAG,
                        "presenceChanged for " + uri + " isSubscribed "
                                + contact.isSubscribed() + " isOffline "
                                + contact.isOffline());
            }
            addressbook.sortContacts();
        }
        return contact;
    }

    private void handleMyRoomData(XMPPVCard listEntryCard, XMPPContact contact) {
        Log.d(TAG, "handleMyRoomData");
        // My room data present
        if (ClientCommonApplication.getInstance().getUCConfiguration()
                .isMyRoomEnabled()
                || !contact
                .getUri()
                .equalsIgnoreCase(
                        ClientCommonApplication.getInstance()
                                .getUCConfiguration().getXmppUserName())) {
            String myRoomCallId = listEntryCard.getCallId();
            if (!TextUtils.isEmpty(myRoomCallId)) {
                // Example: "12345" becomes "12345#", while "12345#" stays unchanged. An empty or
                // null id is stored as it is.
                if (Character.isDigit(myRoomCallId.charAt(myRoomCallId.length() - 1))) {
                    myRoomCallId += '#'; // Automatically append # if missing
                }
            }
            contact.setMyRoomCallId(myRoomCallId);
            String xmppId = listEntryCard.getRoomId();
            contact.setMyRoomId(xmppId);
            if (!TextUtils.isEmpty(xmppId)) {
                // Only non-empty room ids are indexed, so getContactForRoom finds only those.
                roomMap.put(xmppId, contact);
            }
            MockMSRPChatManager.getInstance().notifyChatChanged();
        }
    }

    private boolean initVCard(XMPPContact contact) {
        boolean updated = false;

        if (contact != null) {
            Log.d(TAG, "initVCard " + contact.getUri());
            XMPPVCard listEntryCard = xmppManager.getEntryCard(contact.getUri());
            // Comparing against the cached card skips unchanged cards. The method returns true
            // only when a new card was applied.
            if (listEntryCard != null && !listEntryCard.equals(contact.getvCard())) {
                // The vCard's SIP URI overrides the one copied from the stored entry.
                contact.setSipUri(listEntryCard.getSipUri());
                contact.setvCard(listEntryCard);
                handleMyRoomData(listEntryCard, contact);
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Creates a XMPPContact instance using the specified value as user id.
     *
     * @param uri
     *            the contact uri.
     * @param displayName
     *            the contact display name.
     * @return the created contact.
     */
    private XMPPContact createContact(String uri, String displayName) {
        final XMPPContact contact = ContactUtils.createXMPPContact(uri, displayName);
        return contact;
    }

    /**
     * Creates a XMPPContact from a participant data object.
     *
     * @param uri
     *            the participant uri.
     * @return the created XMPPContact object instance.
     */
    public XMPPContact createContactFromParticipant(String uri) {
        // The uri doubles as the display name.
        final XMPPContact contact = createContact(uri, uri);
        return contact;
    }

    /**
     * Notify the observers of the contact data modification.
     */
    public void notifyContactDataChanged() {
        // Listeners run synchronously on the calling thread, in registration order.
        for (OnContactDataChangedEventListener listener : modificationListeners) {
            listener.onContactDataChanged();
        }
    }

    /**
     * Notify the observers of the contact model change.
     *
     * @param contact
     *            the contact that has been changed.
     */
    public void notifyContactChanged(AbstractContact contact) {

        for (OnContactChangedEventListener listener : contactChangedListeners) {
            listener.onContactChanged(contact);
        }
    }

    /**
     * Add contact modification listener.
     *
     * @param listener
     *            the listener instance.
     */
    public void addContactModificationListener(
            OnContactDataChangedEventListener listener) {
        // Null and already registered listeners are ignored, so each listener is notified once.
        if (listener != null && !modificationListeners.contains(listener)) {
            modificationListeners.add(listener);
        }
    }

    /**
     * Remove contact modification listener.
     *
     * @param listener
     *            the listener instance.
     */
    public void removeContactModificationListener(
            OnContactDataChangedEventListener listener) {
        if (listener != null) {
            modificationListeners.remove(listener);
        }
    }

    /**
     * Add XMPP contact change event listener.
     *
     * @param listener
     *            the listener instance.
     */
    public void addContactChangedEventListener(
            OnContactChangedEventListener listener) {
        Log.i(TAG, "addContactChangedEventListener()#started listener="+listener);
        // Null and duplicate listeners are ignored here as well.
        if (listener != null && !contactChangedListeners.contains(listener)) {
            contactChangedListeners.add(listener);
        }
        Log.i(TAG, "addContactChangedEventListener()#finished");
    }

    /**
     * Remove XMPP contact change event listener.
     *
     * @param listener
     *            the listener instance.
     */
    public void removeContactChangedEventListener(
            OnContactChangedEventListener listener) {
        if (listener != null) {
            contactChangedListeners.remove(listener);
        }
    }

    /**
     * Sorts the contacts.
     */
    public void sort() {
        synchronized (contactMutex) {
            Collections.sort(contacts);
        }

        notifyContactDataChanged();
    }

    /**
     * Receives presence updates from the server for the contact
     *
     * @param userId
     *            the contact user id.
     * @param presence
     *            the received presence.
     * @param isMUCSupported
     *            whether multi user chat is supported.
     */
    public void presenceChanged(String userId, Presence presence, boolean isMUCSupported) {
        // Error presences are ignored entirely.
        if (presence.getError() != null) {
            return;
        }

        // Used as a placeholder only when userId is not in the roster. userId must match the map
        // key form.
        XMPPContact aContact = new XMPPContact();
        synchronized (contactMutex) {
            //get contact from local list
            XMPPContact contactFromList = contactsMap.get(userId);
            if (contactFromList != null) {
                aContact = contactFromList;
            } else {
                aContact.setTemp(true);
            }

            // calculate presence mode
            final int modeOrdinal = (presence.getMode() == null) ? Presence.Mode.available.ordinal()
                    : presence.getMode().ordinal();
            final String type = (presence.getType() == null) ? null : presence.getType().name();


            final int presenceState;
            // Unavailable maps to -1000, the same value clearPresenceInformation assigns. A
            // supported priority is used directly as the state. Otherwise the state is derived
            // from type and mode.
            if (presence.getType() == Presence.Type.unavailable) {
                presenceState = -1000;
            } else if (StatusUtils.isSupportedPriority(presence.getPriority())) {
                presenceState = presence.getPriority();
            } else {
                presenceState = StatusUtils.getXmppUserPresenceState(type,
                        modeOrdinal);
            }

            final String status = presence.getStatus();

            // check geolocationtags
            GeoLocation newGeoLocation = null;
            // Only the first "geoloc" extension is read, and it must be a DefaultPacketExtension
            // for the cast to succeed.
            for (PacketExtension ext : presence.getExtensions()) {
                if (ext.getElementName().equals("geoloc")) {
                    newGeoLocation = new GeoLocation((DefaultPacketExtension) ext);
                    break;
                }
            }

            // check contact state changes
            String oldStatus = aContact.getNote();

            boolean sameState = aContact.getXmppPresenceState() == presenceState;
            // Null and empty status are treated as equal, so going from "" to null is not counted
            // as a change.
            boolean sameStatus = (TextUtils.isEmpty(status) && TextUtils
                    .isEmpty(oldStatus))
                    || (oldStatus != null && oldStatus.equals(status));
            GeoLocation oldGeoLocation = aContact.getLatestGeolocation();
            boolean sameGeoLocation = (newGeoLocation == null && oldGeoLocation == null)
                    || (newGeoLocation != null && newGeoLocation
                    .equals(oldGeoLocation));

            // a contact without uri is not yet in the local list
            boolean isTempContact = TextUtils.isEmpty(aContact.getUri());

            // Returns early without notifying anyone when nothing changed for a contact already in
            // the roster.
            if (sameState && sameStatus && sameGeoLocation && !isTempContact) {
                return; // no changes
            }

            // changes found, update the contact and notify the listeners

            aContact.setNote(status);
            aContact.setGeolocation(newGeoLocation);
            aContact.setXmppPresenceState(presenceState);

            Log.d(TAG, "presenceChanged for " + userId + " to " + type + " " + modeOrdinal);

            // The placeholder joins the roster under userId and keeps its temp flag until
            // updateOrAddContact sees a stored entry for it.
            if (isTempContact) {
                aContact.setUri(userId);
                contactsMap.put(userId, aContact);
                contacts.add(aContact);
            }

            Collections.sort(contacts);

            // Every book entry for this jid follows the new subscription and offline state.
            final ArrayList<ExtendedContact> al = addressbook.getContactsByJid(userId);
            if (al != null) {
                for (ExtendedContact ac : al) {
                    ac.setActive(aContact.isSubscribed() && !aContact.isOffline());
                    Log.d(TAG,"presenceChanged for " + userId
                                            + " isSubscribed " + aContact.isSubscribed()
                                            + " isOffline " + aContact.isOffline());
                }
            }
            addressbook.sortContacts();
        }

        // Notified after the lock is released: first the data listeners, then the listeners for
        // this one contact.
        notifyContactDataChanged();
        notifyContactChanged(aContact);
    }

    /**
     * VCard update notification. This will allow to do further presence checks of the profile.
     *
     * @param jid
     *            the contact jid.
     */
    public void notifyVCardsUpdated(String jid) {
        Log.d(TAG, "notifyVCardsUpdated " + jid);
        synchronized (contactMutex) {
            XMPPContact contact = contactsMap.get(jid);
            // Notifies only when a new card was actually applied. Here the notifications run while
            // contactMutex is held.
            if (contact != null && initVCard(contact)) {
                notifyContactDataChanged();
                notifyContactChanged(contact);
            }
        }

    }

    public XMPPContact createTempXmppContact(ExtendedContact extCon) {
        XMPPContact tc = new XMPPContact();
        // Uses the first jid, so an empty jid list throws. The contact is not added to the roster.
        tc.setUri((String) extCon.getJidList().get(0));
        if (TextUtils.isEmpty(extCon.getDisplayName())) {
            tc.setName(tc.getUri());
        } else {
            tc.setName(extCon.getDisplayName());
        }
        return tc;
    }

    public void loadAddressbook(Addressbook addressbook) {
        synchronized (contactMutex) {
            // First pass over the incoming book syncs each first-jid entry's active flag. Where
            // the book's display name differs from the roster name, the server-side roster name is
            // changed to match.
            if (addressbook.canUploadAddressBook()) {
                for (AbstractContact tc : addressbook.getContactList()) {
                    ExtendedContact extCon = (ExtendedContact) tc;
                    if (!extCon.getJidList().isEmpty()) {
                        XMPPContact xmppCon = contactsMap.get(extCon
                                .getJidList().get(0));
                        if (xmppCon != null) {
                            extCon.setActive(xmppCon.isSubscribed()
                                    && !xmppCon.isOffline());
                            if (!extCon.getDisplayName().equals(
                                    xmppCon.getName())) {
                                xmppManager.renameContact(xmppCon
                                        .getUri(),
                                        extCon.getDisplayName());
                            }
                        }
                    }
                }
            }
            // The old book is kept so that contacts it already knew are not re-added below.
            final Addressbook oldAddressbook = this.addressbook;

            this.addressbook = addressbook;

            if (this.addressbook.canUploadAddressBook()) {
                for (AbstractContact contact : contacts) {
                    final String uri = ((XMPPContact) contact).getUri();
                    // A connected, non-temporary roster contact that is absent from both the new
                    // and the old book is added and synced. Example: a contact with no entry in
                    // either book gets a new server entry.
                    if (this.addressbook.getContactsByJid(uri) == null && ClientCommonApplication.getInstance().isXmppConnected() && contact.isTemp() == false) {
                        if (oldAddressbook.getContactsByJid(uri) == null) {
                            addXmppContactToAdressBook((XMPPContact) contact, uri, true);
                        }
                    }
                }
            }
            addressbook.sortContacts();
        }

        // Listeners hear onAddressBookLoaded after the lock is released.
        for (OnContactDataChangedEventListener listener : modificationListeners) {
            listener.onAddressBookLoaded();
        }

        // When the book cannot be uploaded, the user is shown the schema error message.
        if (addressbook.canUploadAddressBook() == false) {
            BackgroundToast.show(ClientCommonApplication.getInstance(),
                    ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
        }
    }

    public void clearPresenceInformation() {
        synchronized (contactMutex) {
            for (AbstractContact aCont : contacts) {
                ((XMPPContact) aCont).setXmppPresenceState(-1000);
                ((XMPPContact) aCont).setNote("");
                notifyContactChanged(aCont);

            }
            notifyContactDataChanged();
        }
    }

    /**
     * Returns the current instance, which loadAddressbook or clearAll may later replace.
     */
    public Addressbook getAddressbook() {
        return addressbook;
    }
}
