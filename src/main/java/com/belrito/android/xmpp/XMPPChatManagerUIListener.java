/*
 * A process-wide singleton that reacts to newly created one-to-one chats. It resolves the
 * participant to a contact, creating one when needed, and skips chats whose contact already has a
 * bound chat bean. For any other chat it replaces all message listeners with the shared
 * XMPPMessageUIListener.
 */
package com.belrito.android.xmpp;

import android.content.Context;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;
import java.util.Iterator;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;

/**
 * XMPPChatManagerUIListener class. This class should be added to ChatManager via
 * {@link ClientCommonApplication#getXmppManager()}. This listener should handle
 * xmpp chat created event
 * 
 */
public class XMPPChatManagerUIListener implements ChatManagerListener {

	private static final String TAG = "XMPPChatManagerUIListener";
	
	private static XMPPChatManagerUIListener instance;
	
	private Context context;
	
	private XMPPChatManagerUIListener(Context context) {
		this.context = context;
	}
	
	/**
	 * Synchronized so only one instance is ever built. Each later call replaces the stored
	 * context, so chatCreated uses the context from the most recent caller.
	 */
	public synchronized static XMPPChatManagerUIListener getInstance(Context context) {
		if (instance == null)
			instance = new XMPPChatManagerUIListener(context);
		else
			instance.setContext(context);
		Log.d(TAG, "getInstance# instance = " + instance);
		return instance;
	}

	private void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		Log.d(TAG, "chatCreated# createdLocally = " + createdLocally);
		
		if (chat == null) {
			Log.d(TAG, "chatCreated# xmpp chat is null, skipping...");
			return;
		}
		
		// If the participant is not in the contacts list and a contact cannot be created for it,
		// the chat keeps its current listeners and gets no UI listener.
		AbstractContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(chat.getParticipant());
		if (contact == null) {
			Log.d(TAG, String.format("chatCreated# there is no contact in a contacts list with uri = %s, try to create contact from chat participant ...", 
					chat.getParticipant()));
			contact = ClientCommonApplication.getInstance().getXmppContactManager().createContactFromParticipant(chat.getParticipant());
			if (contact == null) {
				Log.d(TAG, String.format("chatCreated# create contact from participant with uri = %s failed ...", 
										chat.getParticipant()));
				return;
			}
		}
		
		// The contact is cast to XMPPContact to get its URI. An existing bean with a bound chat
		// means the conversation is already wired, so its listeners are left alone.
		ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(((XMPPContact)contact).getUri());
		if (chatBean != null && chatBean.getChat() != null) {
			Log.d(TAG, String.format("chatCreated# chat bean for contact with uri = %s already exists, skipping...", 
						chat.getParticipant()));
			return;
		}
		
		// Remove the existing message listeners of the chat
		ArrayList<MessageListener> oldListeners = new ArrayList<MessageListener>();
		// Listeners are copied into a separate list before removal, so the chat's own listener
		// collection is not changed while it is being iterated.
		for (MessageListener listener : chat.getListeners()) {
			oldListeners.add(listener);
		}
		MessageListener listener = null;
		for (Iterator<MessageListener> iterator = oldListeners.iterator(); iterator.hasNext();) {
			listener = iterator.next();
			chat.removeMessageListener(listener);
		}
		
		// After the removal, the shared UI listener is the only one this method attaches, and it
		// is added through the XMPP manager.
		ClientCommonApplication.getInstance().getXmppManager().addListener(chat, XMPPMessageUIListener.getInstance(context));
	}

}
