/*
 * Serializes a list of custom presence rules into an IQ child element named cpr. When the list has
 * rules, the element wraps a data form of type submit with one item per rule, and each item holds
 * presence and action fields plus an optional param field. The provider fills the list through
 * setRules after parsing.
 */
package com.belrito.xmpp.android.core;

import android.text.TextUtils;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

/**
 * This class represents the Custom Presence Rules IQ that will be sent and take
 * from the server.
 */
public class CustomPresenceRulesIQ extends IQ {

	public final String NAMESPACE = "urn:xmpp:belrito:cpr";

	private ArrayList<CustomPresenceRule> rules = new ArrayList<CustomPresenceRule>();

	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<cpr xmlns='").append(NAMESPACE).append("'>");

		// An empty list yields only the opening and closing cpr tags, with no form inside.
		if (rules.size() > 0) {
			sb.append("<x xmlns='jabber:x:data' type='submit'>");

			for (CustomPresenceRule rule : rules) {
				sb.append("<item>");

				sb.append("<field var='presence'><value>")
						.append(rule.getPresenceState())
						.append("</value></field>");

				sb.append("<field var='action'><value>")
						.append(rule.getAction()).append("</value></field>");

				// TextUtils.isEmpty treats null and "" alike, so the param field is left out in
				// both cases.
				if (!TextUtils.isEmpty(rule.getParam())) {
					sb.append("<field var='param'><value>")
							.append(rule.getParam()).append("</value></field>");
				}

				sb.append("</item>");
			}

			sb.append("</x>");
		}

		sb.append("</cpr>");

		return sb.toString();
	}

	/**
	 * Returns the held list itself, so changes made through it show up in the next serialization.
	 */
	public ArrayList<CustomPresenceRule> getRules() {
		return rules;
	}

	public void setRules(ArrayList<CustomPresenceRule> rules) {
		this.rules = rules;
	}
}
