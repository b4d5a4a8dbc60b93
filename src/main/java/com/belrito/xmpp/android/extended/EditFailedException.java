/*
 * Checked exception with no fields or constructors beyond the default.
 */
package com.belrito.xmpp.android.extended;

public class EditFailedException extends Exception {

    private static final long serialVersionUID = -9106540824985815552L;
}
