package com.belrito.android.xmpp;

import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * Chat state notification (XEP-0085) telling the chat partner that the user is active in the chat,
 * i.e. stopped typing.
 */
public class ActivePacketExtension extends ChatStateExtension {

	public ActivePacketExtension() {
		// Carries only the active state element.
		super(ChatState.active);
	}
}
