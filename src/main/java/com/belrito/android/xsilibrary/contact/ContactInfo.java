package com.belrito.android.xsilibrary.contact;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * ContactInfo is one entry of a directory (the enterprise, group or personal
 * directory of the XSI server) or of the phone's own address book.
 */
public class ContactInfo implements Serializable, Comparable<ContactInfo> {

	/**
	 * Changing this makes instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 6020442914815733071L;

	/** An entry of the XSI directory. */
	private static final int TYPE_DIRECTORY = 1;

	/** An entry of the phone's address book. */
	private static final int TYPE_LOCAL = 2;

	/* Phone types, as android.provider.ContactsContract.CommonDataKinds.Phone names them */
	private static final int PHONE_TYPE_MOBILE = 2;
	private static final int PHONE_TYPE_WORK = 3;

	/**
	 * Stays 0 until setType, so the entry is neither directory nor local.
	 */
	private int type;

	private String id;
	private String displayName;
	private String firstName;
	private String lastName;
	private String hgFirstName;
	private String hgLastName;
	private String number;
	private String extension;
	private String mobile;
	private String pager;
	private String emailAddress;
	private String yahooId;
	private String impId;
	private String title;
	private String department;
	private String groupId;
	private String bridgeId;
	private String roomId;

	private UCPhoneNumber localNumber;
	private ArrayList<String> emailAddressList;

	public void setType(int type) {
		this.type = type;
	}

	public boolean isDirectory() {
		return type == TYPE_DIRECTORY;
	}

	public boolean isLocal() {
		return type == TYPE_LOCAL;
	}

	/**
	 * @return the user id of a directory entry.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the name to show: the one set, or else the first and last name.
	 */
	public String getDisplayName() {
		// Never null. First "Ann" and last "Lee" give "Ann Lee", only "Lee" gives "Lee", and
		// neither gives "".
		if (!TextUtils.isEmpty(displayName)) {
			return displayName;
		}
		StringBuilder name = new StringBuilder();
		if (!TextUtils.isEmpty(firstName)) {
			name.append(firstName);
		}
		if (!TextUtils.isEmpty(lastName)) {
			if (name.length() > 0) {
				name.append(' ');
			}
			name.append(lastName);
		}
		return name.toString();
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return the first name in Hiragana.
	 */
	public String getHgFirstName() {
		return hgFirstName;
	}

	public void setHgFirstName(String hgFirstName) {
		this.hgFirstName = hgFirstName;
	}

	/**
	 * @return the last name in Hiragana.
	 */
	public String getHgLastName() {
		return hgLastName;
	}

	public void setHgLastName(String hgLastName) {
		this.hgLastName = hgLastName;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPager() {
		return pager;
	}

	public void setPager(String pager) {
		this.pager = pager;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getYahooId() {
		return yahooId;
	}

	public void setYahooId(String yahooId) {
		this.yahooId = yahooId;
	}

	/**
	 * @return the chat (IM&amp;P) id of a directory entry.
	 */
	public String getImpId() {
		return impId;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * @return the id of the user's collaborate (UVS) bridge.
	 */
	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	/**
	 * @return the id of the user's own collaborate (UVS) room.
	 */
	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	/**
	 * @return the number of an address-book entry.
	 */
	public UCPhoneNumber getLocalNumber() {
		return localNumber;
	}

	public void setLocalNumber(UCPhoneNumber localNumber) {
		this.localNumber = localNumber;
	}

	public ArrayList<String> getEmailAddressList() {
		return emailAddressList;
	}

	public void setEmailAddressList(ArrayList<String> emailAddressList) {
		this.emailAddressList = emailAddressList;
	}

	/**
	 * @return the number to call: the address-book number, or else the directory
	 *         entry's number, extension or mobile, the first that is set.
	 */
	public String getDefaultNumber() {
		return getDefaultUCNumber().getNumber();
	}

	/**
	 * @return the number to call with its type, see {@link #getDefaultNumber()}.
	 */
	public UCPhoneNumber getDefaultUCNumber() {
		// The address-book number wins even when directory fields are set. After it come number,
		// extension and mobile; number and extension are both typed work.
		if (localNumber != null) {
			return localNumber;
		}
		if (!TextUtils.isEmpty(number)) {
			return new UCPhoneNumber(number, PHONE_TYPE_WORK, null);
		}
		if (!TextUtils.isEmpty(extension)) {
			return new UCPhoneNumber(extension, PHONE_TYPE_WORK, null);
		}
		if (!TextUtils.isEmpty(mobile)) {
			return new UCPhoneNumber(mobile, PHONE_TYPE_MOBILE, null);
		}
		return new UCPhoneNumber();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ContactInfo)) {
			return false;
		}
		ContactInfo other = (ContactInfo) o;
		// Equal when type, id and display name match, with null and empty counting as the same.
		return type == other.type && isFieldEqual(id, other.id)
				&& isFieldEqual(getDisplayName(), other.getDisplayName());
	}

	private boolean isFieldEqual(String thisField, String otherField) {
		// Example: null and "" are equal, but "" and "x" are not.
		return (TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField))
				|| (!TextUtils.isEmpty(thisField) && thisField.equals(otherField));
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 37 * result + type;
		// A null id hashes to 0, the same as "", which keeps hashCode in line with equals.
		result = 37 * result + (id == null ? 0 : id.hashCode());
		// getDisplayName never returns null, so this cannot throw.
		result = 37 * result + getDisplayName().hashCode();
		return result;
	}

	/**
	 * Orders contacts by their display name, ignoring case.
	 */
	@Override
	public int compareTo(ContactInfo another) {
		// A result of 0 does not mean equals. Names differing only in case, or contacts of another
		// type or id, compare as 0, so a sorted set or map would merge them.
		return getDisplayName().compareToIgnoreCase(another.getDisplayName());
	}
}
