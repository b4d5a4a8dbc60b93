/*
 * Defines the status, subscription and custom-presence string constants and converts status
 * strings and Smack Presence modes into integer presence states. The integers follow the scale in
 * CONTACT_STATUS_PRIORITY_ARRAY, with -1000 standing for offline. getContactStatus and
 * getXmppUserPresenceState only ever produce 0, -30, 100 or -1000. isSupportedPriority checks
 * whether a value is in that array. The mood helpers treat an empty value or "none" as no mood.
 */
package com.welmelin.android.common.util;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.Presence;

public class StatusUtils {

    public static final String CONTACT_STATUS_ONLINE        = "online";
    public static final String CONTACT_STATUS_AVAILABLE     = "available";
    public static final String CONTACT_STATUS_AWAY          = "away";
    public static final String CONTACT_STATUS_BUSY          = "busy";
    public static final String CONTACT_STATUS_INVISIBLE     = "invisible";
    public static final String CONTACT_STATUS_OFFLINE       = "offline";
    public static final String CONTACT_STATUS_UNSUBSCRIBED  = "unsubscribed";
    public static final String CONTACT_STATUS_APPEAR        = "appear";

    /**
     * Has the same value as CONTACT_STATUS_AVAILABLE, so comparisons against either constant match
     * the same strings.
     */
    public static final String CONTACT_XMPPSTATUS_ONLINE         = "available";
    public static final String CONTACT_XMPPSTATUS_UNAVAILABLE    = "unavailable";
    public static final String CONTACT_XMPPSTATUS_UNSUBSCRIBED   = "unsubscribed";
    public static final String CONTACT_XMPPSTATUS_AWAY           = "away";
    public static final String CONTACT_XMPPSTATUS_XA             = "xa";
    public static final String CONTACT_XMPPSTATUS_DO_NOT_DISTURB = "dnd";
    public static final String CONTACT_XMPPSTATUS_CHAT           = "chat";

    public static final String CONTACT_XMPPSUBSCRIPTION_SUBSCRIBED   = "subscribed";
    public static final String CONTACT_XMPPSUBSCRIPTION_UNSUBSCRIBED = "unsubscribed";
    public static final String CONTACT_XMPPSUBSCRIPTION_SUBSCRIBE    = "subscribe";
    public static final String CONTACT_XMPPSUBSCRIPTION_UNSUBSCRIBE  = "unsubscribe";

    /**
     * Mixes the app's own status names with the XMPP show values "xa", "dnd" and "chat".
     */
    public static final String[] CONTACT_STATUS_ARRAY =
        {CONTACT_STATUS_ONLINE, CONTACT_STATUS_BUSY, CONTACT_STATUS_AWAY, CONTACT_STATUS_INVISIBLE,
        CONTACT_STATUS_APPEAR, CONTACT_XMPPSTATUS_XA, CONTACT_XMPPSTATUS_DO_NOT_DISTURB, CONTACT_XMPPSTATUS_CHAT};

    // supported presence priorities, highest first
    public static final int[] CONTACT_STATUS_PRIORITY_ARRAY =
        {110, 108, 100, 98, 80, 78, 60, 58, 0, -10, -20, -30, -100};

    public static final String CUSTOM_PRESENCE_FORWARDTOVOICE   = "forwardtovoice";
    public static final String CUSTOM_PRESENCE_FORWARDTONUMBER  = "forwardtonumber";
    public static final String CUSTOM_PRESENCE_SILENTALERT      = "silentalert";
    public static final String CUSTOM_PRESENCE_NOACTION         = "noaction";
    public static final String CUSTOM_PRESENCE_CLEAR            = "clear";

    /**
     * Comparisons are case-insensitive. For example, "DND" gives 100 and "away" gives -30. Any
     * other value, such as "available" or "invisible", returns -1000.
     */
    public static int getContactStatus(String status) {
        // -1000 means offline
        int contactStatus = -1000;

        if (TextUtils.isEmpty(status) || status.equalsIgnoreCase(CONTACT_XMPPSTATUS_UNAVAILABLE)) {
            return contactStatus;
        } else if (status.equalsIgnoreCase(CONTACT_STATUS_ONLINE)) {
            contactStatus = 0;
        } else if (status.equalsIgnoreCase(CONTACT_STATUS_AWAY)) {
            contactStatus = -30;
        } else if (status.equalsIgnoreCase(CONTACT_STATUS_BUSY)
                || status.equalsIgnoreCase(CONTACT_XMPPSTATUS_DO_NOT_DISTURB)) {
            contactStatus = 100;
        }

        return contactStatus;
    }

    /**
     * Checks by a linear scan of the thirteen entries. For example, 100 gives true, while -5 and
     * -1000 give false.
     */
    public static boolean isSupportedPriority(int priority) {

        boolean result = false;
        for (int i = 0; i < CONTACT_STATUS_PRIORITY_ARRAY.length; i++) {
            if (priority == CONTACT_STATUS_PRIORITY_ARRAY[i]) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * The presence type is compared case-sensitively, unlike in getContactStatus. An empty type or
     * "unavailable" gives -1000; otherwise the mode alone decides the state.
     */
    public static int getXmppUserPresenceState(String presenceType, int presenceMode) {

        int userState = -1000;
        if (TextUtils.isEmpty(presenceType) || presenceType.equals(CONTACT_XMPPSTATUS_UNAVAILABLE)) {
            return userState;
        }

        userState = getMode(presenceMode);

        return userState;
    }

    /**
     * The mode is compared against Presence.Mode ordinals, so callers must pass ordinal() and the
     * result depends on the enum's declaration order. Away and xa give -30, dnd gives 100, and
     * every other mode, such as chat or available, gives 0.
     */
    private static int getMode(int mode) {
        int userState = 0;

        if ((mode == Presence.Mode.away.ordinal()) || (mode == Presence.Mode.xa.ordinal())) {
            userState = -30;
        } else if (mode == Presence.Mode.dnd.ordinal()) {
            userState = 100;
        }

        return userState;
    }

    /**
     * Indicate the status string is empty or invisible
     * 
     * @param status
     *            the status
     * 
     * @return true/false
     */
    public static boolean isContactInvisible(String status) {
        // Treats an empty status the same as invisible.
        return TextUtils.isEmpty(status) || status.equalsIgnoreCase(CONTACT_STATUS_INVISIBLE);
    }

    /**
     * Whether no mood is set.
     */
    public static boolean isContactNoMood(String mood) {
        // Returns true for an empty mood or for "none" in any letter case.
        return TextUtils.isEmpty(mood) || mood.equalsIgnoreCase("none");
    }

    public static String getContactMoodPresence(String mood) {

        // Falls back to "online" under the same rule as isContactNoMood; otherwise the mood is
        // returned unchanged.
        return TextUtils.isEmpty(mood) || mood.equalsIgnoreCase("none") ? CONTACT_STATUS_ONLINE : mood;
    }

}
