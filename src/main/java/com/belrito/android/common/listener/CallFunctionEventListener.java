/*
 * Call-control actions reach the handler through this single callback, each one identified by one
 * of the int codes declared below.
 */
package com.belrito.android.common.listener;

/**
 * Interface for handling call function events.
 */
public interface CallFunctionEventListener {
    int FUNCTION_MUTE = 0;
    int FUNCTION_HOLD = 1;
    int FUNCTION_SPEAKER = 2;
    int FUNCTION_VIDEO = 3;
    int FUNCTION_KEYPAD = 4;
    int FUNCTION_NEWCALL = 5;
    int FUNCTION_SWAPCALL = 6;
    int FUNCTION_MERGECALL = 7;
    int FUNCTION_ADDPARTICIPANT = 8;
    int FUNCTION_TRANSFER = 9;
    int FUNCTION_CONFERENCE = 10;
    int FUNCTION_PARTICIPANTS = 11;
    int FUNCTION_VOICEONLY = 12;
    int FUNCTION_OVERFLOW = 13;
    int FUNCTION_ENDCALL = 14;
    int FUNCTION_CALL_PARK = 15;
    int FUNCTION_CIRCUIT_SWITCH = 16;
    int FUNCTION_WEB_RTC_SETTINGS = 17;
    int FUNCTION_CHAT = 18;
    /**
     * This code and FUNCTION_DISMISS at 100 both sit outside the 0 to 18 range of action codes, so
     * neither can collide with an action.
     */
    int FUNCTION_NONE = -1;
    int FUNCTION_DISMISS = 100;

    void onCallFunctionEvent(int event);
}
