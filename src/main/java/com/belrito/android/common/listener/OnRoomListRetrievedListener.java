package com.belrito.android.common.listener;

/**
 * Listener to receive room list retrieved event
 */

public interface OnRoomListRetrievedListener {

    /**
     * The room list and the own room id are reported as separate events.
     */
    void onRoomListRetrieved();

    void onOwnRoomIdRetrieved();
}
