package com.belrito.android.xsilibrary.exception;

/**
 * An exception that is being thrown when no number has been given or it is corrupt.
 *
 */
public class MissingNumberException extends XsiException {

	/**
	 * No message constructor is declared, so getMessage returns null.
	 */
	private static final long serialVersionUID = -4500384250805701338L;

}
