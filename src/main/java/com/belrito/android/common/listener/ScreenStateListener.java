package com.belrito.android.common.listener;

/**
 * Screen state listener interface.
 */
public interface ScreenStateListener {

    /**
     * Screen off listener.
     */
    void onScreenOff();

    /**
     * Screen on listener.
     */
    void onScreenOn();

}
