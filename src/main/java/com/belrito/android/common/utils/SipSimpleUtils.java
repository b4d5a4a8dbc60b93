package com.belrito.android.common.utils;

/**
 * Turns SIP and tel URIs ("Name" <sip:1234@domain;user=phone>) into what is shown and dialled.
 */
public class SipSimpleUtils {

    /** The URI without display name, scheme and parameters; the domain stays unless the user part is a number. */
    public static String partialStripSipUri(String uri) {
        String address = stripDecoration(uri);
        int at = address.indexOf('@');
        if (at > 0 && isNumber(address.substring(0, at))) {
            return address.substring(0, at);
        }
        return address;
    }

    /** The user part of the URI only: the number or name, without scheme, domain and parameters. */
    public static String stripSipUri(String uri) {
        String address = stripDecoration(uri);
        int at = address.indexOf('@');
        // Unlike partialStripSipUri, an empty user part is kept, so "@host" gives "".
        return at >= 0 ? address.substring(0, at) : address;
    }

    private static String stripDecoration(String uri) {
        if (uri == null) {
            return "";
        }
        String address = uri.trim();
        int open = address.indexOf('<');
        if (open >= 0) {
            int close = address.indexOf('>', open);
            // Without a closing '>', everything after '<' is kept.
            address = address.substring(open + 1, close > open ? close : address.length());
        }
        // The scheme is matched ignoring case. "sips:" cannot match the "sip:" test, because its
        // fifth character is 's'.
        String lower = address.toLowerCase();
        if (lower.startsWith("sip:")) {
            address = address.substring(4);
        } else if (lower.startsWith("sips:")) {
            address = address.substring(5);
        } else if (lower.startsWith("tel:")) {
            address = address.substring(4);
        }
        // Parameters are cut before headers, so "1234;user=phone?x=y" gives "1234".
        int parameters = address.indexOf(';');
        if (parameters >= 0) {
            address = address.substring(0, parameters);
        }
        int headers = address.indexOf('?');
        if (headers >= 0) {
            address = address.substring(0, headers);
        }
        return address.trim();
    }

    private static boolean isNumber(String user) {
        if (user.length() == 0) {
            return false;
        }
        for (int i = 0; i < user.length(); i++) {
            char c = user.charAt(i);
            // Digits plus the dial and formatting characters. Character.isDigit also accepts
            // non-Latin digits.
            if (!Character.isDigit(c) && "+*#-(). ".indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }
}
