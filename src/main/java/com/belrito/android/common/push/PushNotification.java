/*
 * Base type for every push kind the manager queues. A fixed type string is set at construction and
 * compared against the TYPE_ constants. Subclasses fill their own fields from the push Bundle in
 * extractInfo and report through loginTypeRequired which login the manager must perform before
 * handling them.
 */
package com.belrito.android.common.push;

import android.os.Bundle;

public abstract class PushNotification {

    public static String TYPE_NEW_CALL = "NewCall";
    public static String TYPE_VOICE_MAIL = "MWI";
    public static String TYPE_RING_SPLASH = "RngSplsh";
    public static String TYPE_CALL_STATUS_CHANGE = "CallUpd";
    public static String TYPE_DEREGISTRATION = "Dereg";
    public static String TYPE_NEW_TEXT_MESSAGE = "NewText";
    public static String TYPE_MSG_READ = "MsgRead";
    public static String TYPE_VCARD_MOD = "vCard";
    public static String TYPE_PS_MOD = "ContactStore";
    public static String TYPE_SELF_PRESENCE_UPDATE = "SelfPresence";
    public static String TYPE_MUC_INVITE = "MucInvite";

    private String type;

    public PushNotification(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public abstract void extractInfo(Bundle data);

    /**
     * The manager treats 0 together with the deregistration type as handled without login, and 1
     * as a type-1 login; any other value leads to a type-2 login.
     */
    public abstract int loginTypeRequired();

}
