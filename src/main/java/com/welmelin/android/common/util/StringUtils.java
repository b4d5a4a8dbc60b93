package com.welmelin.android.common.util;

import android.telephony.PhoneNumberUtils;

import java.util.regex.Pattern;

public class StringUtils {

    /** user@domain, the domain made of dot-separated labels. */
    private static final Pattern FULL_JID = Pattern.compile(
            "[^\\s@/\"&'<>:]+@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** Whether the two phone numbers name the same phone (separators and country prefix aside). */
    public static boolean isPhoneMatch(String number, String otherNumber) {
        // Null or empty never matches, not even when both numbers are empty.
        if (isEmpty(number) || isEmpty(otherNumber)) {
            return false;
        }
        return PhoneNumberUtils.compare(number, otherNumber);
    }

    public static boolean isMatchFullJID(String jid) {
        return jid != null && FULL_JID.matcher(jid).matches();
    }
}
