package com.belrito.android.common.calls;

/**
 * Holds the values of the different values of outgoing call choice settings.
 */
public interface OutgoingCallOptions {
    /**
     * Distinct int codes 0 to 5; a new option needs an unused number.
     */
    public final static int CALLTHROUGH = 0;
    public final static int CALLBACK = 1;
    public final static int MOBILE = 2;
    public final static int VOIP = 3;
    public final static int ASK = 4;    
    public final static int VIDEO = 5;
}
