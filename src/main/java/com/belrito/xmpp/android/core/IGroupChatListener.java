package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;

/**
 * This interface combines the listeners needed for handling group chat
 * events.
 */
public interface IGroupChatListener extends PacketListener // for receiving
															// messages
										, InvitationRejectionListener,
										ParticipantStatusListener,
										SubjectUpdatedListener {

}
