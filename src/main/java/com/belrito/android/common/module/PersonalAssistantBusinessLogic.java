/*
 * Holds one shared set of personal assistant settings (presence, expiration, attendant transfer,
 * ring splash) fetched over Xsi, with pass-through accessors and a put that sends edits back. A
 * cloned snapshot taken after each successful fetch or put lets a failed put restore the last
 * confirmed values; failures are only logged, with no UI feedback. Static helpers turn a Calendar
 * into the server's timestamp text and back using one fixed pattern. Accessors need a successful
 * fetch first, since they dereference the data object.
 */
package com.belrito.android.common.module;

import android.os.Build;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.belrito.common.application.ClientCommonApplication;

public class PersonalAssistantBusinessLogic {

	/**
	 * Presence names; only PRESENCE_NONE is read here, by isPersonalAssistantEnabled.
	 */
	public final static String PRESENCE_NONE = "None";
	public final static String PRESENCE_OUT_OF_OFFICE = "Out Of Office";
	public final static String PRESENCE_TEMPRORARILY_OUT = "Temporarily Out";
	public final static String PRESENCE_GONE_FOR_THE_DAY = "Gone for the Day";
	public final static String PRESENCE_BUSINESS_TRIP = "Business Trip";
	public final static String PRESENCE_VACATION = "Vacation";
	public final static String PRESENCE_LUNCH = "Lunch";
	public final static String PRESENCE_TRAINING = "Training";
	public final static String PRESENCE_MEETING = "Meeting";
	public final static String PRESENCE_UNAVAILABLE = "Unavailable";
	/**
	 * Created on the first getInstance call and then reused, so every caller sees the same fetched
	 * data.
	 */
	private static PersonalAssistantBusinessLogic instance;
	/**
	 * Used only for formatting; parsing builds its own instance with the same pattern.
	 */
	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

	private static final String TAG = PersonalAssistantBusinessLogic.class
			.getSimpleName();

	private PersonalAssistantData personalAssistantData;
	private PersonalAssistantData personalAssistantDataOld;

	private PersonalAssistantBusinessLogic() {
	}

	public static PersonalAssistantBusinessLogic getInstance() {
		if (instance == null) {
			instance = new PersonalAssistantBusinessLogic();
		}
		return instance;
	}

	/**
	 * On XsiException the field is not assigned, any earlier data stays, and false is returned.
	 */
	public boolean fetchPersonalAssistantData() {
		try {
			XsiRequestManager xsiRequestManager = ClientCommonApplication
					.getInstance().getXsiRequestManager();
			personalAssistantData = xsiRequestManager
					.getPersonalAssistantServiceRequest();
			saveLastFetchedData();
			return true;
		} catch (XsiException ex) {
			Log.e(TAG, "", ex);
			return false;
		}
	}

	/**
	 * If the put fails, the working copy is replaced by a clone of the snapshot, discarding the
	 * unsent edits.
	 */
	public boolean putPersonalAssistantData() {
		try {
			XsiRequestManager xsiRequestManager = ClientCommonApplication
					.getInstance().getXsiRequestManager();
			xsiRequestManager
					.putPersonalAssistantServiceRequest(personalAssistantData);
			saveLastFetchedData();
			return true;
		} catch (XsiException ex) {
			Log.e(TAG, "", ex);
			restoreLastFetchedData();
			return false;
		}
	}

	private void saveLastFetchedData() {
		try {
			// A clone rather than a shared reference, so setter calls on the working copy leave
			// the snapshot unchanged.
			personalAssistantDataOld = (PersonalAssistantData) personalAssistantData
					.clone();
		} catch (CloneNotSupportedException ex) {
			Log.e(TAG, "", ex);
		}
	}

	private void restoreLastFetchedData() {
		try {
			// The snapshot is cloned again, so it survives for further failed puts.
			personalAssistantData = (PersonalAssistantData) personalAssistantDataOld
					.clone();
		} catch (CloneNotSupportedException ex) {
			Log.e(TAG, "", ex);
		}
	}

	/**
	 * Accessors below throw NullPointerException before a successful fetch.
	 */
	public String getPresence() {
		return personalAssistantData.getPresence();
	}

	public void setPresence(String presence) {
		personalAssistantData.setPresence(presence);
	}

	public boolean isExpirationTimeEnabled() {
		return personalAssistantData.isExpirationTimeEnabled();
	}

	public void setExpirationTimeEnabled(boolean expirationTimeEnabled) {
		personalAssistantData.setExpirationTimeEnabled(expirationTimeEnabled);
	}

	/**
	 * The string is stored as given; formatTimeDate produces text in the pattern that
	 * getCalendarFromDateString reads.
	 */
	public void setExpirationTime(String time) {
		personalAssistantData.setExpirationTime(time);
	}

	public String getExpirationTime() {
		return personalAssistantData.getExpriationTime();
	}

	public boolean isTransferToAttendantEnabled() {
		return personalAssistantData.isTransferToAttendantEnabled();
	}

	public void setTransferToAttendantEnabled(
			boolean isTransferToAttendantEnabled) {
		personalAssistantData
				.setTransferToAttendantEnabled(isTransferToAttendantEnabled);
	}

	public boolean isRingSplashEnabled() {
		return personalAssistantData.isRingSplashEnabled();
	}

	public void setRingSplashEnabled(boolean isRingSplashEnabled) {
		personalAssistantData.setRingSplashEnabled(isRingSplashEnabled);
	}

	public String getAttendantNumber() {
		return personalAssistantData.getAttendantNumber();
	}

	public void setAttendantNumber(String attendantNumber) {
		personalAssistantData.setAttendantNumber(attendantNumber);
	}

	/**
	 * Flips the flag in the working copy only; nothing reaches the server until
	 * putPersonalAssistantData.
	 */
	public void toggleRingSplash() {
		PersonalAssistantData data = personalAssistantData;
		data.setRingSplashEnabled(!data.isRingSplashEnabled());
	}

	/**
	 * False before any fetch, and false when presence is exactly "None" (a case-sensitive match).
	 * Any other value, including a null presence, gives true.
	 */
	public boolean isPersonalAssistantEnabled() {
		return personalAssistantData != null
				&& !PRESENCE_NONE.equals(getPresence());
	}

	/**
	 * Only the instant from cal.getTime() is used, so the offset written is that of the format's
	 * default time zone, not the calendar's. On older APIs an ending such as "+0200" becomes
	 * "+02:00".
	 */
	public static String formatTimeDate(Calendar cal) {
		if (Build.VERSION.SDK_INT < 18) {
			// below API 18 insert the colon into the zone offset by hand
			return DATE_TIME_FORMAT.format(cal.getTime()).replaceAll(
					"(\\d\\d)(\\d\\d)$", "$1:$2");
		} else {
			return DATE_TIME_FORMAT.format(cal.getTime());
		}
	}

	/**
	 * Throws ParseException when the start of the text does not match the pattern; the returned
	 * Calendar is in the default zone, set to the parsed instant.
	 */
	public static Calendar getCalendarFromDateString(String dateString)
			throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
		Date date = sdf.parse(dateString);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
}
