/*
 * Callback with no arguments, signalling that existing XSI calls are present.
 */
package com.belrito.android.common.listener;

public interface TriggerXsiCallControlUiListener {
    void onExistingXsiCalls();
}
