/*
 * Callback that passes the single AbstractContact whose details changed to the handler.
 */
package com.belrito.android.common.listener;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Contact change listener.
 */
public interface OnContactChangedEventListener {
    void onContactChanged(AbstractContact contact);
}
