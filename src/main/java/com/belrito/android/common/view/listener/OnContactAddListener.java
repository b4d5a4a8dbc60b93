package com.belrito.android.common.view.listener;

/**
 * Callback interface notified once a contact has been added successfully.
 */
public interface OnContactAddListener {

    /**
     * Callback when the contact was added successfully.
     */
    void onContactSuccessfullyAdded();
}
