package com.belrito.android.common.listener;

/**
 * Listener for new contact launch events
 */

public interface AddNewContactListener {
    /**
     * Called to start creating a new contact for the given number.
     */
    void onAddContact(String number);
}
