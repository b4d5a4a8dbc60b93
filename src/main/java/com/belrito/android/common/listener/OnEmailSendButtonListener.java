/*
 * Declares the same method signature as DirectoryInfoEventListener, so one implementation can
 * serve both interfaces.
 */
package com.belrito.android.common.listener;

public interface OnEmailSendButtonListener {
    void onEmailButtonClicked(String address);
}
