package com.belrito.android.xsilibrary.core;

/**
 * An error that the XSI server reports in its ErrorInfo document.
 * 
 */
public class XsiError {

	/**
	 * Immutable. Compare codes only when nonzero, since 0 means none was given.
	 */
	private final int errorCode;

	private final String errorMessage;

	/**
	 * @param errorCode the BroadWorks error code, 0 when the server gave none.
	 * @param errorMessage the error summary.
	 */
	public XsiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
