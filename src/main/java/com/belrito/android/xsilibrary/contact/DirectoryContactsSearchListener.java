package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * DirectoryContactsSearchListener is the interface for handling events when the search inside the
 * groups and enterprise directory is completed.
 */
public interface DirectoryContactsSearchListener {
    /**
     * Handles the "completed" event.
     * 
     * @param response The list with the results
     * @param criteria The criteria of the search
     */
    public void onSearchCompleted(ArrayList<ContactInfo> response, String criteria);

    /**
     * Handles the "failed" event.
     * 
     * @param ex The {@link XsiException} instance
     */
    public void onSearchFailed(XsiException ex);
}
