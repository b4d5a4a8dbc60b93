package com.belrito.android.common.listener;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Listener to handle contact list change events
 */
public interface ContactListListener {
    /**
     * Receives the contact that was removed from the contact list.
     */
    void onContactRemoved(AbstractContact contact);
}
