/*
 * Extends the Smack roster listener with a presenceChanged overload that takes an extra isMine
 * flag.
 */
package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public interface RosterListenerEx extends RosterListener {

	public void presenceChanged(Presence presence, boolean isMine);

}
