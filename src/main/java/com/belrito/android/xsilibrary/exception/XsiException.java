/*
 * Checked base exception for the library. Subclasses that declare no constructor use the
 * no-argument one, which leaves the message null.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * The core xsi exception.
 *
 */
public class XsiException extends Exception {

    private static final long serialVersionUID = -2937056204877618663L;

    public XsiException(String errorMessage) {
        super(errorMessage);
    }

    public XsiException() {
        super();
    }
}
