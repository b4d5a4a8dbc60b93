/*
 * Receives ratio updates and state changes per screen-sharing room.
 */
package com.belrito.uss;

public interface IUssCallbacksListener {
    public void onRatioUpdated(double ratio, String room);
    public void onStateChanged(int state, int statusCode, String room);
}
