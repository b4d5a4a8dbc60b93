/*
 * Callback contract for receiving a MyRoomCallBridge after it changes.
 */
package com.belrito.xmpp.android.callbridge;

public interface MyRoomCallBridgeChangeListener {
     public void onMyRoomCallBridgeChanged(MyRoomCallBridge myRoom);
}
