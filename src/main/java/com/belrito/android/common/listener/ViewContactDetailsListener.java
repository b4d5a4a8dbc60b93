package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Listener that handles contact card view launch events
 */

public interface ViewContactDetailsListener {
    /**
     * Roster contacts and directory contacts use different types, so each has its own method.
     */
    void viewContactDetail(AbstractContact contact);

    void viewDirectoryContactDetail(ContactInfo contact);
}
