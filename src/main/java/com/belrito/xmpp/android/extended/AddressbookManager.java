package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.content.Intent;

import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.service.XMPPCommunicationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is used in order to keep the Addressbook synced. It merges local edits with the
 * downloaded address book and keeps local and server side in sync.
 */
public class AddressbookManager {

    /**
     * Delay in milliseconds after the last local edit before a check for a newer address book
     * starts; each further edit restarts it.
     */
    private static final int EDIT_TIMEOUT = 3000;
    /**
     * Attempt limit that the download thread uses for each of its server requests.
     */
    public static final int MAX_RETRY_COUNT = 10;

    private Context ctx;
    private Addressbook addressbook;
    /**
     * Pending local changes. They survive a failed download and are emptied only by
     * clearManagerMembers once merged or replaced.
     */
    private ArrayList<ExtendedContact> updatedContactList = new ArrayList<ExtendedContact>();
    private ArrayList<ExtendedContact> removedContactList = new ArrayList<ExtendedContact>();
    private ArrayList<Group> updatedGroupList = new ArrayList<Group>();
    private ArrayList<Group> removedGroupList = new ArrayList<Group>();
    private Timer timer = new Timer();
    private TimerTask timerTask;

    public AddressbookManager(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * This method is called each time an address book has been loaded. Pending local changes are
     * merged into it, the result is saved in the local storage and the listeners are notified.
     * @param addressbook - the downloaded Addressbook
     */
    public void onAddressbookLoaded(Addressbook addressbook) {
        // Contacts that became consistent in this pass and have a JID. They are added to the
        // roster only after the book is saved and listeners are notified, and never after a failed
        // download.
        ArrayList<AbstractContact> newUserIds = new ArrayList<AbstractContact>();

        // handle download failure
        if (addressbook.getDownloadState() == Addressbook.FAILED_DOWNLOAD_STATE) {
            Addressbook tempAddressbook;
            //check if there is a local copy and use it
            if (this.addressbook != null) {
                // The local book and the pending lists are left untouched, so the edits can still
                // be merged on the next successful load.
                tempAddressbook = this.addressbook;
            } else { //in any case we should construct the addressbook
                tempAddressbook = new Addressbook();
            }
            //inform the listeners that the addressbook could not be downloaded
            tempAddressbook.setDownloadState(Addressbook.FAILED_DOWNLOAD_STATE);
            notifyAddressbookUpdated(tempAddressbook);
        } else {
            //check if there were some local changes. if not => use the downloaded address book
            if (addressbook.getContactList().isEmpty()) { //no server side contacts/groups
                // The server has no contacts, so the whole local book (set only by the edit
                // methods) replaces the downloaded content.
                if (this.addressbook != null) { //use the local address book
                    addressbook.setContactList(this.addressbook.getContactList());
                    addressbook.setFavorites(this.addressbook.getFavorites());
                    addressbook.setGroupList(this.addressbook.getGroupList());
                    addressbook.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
                    clearManagerMembers();
                    // Move all temporary users to consistent
                    for (AbstractContact contact : addressbook.getContactList()) {
                        if (contact.isTemp()) {
                            addressbook.updateTempContact(contact.getId());
                            // Every contact in the list is cast to ExtendedContact; any other
                            // subclass would throw here.
                            if (!((ExtendedContact)contact).getJidList().isEmpty()) {
                                newUserIds.add(contact);
                            }
                        }
                    }
                    for (Group group : addressbook.getGroupList()) {
                        if (group.isTemp()) {
                            addressbook.updateTempGroup(group.getId());
                        }
                    }
                    //save the addressbook locally
                    addressbook.setTimestamp(ContactStoreTimestampUtils.generateTimestamp(ctx));
                    ContactStoreWriter.saveToFile(ctx, addressbook, XMPPConnector.getInstance(ctx).getConfig().getOwnJid());
                    updateAddressbook(addressbook); //take the changes on server side
                    notifyAddressbookUpdated(addressbook); //notify the client about the update
                } else { //in any case we should construct the addressbook
                    // There is no local book and no server contacts: the downloaded book is passed
                    // on without being saved or uploaded.
                    notifyAddressbookUpdated(addressbook);
                }
            } else if (hasNoLocalChanges()) { //no local changes => use downloaded address book
                clearManagerMembers();
                //save the latest addressbook
                ContactStoreWriter.saveToFile(ctx, addressbook, XMPPConnector.getInstance(ctx).getConfig().getOwnJid());
                notifyAddressbookUpdated(addressbook);
            } else { //we have changes => merge the changes
                // Entries are taken from the head and removed after use, so edits apply in the
                // order they were made and a later edit of the same contact wins.
                while (!updatedContactList.isEmpty()) {
                    ExtendedContact contact = updatedContactList.get(0);
                    //exclude temporary users in case of a duplicate
                    if ((contact.isTemp() || contact.hasDefaultId()) &&
                            !contact.getJidList().isEmpty() &&
                            addressbook.getContactsByJid(contact.getJidList().get(0)) != null &&
                            !addressbook.getContactsByJid(contact.getJidList().get(0)).isEmpty()) {
                        //do nothing
                    } else {
                        addressbook.updateContact(contact);
                        if (contact.isTemp()) {
                            addressbook.updateTempContact(contact.getId());
                            if (!contact.getJidList().isEmpty()) {
                                newUserIds.add(contact);
                            }
                        }
                    }
                    updatedContactList.remove(0);
                }
                // Removals run after updates, so a contact that was both edited and removed ends
                // up removed.
                while (!removedContactList.isEmpty()) {
                    ExtendedContact contact = removedContactList.get(0);
                    addressbook.removeContact(contact);
                    removedContactList.remove(0);
                }
                while (!updatedGroupList.isEmpty()) { //merge local groups
                    Group group = updatedGroupList.get(0);
                    // A default id marks the favorites group. It replaces the whole favorites
                    // group instead of going through updateGroup.
                    if (group.hasDefaultId()) { // case: the group is favorites
                        // remove favorite field from the previous favorites
                        List<AbstractContact> favorites = addressbook.getFavorites().getContacts();
                        for (AbstractContact extendedContact : favorites) {
                            // Flags are cleared on the old favorites first, so contacts dropped
                            // from favorites lose the flag. Every favorite must resolve through
                            // getContactById, or this throws.
                            addressbook.getContactById(extendedContact.getId()).setFavorite(false);
                        }
                        // update favorite group in addressbook
                        addressbook.setFavorites(group);
                        // set favorite field on the new favorites
                        for (AbstractContact extendedContact : addressbook.getFavorites().getContacts()) {
                            addressbook.getContactById(extendedContact.getId()).setFavorite(true);
                        }
                    } else {
                        addressbook.updateGroup(group);
                        if (group.isTemp()) {
                            addressbook.updateTempGroup(group.getId());
                        }
                    }
                    updatedGroupList.remove(0);
                }
                // Group removals also run after group updates, so removal wins.
                while (!removedGroupList.isEmpty()) { //remove local groups
                    Group group = removedGroupList.get(0);
                    addressbook.removeGroup(group);
                    removedGroupList.remove(0);
                }
                // Cleared after the merge, so the same edits are not merged again on the next
                // load.
                clearManagerMembers();
                //update timestamp and save addressbook to local storage
                addressbook.setTimestamp(ContactStoreTimestampUtils.generateTimestamp(ctx));
                ContactStoreWriter.saveToFile(ctx, addressbook,
                        XMPPConnector.getInstance(ctx).getConfig().getOwnJid());
                updateAddressbook(addressbook); //take the changes on server side
                notifyAddressbookUpdated(addressbook);
            }
            // Roster adds use each contact's first JID, which the filter above guarantees exists.
            for (AbstractContact contact : newUserIds) {
                XMPPConnector.getInstance(ctx).addContact(
                        ((ExtendedContact)contact).getJidList().get(0), contact.getDisplayName());
            }
        }
    }

    private void clearManagerMembers() {
        this.addressbook = null;
        this.updatedContactList.clear();
        this.removedContactList.clear();
        this.updatedGroupList.clear();
        this.removedGroupList.clear();
    }

    private boolean hasNoLocalChanges() {
        return this.updatedContactList.isEmpty() && this.removedContactList.isEmpty() &&
                this.updatedGroupList.isEmpty() && this.removedGroupList.isEmpty();
    }

    /**
     * All listeners receive the same Addressbook instance.
     */
    private void notifyAddressbookUpdated(Addressbook addressbook) {
        ArrayList<CoreEventsListener> coreListeners = XMPPConnector.getInstance(ctx).getHolder().getCoreEventsListeners();
        for (CoreEventsListener listener : coreListeners) {
            listener.onAddressbookLoaded(addressbook);
        }
    }

    /**
     * This method should be called each time a contact is changed.
     * @param editedContact - the changed contact
     * @param editedAddressbook - the current addressbook associated with the contact
     */
    public void editContact(ExtendedContact editedContact, Addressbook editedAddressbook) {
        // Each edit replaces the held local book with the caller's current one. The merge waits
        // for the next load.
        this.addressbook = editedAddressbook;
        this.updatedContactList.add(editedContact);
        scheduleAddressbookCheck();
    }

    /**
     * This method should be called each time a contact is removed.
     * @param removedContact - the removed contact
     * @param editedAddressbook - the current addressbook associated with the contact
     */
    public void removeContact(ExtendedContact removedContact, Addressbook editedAddressbook) {
        this.addressbook = editedAddressbook;
        this.removedContactList.add(removedContact);
        scheduleAddressbookCheck();
    }

    /**
     * This method should be called each time a group is changed.
     * @param editedGroup - the changed group
     * @param editedAddressbook - the current addressbook associated with the group
     */
    public void editGroup(Group editedGroup, Addressbook editedAddressbook) {
        this.addressbook = editedAddressbook;
        this.updatedGroupList.add(editedGroup);
        scheduleAddressbookCheck();
    }

    /**
     * This method should be called each time a group is removed.
     * @param removedGroup - the removed group
     * @param editedAddressbook - the current addressbook associated with the group
     */
    public void removeGroup(Group removedGroup, Addressbook editedAddressbook) {
        this.addressbook = editedAddressbook;
        this.removedGroupList.add(removedGroup);
        scheduleAddressbookCheck();
    }

    private void scheduleAddressbookCheck() {
        // A pending check is cancelled, so a burst of edits produces a single check EDIT_TIMEOUT
        // after the last one.
        if (timerTask != null) {
            timerTask.cancel();
            timer.purge();
        }
        timerTask = new CheckTimerTask();
        timer.schedule(timerTask, EDIT_TIMEOUT); //trigger timer
    }

    /**
     * This method starts the XMPPCommunicationService in order to check if there is a newer
     * address book on server side.
     */
    public void checkForNewerAddressbook() {
        Intent checkAddressbookIntent = new Intent(ctx, XMPPCommunicationService.class);
        checkAddressbookIntent.putExtra("xmpp_command_extra", 122);
        ctx.startService(checkAddressbookIntent);
    }

    /**
     * This method updates the address book on server side by starting the XMPPCommunicationService
     * with given address book and its timestamp.
     * @param addressbook - the address book to be updated
     */
    public void updateAddressbook(Addressbook addressbook) {
        Intent updateAddressbookIntent = new Intent(ctx, XMPPCommunicationService.class);
        updateAddressbookIntent.putExtra("xmpp_command_extra", 121);
        // The book travels as an XML string together with its timestamp, so the server copy and
        // its timestamp stay paired.
        updateAddressbookIntent.putExtra("xmpp_command_addressbook_extra", addressbook.toXML());
        updateAddressbookIntent.putExtra("xmpp_command_timestamp_extra", addressbook.getTimestamp());
        ctx.startService(updateAddressbookIntent);
    }

    /**
     * Runs on the Timer's own thread and only starts the service.
     */
    private class CheckTimerTask extends TimerTask {

        @Override
        public void run() {
            checkForNewerAddressbook();
        }
    }
}
