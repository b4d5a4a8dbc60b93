package com.belrito.android.xsilibrary.core;

/**
 * Contains the data of one Simultaneous Ring location.
 * 
 */
public class SimRingLocData implements Cloneable {
    
    /**
     * Stored exactly as given, with no format check and no separator stripping.
     */
    private String address;
    
    private boolean isAnswerConfirmationRequired;

    /**
     * Returns the phone number of the Simultaneous Ring location.
     * 
     * @return the phone number.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Sets the phone number of the Simultaneous Ring location.
     * 
     * @param address the phone number to set.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns the state of the "Answer confirmation required" option
     * of this Simultaneous Ring location.
     * 
     * @return the isAnswerConfirmationRequired value.
     */
    public boolean isAnswerConfirmationRequired() {
        return isAnswerConfirmationRequired;
    }

    /**
     * Sets the state of the "Answer confirmation required" option
     * of this Simultaneous Ring location.
     * 
     * @param isAnswerConfirmationRequired the value to set.
     */
    public void setAnswerConfirmationRequired(boolean isAnswerConfirmationRequired) {
        this.isAnswerConfirmationRequired = isAnswerConfirmationRequired;
    }

    /**
     * Object.clone makes a shallow copy. The fields are an immutable String and a boolean, so the
     * copy can be changed without touching the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
