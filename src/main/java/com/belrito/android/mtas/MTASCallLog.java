/*
 * Holds one call log entry and turns it into display data. The constructor looks up the stored
 * number as a SIP URI in the XMPP contact manager and takes the contact's display name, or the
 * number itself when no contact matches. getTime() builds a localized label that shows only the
 * time for calls made today and the date and time for older calls. toCallLogInfo() copies the
 * fields into the library's CallLogInfo type.
 */
package com.belrito.android.mtas;

import android.text.format.DateUtils;

import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.text.DateFormat;
import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class MTASCallLog {
	private long id;
	private String number;
	private String name = null;

	private long date;
	private int type;

	public MTASCallLog(long id, long date, String number, int type) {
		this.id = id;
		this.date = date;
		this.number = number;
		this.type = type;
		
		// check origin SipUri against ContactManager db
		AbstractContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactBySipUri(number);
		// With no matching contact, getName() returns the raw number, so it is non-null whenever
		// the number is non-null.
		if (contact != null) {
			this.name = contact.getDisplayName();
		} else {
			this.name = number;
		}
	}

	public long getId() {
		return this.id;
	}

	public long getDate() {
		return this.date;
	}

	public String getNumber() {
		return this.number;
	}

	public String getName() {
		return this.name;
	}

	public int getType() {
		return this.type;
	}

	public String getTime() {
		StringBuilder sb = new StringBuilder();

		// A date of zero or less yields an empty string, not a label for the epoch.
		if (this.date > 0) {
			Date date = new Date(this.date);

			long today = date.getTime();
			if (DateUtils.isToday(today)) {
				String todayFormatString = "";
				// When formatting the resource with the time argument throws, the same resource is
				// fetched without arguments, so a label is still returned.
				try {
					todayFormatString = ClientCommonApplication.getInstance().getString(
							R.string.calllog_title_today,
							DateFormat.getTimeInstance().format(date));
				} catch (Exception ex) {
					todayFormatString = ClientCommonApplication.getInstance().getString(
							R.string.calllog_title_today);
				}
				sb.append(todayFormatString);
			} else {
				String notTodayFormatString = "";
				try {
					notTodayFormatString = ClientCommonApplication.getInstance().getString(
							R.string.calllog_title_not_today,
							DateFormat.getDateInstance().format(date),
							DateFormat.getTimeInstance().format(date));
				} catch (Exception ex) {
					notTodayFormatString = ClientCommonApplication.getInstance().getString(R.string.calllog_title_not_today);
				}
				sb.append(notTodayFormatString);
			}
		}

		return sb.toString();
	}

	public CallLogInfo toCallLogInfo() {
		CallLogInfo cli = new CallLogInfo();
		cli.setNumber(this.number);
		cli.setName(this.name);
		cli.setTime(new Date(this.date));
		// The numeric row id becomes a decimal string, so 42 is stored as "42".
		cli.setId("" + this.id);
		cli.setType(this.type);
		
		return cli;
	}
}
