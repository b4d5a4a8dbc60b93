/*
 * Callback with no arguments, signalled when the communication fragment becomes empty.
 */
package com.belrito.android.common.listener;

public interface CommunicationViewEventListener {
    void onEmptyCommunicationFragment();
}
