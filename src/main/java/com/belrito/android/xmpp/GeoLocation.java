/*
 * Reads locality, region, timezone, country and custom text from a packet extension and builds a
 * location display string once, in the constructor. generateDisplayString joins the non-empty
 * fields with commas through appendLocationField and records whether anything was written.
 * getLocalTimeString uses that record to decide whether the clock time it appends needs a leading
 * comma. equals and hashCode compare only the cached string, so the time suffix never affects
 * equality.
 */
package com.belrito.android.xmpp;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class GeoLocation {

	public static final String GEOLOCATION_NAME = "geoloc";
	public static final String GEOLOCATION_NAMESPACE = "jabber:client";
	public static final String GEOLOCATION_LOCALITY = "locality";
	public static final String GEOLOCATION_REGION = "region";
	public static final String GEOLOCATION_TIMEZONE = "timezone";
	public static final String GEOLOCATION_COUNTRY = "country";
	public static final String GEOLOCATION_CUSTOM_TEXT = "locationtext";
	private static final String UNITED_STATES = "united states";

	private String locality;
	private String region;
	private String timezone;
	private String country;
	private String customText;
	private String displayString;
	private boolean shouldAppendCommaBeforeLocation;

	public GeoLocation(final DefaultPacketExtension geolocation) {
		region = geolocation.getValue(GEOLOCATION_REGION);
		locality = geolocation.getValue(GEOLOCATION_LOCALITY);
		timezone = geolocation.getValue(GEOLOCATION_TIMEZONE);
		country = geolocation.getValue(GEOLOCATION_COUNTRY);
		customText = geolocation.getValue(GEOLOCATION_CUSTOM_TEXT);
		// Must run after every field is read, because it also sets
		// shouldAppendCommaBeforeLocation.
		displayString = generateDisplayString();
	}

	private String generateDisplayString() {
		final StringBuffer buffer = new StringBuffer();
		boolean shouldAddComma = false;
		if (!TextUtils.isEmpty(customText)) {
			buffer.append(customText);
			shouldAddComma = true;
		}

		shouldAddComma = appendLocationField(buffer, locality, shouldAddComma);

		// For a United States country the region replaces the country: Austin, Texas, United
		// States gives "Austin, Texas", while Paris, France gives "Paris, France".
		if (UNITED_STATES.equalsIgnoreCase(country)) {
			shouldAddComma = appendLocationField(buffer, region, shouldAddComma);
		} else {
			shouldAddComma = appendLocationField(buffer, country,
					shouldAddComma);
		}

		shouldAppendCommaBeforeLocation = shouldAddComma;
		String displayStr = buffer.toString();
		// Caps only the location part at 200 characters; the time suffix added in getDisplayString
		// falls outside this limit.
		if (displayStr.length() > 200) {
			displayStr = displayStr.substring(0, 200);
		}

		return displayStr;
	}

	/**
	 * Writes ", " only if something came before, and returns the updated flag; a null or empty
	 * field leaves both buffer and flag as they were.
	 */
	private boolean appendLocationField(final StringBuffer buffer,
			final String locField, boolean shouldAddComma) {
		if (!TextUtils.isEmpty(locField)) {
			if (shouldAddComma) {
				buffer.append(", ");
			}
			buffer.append(locField);
			shouldAddComma = true;
		}

		return shouldAddComma;
	}

	private String getLocalTimeString() {
		String s = "";
		if (!TextUtils.isEmpty(timezone)) {
			SimpleDateFormat sdf;

			if (DateFormat.is24HourFormat(ClientCommonApplication.getInstance())) {
				sdf = new SimpleDateFormat("HH:mm");
			} else {
				sdf = new SimpleDateFormat("hh:mm a");
			}

			// The timezone text is appended to "GMT" to form a zone ID, so "+02:00" becomes
			// "GMT+02:00"; an ID that TimeZone cannot parse falls back to GMT.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT" + timezone));
			if (shouldAppendCommaBeforeLocation) {
				s = ", " + sdf.format(new Date());
			} else {
				s = sdf.format(new Date());
			}
		}
		return s;
	}

	public DefaultPacketExtension toPacketExtension() {
		final DefaultPacketExtension extension = new DefaultPacketExtension(
				GEOLOCATION_NAME, GEOLOCATION_NAMESPACE);
		extension.setValue(GEOLOCATION_LOCALITY, locality);
		extension.setValue(GEOLOCATION_REGION, region);
		extension.setValue(GEOLOCATION_TIMEZONE, timezone);
		// Custom text is not written, so an extension built here and read back gives a display
		// string without it.
		extension.setValue(GEOLOCATION_COUNTRY, country);
		return extension;
	}

	public String getDisplayString() {
		// The time is computed on each call, so it shows the moment of the call.
		return displayString + getLocalTimeString();
	}

	@Override
	public boolean equals(final Object o) {
		boolean isEqual = false;

		if (this == o) {
			isEqual = true;
		} else if (o instanceof GeoLocation) {
			final GeoLocation lhs = (GeoLocation) o;
			if ((displayString == null && lhs.displayString == null)
					|| (displayString != null && displayString
							.equals(lhs.displayString))) {
				isEqual = true;
			}
		}

		return isEqual;
	}

	@Override
	public int hashCode() {
		int hashCode = 7;
		hashCode = 31 * hashCode + (displayString == null ? 0 : displayString.hashCode());
		return hashCode;
	}
}
