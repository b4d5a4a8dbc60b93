/*
 * Callbacks with no arguments for a spinner opening and closing.
 */
package com.belrito.android.common.listener;

public interface OnSpinnerEventsListener {

    void onSpinnerOpened();

    void onSpinnerClosed();

}
