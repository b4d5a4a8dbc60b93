/*
 * Parses a cpr payload into a CustomPresenceRulesIQ by walking pull-parser events. An item start
 * creates a rule, and a field start records the field's var name. Text events then set the
 * matching property on the current rule, and an item end appends that rule to the list. The loop
 * stops at the cpr end tag. An XmlPullParserException is printed, and the rules collected up to
 * that point are still returned.
 */
package com.belrito.xmpp.android.core;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class will parse the Custom Presence Rules from the received XML packet.
 */
public class CustomPresenceRulesIQProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		CustomPresenceRulesIQ iq = new CustomPresenceRulesIQ();
		ArrayList<CustomPresenceRule> rules = new ArrayList<CustomPresenceRule>();
		try {
			int event;
			String currentTag = null, currentField = null;
			CustomPresenceRule rule = null;

			event = parser.getEventType();

			while (true) {
				switch (event) {
				case XmlPullParser.START_TAG:

					currentTag = parser.getName();

					if ("item".equals(currentTag)) {
						rule = new CustomPresenceRule();
					} else if ("field".equals(currentTag)) {
						// The var value decides which setter the next text goes to. For example,
						// var='action' routes the following text to setAction.
						currentField = parser.getAttributeValue(null, "var");
					}

					break;

				case XmlPullParser.END_TAG:
					
					currentTag = parser.getName();

					if ("item".equals(currentTag)) {
						rules.add(rule);
					}

					break;
				case XmlPullParser.TEXT:

					if ("presence".equals(currentField)) {
						rule.setPresenceState(parser.getText());
					} else if ("action".equals(currentField)) {
						rule.setAction(parser.getText());
					} else if ("param".equals(currentField)) {
						rule.setParam(parser.getText());
					}

					break;
				}
					
				// The check runs after the switch, so the closing cpr tag has been handled first
				// and the parser is left positioned on that end tag.
				if (event == XmlPullParser.END_TAG && "cpr".equals(parser.getName())) {
					break;
				}
				
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		
		iq.setRules(rules);
		
		return iq;
	}

}
