package com.belrito.android.xmpp;

import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * Chat state notification (XEP-0085) telling the chat partner that the user is typing.
 */
public class ComposingPacketExtension extends ChatStateExtension {

	public ComposingPacketExtension() {
		// Carries only the composing state element.
		super(ChatState.composing);
	}
}
