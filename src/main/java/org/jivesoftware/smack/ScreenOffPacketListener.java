/*
 * Declares four no-argument callbacks around receiving and sending packets; no packet data is
 * passed to them.
 */
package org.jivesoftware.smack;

public interface ScreenOffPacketListener 
{
	public abstract void onReceivingPacket();
	public abstract void onSendingPacket();
	public abstract void onPacketReceived();
	public abstract void onPacketSent();
}
