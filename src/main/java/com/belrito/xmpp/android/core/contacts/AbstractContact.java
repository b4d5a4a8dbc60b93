package com.belrito.xmpp.android.core.contacts;

/**
 * The common base of the contacts shown in the contact list: roster contacts
 * ({@link com.belrito.android.xmpp.XMPPContact}) and contact store entries
 * ({@link com.belrito.xmpp.android.extended.ExtendedContact}).
 */
public abstract class AbstractContact implements Comparable<Object>
{
    /** The id of a contact that has not been given one yet. */
    protected static final int DEFAULT_ID = -1;

    /**
     * -1 means no id yet, and anything below -1 counts as temporary. So hasDefaultId and isTemp
     * never hold together, and a real id must stay above -1.
     */
    protected int id = DEFAULT_ID;
    protected String name;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean hasDefaultId()
    {
        return id == DEFAULT_ID;
    }

    /**
     * A temporary contact carries an id below the default id until the server confirms it.
     */
    public boolean isTemp()
    {
        return id < DEFAULT_ID;
    }

    public abstract String getDisplayName();

    public abstract String getSipUri();

    public abstract boolean hasSipUri();
}
