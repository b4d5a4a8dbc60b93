/*
 * Builds the child element of an IQ that sends a mobile element whose enable attribute carries a
 * boolean flag.
 */
package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.packet.IQ;

public class BackgroundModeIQ extends IQ {

	public final String NAMESPACE = "http://tigase.org/protocol/mobile#v2";

	private boolean enabled = false;

	@Override
	public String getChildElementXML() {
		// Concatenating the boolean writes the literal true or false, and it stays false until
		// setEnabled is called.
		return "<mobile xmlns=\"" + NAMESPACE + "\" enable=\"" + enabled
				+ "\"/>";
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
