/*
 * Callback contract for XMPP connection lifecycle events, with one method per event, from
 * connecting through loss and reconnection to an unauthorised login.
 */
package com.belrito.android.common.connection;

public interface XMPPConnectionListener
{
	public void onXMPPConnectionFailed();
	public void onXMPPConnected();
	public void onXMPPDisconnected();
	public void onXMPPConnectionLost();
	public void onXMPPReconnected();
	public void onXMPPConnectionUnauthorised();
}
