/*
 * Parses a unique payload into a UniqueIQ by storing the XML-escaped text of each text event, so
 * later text overwrites earlier text. It stops at the first end tag of any name. Parser and IO
 * errors are printed, and the IQ is still returned.
 */
package com.belrito.xmpp.android.core;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UniqueIQProvider implements IQProvider {
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		UniqueIQ iq = new UniqueIQ();

		try {
			int event;

			event = parser.getEventType();

			while (true) {
				switch (event) {
				case XmlPullParser.TEXT:
					iq.setUniqueId(StringUtils.escapeForXML(parser.getText()));

					break;
				}

				if (event == XmlPullParser.END_TAG) {
					break;
				}

				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return iq;
	}

}
