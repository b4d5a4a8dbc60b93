/*
 * Formats a number with Android's PhoneNumberUtils; for a user@domain string only the part before
 * the first '@' is formatted and the domain is kept unchanged.
 */
package com.belrito.android.utils;

import android.telephony.PhoneNumberUtils;

public class PhoneNumberFormatter {

	public static String formatNumber(String uri) {
		String formattedNumber;
		int emailDomainSeparator = uri.indexOf('@');
		if (emailDomainSeparator > -1) {
			String user = PhoneNumberUtils.formatNumber(uri.substring(0, emailDomainSeparator));
			String domain = uri.substring(emailDomainSeparator + 1);
			formattedNumber = user + "@" + domain;
		} else {
			formattedNumber = PhoneNumberUtils.formatNumber(uri);
		}
		return formattedNumber;
	}

}
