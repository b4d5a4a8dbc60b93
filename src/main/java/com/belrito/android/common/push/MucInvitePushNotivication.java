/*
 * Carries the jid from an invitation push, read from the bundle's "jid" entry and null if absent,
 * and reports login type 1.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

public class MucInvitePushNotivication extends PushNotification {
    /** MUC invitation jid. */
    private String jid;

    public MucInvitePushNotivication() {
        super(TYPE_MUC_INVITE);
    }

    public String getJid() {
        return jid;
    }

    @Override
    public void extractInfo(Bundle pushNotificationData) {
        jid = pushNotificationData.getString("jid");
    }

    @Override
    public int loginTypeRequired() {
        return 1;
    }
}
