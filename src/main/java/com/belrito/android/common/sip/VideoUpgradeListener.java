package com.belrito.android.common.sip;

/**
 * Callback interface for receiving click notifications of an incoming video
 * upgrade request to accept or deny.
 */
public interface VideoUpgradeListener {

    /**
     * Accept the video upgrade.
     */
    void acceptVideoUpgrade();

    /**
     * Reject the video upgrade.
     */
    void rejectVideoUpgrade();

}
