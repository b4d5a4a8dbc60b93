package com.belrito.android.common.calls;

/**
 * Four sequential reasons for stopping a call, not bit flags.
 */
public interface CallStopType
{
    public final static int CALLSTOP_TYPE_TERMINAL      = 0; /* For stopping Active/connected call */
    public final static int CALLSTOP_TYPE_DECLINEINCOMING = 1; /* For stopping Incoming ringing call */
    public final static int CALLSTOP_TYPE_REJECT        = 2;
    public final static int CALLSTOP_TYPE_MISSCALL      = 3;
}
