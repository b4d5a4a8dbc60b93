/*
 * Declares integer presence status codes as shared constants; offline is lowest at -1000, online
 * is zero, and the busy, meeting, call and do-not-disturb states are positive.
 */
package org.jivesoftware.smack;

public interface ContactStatus
{
    static final public int CONTACT_STATUS_OFFLINE          = -1000;
    static final public int CONTACT_STATUS_INVISIBLE        = -100;
    static final public int CONTACT_STATUS_AWAY             = -30;
    static final public int CONTACT_STATUS_AT_DESC          = -20;
    static final public int CONTACT_STATUS_ON_MOBILE        = -10;
    static final public int CONTACT_STATUS_ONLINE_AWAY      = -5;
    static final public int CONTACT_STATUS_ONLINE           =  0;
    static final public int CONTACT_STATUS_IN_MEETING       =  60;
    static final public int CONTACT_STATUS_BUSY_IM          =  98;
    static final public int CONTACT_STATUS_BUSY             =  100;
    static final public int CONTACT_STATUS_DND_SELF         =  108;
    static final public int CONTACT_STATUS_DND_ALL          =  110;
    /**
     * Declared after the DND values, yet its value of 80 falls between IN_MEETING (60) and BUSY_IM
     * (98).
     */
    static final public int CONTACT_STATUS_IN_CALL          =  80;
    /**
     * Each IM variant sits two below its plain state: 58 against 60 here, 78 against 80, and 98
     * against 100.
     */
    static final public int CONTACT_STATUS_IN_MEETING_IM    =  58;
    static final public int CONTACT_STATUS_IN_CALL_IM       =  78;
    
}
