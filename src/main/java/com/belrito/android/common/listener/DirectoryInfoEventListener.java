/*
 * Callback that receives the address string when an email action is clicked.
 */
package com.belrito.android.common.listener;

public interface DirectoryInfoEventListener {
    void onEmailButtonClicked(String address);
}
