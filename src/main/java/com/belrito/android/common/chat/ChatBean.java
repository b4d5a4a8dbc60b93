/*
 * Holds the state shared by chat entries: session id, type, title, latest message, an unread
 * counter and screen-sharing info. setLastMessage keeps only the newest archived message.
 * compareTo orders chats so the most recent activity comes first and chats without messages go
 * last. Equality and hashing use only the concrete class and the session id. Subclasses supply
 * system messages and isDifferentChat.
 */
package com.belrito.android.common.chat;

import com.belrito.xmpp.android.database.DBMessage;

import java.util.Date;

import org.jivesoftware.smack.Chat;

public abstract class ChatBean implements Comparable<ChatBean> {

    public static final int SINGLE_CHAT = 1;
    public static final int GROUP_CHAT = 2;

    public static final String SHARING_LINK_MAIN_TAG = "<uss-share><room-ip>";
    public static final String SHARING_LINK_IGNORE_TAG = "<room-ip></room-ip>";

    private Chat chat;

    protected String sessionId;
    protected int type = SINGLE_CHAT;
    protected String title;

    private String lastMessageBody;
    private String lastMessageId;
    protected Date lastMessageTime;

    private boolean hasActiveSharing;
    private ScreenSharingInfo sharingInfo = new ScreenSharingInfo();

    protected int newMessageCount = 0;

    public abstract void addSystemMessage(String message);

    public abstract boolean isDifferentChat();

    public String getSessionId() {
        return sessionId;
    }

    public void setLastMessage(DBMessage lastMessage) {
        // A null message clears all three last-message fields.
        if (lastMessage == null) {
            lastMessageBody = null;
            lastMessageTime = null;
            lastMessageId = null;
        } else {
            long timestamp = lastMessage.getArchivedTime();

            // An older or equal timestamp is ignored: with 1000 stored, a message archived at 900
            // or 1000 leaves the fields as they are.
            if (lastMessageTime == null || timestamp > lastMessageTime.getTime()) {
                lastMessageBody = lastMessage.getMessage();
                lastMessageTime = new Date(timestamp);
                lastMessageId = lastMessage.getMsgId();
            }
        }
    }

    public String getLastMessage() {
        return lastMessageBody;
    }

    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public String getLastMessageId() {
        return lastMessageId;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasScreenSharingInfo() {
        return sharingInfo.hasScreenSharing();
    }

    public ScreenSharingInfo getScreenSharingInfo() {
        return sharingInfo;
    }

    public void setScreenSharingInfo(String xmlString) {
        sharingInfo.set(xmlString);
    }

    public void clearScreenSharingInfo() {
        sharingInfo.clear();
    }

    public boolean hasActiveSharing() {
        return hasActiveSharing;
    }

    public void setActiveSharing(boolean hasActiveSharing) {
        this.hasActiveSharing = hasActiveSharing;
    }

    public Chat getChat() {
        return chat;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public int getNewMessageCount() {
        return newMessageCount;
    }

    public void setHaveNewMessage() {
        // Each call adds one unread message; setMessageRead subtracts one but stops at zero, and
        // clearNewMessageCount resets the count.
        newMessageCount++;
    }

    public void setMessageRead() {
        if (newMessageCount > 0) {
            newMessageCount--;
        }
    }

    public void clearNewMessageCount() {
        newMessageCount = 0;
    }

    public int getChatType() {
        return type;
    }

    @Override
    public String toString() {
        return "ChatBean{" +
                "type=" + type +
                ", sessionId='" + sessionId + "'" +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this compares getClass rather than using instanceof, two different subclasses
        // with the same session id are not equal.
        if (o == null || getClass() != o.getClass()) return false;

        ChatBean other = (ChatBean) o;

        if (sessionId == null) {
            if (other.sessionId != null)
                return false;
        } else if (!sessionId.equals(other.sessionId))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only sessionId feeds the hash, and a null id gives 31, which matches equals.
        result = prime * result
                + ((sessionId == null) ? 0 : sessionId.hashCode());
        return result;
    }

    @Override
    public int compareTo(ChatBean chatBean) {
        // A matching session id ranks as equal before any times are looked at.
        if (sessionId != null && sessionId.equals(chatBean.sessionId)) {
            return 0;
        }

        // When neither chat has a message, the session id decides: "alice" sorts before "Bob", and
        // "Bob" versus "bob" ties ignoring case, so case-sensitive compareTo puts "Bob" first.
        if (lastMessageTime == null && chatBean.lastMessageTime == null) {
            String name1 = sessionId;
            String name2 = chatBean.sessionId;
            int result = name1.compareToIgnoreCase(name2);

            if (result == 0) { // case-insensitive tie falls back to case-sensitive order
                return name1.compareTo(name2);
            }

            return result;
        } else if (lastMessageTime == null) {
            // No message goes to the end of the list
            return 1;
        } else if (chatBean.lastMessageTime == null) {
            // No message goes to the end of the list
            return -1;
        }

        // Negating the Date comparison puts newer times first: a chat at 2000 comes before one at
        // 1000.
        return -lastMessageTime.compareTo(chatBean.lastMessageTime);
    }
}
