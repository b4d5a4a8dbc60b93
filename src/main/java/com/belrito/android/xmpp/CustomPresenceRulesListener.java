/*
 * Callback pair for receiving a list of custom presence rules or learning that their upload
 * failed.
 */
package com.belrito.android.xmpp;

import com.belrito.xmpp.android.core.CustomPresenceRule;

import java.util.ArrayList;

public interface CustomPresenceRulesListener {
	public void onCustomPresenceRulesDataReceived(
			ArrayList<CustomPresenceRule> customPresenceRulesList);

	public void onCustomPresenceRulesDataUploadFailed();
}
