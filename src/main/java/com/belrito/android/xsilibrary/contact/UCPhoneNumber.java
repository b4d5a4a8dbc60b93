package com.belrito.android.xsilibrary.contact;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * UCPhoneNumber contains the phone number data for a contact.
 */
public class UCPhoneNumber implements Serializable {
    /* The serialisation id */
    private static final long serialVersionUID = -9126377398302143364L;
    
    private String number;
    private int type;
    private String label;

    /**
     * Construct an empty UCPhoneNumber.
     */
    public UCPhoneNumber() {
        // The no-argument form leaves no field null.
        number = "";
        type = -1;
        label = "";
    }

    /**
     * Construct the UCPhoneNumber.
     * 
     * @param number The number
     * @param type The number type
     * @param label The number label
     */
    public UCPhoneNumber(String number, int type, String label) {
        // The number is stored as given, but a null label becomes "", so getLabel never returns
        // null.
        this.number = number;
        this.type = type;
        if (label != null) {
            this.label = label;
        } else {
            this.label = "";
        }
    }

    /**
     * Returns the number of the phone.
     * 
     * @return The number of the phone
     */
    public String getNumber() {
        return number;
    }

    /**
     * Returns the type of the phone.
     * 
     * @return The type of the phone
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the label of the phone.
     * 
     * @return The label of the phone
     */
    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if ( !(o instanceof UCPhoneNumber))
            return false;

        UCPhoneNumber lhs = (UCPhoneNumber) o;

        // Only the number counts: type and label are ignored, and null equals "". Lists use this
        // to drop repeated numbers.
        return isFieldEqual(number, lhs.number);
    }

    private boolean isFieldEqual(String thisField, String otherField) {
        return (TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField))
                || (!TextUtils.isEmpty(thisField) && thisField.equals(otherField));
    }

    @Override
    public int hashCode() {
        // Uses only the number, as equals does.
        return number.hashCode() + 2409;
    }
}
