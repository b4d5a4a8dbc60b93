package com.belrito.android.xsilibrary.exception;

import com.belrito.android.xsilibrary.core.XsiError;

/**
 * Thrown when BroadWorks returns an error.
 *
 */
public class XsiRequestException extends XsiException {

    private static final long serialVersionUID = 7499928476600876240L;

    private XsiError xsiError;

    /**
     * @param xsiError The xsiError object.
     */
    public XsiRequestException(XsiError xsiError) {
        // xsiError must be non-null. Its message becomes the exception message, and the object is
        // kept for getXsiError.
        super(xsiError.getErrorMessage());
        this.xsiError = xsiError;
    }

    public XsiError getXsiError(){
        return this.xsiError;
    }
}
