package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

/**
 * <p>Communication</p>
 * <p>POJO for modeling a communication</p>
 */
public class Communication  {

    /**
     * the number of the communication
     */
    private String number;
    /**
     * the type of the communication
     */
    private String type;
    /**
     * the source of the communication
     */
    private String source;

    /**
     * the sequence for a conference number
     */
    private String sequence;

    /**
     * the first PIN code for a conference number
     */
    private String pinOne;

    /**
     * the second PIN code for a conference number
     */
    private String pinTwo;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getPinOne() {
        return pinOne;
    }

    public void setPinOne(String pinOne) {
        this.pinOne = pinOne;
    }

    public String getPinTwo() {
        return pinTwo;
    }

    public void setPinTwo(String pinTwo) {
        this.pinTwo = pinTwo;
    }

    @Override
    public boolean equals(Object o) {

        boolean isEqual = (this == o);

        if (!isEqual) {
            isEqual = (o instanceof Communication);
            if (isEqual) {
                Communication communication = (Communication) o;
                isEqual = isFieldEqual(this.number, communication.number) &&
                        isFieldEqual(this.type, communication.type) &&
                        isFieldEqual(this.source, communication.source) &&
                        isFieldEqual(this.sequence, communication.sequence) &&
                        isFieldEqual(this.pinOne, communication.pinOne) &&
                        isFieldEqual(this.pinTwo, communication.pinTwo);
            }
        }

        return isEqual;
    }

    /**
     * Null and empty count as equal; otherwise the strings must match exactly. For example, a null
     * pinTwo equals an empty pinTwo, but "12" does not equal "012".
     */
    private boolean isFieldEqual(String thisField, String otherField) {
        return TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField) ||
                (!TextUtils.isEmpty(thisField) && thisField.equals(otherField));
    }

    // null and empty fields are equal in equals(), so both hash the same
    private int fieldHash(String field) {
        return TextUtils.isEmpty(field) ? 0 : field.hashCode();
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals and the same null/empty rule, so equal objects hash
        // alike. Overflow simply wraps.
        int result = 13;
        result = 13 * result + fieldHash(this.number);
        result = 13 * result + fieldHash(this.type);
        result = 13 * result + fieldHash(this.source);
        result = 13 * result + fieldHash(this.sequence);
        result = 13 * result + fieldHash(this.pinOne);
        result = 13 * result + fieldHash(this.pinTwo);
        return result;
    }

    /**
     * copies the conference number and PIN codes from the given communication
     * @param newNumber - the conference parameters
     */
    public void setConferenceNumber(Communication newNumber) {
        // Only the number and the PINs are copied; type, source and sequence keep their values.
        this.number = newNumber.getNumber();
        this.pinOne = newNumber.getPinOne();
        this.pinTwo = newNumber.getPinTwo();
    }

    /**
     * @return - the DTMF string to be send to PBX
     */
    public String getNumberToBeDialed() {

        StringBuffer numberToBeDialed = new StringBuffer();
        numberToBeDialed.append(number);

        // append the pin code
        if (!TextUtils.isEmpty(pinOne)) {
            // Example: number "100", pinOne "1234", pinTwo "99" gives "100;1234#;99#". A PIN that
            // already ends in a non-digit, such as "1234*", gets no extra '#'.
            numberToBeDialed.append(";").append(pinOne);
            if (Character.isDigit(pinOne.charAt(pinOne.length() - 1))) { //#-force the prompt to the end
                numberToBeDialed.append("#");
            }
        }

        // append the second pin code
        if (!TextUtils.isEmpty(pinTwo)) {
            numberToBeDialed.append(";").append(pinTwo);
            if (Character.isDigit(pinTwo.charAt(pinTwo.length() - 1))) { //#-force the prompt to the end
                numberToBeDialed.append("#");
            }
        }

        return numberToBeDialed.toString();
    }
}
