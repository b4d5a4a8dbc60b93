/*
 * Parses a guest-client query payload into a GuestIQ. It tracks the name of the element now open
 * and routes its text to the setter for firstname, lastname, mucroom or timeout. Text is
 * XML-escaped before it is stored. Parsing ends at the query end tag, and parser or IO errors are
 * printed while the partly filled GuestIQ is still returned.
 */
package com.belrito.xmpp.android.core;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GuestIQProvider implements IQProvider {

	public GuestIQProvider() {
		super();
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// Status and sender are not parsed here, so status stays at its REQUESTED default.
		GuestIQ guestIQ = new GuestIQ();

		try {
			int event;
			String currentTag = null;

			event = parser.getEventType();

			while (true) {
				switch (event) {
				case XmlPullParser.START_TAG:
					currentTag = parser.getName();

					break;
				case XmlPullParser.END_TAG:
					// Clearing the tag at each end tag stops whitespace between elements from
					// overwriting a field.
					currentTag = null;

					break;
				case XmlPullParser.TEXT:
					if ("firstname".equals(currentTag)) {
						guestIQ.setFirstName(StringUtils.escapeForXML(parser
								.getText()));
					} else if ("lastname".equals(currentTag)) {
						guestIQ.setLastName(StringUtils.escapeForXML(parser
								.getText()));
					} else if ("mucroom".equals(currentTag)) {
						guestIQ.setRoomID(StringUtils.escapeForXML(parser
								.getText()));
					} else if ("timeout".equals(currentTag)) {
						// Escaping leaves digits unchanged. Non-numeric text throws
						// NumberFormatException, which these catch blocks do not handle.
						guestIQ.setTimeout(Integer.parseInt(StringUtils
								.escapeForXML(parser.getText())));
					}

					break;
				}

				if (event == XmlPullParser.END_TAG
						&& "query".equals(parser.getName())) {
					break;
				}

				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return guestIQ;
	}

}
