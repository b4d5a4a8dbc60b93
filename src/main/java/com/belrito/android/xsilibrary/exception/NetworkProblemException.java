package com.belrito.android.xsilibrary.exception;

/**
 * Thrown when there is no network connection.
 * 
 */
public class NetworkProblemException extends XsiException{

    /**
     * Only the implicit default constructor exists, so there is no message.
     */
    private static final long serialVersionUID = 6775558380986380305L;

    
}
