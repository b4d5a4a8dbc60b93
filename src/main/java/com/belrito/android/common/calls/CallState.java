package com.belrito.android.common.calls;

/**
 * Enumeration for Call states used to give basic information on call state.
 * Line states and Call Session states are too rich and doesn't allow easy
 * transition and checks in the Call class.
 * 
 */
public interface CallState
{
    public final static int CALLING = 1;

    public final static int RINGING = 2;

    public final static int WAITING = 4;

    public final static int ACTIVE = 8;

    public final static int ONHOLD = 16;

    public final static int REMOTE_HOLD = 32;
    
    public final static int CONFERENCE = 64;

    public final static int TERMINATED = 128;

    public final static int COMPLETED_ELSEWHERE = 256;

    public final static int EARLY_MEDIA = 512;
    
    public final static int UNINITIALIZED = -1;
}
