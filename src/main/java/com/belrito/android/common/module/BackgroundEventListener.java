/*
 * Callback signalling that a queued background event can now be shown.
 */
package com.belrito.android.common.module;

public interface BackgroundEventListener {
    public void onNewEvent();
}
