package com.belrito.android.xsilibrary.exception;

/**
 * Thrown when there is no bridge configured or assigned to the user.
 * 
 */
public class NoActiveMeetMeBridgeException extends XsiException {

    /**
     * No message constructor is declared, so getMessage returns null.
     */
    private static final long serialVersionUID = -8198776159583926569L;

    
}
