/*
 * Represents a one-to-one chat tied to a single contact, with type 1 and a title taken from the
 * contact's display name. It compares itself with the chat manager's current chat by session id,
 * and routes system messages through that manager under its own session id.
 */
package com.belrito.android.common.chat;

import com.belrito.android.xmpp.XMPPContact;

public class SingleChatBean extends ChatBean {

    protected XMPPContact contact;

    /**
     * The contact must be non-null because its display name is read here; setContact() later does
     * not refresh the title.
     */
    public SingleChatBean(String sessionId, XMPPContact contact) {
        type = 1;
        this.sessionId = sessionId;

        title = contact.getDisplayName();
        this.contact = contact;
    }

    public XMPPContact getContact() {
        return contact;
    }

    public void setContact(XMPPContact contact) {
        this.contact = contact;
    }

    @Override
    public String toString() {
        return "SingleChatBean{" + "parent=" + super.toString() + ", contact=" + contact + '}';
    }

    @Override
    public boolean isDifferentChat() {
        ChatBean chat = MockMSRPChatManager.getInstance().getCurrentChat();
        // Any current chat that is missing or not a single chat counts as different.
        if (chat == null || !(chat instanceof SingleChatBean)) {
            return true;
        }
        // Two single chats are the same only if their session ids match; this chat's sessionId
        // must be non-null.
        return !(sessionId.equals(((SingleChatBean) chat).getSessionId()));
    }

    @Override
    public void addSystemMessage(String message) {
        MockMSRPChatManager.getInstance().addChatRecord(sessionId, true, message, null, true, null);
    }
}
