package com.belrito.android.xsilibrary.exception;

/**
 * Thrown when an unauthorized response is received.
 * 
 */
public class UnauthorizedXsiException extends HttpXsiException {

    private static final long serialVersionUID = -8472192993708507836L;
    
    public UnauthorizedXsiException() {
        // Always HTTP 401. No constructor accepts any other status or phrase.
        this.statusCode = 401;
        this.reasonPhrase = "Unauthorized";
    }
}
