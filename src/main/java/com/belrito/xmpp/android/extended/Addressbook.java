package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smackx.packet.PrivateData;

/**
 * Contact and group store sent as private XML data. contactList, contactMap, jidMap and
 * nonXmppContacts must describe the same contacts, and groupList and groupMap the same groups. The
 * update and remove methods keep them in step.
 */
public class Addressbook implements PrivateData {
  public static final int CURRENT_SUPPORTED_VERSION = 5;
  public static final int MINIMAL_SUPPORTED_VERSION = 3;
  /**
   * Temporary ids count down from here (-10, -11, ...). They can never collide with permanent ids,
   * which are 0 to 1000000.
   */
  private static final int TEMP_CONTACT_BASE_ID = -10;
  
  /**
   * These are not final, and downloadState is compared against them with ==.
   */
  public static int INITIAL_DOWNLOAD_STATE = 0; // Initial download happening.
  public static int FAILED_DOWNLOAD_STATE = 1; // Initial download failed.
  public static int LATEST_DOWNLOAD_STATE = 2; // Download successful. Latest addressbook is loaded in the client.
  
  private int currentTempId = TEMP_CONTACT_BASE_ID;
  
  private ArrayList<AbstractContact> contactList;
  private HashMap<Integer, ExtendedContact> contactMap;
  /**
   * One jid can belong to several contacts. A jid's list is dropped once it becomes empty.
   */
  private HashMap<String, ArrayList<ExtendedContact>> jidMap;
  /**
   * Contacts with no jid at all, looked up by number in getNonXmppContactByNumber.
   */
  private ArrayList<ExtendedContact> nonXmppContacts;
  
  private ArrayList<Group> groupList;
  private HashMap<Integer, Group> groupMap;
  
  private Group favorites;
  
  private String timestamp;
  private int version;
  
  private int downloadState;
  
  public int getDownloadState() {
    return downloadState;
  }

  public void setDownloadState(int downloadState) {
    this.downloadState = downloadState;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }
  
  public int getSchemaVersion() {
    return version;  
  }
  
  /**
   * Versions below 3 are raised to 3. Higher ones are kept, even above CURRENT_SUPPORTED_VERSION,
   * and that then blocks canUploadAddressBook.
   */
  public void setSchemaVersion(int version) {
    if(version < MINIMAL_SUPPORTED_VERSION) {
      this.version = MINIMAL_SUPPORTED_VERSION;
    } else {
      this.version = version;      
    }
  }

  public ArrayList<AbstractContact> getContactList() {
    return contactList;
  }

  public ArrayList<Group> getGroupList() {
    return groupList;
  }

  public Group getFavorites() {
    return favorites;
  }

  public Addressbook() {
    contactList = new ArrayList<AbstractContact>();
    contactMap = new HashMap<Integer, ExtendedContact>();
    jidMap = new HashMap<String, ArrayList<ExtendedContact>>();
    nonXmppContacts = new ArrayList<ExtendedContact>();
    
    groupList = new ArrayList<Group>();
    groupMap = new HashMap<Integer, Group>();
    
    favorites = new Group();
    
    timestamp = "1970-01-01T00:00:00";
    version = MINIMAL_SUPPORTED_VERSION;
    
    downloadState = INITIAL_DOWNLOAD_STATE;
  }
  
  public ExtendedContact getContactById(int id) {
    return contactMap.get(id);
  }

  /**Generate a permanent id for a temporary contact. (Usually because of a successful contact-update)
   * @param tempId The id of the temporary contact.
   */
  public void updateTempContact(Integer tempId) {
    // The contact leaves favorites before its id changes and rejoins afterwards. An unknown tempId
    // does nothing.
    ExtendedContact contact = contactMap.get(tempId);
    contactMap.remove(tempId);
    if(contact != null) {
      if(contact.isFavorite()) {
        favorites.removeContact(contact);
      }

      // Replace the temporary id of the contact with a permanent ID.
      contact.setId(generatePermanentId());
      contactMap.put(contact.getId(), contact);
      
      if(contact.isFavorite()){
        favorites.addContact(contact);
      }
    }
  }

  /** Update a contact within the addressbook
   * @param contact
   */
  public void updateContact(ExtendedContact contact) {
    // Update the contactlist with the contact changes
    if(contactMap.containsKey(contact.getId())) {
      // We need to update contact. So we have to remove and add again.
      contactList.remove(contact);
    }
    
    // Contacts that still have the default id get a negative temporary id until updateTempContact
    // replaces it.
    if(contact.hasDefaultId()) {
      // Set a temporary ID. This will be used incase of a new contact
      contact.setId(generateTempId());
    }
    
    // Added at the end, so contactList is unordered until sortContacts runs.
    contactList.add(contact);
    contactMap.put(contact.getId(), contact);
    
    // Drop any previous jid or non-XMPP entries of the contact before adding the current ones.
    nonXmppContacts.remove(contact);
    // Empty jid keys are collected and removed after the loop, because removing them while
    // iterating keySet would throw ConcurrentModificationException.
    ArrayList<String> emptyJids = new ArrayList<String>();
    for(String jid : jidMap.keySet()) {
      jidMap.get(jid).remove(contact);
      if(jidMap.get(jid).isEmpty()) {
        emptyJids.add(jid);
      }
    }
    jidMap.keySet().removeAll(emptyJids);
    
    // Re-indexes the contact under its current jids, or as non-XMPP if it has none.
    handleContactByJid(contact);
    
    // Update the custom favorites group with the contact changes
    favorites.removeContact(contact);

    if(contact.isFavorite()){
      favorites.addContact(contact);
    }
    
    updateContactCustomGroups(contact);
  }

  /**
   * Only groups that already hold the contact are touched. Remove then add moves it to the end of
   * that group's list, and the group is not re-sorted.
   */
  public void updateContactCustomGroups(ExtendedContact contact) {
    // Update all the custom groups with the contact changes, if there are any.
    for(Group group : groupList) {
      List<AbstractContact> contacts = group.getContacts();
      if(contacts.contains(contact)) {
        contacts.remove(contact);
        contacts.add(contact);
      }
    }
  }

  /**
   * With no jids the contact goes to nonXmppContacts. Otherwise it is added once under each jid.
   */
  private void handleContactByJid(ExtendedContact contact) {
    ArrayList<String> jidList = contact.getJidList();
    if(jidList.isEmpty()) {
      nonXmppContacts.add(contact);
    } else {
      for(String jid : jidList) {
        if(jidMap.containsKey(jid)) {
          if(!jidMap.get(jid).contains(contact)){
            jidMap.get(jid).add(contact);
          }
        } else {
          ArrayList<ExtendedContact> jidContactList = new ArrayList<ExtendedContact>();
          jidContactList.add(contact);
          jidMap.put(jid, jidContactList);
        }
      }
    }
  }

  /** Remove a contact from the addressbook
   * @param contact
   */
  public void removeContact(ExtendedContact contact) {
    // Update the contactlist
    if(contactMap.containsKey(contact.getId())) {
      // The list and id map are only touched for a known id. Favorites, groups and jid entries are
      // cleaned either way.
      contactList.remove(contact);
      contactMap.remove(contact.getId());
    }
    
    // Update the custom favorites group
    if(contact.isFavorite()) {
      favorites.removeContact(contact);
    }
    
    // Update the custom groups if any
    for(Group group : groupList) {
      group.removeContact(contact);
    }
    
    // Uses the contact's current jid list, so entries under jids it no longer carries are left in
    // place.
    ArrayList<String> jidList = contact.getJidList();
    if(jidList.isEmpty()) {
      nonXmppContacts.remove(contact);
    } else {
      for(String removedJID : jidList) {
        ArrayList<ExtendedContact> jidArray = jidMap.get(removedJID);
        if(jidArray != null && !jidArray.isEmpty()) {
          jidArray.remove(contact);
          
          if(jidArray.isEmpty()) {
            jidMap.remove(removedJID);
          }
        }
      }
    }
  }

  /**Generate a permanent id for a temporary group. (Usually because of a successful group-update)
   * @param tempId The id of the temporary group.
   */
  public void updateTempGroup(Integer tempId) {
    Group group = groupMap.get(tempId);
    // The group is taken out of the list before its id changes and re-added after, then the list
    // is re-sorted.
    groupMap.remove(tempId);
    
    if(group != null) {
      // Replace the temporary id of the group with a permanent ID.
      groupList.remove(group);
      group.setId(generatePermanentId());
      groupList.add(group);
      sortGroups();
      groupMap.put(group.getId(), group);
    }
  }

  /** Update a particular group within the addressbook
   * @param group A new group or a group with changes from the original copy stored in the addressbook
   */
  public void updateGroup(Group group) {
    Group oldGroup = groupMap.get(group.getId());
    
    if(groupMap.containsKey(group.getId())) {
      // We need to update the group. So we have to remove and add again.
      groupList.remove(oldGroup);
    }
    
    // An order of -1 means unset. It keeps the old group's order, or 0 for a new group.
    if(group.getOrder() == -1) {
      if(oldGroup != null) {
        group.setOrder(oldGroup.getOrder());
      } else {
        // A new group is added on the top with the lowest sort order 0.
        group.setOrder(0);
      }
    }
    
    // For a new group, existing groups are renumbered 1..n in list order so the new group at 0
    // sorts first. For example, orders 0,1,2 become 1,2,3.
    if(oldGroup == null) {
      // Throw up the order of other groups, to match the sort order.
      for(int i = 0; i < groupList.size(); i++) {
        groupList.get(i).setOrder(i + 1);
      }
    }

    if(group.isNewGroup()) {
      // Set a temporary ID. This will be used incase of a new Group
      group.setId(generateTempId());
    }
    
    groupList.add(group);
    sortGroups();
    groupMap.put(group.getId(), group);
  }

  private void sortGroups() {
    Collections.sort(groupList);
  }

  /**Find a group with the given group name
   * @param groupName Name of the group to search for
   * @return The group found in the addressbook.
   */
  public Group findGroupByName(String groupName) {
    Group group = null;
    for( Group existingGroup : groupList ){
      // The match is exact and case-sensitive, and the first match in sorted order wins. Returns
      // null when nothing matches.
      if(existingGroup.getName().equals(groupName)) {
        group = existingGroup;
        break;
      }
    }
    return group;
  }

  public void removeGroup(Group group) {
    if(groupMap.containsKey(group.getId())) {
      groupList.remove(group);
      groupMap.remove(group.getId());
    }
  }
  
  /**
   * Returns null, not an empty list, for an unknown jid.
   */
  public ArrayList<ExtendedContact> getContactsByJid(String jid) {
    return jidMap.get(jid);
  }
  
  public AbstractContact getContactByNumber(String number) {
    if(!TextUtils.isEmpty(number)) {
      // Iterates over a copy so that changes to contactList during the loop cannot break
      // iteration. Every entry is cast to ExtendedContact.
      ArrayList<AbstractContact> contactListSnapShot = new ArrayList<AbstractContact>(contactList);
      for(AbstractContact contact : contactListSnapShot) {
        ArrayList<Communication> numbers = ((ExtendedContact)contact).getAllNumbers();
        for(Communication com : numbers) {
          // The number that the device sends for the incoming call might not match directly as in Addressbook.
          // It can add extra stuff like + or a prefix. So NSN_MATCH is accepted as well. 
          PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(number, com.getNumber());
          // The first contact in list order wins. For example, "+1 650-253-0000" and
          // "650-253-0000" give NSN_MATCH.
          boolean matched = PhoneNumberUtil.MatchType.EXACT_MATCH.equals(match) || PhoneNumberUtil.MatchType.NSN_MATCH.equals(match);  
          if(matched) {
            return contact;  
          }
        }
      }
    }
    return null;
  }
  
  public ExtendedContact getNonXmppContactByNumber(String number) {
    if(!TextUtils.isEmpty(number)) {
      for(ExtendedContact contact : nonXmppContacts) {
        ArrayList<Communication> numbers = contact.getAllNumbers();
        for(Communication com : numbers) {
          // Only exact string equality counts here, unlike getContactByNumber.
          if(number.equals(com.getNumber())) {
            return contact;
          }
        }
      }
    }
    return null;
  }
  
  public Group getGroupById(int id) {
    return groupMap.get(id);
  }

  public void setContactList(ArrayList<AbstractContact> contactList) {
    // The given list itself is kept, and the id and jid indexes are rebuilt from it.
    this.contactList = contactList;
    
    contactMap = new HashMap<Integer, ExtendedContact>();
    jidMap = new HashMap<String, ArrayList<ExtendedContact>>();
    for(AbstractContact contact : contactList) {
      contactMap.put(contact.getId(), (ExtendedContact)contact);
      handleContactByJid((ExtendedContact)contact);
    }
  }

  public void setGroupList(ArrayList<Group> groupList) {
    this.groupList = groupList;
    // Sorts the caller's list in place.
    Collections.sort(groupList);
    
    groupMap = new HashMap<Integer, Group>();
    for(Group group : groupList) {
      groupMap.put(group.getId(), group);
    }
  }

  public void setFavorites(Group favorites) {
    this.favorites = favorites;
  }

  /**
   * Element name and namespace identify this block in private storage and must match the stored
   * copy.
   */
  @Override
  public String getElementName() {
    return "contact_storage";
  }

  @Override
  public String getNamespace() {
    return "bsft-private-storage";
  }

  @Override
  public String toXML() {
    return ContactStoreWriter.writeAddressbook(this, timestamp);
  }
  
  private int generateTempId() {
    // Post-decrement: the first call returns -10, the next -11.
    return currentTempId--;
  }
  
  private int generatePermanentId() {
    Integer id;
    Random rand = new Random();
    do {    
      // The bound is exclusive, so values run from 0 to 1000000. It retries until the id is unused
      // by both contacts and groups, since they share one id space here.
      id = rand.nextInt(1000001); // From 0 to 1000000
    } while(contactMap.containsKey(id) || groupMap.containsKey(id));
    
    return id;
  }
  
  /**
   * Sort all lists (contacts, favorites, groups and sub-contacts in groups) in the addressbook.
   */
  public void sortContacts() {
    Collections.sort(getContactList());
    Collections.sort(favorites.getContacts());
    
    for(Group group : groupList) {
      Collections.sort(group.getContacts());
    }
  }
  
  /**
   * Status whether the client is allowed to upload the address book.
   * @return true if allowed
   */
  public boolean canUploadAddressBook() {
    // If the addressbook version is > 5 we don't upload the addressbook.
    // Also we only upload the addressbook once the latest one has been downloaded.
    return (version <= CURRENT_SUPPORTED_VERSION) && downloadState == LATEST_DOWNLOAD_STATE;
  }
}
