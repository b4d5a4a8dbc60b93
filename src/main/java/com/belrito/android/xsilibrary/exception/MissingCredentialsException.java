package com.belrito.android.xsilibrary.exception;

/**
 * Thrown when the credentials of the user are missing.
 * 
 */
public class MissingCredentialsException extends XsiException {

    /**
     * Only the default constructor exists, so getMessage returns null.
     */
    private static final long serialVersionUID = -4199714131228315146L;

}
