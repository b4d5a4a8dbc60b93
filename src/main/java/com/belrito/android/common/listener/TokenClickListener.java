/*
 * Callback with no arguments, raised when a token is clicked.
 */
package com.belrito.android.common.listener;

public interface TokenClickListener {
    void onTokenClicked();
}
