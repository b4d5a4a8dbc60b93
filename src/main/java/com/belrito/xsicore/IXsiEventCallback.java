/*
 * Receives event channel lifecycle notices and named events carrying a Variant result.
 */
package com.belrito.xsicore;

import com.belrito.rest.Variant;

public interface IXsiEventCallback {
    void onEventChannelOpened();
    void onEventChannelClosed();
    void onEventChannelOpenFailed();
    void onEventReceived(String eventName, Variant eventResult);
}
