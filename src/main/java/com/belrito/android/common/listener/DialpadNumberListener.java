package com.belrito.android.common.listener;

/**
 * Dialpad number change notifier
 */
public interface DialpadNumberListener {

    /**
     * Called with the dialpad number each time it is updated.
     */
    void onDialpadNumberUpdated(String number);
}
