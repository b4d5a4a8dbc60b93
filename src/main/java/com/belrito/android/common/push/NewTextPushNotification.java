/*
 * Holds a text-message push: the message id, content, sender, jid and a silent flag taken from the
 * Bundle. loginTypeRequired reports 1, so the manager logs in with type 1 before acting on it, and
 * silent instances can be dropped by its throttle.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

public class NewTextPushNotification extends PushNotification {

    private String msgId;
    private String content;
    private String sender;
    private String jid;
    private boolean isSilent;

    public NewTextPushNotification() {
        super(TYPE_NEW_TEXT_MESSAGE);
    }

    public String getMsgId() {
        return msgId;
    }

    public String getContent() {
        return content;
    }

    public String getSender() {
        return sender;
    }

    public String getJid() {
        return jid;
    }

    public boolean isSilent() {
        return isSilent;
    }

    @Override
    public void extractInfo(Bundle data) {
        this.msgId = data.getString("msgId");
        this.content = data.getString("content");
        this.sender = data.getString("sender");
        this.jid = data.getString("jid");
        // An absent "silent-alert" key gives null, which parseBoolean turns into false, so only a
        // case-insensitive "true" marks the message silent.
        String silent = data.getString("silent-alert");
        this.isSilent = Boolean.parseBoolean(silent);
    }

    @Override
    public int loginTypeRequired() {
        return 1;
    }
}
