/*
 * Models an address-book contact as name fields plus separate lists of Communication entries for
 * each kind of number (work, extension, mobile, home, conference, SIP, other) and a list of
 * lowercased JIDs. Numbers enter through create methods, which build a typed Communication, or add
 * methods, which store the given one. Edit methods change an entry in place after finding it by
 * index or by its current value, and report any miss with EditFailedException. The read methods
 * pick from these lists in fixed fallback orders: getDisplayName gives the label used for sorting,
 * getPriorityNumber gives the dial target and SIP URI, and getAllNumbers gives a combined list.
 * Equality and hashing use only the inherited id.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;

public class ExtendedContact extends AbstractContact
{
    /**
     * Each number list is created empty in the constructor and never reassigned, so its getter
     * never returns null. The getters hand out the live list, so callers that add or remove
     * through them change this contact directly.
     */
    private ArrayList<Communication> sipPhoneList;
    private ArrayList<Communication> homePhoneList;
    private ArrayList<Communication> confNumberList;
    private ArrayList<Communication> workPhoneList;
    private ArrayList<Communication> mobilePhoneList;
    private ArrayList<Communication> extNumberList;
    private ArrayList<Communication> otherNumberList;
    /**
     * These single-valued entries stay null until their setters are called.
     */
    private Communication            pager;
    private Communication            bwUserId;
    private Communication            yahooId;

    /**
     * Entries added through addJid and editJid are lowercased, but getJidList returns the live
     * list, so anything added through it skips that step.
     */
    private ArrayList<String>        jidList;

    private String                   type;

    private String                   firstName;
    private String                   lastName;
    private String                   defaultNumber;
    private String                   email;
    private String                   web;
    private Address                  address;

    /**
     * Set to false in the constructor; isFavourite relies on the Java default, which is also
     * false.
     */
    private boolean                  isActive;
    private boolean                  isFavourite;

    public static final String       CONTACT_TYPE_CONFERENCE = "conference";

    // The Title of the contact
    private String                   title;
    // The First name of the contact
    private String                   hgFirstName;
    // The Last name of the contact
    private String                   hgLastName;
    // The Group to which the contact is belonging
    private String                   groupId;
    // The Department of the contact
    private String                   department;

    // --------------------
    // Constructors
    // --------------------
    public ExtendedContact()
    {
        sipPhoneList = new ArrayList<Communication>();
        homePhoneList = new ArrayList<Communication>();
        confNumberList = new ArrayList<Communication>();
        workPhoneList = new ArrayList<Communication>();
        mobilePhoneList = new ArrayList<Communication>();
        extNumberList = new ArrayList<Communication>();
        otherNumberList = new ArrayList<Communication>();

        isActive = false;
        jidList = new ArrayList<String>();
    }

    // -------------------
    // Methods
    // -------------------
    @Override
    public String getDisplayName()
    {
        // Falls back in this order: the inherited name, then first and last name joined by one
        // space, then last name alone, then the first JID, the first conference number and the
        // first home number, and finally an empty string; TextUtils.isEmpty treats null and empty
        // alike. For example, an empty name with firstName "Ann" and a null lastName gives "Ann".
        // Work, extension, mobile, SIP and other numbers are never used here.
        String displayName = "";
        if(!TextUtils.isEmpty(this.name))
        {
            displayName = this.name;
        }
        else if (!TextUtils.isEmpty(this.firstName))
        {
            if(!TextUtils.isEmpty(this.lastName))
            {
                displayName = this.firstName + " " + this.lastName;
            }
            else
            {
                displayName = this.firstName;
            }
        }
        else if(!TextUtils.isEmpty(this.lastName))
        {
            displayName = this.lastName;
        }
        else if(!this.jidList.isEmpty())
        {
            displayName = this.jidList.get(0);
        }
        else if(!this.confNumberList.isEmpty())
        {
            // display the address for conference contacts without name.
            displayName = this.confNumberList.get(0).getNumber();
        }
        else if (!this.homePhoneList.isEmpty())
        {
            displayName = this.homePhoneList.get(0).getNumber();
        }
        return displayName;
    }

    public String getFirstName()
    {
        return this.firstName;
    }

    public String getLastName()
    {
        return this.lastName;
    }

    public String getEmail()
    {
        return this.email;
    }

    public String getWeb()
    {
        return this.web;
    }

    public Address getAddress()
    {
        return this.address;
    }

    public String getDefaultNumber()
    {
        return this.defaultNumber;
    }

    public String getPriorityNumber()
    {
        // Takes the first entry of the first non-empty source, in the order default number, work,
        // extension, mobile, home, conference, SIP, and returns an empty string when none exists.
        // Conference entries are read through getNumberToBeDialed rather than getNumber. For
        // example, with no default number and a work list [A, B], the result is A.
        String number = "";
        if(!TextUtils.isEmpty(this.defaultNumber))
        {
            number = this.defaultNumber;
        }
        else if(!this.workPhoneList.isEmpty())
        {
            number = this.workPhoneList.get(0).getNumber();
        }
        else if(!this.extNumberList.isEmpty())
        {
            number = this.extNumberList.get(0).getNumber();
        }
        else if(!this.mobilePhoneList.isEmpty())
        {
            number = this.mobilePhoneList.get(0).getNumber();
        }
        else if(!this.homePhoneList.isEmpty())
        {
            number = this.homePhoneList.get(0).getNumber();
        }
        else if(!this.confNumberList.isEmpty())
        {
            number = this.confNumberList.get(0).getNumberToBeDialed();
        }
        else if(!this.sipPhoneList.isEmpty())
        {
            number = this.sipPhoneList.get(0).getNumber();
        }
        return number;
    }

    public boolean hasDefaultNumber()
    {
        // A null default number and an empty one both count as absent, the same test
        // getPriorityNumber applies.
        boolean hasNumber = false;
        if(!TextUtils.isEmpty(this.defaultNumber))
        {
            hasNumber = true;
        }
        return hasNumber;
    }

    public void setFirstName(String fName)
    {
        this.firstName = fName;
    }

    public void setLastName(String lName)
    {
        this.lastName = lName;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setWeb(String web)
    {
        this.web = web;
    }

    public void setAddress(Address address)
    {
        this.address = address;
    }

    public void setDefaultNumber(String defaultNumber)
    {
        this.defaultNumber = defaultNumber;
    }

    public ArrayList<Communication> getWorkPhoneList()
    {
        return this.workPhoneList;
    }

    public ArrayList<Communication> getSipPhoneList()
    {
        return this.sipPhoneList;
    }

    public ArrayList<Communication> getHomePhoneList()
    {
        return this.homePhoneList;
    }

    public ArrayList<Communication> getMobilePhoneList()
    {
        return this.mobilePhoneList;
    }

    public ArrayList<Communication> getConfNumberList()
    {
        return this.confNumberList;
    }

    public ArrayList<Communication> getExtNumberList()
    {
        return this.extNumberList;
    }

    public ArrayList<Communication> getOtherNumberList()
    {
        return this.otherNumberList;
    }

    public ArrayList<String> getJidList()
    {
        return this.jidList;
    }

    /**
     * The by-position edit methods change the stored entry in place and never resize the list. An
     * index out of range, or any other exception from the lookup or the setter, comes out as
     * EditFailedException.
     */
    public void editWorkPhone(int pos, String newNumber) throws EditFailedException
    {
        try
        {
            workPhoneList.get(pos).setNumber(newNumber);
        }
        catch (Exception e)
        {
            throw new EditFailedException();
        }
    }

    public void editSipPhone(int pos, String newNumber) throws EditFailedException
    {
        try
        {
            sipPhoneList.get(pos).setNumber(newNumber);
        }
        catch (Exception e)
        {
            throw new EditFailedException();
        }
    }

    public void editHomePhone(int pos, String newNumber) throws EditFailedException
    {
        try
        {
            homePhoneList.get(pos).setNumber(newNumber);
        }
        catch (Exception e)
        {
            throw new EditFailedException();
        }
    }

    public void editMobilePhone(int pos, String newNumber) throws EditFailedException
    {
        try
        {
            mobilePhoneList.get(pos).setNumber(newNumber);
        }
        catch (Exception e)
        {
            throw new EditFailedException();
        }
    }

    public void editExtPhone(int pos, String newNumber) throws EditFailedException
    {
        try
        {
            extNumberList.get(pos).setNumber(newNumber);
        }
        catch (Exception e)
        {
            throw new EditFailedException();
        }
    }

    public void editOtherPhone(int pos, String newNumber) throws EditFailedException
    {
        try
        {
            otherNumberList.get(pos).setNumber(newNumber);
        }
        catch (Exception e)
        {
            throw new EditFailedException();
        }
    }

    public void editConfNumber(int pos, Communication newNumber) throws EditFailedException
    {
        try
        {
            // Passes the whole replacement to setConferenceNumber on the stored entry instead of
            // swapping the list element, so the list keeps the same object.
            confNumberList.get(pos).setConferenceNumber(newNumber);
        }
        catch (Exception e)
        {
            throw new EditFailedException();
        }
    }

    public void editJid(int pos, String newJid) throws EditFailedException
    {
        try
        {
            // Stores the new JID lowercased; a null newJid throws inside the try block and so also
            // comes out as EditFailedException.
            jidList.set(pos, newJid.toLowerCase());
        }
        catch (Exception e)
        {
            throw new EditFailedException();
        }
    }

    /**
     * The by-value edit methods reject a null or empty old number at once. They then change only
     * the first entry whose number equals it exactly, case included, and fail if none matches. For
     * example, with [111, 222, 111] and old number 111, only index 0 changes.
     */
    public void editWorkPhone(String oldNumber, String newNumber) throws EditFailedException
    {
        if (TextUtils.isEmpty(oldNumber))
        {
            throw new EditFailedException();
        }
        for (int i = 0; i < workPhoneList.size(); i++)
        {
            if (oldNumber.equals(workPhoneList.get(i).getNumber()))
            {
                workPhoneList.get(i).setNumber(newNumber);
                return;
            }
        }
        throw new EditFailedException();
    }

    public void editSipPhone(String oldNumber, String newNumber) throws EditFailedException
    {
        if (TextUtils.isEmpty(oldNumber))
        {
            throw new EditFailedException();
        }
        for (int i = 0; i < sipPhoneList.size(); i++)
        {
            if (oldNumber.equals(sipPhoneList.get(i).getNumber()))
            {
                sipPhoneList.get(i).setNumber(newNumber);
                return;
            }
        }
        throw new EditFailedException();
    }

    public void edithomePhone(String oldNumber, String newNumber) throws EditFailedException
    {
        if (TextUtils.isEmpty(oldNumber))
        {
            throw new EditFailedException();
        }
        for (int i = 0; i < homePhoneList.size(); i++)
        {
            if (oldNumber.equals(homePhoneList.get(i).getNumber()))
            {
                homePhoneList.get(i).setNumber(newNumber);
                return;
            }
        }
        throw new EditFailedException();
    }

    public void editMobilePhone(String oldNumber, String newNumber) throws EditFailedException
    {
        if (TextUtils.isEmpty(oldNumber))
        {
            throw new EditFailedException();
        }
        for (int i = 0; i < mobilePhoneList.size(); i++)
        {
            if (oldNumber.equals(mobilePhoneList.get(i).getNumber()))
            {
                mobilePhoneList.get(i).setNumber(newNumber);
                return;
            }
        }
        throw new EditFailedException();
    }

    public void editExtPhone(String oldNumber, String newNumber) throws EditFailedException
    {
        if (TextUtils.isEmpty(oldNumber))
        {
            throw new EditFailedException();
        }
        for (int i = 0; i < extNumberList.size(); i++)
        {
            if (oldNumber.equals(extNumberList.get(i).getNumber()))
            {
                extNumberList.get(i).setNumber(newNumber);
                return;
            }
        }
        throw new EditFailedException();
    }

    public void editOtherPhone(String oldNumber, String newNumber) throws EditFailedException
    {
        if (TextUtils.isEmpty(oldNumber))
        {
            throw new EditFailedException();
        }
        for (int i = 0; i < otherNumberList.size(); i++)
        {
            if (oldNumber.equals(otherNumberList.get(i).getNumber()))
            {
                otherNumberList.get(i).setNumber(newNumber);
                return;
            }
        }
        throw new EditFailedException();
    }

    public void editConfNumber(Communication oldNumber, Communication newNumber) throws EditFailedException
    {
        // Entries are matched with Communication.equals, and only the first match is updated
        // through setConferenceNumber.
        if (oldNumber == null)
        {
            throw new EditFailedException();
        }
        for (int i = 0; i < confNumberList.size(); i++)
        {
            if (oldNumber.equals(confNumberList.get(i)))
            {
                confNumberList.get(i).setConferenceNumber(newNumber);
                return;
            }
        }
        throw new EditFailedException();
    }

    public void editJid(String oldJid, String newJid) throws EditFailedException
    {
        // The lookup ignores case, so "User@Host" finds a stored "user@host"; the replacement is
        // stored lowercased, like the JIDs from addJid.
        if (TextUtils.isEmpty(oldJid))
        {
            throw new EditFailedException();
        }
        for (int i = 0; i < jidList.size(); i++)
        {
            if (oldJid.equalsIgnoreCase(jidList.get(i)))
            {
                jidList.set(i, newJid.toLowerCase());
                return;
            }
        }
        throw new EditFailedException();
    }

    public void createWorkPhone(String workPhone)
    {
        // Each create method builds a new Communication, tags it with a fixed type string for its
        // list and appends it without checking for duplicates, so the same number can appear
        // twice.
        Communication newPhone = new Communication();
        newPhone.setType("work_phone");
        newPhone.setNumber(workPhone);
        this.workPhoneList.add(newPhone);
    }

    public void createSipPhone(String sipPhone)
    {
        Communication newPhone = new Communication();
        newPhone.setType("sip");
        newPhone.setNumber(sipPhone);
        this.sipPhoneList.add(newPhone);
    }

    public void createHomePhone(String homePhone)
    {
        Communication newPhone = new Communication();
        newPhone.setType("home_phone");
        newPhone.setNumber(homePhone);
        this.homePhoneList.add(newPhone);
    }

    public void createMobilePhone(String mobilePhone)
    {
        Communication newPhone = new Communication();
        newPhone.setType("mobile_phone");
        newPhone.setNumber(mobilePhone);
        this.mobilePhoneList.add(newPhone);
    }

    /**
     * Only the conference variant stores the two PINs alongside the number.
     */
    public void createConfNumber(String confNumber, String pinOne, String pinTwo)
    {
        Communication newPhone = new Communication();
        newPhone.setType("conference_number");
        newPhone.setNumber(confNumber);
        newPhone.setPinOne(pinOne);
        newPhone.setPinTwo(pinTwo);
        this.confNumberList.add(newPhone);
    }

    public void createExtension(String extension)
    {
        Communication newPhone = new Communication();
        newPhone.setType("extension_number");
        newPhone.setNumber(extension);
        this.extNumberList.add(newPhone);
    }

    /**
     * The add methods append the caller's own Communication object without setting its type or
     * checking for duplicates, so later edits through this contact change that same object.
     */
    public void addWorkPhone(Communication workPhone)
    {
        this.workPhoneList.add(workPhone);
    }

    public void addSipPhone(Communication sipPhone)
    {
        this.sipPhoneList.add(sipPhone);
    }

    public void addHomePhone(Communication homePhone)
    {
        this.homePhoneList.add(homePhone);
    }

    public void addMobilePhone(Communication mobilePhone)
    {
        this.mobilePhoneList.add(mobilePhone);
    }

    public void addConfNumber(Communication confNumber)
    {
        confNumberList.add(confNumber);
    }

    public void addExtPhone(Communication extPhone)
    {
        this.extNumberList.add(extPhone);
    }

    public void addOtherPhone(Communication otherPhone)
    {
        this.otherNumberList.add(otherPhone);
    }

    public void addJid(String jid)
    {
        // Lowercases before storing, so a null jid throws NullPointerException.
        this.jidList.add(jid.toLowerCase());
    }

    public void setFavorite(boolean isFav)
    {
        this.isFavourite = isFav;
    }

    public boolean isFavorite()
    {
        return isFavourite;
    }

    public void setActive(boolean isActive)
    {
        this.isActive = isActive;
    }

    public boolean isActive()
    {
        return this.isActive;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getHgFirstName()
    {
        return hgFirstName;
    }

    public void setHgFirstName(String hgFirstName)
    {
        this.hgFirstName = hgFirstName;
    }

    public String getHgLastName()
    {
        return hgLastName;
    }

    public void setHgLastName(String hgLastName)
    {
        this.hgLastName = hgLastName;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    public String getDepartment()
    {
        return department;
    }

    public void setDepartment(String department)
    {
        this.department = department;
    }

    public Communication getBwUserId()
    {
        return bwUserId;
    }

    public void setBwUserId(Communication bwUserId)
    {
        this.bwUserId = bwUserId;
    }

    public Communication getYahooId()
    {
        return yahooId;
    }

    public void setYahooId(Communication yahooId)
    {
        this.yahooId = yahooId;
    }

    public Communication getPager()
    {
        return pager;
    }

    public void setPager(Communication pager)
    {
        this.pager = pager;
    }

    @Override
    public int compareTo(Object another)
    {
        // An argument that is not an ExtendedContact, null included, gets 1, which places this
        // contact after it.
        int result = 1;
        if (another instanceof ExtendedContact)
        {
            ExtendedContact otherContact = (ExtendedContact) another;
            // Case-insensitive order first, case-sensitive as tie-breaker.
            String lhs = this.getDisplayName();
            String rhs = otherContact.getDisplayName();
            result = lhs.compareToIgnoreCase(rhs);
            // For example, "alice" and "Alice" tie when case is ignored; compareTo then gives 'a'
            // (97) minus 'A' (65) = 32, so "Alice" sorts first.
            if (result == 0)
            {
                result = lhs.compareTo(rhs);
            }
        }
        return result;
    }

    /**
     * This method is to validate whether the contact is valid for displaying in the contact list
     * @return - true/false
     */
    private boolean isAvailableContact()
    {
        // A contact with no JIDs is always available; one with JIDs is available only while marked
        // active.
        return this.getJidList().isEmpty() ? true : this.isActive;
    }

    @Override
    public boolean equals(Object o)
    {
        // Contacts with the same inherited id are equal whatever their names or numbers hold.
        // hashCode is built from that same id, so equal contacts hash alike.
        boolean equals = true;
        if (this == o)
        {
            equals = true;
        }
        else if (!(o instanceof ExtendedContact))
        {
            equals = false;
        }
        else
        {
            ExtendedContact c = (ExtendedContact) o;
            if (this.id != c.id)
            {
                equals = false;
            }
        }
        return equals;
    }

    @Override
    public int hashCode()
    {
        // For example, id 4 gives (11 + 4) * 11 = 165.
        return (11 + this.id) * 11;
    }

    @Override
    public boolean hasSipUri()
    {
        // True as soon as one SIP entry exists.
        return !sipPhoneList.isEmpty();
    }

    @Override
    public String getSipUri()
    {
        // Returns getPriorityNumber, which ranks the default, work, extension, mobile, home and
        // conference numbers ahead of the SIP list, so the result can be a non-SIP number.
        return getPriorityNumber();
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public ArrayList<Communication> getAllNumbers()
    {
        // Builds a new list on each call, in the order work, extension, mobile, conference, home.
        // SIP entries are added only when all of those lists are empty, and otherNumberList is
        // never included. The elements are the contact's own Communication objects, so editing one
        // through this list changes the contact.
        ArrayList<Communication> allNumbersList = new ArrayList<Communication>();
        allNumbersList.addAll(workPhoneList);
        allNumbersList.addAll(extNumberList);
        allNumbersList.addAll(mobilePhoneList);
        allNumbersList.addAll(confNumberList);
        allNumbersList.addAll(homePhoneList);
        if (allNumbersList.size() == 0)
        {
            allNumbersList.addAll(sipPhoneList);
        }
        return allNumbersList;
    }
}
