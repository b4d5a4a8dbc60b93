/*
 * Callbacks with no arguments for the address book finishing its load and for general changes to
 * contact data.
 */
package com.belrito.android.common.listener;

public interface OnContactDataChangedEventListener {

    void onAddressBookLoaded();

    void onContactDataChanged();
}
