/*
 * Holds a named group of contacts with an int id and a sort position. The id -1 is the default,
 * -101 marks a new group, and any id below -1 marks a temporary one. Sorting uses only the order
 * value, while equals and hashCode compare name, id and contact contents. Two groups can therefore
 * compare as 0 and still be unequal.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;
import java.util.List;

public class Group implements Comparable<Object>
{
    // --------------------
    // Constants
    // --------------------
    public static final int NEW_GROUP_ID = -101;
    private static final int DEFAULT_ID = -1;
    public static final int DEFAULT_ORDER = -1;
    // --------------------
    // Attributes
    // --------------------
    protected int id;
    protected String name;
    private int order;
    /**
     * Starts as an empty list. setContacts stores the caller's own list, so addContact,
     * removeContact and getContacts then act on that same list.
     */
    private List<AbstractContact> contacts;

    // -------------------
    // Constructors
    // -------------------
    public Group()
    {
        this.id = DEFAULT_ID;
        this.name = "";
        this.order = DEFAULT_ORDER;
        this.contacts = new ArrayList<AbstractContact>();
    }

    // -------------------
    // Methods
    // -------------------
    public void setContacts(List<AbstractContact> contacts)
    {
        this.contacts = contacts;
    }

    public void addContact(AbstractContact contact)
    {
        this.contacts.add(contact);
    }

    public void removeContact(AbstractContact contact)
    {
        this.contacts.remove(contact);
    }

    public List<AbstractContact> getContacts()
    {
        return this.contacts;
    }

    public int getOrder()
    {
        return this.order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void setId(int Id)
    {
        this.id = Id;
    }

    public int getId()
    {
        return id;
    }

    public boolean hasDefaultId()
    {
        return id == DEFAULT_ID;
    }
    
    public boolean isNewGroup()
    {
        return id == NEW_GROUP_ID;
    }

    public boolean isTemp()
    {
        // Any id below -1 counts, so a group with NEW_GROUP_ID (-101) is also temporary, while the
        // default -1 is not.
        return id < DEFAULT_ID;
    }

    @Override
    public int compareTo(Object another)
    {
        // A non-Group argument gets 1; otherwise groups sort by ascending order, so orders 2 and 5
        // give -1.
        int result = 1;
        if (another instanceof Group)
        {
            Group otherGroup = (Group) another;
            result = 0;
            if (this.order > otherGroup.order)
            {
                result = 1;
            }
            else if (this.order < otherGroup.order)
            {
                result = -1;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean equals = true;
        if (this == o)
        {
            equals = true;
        }
        else if (!(o instanceof Group))
        {
            equals = false;
        }
        else
        {
            Group g = (Group) o;
            boolean equalContactList = this.isContactListEqual(g.getContacts());
            // Names are compared through isFieldEqual, which treats null and empty names as equal.
            if (!this.isFieldEqual(this.name, g.name) || this.id != g.id
                    || !equalContactList)
            {
                equals = false;
            }
        }
        return equals;
    }

    private boolean isContactListEqual(List<AbstractContact> contactList)
    {
        // Apart from size, order and repeats are not checked. For example, [a, a, b] and [a, b, b]
        // count as equal, since both have size 3 and the second holds every element of the first.
        return contactList.size() == this.contacts.size()
                && contactList.containsAll(this.contacts);

    }

    @Override
    public int hashCode()
    {
        // Summing the contact hashes makes the result independent of contact order, which matches
        // isContactListEqual. For example, with name hash h, id 5 and no contacts, the result is
        // 13 * (169 + h) + 5.
        int result = 13 * (13 * 13 + this.name.hashCode()) + this.id;
        for (AbstractContact contact : this.contacts)
        {
            result += contact.hashCode();
        }
        return result;
    }

    private boolean isFieldEqual(String field1, String field2)
    {
        return ((TextUtils.isEmpty(field1) && TextUtils.isEmpty(field2)) || ((!TextUtils
                .isEmpty(field1)) && (field1.equals(field2))));
    }
}
