/*
 * Keeps enterprise and local contact lists, a merged and sorted list of both, and a record count
 * stored apart from any list size. Only setLocalContacts and setEnterpriseContacts rebuild the
 * merged list. The add and clear methods change their own list alone, so allContacts stays stale
 * until one of those setters runs, and every getter hands out the live list.
 */
package com.belrito.android.xsilibrary.core;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactsData {

	private ArrayList<ContactInfo> enterpriseContacts;
	private ArrayList<ContactInfo> localContacts;
	private ArrayList<ContactInfo> allContacts;
	private int totalAvailableRecords;

	public ContactsData() {
		enterpriseContacts = new ArrayList<ContactInfo>();
		localContacts = new ArrayList<ContactInfo>();
		allContacts = new ArrayList<ContactInfo>();
		totalAvailableRecords = 0;
	}

	public void clearEnterpriseContacts() {
		enterpriseContacts.clear();
	}

	public ArrayList<ContactInfo> getEnterpriseContacts() {
		return enterpriseContacts;
	}

	public int getTotalAvailableRecords() {
		return totalAvailableRecords;
	}

	public void addEnterpriseContacts(ArrayList<ContactInfo> contacts) {
		enterpriseContacts.addAll(contacts);
	}

	public void setTotalAvailableRecords(int totalAvailableRecords) {
		this.totalAvailableRecords = totalAvailableRecords;
	}

	/**
	 * Tags the contact as enterprise with type 1 before adding it, whereas addEnterpriseContacts
	 * adds a batch without setting any type.
	 */
	public void addEnterpriseContact(ContactInfo contact) {
		contact.setType(1);
		enterpriseContacts.add(contact);
	}

	public void addLocalContact(ContactInfo contact) {
		contact.setType(2);
		localContacts.add(contact);
	}

	public ArrayList<ContactInfo> getLocalContacts() {
		return localContacts;
	}

	public ArrayList<ContactInfo> getAllContacts() {
		return allContacts;
	}

	/**
	 * The passed list is kept and sorted in place, so the caller sees its order change.
	 */
	public void setLocalContacts(ArrayList<ContactInfo> contacts) {
		localContacts = contacts;
		sortLocalContacts();
		generateAllContacts();
	}

	/**
	 * Unlike the local list, the enterprise list keeps its given order, and only the merged list
	 * is sorted.
	 */
	public void setEnterpriseContacts(ArrayList<ContactInfo> entContacts) {
		enterpriseContacts = entContacts;
		generateAllContacts();
	}

	/**
	 * Builds a new list on each call, so a reference taken earlier from getAllContacts keeps the
	 * old contents.
	 */
	private void generateAllContacts() {
		allContacts = new ArrayList<ContactInfo>();
		allContacts.addAll(enterpriseContacts);
		allContacts.addAll(localContacts);
		sortAllContacts();
	}

	private void sortAllContacts() {
		sortContacts(allContacts);
	}

	public void sortEntContacts() {
		sortContacts(enterpriseContacts);
	}

	public void sortLocalContacts() {
		sortContacts(localContacts);
	}

	private void sortContacts(ArrayList<ContactInfo> contacts) {
		Collections.sort(contacts, new Comparator<ContactInfo>() {
			@Override
			public int compare(ContactInfo contact1, ContactInfo contact2) {
				return (contact1 != null && contact2 != null) ? contact1
						.compareTo(contact2) : -1;
			}
		});
	}
}
