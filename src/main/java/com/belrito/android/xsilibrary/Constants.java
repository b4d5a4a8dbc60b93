/*
 * Integer codes for call-configuration features, shared with XsiServiceName, which maps display
 * feature names to these codes and maps some codes back to service name strings.
 */
package com.belrito.android.xsilibrary;

public final class Constants
{
	/**
	 * Zero is the only code below 200; the feature codes run from 200 to 222 without gaps,
	 * followed by 401 and 402.
	 */
	public static final int CALLCONFIG_MSG_SUPPORTED = 0;
    public static final int CALLCONFIG_MSG_DONOTDISTURB = 200;
    public static final int CALLCONFIG_MSG_CALLFWDALWAYS = 201;
    public static final int CALLCONFIG_MSG_CALLFWDNOANSWER = 202;
    public static final int CALLCONFIG_MSG_CALLFWDBUSY = 203;
    public static final int CALLCONFIG_MSG_CALLFWDNOTREACHABLE = 204;
    public static final int CALLCONFIG_MSG_REMOTEOFFICE = 205;
    public static final int CALLCONFIG_MSG_CALLINGIDBLOCKING = 206;
    public static final int CALLCONFIG_MSG_BROADWORKSANYWHERE = 207;
    public static final int CALLCONFIG_MSG_BROADWORKSMOBILITY = 208;
    public static final int CALLCONFIG_MSG_BROADWORKSIMRN = 209;
    public static final int CALLCONFIG_MSG_LICENSE19 = 210;
	public static final int CALLCONFIG_MSG_SIMRINGPERSONAL = 211;
    public static final int CALLCONFIG_MSG_CALLWAITING = 212;
    public static final int CALLCONFIG_MSG_SEQRING = 213;
    public static final int CALLCONFIG_MSG_VOICE_MESSAGING = 214;
    public static final int THIRD_PARTY_VOICE_MESSAGE_SUPPORT = 215;
    public static final int CALLCONFIG_MSG_CALLCENTER = 216;
    public static final int CALLCONFIG_MSG_BASICCALLLOGS = 217;
    public static final int CALLCONFIG_MSG_ENHANCEDCALLLOGS = 218;
    public static final int CALLCONFIG_CALL_RECORDING = 219;
    public static final int CALLCONFIG_MSG_VOICE_GREETINGS = 220;
    public static final int CALLCONFIG_MSG_VOICE_MESSAGES = 221;
    public static final int CALLCONFIG_MSG_PERSONAL_ASSISTANT = 222;
    /**
     * These two codes sit outside the 200 range and have no entry in XsiServiceName's display-name
     * table or its code-to-name chain.
     */
    public static final int CALLCONFIG_MSG_ACTIVESYNC = 401;
    public static final int CALLCONFIG_MSG_LDAP = 402;
}
