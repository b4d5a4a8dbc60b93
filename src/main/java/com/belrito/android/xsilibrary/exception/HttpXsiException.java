package com.belrito.android.xsilibrary.exception;

/**
 * Thrown when an HTTP request to the XSI server fails with an HTTP error status.
 *
 */
public class HttpXsiException extends XsiException {

    private static final long serialVersionUID = 3356284418532981137L;

    protected int statusCode;

    protected String reasonPhrase;

    /**
     * Leaves statusCode 0 and reasonPhrase null.
     */
    public HttpXsiException() {
        super();
    }

    public HttpXsiException(int statusCode, String reasonPhrase) {
        // The message reads like a status line: 404 and "Not Found" give "404 Not Found".
        super(statusCode + " " + reasonPhrase);
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }
}
