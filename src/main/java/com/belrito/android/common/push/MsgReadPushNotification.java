/*
 * Carries the id of a message reported as read, taken from the push bundle's "msgId" entry, and
 * reports login type 1.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

public class MsgReadPushNotification extends PushNotification {
    /** message id. */
    private String msgId;

    public MsgReadPushNotification() {
        super(PushNotification.TYPE_MSG_READ);
    }

    public String getMsgId() {
        return msgId;
    }

    @Override
    public void extractInfo(Bundle pushNotificationData) {
        msgId = pushNotificationData.getString("msgId");
    }

    @Override
    public int loginTypeRequired() {
        return 1;
    }

}
