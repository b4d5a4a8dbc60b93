package com.belrito.xmpp.android.logger;

import com.belrito.android.utils.Log;

/**
 * The Class Logger.
 */
public class Logger {
	
	/** The Constant DEBUG. */
	public static final boolean DEBUG = true;
	
	/** The Constant UI_TAG. */
	public static final String UI_TAG = "com.belrito.xmpp.android.ui";
	
	/** The Constant SERVICE_TAG. */
	public static final String SERVICE_TAG = "com.belrito.xmpp.android.service";
	
	/** The Constant CORE_TAG. */
	public static final String CORE_TAG = "com.belrito.xmpp.android.core";
	
	/** The Constant PREFERENCES_TAG. */
	public static final String PREFERENCES_TAG = "com.belrito.xmpp.android.preference";
	
	/** The Constant DATABASE_TAG. */
	public static final String DATABASE_TAG = "com.belrito.xmpp.android.database";
	
	/** The Constant NORTIFICATIONS_TAG. */
	public static final String NORTIFICATIONS_TAG = "com.vivo.im.android.notification";

	/**
	 * Log trace.
	 * 
	 * @param tag
	 *        the tag
	 * @param msg
	 *        the msg
	 */
	public static void logTrace(final String tag, final String msg) {
		// DEBUG is a compile-time constant set to true, so trace messages are always written;
		// setting it to false lets the compiler drop this call.
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}

	/**
	 * Log error.
	 * 
	 * @param tag
	 *        the tag
	 * @param msg
	 *        the msg
	 */
	public static void logError(final String tag, final String msg) {
		// Errors are logged whatever the value of DEBUG.
		Log.e(tag, msg);
	}

	/**
	 * Log error.
	 * 
	 * @param tag
	 *        the tag
	 * @param msg
	 *        the msg
	 * @param e
	 *        the e
	 */
	public static void logError(final String tag, final String msg, final Throwable e) {
		Log.e(tag, msg, e);
	}

}
